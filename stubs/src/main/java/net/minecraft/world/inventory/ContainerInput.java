// Stand-in for Minecraft's ContainerInput: the kind of a slot click.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, THROW
}
