// Stand-in for Bukkit's ItemStack: an item seen through its ItemMeta.
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

public abstract class ItemStack {
    public abstract ItemMeta getItemMeta();

    public abstract boolean setItemMeta(ItemMeta meta);
}
