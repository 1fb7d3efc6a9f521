// Stand-in for Minecraft's LecternMenu (Paper's form): a book in slot 0 and its page in data[0].
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

public class LecternMenu extends AbstractContainerMenu {
    private final Container lectern;
    private final ContainerData lecternData;

    public LecternMenu(int syncId, Container lectern, ContainerData lecternData, Inventory playerInventory) {
        super(null, syncId);
        this.lectern = lectern;
        this.lecternData = lecternData;
        addSlot(new Slot(lectern, 0));
    }

    /** Buttons: 1 previous page, 2 next page, 100+n page n; the page stays within the book. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        int page = lecternData.get(0);
        int target = switch (id) {
            case 1 -> page - 1;
            case 2 -> page + 1;
            // Button 3, which in Minecraft takes the book from the lectern, falls to this default
            // here and gives -1, so the stub returns false and leaves the book in place.
            default -> id >= 100 ? id - 100 : -1;
        };
        if (target < 0 || target >= pageCount()) {
            return false;
        }
        lecternData.set(0, target);
        return true;
    }

    public ItemStack getBook() {
        return lectern.getItem(0);
    }

    public int getPage() {
        return lecternData.get(0);
    }

    private int pageCount() {
        WrittenBookContent content = getBook().get(DataComponents.WRITTEN_BOOK_CONTENT);
        return content == null ? 0 : content.pages().size();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
