// Stand-in for Minecraft's Item: an item type (its id lives in the ITEM registry).
package net.minecraft.world.item;

public class Item {
}
