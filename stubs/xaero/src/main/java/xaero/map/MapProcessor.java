// Stand-in for Xaero's World Map's MapProcessor: the current world, dimension and their regions.
package xaero.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.map.file.MapSaveLoad;
import xaero.map.region.MapRegion;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

public class MapProcessor {
    private final String worldId;
    private final MapWorld mapWorld;
    private final MapSaveLoad saveLoad = new MapSaveLoad();

    MapProcessor(String worldId, ResourceKey<Level> dimension) {
        this.worldId = worldId;
        this.mapWorld = new MapWorld(dimension);
    }

    public MapWorld getMapWorld() { return mapWorld; }

    public String getCurrentWorldId() { return worldId; }

    /** The folder name of the current dimension, e.g. "minecraft$overworld". */
    public String getCurrentDimId() {
        var id = mapWorld.getCurrentDimensionId().m_135782_();
        return id.getNamespace() + "$" + id.getPath();
    }

    /**
     * Fixed here; Xaero's map takes this id from the current multiworld, which can change.
     */
    public String getCurrentMWId() { return "mw$default"; }

    public boolean isCurrentMultiworldWritable() { return true; }

    public MapRegion getMapRegion(int caveLayer, int regionX, int regionZ, boolean create) {
        MapDimension dim = mapWorld.getCurrentDimension();
        MapRegion r = dim.getLayeredMapRegions().getLeaf(caveLayer, regionX, regionZ);
        if (r == null && create) {
            r = new MapRegion(worldId, getCurrentDimId(), getCurrentMWId(), regionX, regionZ, caveLayer);
            dim.getLayeredMapRegions().put(caveLayer, r);
        }
        return r;
    }

    public MapSaveLoad getMapSaveLoad() { return saveLoad; }
}
