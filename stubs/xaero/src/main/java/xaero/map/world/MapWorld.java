// Stand-in for Xaero's World Map's MapWorld: the client's current dimension.
package xaero.map.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapWorld {
    private final ResourceKey<Level> dimensionId;
    private final MapDimension dimension = new MapDimension();

    public MapWorld(ResourceKey<Level> dimensionId) { this.dimensionId = dimensionId; }

    /**
     * Fixed here; Xaero's map world follows dimension changes.
     */
    public ResourceKey<Level> getCurrentDimensionId() { return dimensionId; }

    public MapDimension getCurrentDimension() { return dimension; }
}
