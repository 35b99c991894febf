// Stand-in for Minecraft's Blocks: only air, the one constant the mod names.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    private Blocks() {}

    public static final Block f_50016_ = new Block(new ResourceLocation("minecraft", "air"));
}
