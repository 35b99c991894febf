// Stand-in for Minecraft's DimensionType: where each dimension's files live in a world folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class DimensionType {
    private DimensionType() {}

    public static Path m_196975_(ResourceKey<Level> dimension, Path worldRoot) {
        ResourceLocation id = dimension.m_135782_();
        if (id.equals(new ResourceLocation("minecraft", "overworld"))) return worldRoot;
        if (id.equals(new ResourceLocation("minecraft", "the_nether"))) return worldRoot.resolve("DIM-1");
        if (id.equals(new ResourceLocation("minecraft", "the_end"))) return worldRoot.resolve("DIM1");
        return worldRoot.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }
}
