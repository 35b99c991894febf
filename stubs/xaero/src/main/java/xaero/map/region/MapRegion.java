// Stand-in for Xaero's World Map's MapRegion: 8 by 8 tile chunks (32 by 32 chunks) of map data.
package xaero.map.region;

public class MapRegion extends LeveledRegion<MapTileChunk> {
    private final String worldId;
    private final String dimId;
    private final String mwId;
    private final int regionX;
    private final int regionZ;
    private final int caveLayer;
    private final MapTileChunk[][] chunks = new MapTileChunk[8][8];
    private volatile boolean hasHadTerrain;
    private volatile boolean resaving;

    public MapRegion(String worldId, String dimId, String mwId, int regionX, int regionZ, int caveLayer) {
        this.worldId = worldId;
        this.dimId = dimId;
        this.mwId = mwId;
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.caveLayer = caveLayer;
    }

    public int getRegionX() { return regionX; }

    public int getRegionZ() { return regionZ; }

    public String getWorldId() { return worldId; }

    public String getDimId() { return dimId; }

    public String getMwId() { return mwId; }

    public boolean isNormalMapData() { return true; }

    public void setHasHadTerrain() { hasHadTerrain = true; }

    public boolean hasHadTerrain() { return hasHadTerrain; }

    public void setResaving(boolean resaving) { this.resaving = resaving; }

    public boolean isResaving() { return resaving; }

    public synchronized MapTileChunk getChunk(int x, int z) { return chunks[x][z]; }

    public synchronized void setChunk(int x, int z, MapTileChunk chunk) { chunks[x][z] = chunk; }

    /** The number of tile chunks present. */
    public synchronized int countChunks() {
        int n = 0;
        for (MapTileChunk[] row : chunks) for (MapTileChunk c : row) if (c != null) n++;
        return n;
    }
}
