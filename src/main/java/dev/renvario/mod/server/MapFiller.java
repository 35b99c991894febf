package dev.renvario.mod.server;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.RequestRegistry;
import dev.renvario.mod.net.packet.FillMapBeginPacket;
import dev.renvario.mod.net.packet.FillMapChunkPacket;
import dev.renvario.mod.net.packet.FillMapEndPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Background scanner for the "filled map" feature. When started for a given
 * player / dimension / chunk window, the worker:
 *
 *   1. Inspects the server's ShapeBorders {@code SavedData} (via
 *      {@link ShapeBorderBridge}, reflection-loaded) for the level's active
 *      shape border. If present, the fill skips chunks outside that shape.
 *      Otherwise (no mod, or default square border) every chunk in the
 *      window is considered.
 *
 *   2. Sends {@link FillMapBeginPacket} so the client opens the session.
 *
 *   3. Walks the (possibly shape-filtered) chunk set. For each region (32x32
 *      chunks), opens the .mca once, and turns each present chunk's data
 *      via {@link ChunkColumnExtractor} into a {@link FillMapChunkPacket.ChunkEntry},
 *      emitting in small batches with their palettes attached. Missing chunks
 *      are skipped silently.
 *
 *   4. Periodically {@linkplain Component chat}s a tiny progress line back to
 *      the requesting player so a long fill isn't silent.
 *
 *   5. Sends {@link FillMapEndPacket} with totals.
 *
 * Throttling: a {@code Thread.sleep(5)} between packet batches spreads the
 * fill's network traffic out.
 */
public final class MapFiller {

    /** Batch up to 64 chunks per packet. */
    private static final int CHUNKS_PER_BATCH = 64;

    /** MCA region is 32x32 chunks. */
    private static final int REGION_SIDE_CHUNKS = 32;

    private MapFiller() {}

    public record Plan(
            int requestId,
            ServerPlayer target,
            int chunkX1, int chunkZ1, int chunkX2, int chunkZ2,
            String dimensionId,
            Path regionFolder,
            int minY,
            /** Non-null when the level has an active ShapeBorders border;
             *  the fill is then bounded to its interior chunks. */
            ShapeBorderBridge.BorderInfo borderInfo,
            AtomicBoolean cancelled) {

        /** Return a copy with a rewritten {@code requestId}. */
        public Plan withRequestId(int newRequestId) {
            // The cancelled flag object is shared, not copied, so cancelling either plan stops
            // both.
            return new Plan(newRequestId, target, chunkX1, chunkZ1, chunkX2, chunkZ2,
                    dimensionId, regionFolder, minY, borderInfo, cancelled);
        }
    }

    /**
     * Build a plan for an explicit chunk window. An active ShapeBorders border
     * is attached so chunks outside it are skipped. Window corners are
     * normalized but not clamped.
     */
    public static Plan planFor(ServerPlayer player, int requestId,
                               int chunkX1, int chunkZ1, int chunkX2, int chunkZ2) {
        ServerLevel level = player.m_284548_();
        MinecraftServer server = level.m_7654_();
        Path worldRoot = server.m_129843_(LevelResource.f_78182_);
        Path dimFolder = DimensionType.m_196975_(level.m_46472_(), worldRoot);
        Path regionFolder = dimFolder.resolve("region");
        return new Plan(requestId, player,
                Math.min(chunkX1, chunkX2), Math.min(chunkZ1, chunkZ2),
                Math.max(chunkX1, chunkX2), Math.max(chunkZ1, chunkZ2),
                level.m_46472_().m_135782_().toString(), regionFolder, level.m_141937_(),
                ShapeBorderBridge.get(level), new AtomicBoolean(false));
    }

    /**
     * Build a plan for the whole world in this dimension. The fill path:
     *
     * <ol>
     *   <li>If a ShapeBorders border is present, the chunk window is
     *       the inscribing chunk-AABB of the shape — anything outside is left
     *       untouched.</li>
     *   <li>Otherwise (no mod, or default square border) the chunk window
     *       falls back to the MCA region grid on disk.</li>
     * </ol>
     *
     * Corners may be negative (region coordinates themselves can be negative);
     * the worker treats the plan as inclusive on both ends.
     *
     * <p>Returns {@code null} when there is no active border and the dimension
     * has no region files on disk (or they could not be listed).</p>
     */
    public static Plan planForWorld(ServerPlayer player, int requestId) {
        ServerLevel level = player.m_284548_();
        MinecraftServer server = level.m_7654_();
        Path worldRoot = server.m_129843_(LevelResource.f_78182_);
        Path dimFolder = DimensionType.m_196975_(level.m_46472_(), worldRoot);
        Path regionFolder = dimFolder.resolve("region");
        ShapeBorderBridge.BorderInfo border = ShapeBorderBridge.get(level);
        if (border != null) {
            // World-border shape is the bounds. Convert the world-space AABB
            // to chunk coordinates and let the worker iterate it directly.
            int bx1 = (int) Math.floor(border.centerX() - border.halfExtent());
            int bz1 = (int) Math.floor(border.centerZ() - border.halfExtent());
            int bx2 = (int) Math.ceil (border.centerX() + border.halfExtent());
            int bz2 = (int) Math.ceil (border.centerZ() + border.halfExtent());
            // Arithmetic shift floors negative block coordinates, so block -1 lands in chunk -1.
            // Since the max corner is rounded up with ceil, a block exactly on a chunk edge can
            // pull in one extra chunk column, which containsChunk later filters out.
            int cx1 = bx1 >> 4, cz1 = bz1 >> 4;
            int cx2 = bx2 >> 4, cz2 = bz2 >> 4;
            RenvaRio.LOG.info("[renvario/fill] world plan: shapeborders shape={} center=({},{}) halfExtent={} chunks=[({},{})..({},{})]",
                    border.shapeName(), border.centerX(), border.centerZ(), border.halfExtent(),
                    cx1, cz1, cx2, cz2);
            return new Plan(requestId, player,
                    cx1, cz1, cx2, cz2,
                    level.m_46472_().m_135782_().toString(), regionFolder, level.m_141937_(),
                    border, new AtomicBoolean(false));
        }
        // No border installed — walk the MCA region grid on disk.
        if (!Files.isDirectory(regionFolder)) {
            return null;
        }
        // These sentinels survive only when found is 0, and that case returns null before they are
        // used.
        int rxMin = Integer.MAX_VALUE, rxMax = Integer.MIN_VALUE;
        int rzMin = Integer.MAX_VALUE, rzMax = Integer.MIN_VALUE;
        int found = 0;
        try (Stream<Path> stream = Files.list(regionFolder)) {
            for (Path p : (Iterable<Path>) stream::iterator) {
                String name = p.getFileName().toString();
                if (!name.startsWith("r.") || !name.endsWith(".mca")) continue;
                // Strips the "r." prefix and the ".mca" suffix, leaving "x.z". Names with any
                // other number of dot-separated parts are ignored.
                String[] parts = name.substring(2, name.length() - 4).split("\\.");
                if (parts.length != 2) continue;
                try {
                    int rx = Integer.parseInt(parts[0]);
                    int rz = Integer.parseInt(parts[1]);
                    if (rx < rxMin) rxMin = rx;
                    if (rx > rxMax) rxMax = rx;
                    if (rz < rzMin) rzMin = rz;
                    if (rz > rzMax) rzMax = rz;
                    found++;
                } catch (NumberFormatException ignored) {
                    // not a region file name
                }
            }
        } catch (IOException io) {
            RenvaRio.LOG.warn("[renvario/fill] world scan failed for {}: {}", regionFolder, io.toString());
            return null;
        }
        if (found == 0) return null;
        // Convert region-coord window to chunk-coord window: each region is
        // 32x32 chunks. Upper bound is exclusive-end minus one.
        return new Plan(
                requestId, player,
                rxMin * REGION_SIDE_CHUNKS,
                rzMin * REGION_SIDE_CHUNKS,
                rxMax * REGION_SIDE_CHUNKS + REGION_SIDE_CHUNKS - 1,
                rzMax * REGION_SIDE_CHUNKS + REGION_SIDE_CHUNKS - 1,
                level.m_46472_().m_135782_().toString(), regionFolder, level.m_141937_(),
                null, new AtomicBoolean(false));
    }

    /**
     * Drive the fill on the calling thread. The caller is expected to spawn
     * us off the server tick — we block on RegionFile I/O.
     */
    public static void runDirect(Plan plan) {
        try {
            run(plan);
        } catch (Throwable t) {
            RenvaRio.LOG.error("[renvario/fill] worker crashed for req#{}", plan.requestId, t);
            // This is a best-effort End packet, and a send failure here is swallowed so that
            // RequestRegistry.complete still runs.
            try {
                Network.sendToClient(plan.target,
                        new FillMapEndPacket(plan.requestId, false, 0, "worker error: " + t.getClass().getSimpleName()));
            } catch (Throwable ignored) {}
            RequestRegistry.complete(plan.requestId, false, "server worker crashed: " + t.getClass().getSimpleName());
        }
    }

    private static void run(Plan plan) throws Exception {
        long t0 = System.currentTimeMillis();
        // Arithmetic shift floors toward negative infinity, so chunk -1 maps to region -1, not 0.
        // Plain division by 32 would put chunks -31..-1 into region 0 and skip the real file.
        int rxMin = plan.chunkX1 >> 5;
        int rzMin = plan.chunkZ1 >> 5;
        int rxMax = plan.chunkX2 >> 5;
        int rzMax = plan.chunkZ2 >> 5;
        int regionsSpan = (rxMax - rxMin + 1) * (rzMax - rzMin + 1);
        RenvaRio.LOG.info("[renvario/fill] req#{} target={} dim={} chunks=[({},{})..({},{})] regions=[({},{})..({},{}) = {}]",
                plan.requestId, plan.target.m_36316_().getName(), plan.dimensionId,
                plan.chunkX1, plan.chunkZ1, plan.chunkX2, plan.chunkZ2,
                rxMin, rzMin, rxMax, rzMax, regionsSpan);
        Network.sendToClient(plan.target, new FillMapBeginPacket(
                plan.requestId, plan.chunkX1, plan.chunkZ1, plan.chunkX2, plan.chunkZ2,
                plan.dimensionId, -1));
        // Initial chat: just so the user sees something starting up.
        sendChat(plan, "[renvario] fill req#" + plan.requestId + ": scanning " + regionsSpan + " regions...");

        int batchIdx = 0;
        int totalChunks = 0;
        int scanned = 0;
        int present = 0;
        int missingRegions = 0;
        int regionsScanned = 0;
        int regionsWithData = 0;
        long lastChatMs = t0;

        for (int rz = rzMin; rz <= rzMax; rz++) {
            for (int rx = rxMin; rx <= rxMax; rx++) {
                // Cancellation is checked only between regions. A region that has started is
                // always finished and flushed.
                if (plan.cancelled.get()) break;
                Path mca = plan.regionFolder.resolve("r." + rx + "." + rz + ".mca");
                // Clip the plan window to this region, so edge regions scan only the chunks the
                // plan asked for. regionScanned therefore counts window chunks, not all 1024.
                int cxLo = Math.max(plan.chunkX1, rx * REGION_SIDE_CHUNKS);
                int cxHi = Math.min(plan.chunkX2, rx * REGION_SIDE_CHUNKS + REGION_SIDE_CHUNKS - 1);
                int czLo = Math.max(plan.chunkZ1, rz * REGION_SIDE_CHUNKS);
                int czHi = Math.min(plan.chunkZ2, rz * REGION_SIDE_CHUNKS + REGION_SIDE_CHUNKS - 1);
                int regionScanned = (cxHi - cxLo + 1) * (czHi - czLo + 1);
                scanned += regionScanned;
                regionsScanned++;
                if (!Files.isRegularFile(mca)) {
                    missingRegions++;
                    RenvaRio.LOG.debug("[renvario/fill] req#{} region ({},{}) absent: {}", plan.requestId, rx, rz, mca.getFileName());
                } else {
                    List<FillMapChunkPacket.ChunkEntry> regionBatch = new ArrayList<>(CHUNKS_PER_BATCH);
                    Map<String, Integer> blockPal = new HashMap<>();
                    Map<String, Integer> biomePal = new HashMap<>();
                    seedPalettes(blockPal, biomePal);
                    int regionPresent = 0;
                    boolean anyFlushed = false;
                    try (RegionFile rf = new RegionFile(mca, plan.regionFolder, true)) {
                        for (int cz = czLo; cz <= czHi; cz++) {
                            for (int cx = cxLo; cx <= cxHi; cx++) {
                                ChunkPos cp = new ChunkPos(cx, cz);
                                // m_63673_ is tested before the border filter, so the reflective
                                // contains probes only run for chunks that exist on disk.
                                if (!rf.m_63673_(cp)) continue;
                                // Shape-border filter: skip any chunk that lives
                                // outside the world-border interior.
                                if (plan.borderInfo != null && !plan.borderInfo.containsChunk(cx, cz)) continue;
                                CompoundTag tag;
                                try (DataInputStream dis = rf.m_63645_(cp)) {
                                    // A chunk with a header entry may still give no stream. It is
                                    // skipped without being counted as present.
                                    if (dis == null) continue;
                                    tag = NbtIo.m_128928_(dis);
                                } catch (Exception ex) {
                                    RenvaRio.LOG.warn("[renvario/fill] req#{} chunk ({},{}) read failed: {}", plan.requestId, cx, cz, ex.toString());
                                    continue;
                                }
                                present++;
                                regionPresent++;
                                ChunkColumnExtractor.ColumnData col = ChunkColumnExtractor.extract(tag, plan.minY);
                                // Indices in the entry refer to the current batch's palettes. The
                                // palettes must not be cleared until this batch has been flushed.
                                regionBatch.add(toEntry(cx, cz, col, blockPal, biomePal));
                                if (regionBatch.size() >= CHUNKS_PER_BATCH) {
                                    flushBatch(plan, batchIdx++, rx, rz, false, regionBatch, blockPal, biomePal);
                                    totalChunks += regionBatch.size();
                                    anyFlushed = true;
                                    regionBatch.clear();
                                    // Each batch carries its own palettes, so
                                    // start the next one with fresh ones.
                                    blockPal.clear();
                                    biomePal.clear();
                                    seedPalettes(blockPal, biomePal);
                                }
                            }
                        }
                    }
                    if (!regionBatch.isEmpty()) {
                        flushBatch(plan, batchIdx++, rx, rz, true, regionBatch, blockPal, biomePal);
                        totalChunks += regionBatch.size();
                        regionsWithData++;
                    } else if (anyFlushed) {
                        // Empty tail with end-of-region signal — let the client
                        // know the region closed cleanly even if no remainder.
                        flushBatch(plan, batchIdx++, rx, rz, true, regionBatch, blockPal, biomePal);
                        regionsWithData++;
                    }
                    if (regionPresent == 0) {
                        RenvaRio.LOG.debug("[renvario/fill] req#{} region ({},{}) had no chunks present", plan.requestId, rx, rz);
                    }
                }
                long now = System.currentTimeMillis();
                if (now - lastChatMs >= 5_000L) {
                    lastChatMs = now;
                    // Long arithmetic avoids overflow on big spans. Math.max stops division by
                    // zero, although regionsSpan is at least 1 for a normalized plan.
                    int pct = (int) (regionsScanned * 100L / Math.max(1, regionsSpan));
                    // The ETA assumes every region costs the average so far. For example, 10 of 40
                    // regions done in 20s gives 60s remaining.
                    long etaMs = regionsScanned > 0
                            ? (now - t0) * (regionsSpan - regionsScanned) / regionsScanned
                            : 0L;
                    sendChat(plan, "[renvario] fill req#" + plan.requestId + ": scanned " + regionsScanned + "/" + regionsSpan
                            + " regions (" + pct + "%) sent=" + totalChunks + " missing=" + missingRegions
                            + " elapsed=" + (now - t0) / 1000L + "s eta=" + etaMs / 1000L + "s");
                }
            }
            if (plan.cancelled.get()) break;
        }

        long dtMs = System.currentTimeMillis() - t0;
        boolean cancelled = plan.cancelled.get();
        RenvaRio.LOG.info("[renvario/fill] req#{} {}: scanned={} present={} sent={} batches={} regionsSpan={} regionsWithData={} regionsMissing={} in {}ms",
                plan.requestId,
                cancelled ? "cancelled" : "done",
                scanned, present, totalChunks, batchIdx, regionsSpan, regionsWithData, missingRegions, dtMs);
        // Encode the scan totals into the end-message alongside the sent count.
        String tail = "scanned=" + scanned + " present=" + present
                + " batches=" + batchIdx + " regions=" + regionsSpan
                + " withData=" + regionsWithData + " missingRegions=" + missingRegions
                + " in " + dtMs + "ms";
        // A cancelled fill still sends End, with success false and the count actually sent, so the
        // client can close the session.
        if (cancelled) {
            Network.sendToClient(plan.target, new FillMapEndPacket(plan.requestId, false, totalChunks,
                    "cancelled (" + tail + ")"));
        } else {
            Network.sendToClient(plan.target, new FillMapEndPacket(plan.requestId, true, totalChunks, tail));
        }
    }

    /** Send a chat line to the requesting player. Safe to call frequently. */
    private static void sendChat(Plan plan, String text) {
        try {
            plan.target.m_213846_(Component.m_237113_(text));
        } catch (Throwable t) {
            RenvaRio.LOG.debug("[renvario/fill] req#{} chat send failed: {}", plan.requestId, t.toString());
        }
    }

    private static void seedPalettes(Map<String, Integer> bp, Map<String, Integer> bi) {
        // Both palettes start with a fixed entry at index 0.
        bp.put("minecraft:air", 0);
        bi.put("minecraft:plains", 0);
    }

    private static FillMapChunkPacket.ChunkEntry toEntry(int cx, int cz,
            ChunkColumnExtractor.ColumnData col,
            Map<String, Integer> blockPal, Map<String, Integer> biomePal) {
        // Each entry holds one value per column of a 16x16 chunk. The extractor's blockId and
        // biomeId arrays must have at least 256 elements.
        int n = FillMapChunkPacket.COLUMNS_PER_CHUNK;
        int[] blkIdx = new int[n];
        int[] bioIdx = new int[n];
        for (int i = 0; i < n; i++) {
            // computeIfAbsent assigns the next dense index, equal to the current size. Palette
            // values therefore always stay 0..size-1, which paletteList relies on.
            blkIdx[i] = blockPal.computeIfAbsent(col.blockId()[i], k -> blockPal.size());
            bioIdx[i] = biomePal.computeIfAbsent(col.biomeId()[i], k -> biomePal.size());
        }
        return new FillMapChunkPacket.ChunkEntry(cx, cz, col.topY(), blkIdx, bioIdx);
    }

    private static void flushBatch(Plan plan, int batchIdx, int regionX, int regionZ,
            boolean lastInRegion,
            List<FillMapChunkPacket.ChunkEntry> entries,
            Map<String, Integer> blockPal, Map<String, Integer> biomePal) {
        List<String> bp = paletteList(blockPal);
        List<String> bi = paletteList(biomePal);
        Network.sendToClient(plan.target, new FillMapChunkPacket(
                plan.requestId, batchIdx, regionX, regionZ, lastInRegion, bp, bi,
                new ArrayList<>(entries)));
        RenvaRio.LOG.debug("[renvario/fill] req#{} sent batch {} region=({},{}) last={} chunks={} blockPal={} biomePal={}",
                plan.requestId, batchIdx, regionX, regionZ, lastInRegion, entries.size(), bp.size(), bi.size());
        // Throttle: pause 5 ms between batches.
        try {
            // The sleep runs on the worker thread after every batch, including empty end-of-region
            // batches. An interrupt only restores the flag and does not stop the fill.
            Thread.sleep(5L);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    private static List<String> paletteList(Map<String, Integer> m) {
        String[] arr = new String[m.size()];
        // The array is indexed by palette value, so the list order matches the indices in the
        // entries. This requires the values to be dense and unique, as seedPalettes and toEntry
        // keep them.
        for (var e : m.entrySet()) arr[e.getValue()] = e.getKey();
        return new ArrayList<>(Arrays.asList(arr));
    }
}
