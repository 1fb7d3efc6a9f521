// Stand-in for Bukkit's ItemMeta: the editable data of an item.
package org.bukkit.inventory.meta;

public class ItemMeta {
}
