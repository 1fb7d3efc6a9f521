package com.elvelia;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Shows text as a written book on a lectern. The lectern is recorded in ElveLiaNav, so closing it
 * goes back to the screen it was opened from.
 */
public final class ElveLiaLecternHelper {
    private ElveLiaLecternHelper() {
    }

    public static void openLectern(ServerPlayer player, String title, List<String> pages) {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Book titles are limited to 32 characters.
        String bookTitle = title.length() > 32 ? title.substring(0, 32) : title;
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough(bookTitle), "ElveLia", 0,
                pages.stream().map(page -> Filterable.passThrough((Component) Component.literal(page))).toList(), true));
        SimpleContainer container = new SimpleContainer(1);
        container.setItem(0, book);
        ElveLiaNav.push(player, () -> openLectern(player, title, pages));
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, ignored) -> new ElveLiaLecternScreenHandler(syncId, container, new SimpleContainerData(1), inventory),
                Component.literal(title)));
    }
}
