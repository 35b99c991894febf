// Stand-in for Xaero's World Map's MapTile: one chunk's 16 by 16 map blocks.
package xaero.map.region;

public class MapTile {
    private final int chunkX;
    private final int chunkZ;
    private final MapBlock[][] blocks = new MapBlock[16][16];
    private boolean writtenOnce;

    /** Takes (world id or null, chunkX, chunkZ). */
    public MapTile(Object... args) {
        this.chunkX = (Integer) args[1];
        this.chunkZ = (Integer) args[2];
    }

    public int getChunkX() { return chunkX; }

    public int getChunkZ() { return chunkZ; }

    public MapBlock getBlock(int x, int z) { return blocks[x][z]; }

    public void setBlock(int x, int z, MapBlock block) { blocks[x][z] = block; }

    public boolean wasWrittenOnce() { return writtenOnce; }

    public void setWrittenOnce(boolean writtenOnce) { this.writtenOnce = writtenOnce; }

    public void setLoaded(boolean loaded) {}

    public void setWrittenCave(int caveStart, int caveDepth) {}
}
