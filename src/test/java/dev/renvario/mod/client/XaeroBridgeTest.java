/*
 * Feeds hand-built chunks to XaeroBridge. It checks how chunks are grouped by region and how the
 * 64-bit region key splits into its two coordinates. It also checks how applyFillRegion handles a
 * dimension other than the session's, and empty columns. The second test runs inside a
 * WorldMapSession started in the_end with its save folder moved to a temporary folder. Each
 * applyFillRegion call reports through a callback, which the test waits on before reading the
 * returned Stats.
 */
package dev.renvario.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.map.WorldMap;
import xaero.map.WorldMapSession;

/** Writing into Xaero's World Map: regions by key, the dimension check, empty columns. */
class XaeroBridgeTest {

    @SuppressWarnings("unchecked")
    private static XaeroBridge.ResolvedChunk chunk(int cx, int cz, int emptyColumns) {
        short[] top = new short[256];
        BlockState[] states = new BlockState[256];
        ResourceKey<Biome>[] biomes = new ResourceKey[256];
        Arrays.fill(top, (short) 70);
        Arrays.fill(states, new Block(new ResourceLocation("minecraft:stone")).m_49966_());
        Arrays.fill(biomes, ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft:plains")));
        for (int i = 0; i < emptyColumns; i++) top[i] = Short.MIN_VALUE;
        states[255] = null;
        return new XaeroBridge.ResolvedChunk(cx, cz, top, states, biomes);
    }

    @Test
    void groupByRegion() {
        // By chunk>>5 the regions are 0,0 (two chunks), -1,0 from chunk -1,0, 1,-2 from chunk
        // 32,-33, and -1,-1 from chunk -32,-1. That makes four groups.
        Map<Long, List<XaeroBridge.ResolvedChunk>> g = XaeroBridge.groupByRegion(
                List.of(chunk(0, 0, 0), chunk(31, 31, 0), chunk(-1, 0, 0), chunk(32, -33, 0), chunk(-32, -1, 0)));
        assertEquals(4, g.size());
        for (Map.Entry<Long, List<XaeroBridge.ResolvedChunk>> e : g.entrySet()) {
            for (XaeroBridge.ResolvedChunk c : e.getValue()) {
                assertEquals(c.chunkX() >> 5, XaeroBridge.regionXFromKey(e.getKey()));
                assertEquals(c.chunkZ() >> 5, XaeroBridge.regionZFromKey(e.getKey()));
            }
        }
        assertEquals(2, g.get(0L).size());
        // The high 32 bits of a key hold region x and the low 32 bits hold region z as a signed
        // int. So (-1<<32)|0xFFFFFFFF is -1,-1 and -1<<32 is -1,0.
        assertEquals(2, g.get((-1L << 32) | 0xFFFFFFFFL).size() + g.get(-1L << 32).size());
        // 0xFFFFFFFF in the low half reads back as z = -1, not as a large positive number.
        assertEquals(1, XaeroBridge.regionXFromKey((1L << 32) | 0xFFFFFFFFL));
        assertEquals(-1, XaeroBridge.regionZFromKey((1L << 32) | 0xFFFFFFFFL));
    }

    @Test
    void dimensionMismatchAndEmptyColumns(@TempDir Path tmp) throws Exception {
        WorldMap.init(tmp);
        // The save folder is global, so the old value is kept here and put back in the finally
        // block.
        java.io.File saved = WorldMap.saveFolder;
        WorldMap.saveFolder = tmp.resolve("xaero/world-map").toFile();
        WorldMapSession.start("W", Level.dimensionKey("minecraft:the_end"));
        try {
            CompletableFuture<Void> done = new CompletableFuture<>();
            // The fill names the overworld while the session is in the_end. The callback still
            // fires, and the test waits on it before reading the Stats.
            XaeroBridge.Stats s = XaeroBridge.applyFillRegion("minecraft:overworld", 0, 0, List.of(chunk(0, 0, 0)), () -> done.complete(null));
            done.get(5, TimeUnit.SECONDS);
            assertEquals(0, s.writtenChunks());
            assertTrue(s.note().startsWith("dim mismatch: client is in minecraft:the_end"), s.note());
            // The refused fill left no map region behind.
            assertNull(WorldMapSession.getCurrentSession().getMapProcessor().getMapRegion(Integer.MAX_VALUE, 0, 0, false));

            CompletableFuture<Void> saved2 = new CompletableFuture<>();
            // Chunk -1,3 lies in region -1,0 (3>>5 = 0). Ten of its columns are empty and column
            // 255 has no state.
            s = XaeroBridge.applyFillRegion("minecraft:the_end", -1, 0, List.of(chunk(-1, 3, 10)), () -> saved2.complete(null));
            saved2.get(5, TimeUnit.SECONDS);
            // Ten empty columns and one without a block state are left out.
            assertEquals(1, s.writtenChunks());
            assertEquals(245, s.writtenColumns());
            // The region's text file under W/minecraft$the_end has one line per written column.
            assertEquals(245, Files.readAllLines(tmp.resolve("xaero/world-map/W/minecraft$the_end/mw$default/-1_0.txt")).size());
        } finally {
            // The session is ended and the folder restored even when an assertion above fails.
            WorldMapSession.end();
            WorldMap.saveFolder = saved;
        }
    }
}
