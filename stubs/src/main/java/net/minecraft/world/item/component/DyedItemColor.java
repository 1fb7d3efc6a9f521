// Stand-in for Minecraft's DyedItemColor item component.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb) {
}
