// Stand-in for Minecraft's ArmorTrim item component.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;

public record ArmorTrim(Holder<?> material, Holder<?> pattern) {
}
