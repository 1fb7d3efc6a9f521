// Stand-in for Minecraft's ItemLore item component: the tooltip lines under the name.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
}
