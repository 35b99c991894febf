// Stand-in for Xaero's World Map's MapSaveLoad: writes regions as text, a line per written column
// (x, z, block, height, biome).
package xaero.map.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import xaero.map.WorldMap;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapBlock;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;

public class MapSaveLoad {
    private static Path mwFolder(MapRegion region) {
        return WorldMap.saveFolder.toPath().resolve(region.getWorldId()).resolve(region.getDimId()).resolve(region.getMwId());
    }

    public File getNormalFile(MapRegion region) {
        return mwFolder(region).resolve(region.getRegionX() + "_" + region.getRegionZ() + ".txt").toFile();
    }

    public boolean saveExists(MapRegion region) { return getNormalFile(region).exists(); }

    /** Writes the region's tile chunks marked for saving; false when there is nothing to write. */
    boolean saveRegion(MapRegion region, boolean debug, int extraAttempts) throws IOException {
        List<String> lines = new ArrayList<>();
        for (int tx = 0; tx < 8; tx++) {
            for (int tz = 0; tz < 8; tz++) {
                MapTileChunk tc = region.getChunk(tx, tz);
                if (tc == null || !tc.includedInSave()) continue;
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        MapTile tile = tc.getTile(i, j);
                        if (tile == null) continue;
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                MapBlock b = tile.getBlock(x, z);
                                if (b == null || b.getState() == null) continue;
                                lines.add((tile.getChunkX() * 16 + x) + " " + (tile.getChunkZ() * 16 + z) + " "
                                        + b.getState() + " " + b.getHeight() + " "
                                        + (b.getBiome() == null ? "-" : b.getBiome().m_135782_()));
                            }
                        }
                    }
                }
            }
        }
        if (lines.isEmpty()) return false;
        File f = getNormalFile(region);
        Files.createDirectories(f.toPath().getParent());
        Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
        return true;
    }

    // Regions live in memory and saveRegion writes their files, so there is no cache to rescan
    // or queue to leave.
    public void detectRegions(int attempts) {}

    public void removeToCache(LeveledRegion<?> region) {}

    public void removeToLoad(MapRegion region) {}
}
