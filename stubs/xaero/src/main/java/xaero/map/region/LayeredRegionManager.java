// Stand-in for Xaero's World Map's LayeredRegionManager: the regions in memory, by layer and position.
package xaero.map.region;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LayeredRegionManager {
    private final Map<String, MapRegion> regions = new ConcurrentHashMap<>();

    private static String key(int layer, int x, int z) { return layer + "/" + x + "/" + z; }

    public MapRegion getLeaf(int caveLayer, int x, int z) { return regions.get(key(caveLayer, x, z)); }

    public void put(int caveLayer, MapRegion region) {
        regions.put(key(caveLayer, region.getRegionX(), region.getRegionZ()), region);
    }

    public void remove(int caveLayer, int x, int z, int level) { regions.remove(key(caveLayer, x, z)); }

    /**
     * Here both removals drop it from one map; Xaero keeps list and loaded regions apart.
     */
    public void removeListRegion(LeveledRegion<?> region) { regions.values().remove(region); }

    public void removeLoadedRegion(LeveledRegion<?> region) { regions.values().remove(region); }
}
