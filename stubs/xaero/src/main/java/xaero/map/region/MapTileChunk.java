// Stand-in for Xaero's World Map's MapTileChunk: 4 by 4 chunk tiles of a region.
package xaero.map.region;

public class MapTileChunk {
    private final MapTile[][] tiles = new MapTile[4][4];
    private boolean includeInSave;
    private boolean changed;

    public MapTileChunk(MapRegion region, int x, int z) {}

    public MapTile getTile(int x, int z) { return tiles[x][z]; }

    public void setHasHadTerrain() {}

    public boolean includedInSave() { return includeInSave; }
}
