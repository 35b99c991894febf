// Stand-in for Xaero's World Map's MapBlock: one column's top block, height and biome.
package xaero.map.region;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class MapBlock {
    private BlockState state;
    private int height;
    private ResourceKey<Biome> biome;

    public MapBlock() {}

    /**
     * topHeight, light, glowing and cave are dropped here, unlike Xaero's block, which keeps them.
     */
    public void write(BlockState state, int height, int topHeight, ResourceKey<Biome> biome, byte light,
                      boolean glowing, boolean cave) {
        this.state = state;
        this.height = height;
        this.biome = biome;
    }

    public BlockState getState() { return state; }

    public int getHeight() { return height; }

    public ResourceKey<Biome> getBiome() { return biome; }
}
