// Stand-in for Bukkit's ClickType: the mouse or key action of a click.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, NUMBER_KEY, DROP, CONTROL_DROP
}
