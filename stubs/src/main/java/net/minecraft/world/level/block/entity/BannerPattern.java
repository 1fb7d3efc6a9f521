// Stand-in for Minecraft's BannerPattern: a banner pattern type.
package net.minecraft.world.level.block.entity;

public class BannerPattern {
}
