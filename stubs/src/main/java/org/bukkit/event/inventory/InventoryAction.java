// Stand-in for Bukkit's InventoryAction: what a click does to the items.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, DROP_ONE_SLOT, DROP_ALL_SLOT
}
