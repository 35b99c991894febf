// Stand-in for Minecraft's Level: a world in one dimension.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level {
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> m_46472_() { return dimension; }

    /** A dimension key for an id such as "minecraft:the_nether"; host-side helper. */
    public static ResourceKey<Level> dimensionKey(String id) {
        return ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation(id));
    }
}
