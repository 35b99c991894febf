// Stand-in for Minecraft's Biome: only used as a registry element type.
package net.minecraft.world.level.biome;

public final class Biome {
    private Biome() {}
}
