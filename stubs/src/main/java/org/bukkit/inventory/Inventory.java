// Stand-in for Bukkit's Inventory: a window part's size and kind.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final int size;
    private final InventoryType type;

    public Inventory(int size, InventoryType type) {
        this.size = size;
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public InventoryType getType() {
        return type;
    }
}
