// Stand-in for Minecraft's BlockState: a block's state, here always its default one.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    @Override
    public String toString() { return block.id().toString(); }
}
