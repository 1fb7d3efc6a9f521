// Stand-in for Minecraft's DataComponentType: the key of one item component.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
