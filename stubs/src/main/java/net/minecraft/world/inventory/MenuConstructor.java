// Stand-in for Minecraft's MenuConstructor: creates a menu for a window id.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player);
}
