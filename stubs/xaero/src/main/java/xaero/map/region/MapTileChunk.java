// Stand-in for Xaero's World Map's MapTileChunk: 4 by 4 chunk tiles of a region.
package xaero.map.region;

public class MapTileChunk {
    private final MapRegion region;
    private final int x;
    private final int z;
    private final MapTile[][] tiles = new MapTile[4][4];
    private boolean includeInSave;
    private boolean changed;
    private volatile boolean hasHadTerrain;

    public MapTileChunk(MapRegion region, int x, int z) {
        this.region = region;
        this.x = x;
        this.z = z;
    }

    public MapTile getTile(int x, int z) { return tiles[x][z]; }

    public void setHasHadTerrain() { hasHadTerrain = true; }

    public boolean includedInSave() { return includeInSave; }
}
