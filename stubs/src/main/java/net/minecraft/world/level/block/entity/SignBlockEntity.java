// Stand-in for Minecraft's SignBlockEntity: a sign at a position (the stand-in keeps no text).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity {
    public SignBlockEntity(BlockPos pos, BlockState state) {
    }
}
