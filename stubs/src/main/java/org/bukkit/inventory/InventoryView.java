// Stand-in for Bukkit's InventoryView: an open window (top inventory over the player's own).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final String title;
    private final Inventory topInventory;

    public InventoryView(HumanEntity player, String title, Inventory topInventory) {
        this.player = player;
        this.title = title;
        this.topInventory = topInventory;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }

    /** Raw slot to the slot of the inventory it lies in; below the top come slots 9-35, then the hotbar 0-8. */
    public int convertSlot(int rawSlot) {
        int bottom = rawSlot - topInventory.getSize();
        if (rawSlot < 0 || bottom < 0) {
            return rawSlot;
        }
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }
}
