// Stand-in for Minecraft's Registries: the registry keys that the mod and the host name.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class Registries {
    private Registries() {}

    /** Biomes. */
    public static final ResourceKey<Registry<Biome>> f_256952_ =
            ResourceKey.createRegistryKey(new ResourceLocation("worldgen/biome"));
    /** Dimensions (levels); used by the host to make dimension keys. */
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(new ResourceLocation("dimension"));
}
