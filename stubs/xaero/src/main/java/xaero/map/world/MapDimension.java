// Stand-in for Xaero's World Map's MapDimension: holds the dimension's regions.
package xaero.map.world;

import xaero.map.region.LayeredRegionManager;

public class MapDimension {
    private final LayeredRegionManager regions = new LayeredRegionManager();

    public LayeredRegionManager getLayeredMapRegions() { return regions; }
}
