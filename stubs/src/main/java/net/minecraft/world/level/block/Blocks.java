// Stand-in for Minecraft's Blocks: the block types the plugin names.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block OAK_SIGN = new Block();

    private Blocks() {
    }
}
