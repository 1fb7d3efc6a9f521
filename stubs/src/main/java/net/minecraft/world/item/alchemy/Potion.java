// Stand-in for Minecraft's Potion: a potion type (its id lives in the POTION registry).
package net.minecraft.world.item.alchemy;

public class Potion {
}
