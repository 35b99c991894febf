// Stand-in for Xaero's World Map's MapSaveLoad: writes regions as text, a line per written column
// (x, z, block, height, biome), and finds the region files on disk.
package xaero.map.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import xaero.map.WorldMap;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapBlock;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;

public class MapSaveLoad {
    private final Set<String> detected = ConcurrentHashMap.newKeySet();
    private final Set<LeveledRegion<?>> toCache = ConcurrentHashMap.newKeySet();
    private final Set<MapRegion> toLoad = ConcurrentHashMap.newKeySet();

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

    /** Looks for the region files of the current world, dimension and multiworld. */
    public void detectRegions(int attempts) {
        xaero.map.WorldMapSession s = xaero.map.WorldMapSession.getCurrentSession();
        if (s == null) return;
        var p = s.getMapProcessor();
        Path dir = WorldMap.saveFolder.toPath().resolve(p.getCurrentWorldId()).resolve(p.getCurrentDimId())
                .resolve(p.getCurrentMWId());
        detected.clear();
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            files.map(f -> f.getFileName().toString()).filter(n -> n.matches("-?\\d+_-?\\d+\\.txt")).forEach(detected::add);
        } catch (IOException ignored) {
            // an unreadable folder holds no regions we can show
        }
    }

    public Set<String> detectedRegions() { return detected; }

    public void removeToCache(LeveledRegion<?> region) { toCache.remove(region); }

    public void removeToLoad(MapRegion region) { toLoad.remove(region); }
}
