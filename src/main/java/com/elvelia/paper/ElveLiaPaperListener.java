/*
 * Connects Paper events to the shared code by unwrapping each Bukkit player to its server player.
 * Joins go to the lifecycle hook. Sign edits are offered first to API-key input, then to sign
 * search, and an edit either one claims is cancelled. Clicks and drags are handled at lowest
 * priority, even when already cancelled. While the layout-save confirm menu is open, any action on
 * its top slots is cancelled first, and clicks are passed on to the menu's handler. Clicks and
 * drags by one fixed player name are also logged for debugging.
 */
package com.elvelia.paper;

import com.elvelia.ElveLiaApiKeyInput;
import com.elvelia.ElveLiaLifecycle;
import com.elvelia.ElveLiaSignSearch;
import com.elvelia.ElveLiaUiLayoutSaveConfirmScreenHandler;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class ElveLiaPaperListener implements Listener {
    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        // The CraftPlayer cast gives the ServerPlayer that the shared lifecycle expects.
        ServerPlayer player = ((CraftPlayer) event.getPlayer()).getHandle();
        ElveLiaLifecycle.onPlayerJoin(player);
    }

    /**
     * HIGHEST runs after most other handlers, and ignoreCancelled skips signs another handler
     * already rejected.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSignChange(final SignChangeEvent event) {
        ServerPlayer player = ((CraftPlayer) event.getPlayer()).getHandle();
        String[] lines = event.getLines();
        // API-key input wins; sign search sees the lines only when it returns false.
        boolean handled = ElveLiaApiKeyInput.handleSignUpdate(player, lines);
        if (!handled) {
            handled = ElveLiaSignSearch.handleSignUpdate(player, lines);
        }
        if (handled) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInventoryClick(final InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof CraftPlayer craftPlayer)) {
            return;
        }
        String playerName = craftPlayer.getName();
        String title = event.getView().getTitle();
        // Logs only for one fixed name, and before the menu check, so it covers every inventory
        // that player clicks.
        if ("ExamplePlayer".equalsIgnoreCase(playerName)) {
            Bukkit.getLogger().info("[ElveLia][PaperConfirmDebug] click player=" + playerName
                    + " rawSlot=" + event.getRawSlot()
                    + " slot=" + event.getSlot()
                    + " click=" + event.getClick()
                    + " action=" + event.getAction()
                    + " cancelled=" + event.isCancelled()
                    + " topSize=" + event.getView().getTopInventory().getSize()
                    + " topType=" + event.getView().getTopInventory().getType()
                    + " menu=" + craftPlayer.getHandle().containerMenu.getClass().getName()
                    + " title=" + title);
        }
        // Only the layout-save confirm menu is handled; every other menu's clicks pass through
        // untouched.
        if (!(craftPlayer.getHandle().containerMenu instanceof ElveLiaUiLayoutSaveConfirmScreenHandler handler)) {
            return;
        }
        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();
        // Raw slots 0 to topSize - 1 are the top inventory. With a 27-slot top, raw slot 27 is the
        // player's own inventory and is left alone, as is -999 for a click outside the window.
        if (rawSlot < 0 || rawSlot >= topSize) {
            return;
        }
        // Cancelling stops the item from moving; the handler then acts on the slot index itself.
        event.setCancelled(true);
        handler.handlePaperTopInventoryClick(craftPlayer.getHandle(), rawSlot);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInventoryDrag(final InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof CraftPlayer craftPlayer)) {
            return;
        }
        String playerName = craftPlayer.getName();
        String title = event.getView().getTitle();
        // Same debug logging as for clicks, listing every raw slot the drag covers.
        if ("ExamplePlayer".equalsIgnoreCase(playerName)) {
            Bukkit.getLogger().info("[ElveLia][PaperConfirmDebug] drag player=" + playerName
                    + " rawSlots=" + event.getRawSlots()
                    + " cancelled=" + event.isCancelled()
                    + " topSize=" + event.getView().getTopInventory().getSize()
                    + " topType=" + event.getView().getTopInventory().getType()
                    + " menu=" + craftPlayer.getHandle().containerMenu.getClass().getName()
                    + " title=" + title);
        }
        // Unlike clicks, drags are only cancelled; the menu handler is never told.
        if (!(craftPlayer.getHandle().containerMenu instanceof ElveLiaUiLayoutSaveConfirmScreenHandler)) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        // Any drag touching the confirm menu's own slots is blocked.
        for (Integer rawSlot : event.getRawSlots()) {
            if (rawSlot >= 0 && rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
