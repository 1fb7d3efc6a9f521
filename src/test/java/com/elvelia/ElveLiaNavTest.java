/*
 * Unit-tests ElveLiaNav's per-player screen history without a running host, using an anonymous
 * ServerPlayer whose messaging, permission and sign methods do nothing. The open helper acts like
 * a screen opening: it pushes an action that reopens the screen, sets a chest menu as the current
 * container and logs the name. The shown list therefore records every open and fallback in order.
 */
package com.elvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class ElveLiaNavTest {
    /**
     * Screen names in the order they were shown, plus "fallback" whenever goBack had no history
     * left.
     */
    private final List<String> shown = new ArrayList<>();
    private final ServerPlayer player = new ServerPlayer(new ServerLevel(null), new GameProfile(UUID.randomUUID(), "Alex")) {
        public void sendSystemMessage(Component message) {}
        public boolean hasPermissions(int level) { return false; }
        public CraftPlayer getBukkitEntity() { return null; }
        public void openTextEdit(SignBlockEntity sign, boolean isFrontText) {}
    };

    /** Opens a screen as ElveLiaScreens does: record it, then show its chest menu. */
    private void open(String name) {
        // The reopen action calls open again, so going back pushes that screen anew and logs its
        // name a second time.
        ElveLiaNav.push(player, () -> open(name));
        player.containerMenu = new ChestMenu(MenuType.GENERIC_9x1, 1, player.getInventory(), new SimpleContainer(9), 1);
        shown.add(name);
    }

    private void back() {
        ElveLiaNav.goBack(player, () -> shown.add("fallback"));
    }

    @Test
    void backReopensEachPreviousScreenThenFallsBack() {
        open("a");
        open("b");
        open("c");
        back();
        back();
        back();
        assertEquals(List.of("a", "b", "c", "b", "a", "fallback"), shown);
    }

    @Test
    void closingClearingOrACommandStartsAFreshHistory() {
        open("a");
        // A null container stands for a closed menu. The next open starts a fresh history, so Back
        // after b falls back instead of reopening a.
        player.containerMenu = null;
        open("b");
        back();
        open("c");
        open("d");
        ElveLiaNav.clear(player);
        back();
        player.containerMenu = null;
        // Called with no menu open, start runs its second action and keeps the first as the Back
        // target. That is why claims is shown before home.
        ElveLiaNav.start(player, () -> open("home"), () -> open("claims"));
        back();
        assertEquals(List.of("a", "b", "fallback", "c", "d", "fallback", "claims", "home"), shown);
    }
}
