// Stand-in for Bukkit's InventoryType: the kinds of window the plugin opens.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, LECTERN
}
