/*
 * Receives a map fill that the server streams in three phases: a begin packet registers
 * per-request state in ACTIVE, chunk packets are grouped by region, and an end packet fixes the
 * region total. When XaeroBridge reports itself available, each completed region is resolved on
 * the single writer thread from string palettes into block states and biome keys. Resolved regions
 * are queued and applied one at a time on the client main thread, with the pacer thread spacing
 * them out. Otherwise every batch is kept and written as one JSON file when the end packet
 * arrives. Either path ends by sending the server an ack with a success flag, a chunk count and a
 * summary message.
 */
package dev.renvario.mod.client;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.packet.FillMapAckPacket;
import dev.renvario.mod.net.packet.FillMapBeginPacket;
import dev.renvario.mod.net.packet.FillMapChunkPacket;
import dev.renvario.mod.net.packet.FillMapEndPacket;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-only static holder with a private constructor; all state lives in ACTIVE and the two
 * executors.
 */
@OnlyIn(Dist.CLIENT)
public final class FillMapReceiver {

    private FillMapReceiver() {}

    /**
     * Per-request state touched by the network handler, the writer thread, the pacer thread and
     * the main thread, so its counters are atomic and the unknown counts and ackSent are guarded
     * by synchronizing on the instance.
     */
    private static final class Buffered {
        final FillMapBeginPacket begin;
        final boolean dumpMode;
        final long startedAtMs = System.currentTimeMillis();
        /**
         * Total chunk entries over all received batches in either mode, compared with the server's
         * chunksSent at END.
         */
        final AtomicInteger chunkCount = new AtomicInteger();
        boolean serverFailed;
        boolean ackSent;

        /**
         * Holds a region's batches until its last batch arrives, keyed by regionKey.
         */
        final Map<Long, List<FillMapChunkPacket>> regionBuckets = new HashMap<>();

        /**
         * Resolved regions waiting for the main thread, fed by the writer thread and drained by
         * scheduleNextApply.
         */
        final ConcurrentLinkedQueue<RegionPayload> applyQueue = new ConcurrentLinkedQueue<>();

        /**
         * True while a chain of scheduleNextApply calls is running for this request, so regions
         * are applied strictly one after another.
         */
        final AtomicBoolean pacerActive = new AtomicBoolean(false);

        /**
         * A region counts as applied once its apply attempt ends, even if it failed; regions that
         * are empty or fail to resolve count as both applied and saved at once.
         */
        final AtomicInteger regionsArrived = new AtomicInteger();
        final AtomicInteger regionsApplied = new AtomicInteger();
        /**
         * Incremented only by the save callback handed to XaeroBridge, or directly for skipped
         * regions.
         */
        final AtomicInteger regionsSaved   = new AtomicInteger();
        // -1 until the END packet fixes the number of regions
        final AtomicInteger regionsTotal   = new AtomicInteger(-1);

        /**
         * Totals summed from the Stats returned for each applied region, reported in progress chat
         * and in the final ack.
         */
        final AtomicInteger writtenChunks = new AtomicInteger();
        final AtomicInteger skippedChunks = new AtomicInteger();
        final AtomicInteger tileChunks    = new AtomicInteger();
        final AtomicInteger applyErrors   = new AtomicInteger();

        /**
         * Starts at startedAtMs, so the first progress chat comes no sooner than five seconds
         * after BEGIN.
         */
        final AtomicLong lastProgressMs = new AtomicLong();

        int unknownBlocks;
        int unknownBiomes;

        /**
         * Used only in dump mode, kept in arrival order for writeJson.
         */
        final List<FillMapChunkPacket> dumpBatches = new ArrayList<>();

        Buffered(FillMapBeginPacket b, boolean dumpMode) {
            this.begin = b; this.dumpMode = dumpMode;
            this.lastProgressMs.set(startedAtMs);
        }
    }

    /**
     * A single thread, so region resolution and dump writing run one task at a time in submission
     * order; daemon so it does not keep the JVM alive.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "renvario-fill-writer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the delayed hand-off from one applied region to the next.
     */
    private static final ScheduledExecutorService PACER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "renvario-fill-pacer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Pause between finishing one region on the main thread and posting the next.
     */
    private static final long INTER_REGION_DELAY_MS = 10L;

    /**
     * Minimum gap between progress chat messages for a request.
     */
    private static final long PROGRESS_CHAT_INTERVAL_MS = 5_000L;

    /**
     * Entries are removed on server failure, when a dump starts, or when the ack is committed, so
     * late packets for that id are treated as unknown.
     */
    private static final Map<Integer, Buffered> ACTIVE = new ConcurrentHashMap<>();

    /**
     * One region's resolved chunks, ready to be handed to XaeroBridge.applyFillRegion.
     */
    private record RegionPayload(int regionX, int regionZ, List<XaeroBridge.ResolvedChunk> chunks) {}

    /**
     * The mode is fixed here for the whole request; a second BEGIN with the same id replaces the
     * earlier state and its counters.
     */
    public static void onBegin(FillMapBeginPacket pkt) {
        boolean dumpMode = !XaeroBridge.isAvailable();
        ACTIVE.put(pkt.requestId(), new Buffered(pkt, dumpMode));
        RenvaRio.LOG.info(
                "[renvario/fill] req#{} BEGIN chunks=[({},{})..({},{})] dim={} expectedChunks={} mode={}",
                pkt.requestId(),
                pkt.chunkX1(), pkt.chunkZ1(), pkt.chunkX2(), pkt.chunkZ2(),
                pkt.dimensionId(), pkt.chunkCount(),
                dumpMode ? "dump" : "stream");

        if (dumpMode) {
            sendChat("[renvario] fill req#" + pkt.requestId()
                    + ": Xaero unavailable, will write JSON dump on completion.");
        } else {
            sendChat("[renvario] fill req#" + pkt.requestId() + ": receiving from server...");
        }
    }

    /**
     * Chunk packets that arrive without a prior BEGIN are logged and discarded.
     */
    public static void onChunk(FillMapChunkPacket pkt) {
        Buffered b = ACTIVE.get(pkt.requestId());
        if (b == null) {
            RenvaRio.LOG.warn(
                    "[renvario/fill] CHUNK for unknown req#{} (begin missing?) - dropping",
                    pkt.requestId());
            return;
        }
        // Counted before the mode split, so the END check sees the same total in dump and stream
        // mode.
        b.chunkCount.addAndGet(pkt.chunks().size());

        if (b.dumpMode) {
            b.dumpBatches.add(pkt);
            return;
        }

        // Collect batches per region until the region's last batch arrives
        long key = regionKey(pkt.regionX(), pkt.regionZ());
        List<FillMapChunkPacket> bucket = b.regionBuckets.computeIfAbsent(key, k -> new ArrayList<>());
        bucket.add(pkt);

        RenvaRio.LOG.debug(
                "[renvario/fill] req#{} batch#{} region=({},{}) last={} +{} chunks (cum={})",
                pkt.requestId(), pkt.batchIndex(), pkt.regionX(), pkt.regionZ(),
                pkt.lastInRegion(), pkt.chunks().size(), b.chunkCount.get());

        // The last batch closes the region: its bucket is removed, so a later batch with the same
        // key would start a fresh one, and resolution moves off this thread.
        if (pkt.lastInRegion()) {
            List<FillMapChunkPacket> regionBatches = b.regionBuckets.remove(key);
            b.regionsArrived.incrementAndGet();
            EXEC.submit(() -> resolveAndEnqueue(b, pkt.regionX(), pkt.regionZ(), regionBatches));
        }
    }

    public static void onEnd(FillMapEndPacket pkt) {
        Buffered b = ACTIVE.get(pkt.requestId());
        // With no state there is nothing to apply, so the server gets a failure ack with zero
        // chunks.
        if (b == null) {
            RenvaRio.LOG.warn(
                    "[renvario/fill] END for unknown req#{} - acking failure",
                    pkt.requestId());
            Network.sendToServer(new FillMapAckPacket(pkt.requestId(), false, 0,
                    "client never saw BEGIN for this request"));
            return;
        }
        // On server failure any queued or in-flight regions are abandoned and no further ack comes
        // from maybeAck, since the state is already gone from ACTIVE.
        if (!pkt.serverSuccess()) {
            ACTIVE.remove(pkt.requestId());
            RenvaRio.LOG.warn(
                    "[renvario/fill] req#{} server reported failure: {}",
                    pkt.requestId(), pkt.message());
            Network.sendToServer(new FillMapAckPacket(pkt.requestId(), false, b.chunkCount.get(),
                    "server failed: " + pkt.message()));
            return;
        }
        // A mismatch is only logged; the request still proceeds as a success.
        if (b.chunkCount.get() != pkt.chunksSent()) {
            RenvaRio.LOG.warn(
                    "[renvario/fill] req#{} chunk count mismatch: received={} expected={}",
                    pkt.requestId(), b.chunkCount.get(), pkt.chunksSent());
        }

        // Dump mode removes the request first, then writes on the writer thread, which sends its
        // own ack.
        if (b.dumpMode) {
            ACTIVE.remove(pkt.requestId());
            EXEC.submit(() -> writeDump(b, pkt));
            return;
        }

        // The ack is sent once every arrived region has been applied and saved
        b.regionsTotal.set(b.regionsArrived.get());
        RenvaRio.LOG.info(
                "[renvario/fill] req#{} END server ok, regions arrived={} (waiting for apply)",
                pkt.requestId(), b.regionsArrived.get());
        // Covers the case where every region was already applied before END; earlier maybeAck
        // calls returned because the total was still -1.
        maybeAck(b);
    }

    // Packs both region coordinates into a single map key
    private static long regionKey(int rx, int rz) {
        // The low 32 bits are masked so a negative rz does not sign-extend over rx; for example
        // rx=1, rz=-1 gives 0x00000001FFFFFFFF.
        return (((long) rx) << 32) | (rz & 0xFFFFFFFFL);
    }

    /**
     * Runs on the writer thread, once per completed region, before the region reaches the
     * main-thread apply queue.
     */
    private static void resolveAndEnqueue(Buffered b, int rx, int rz,
                                          List<FillMapChunkPacket> regionBatches) {
        // An empty region is counted as applied and saved right away, so it cannot hold back the
        // ack.
        if (regionBatches == null || regionBatches.isEmpty()) {
            b.regionsApplied.incrementAndGet();
            b.regionsSaved.incrementAndGet();
            maybeAck(b);
            return;
        }
        // Sums chunk entries over the region's batches only to presize the result list.
        int approxCount = 0;
        for (FillMapChunkPacket p : regionBatches) approxCount += p.chunks().size();
        try {
            ResolveResult rr = resolve(regionBatches, approxCount);

            // Several regions may resolve over the request's life, so the unknown counts are added
            // under the same lock that maybeAck uses.
            synchronized (b) {
                b.unknownBlocks += rr.unknownBlocks;
                b.unknownBiomes += rr.unknownBiomes;
            }
            b.applyQueue.add(new RegionPayload(rx, rz, rr.chunks));
            pumpQueue(b);
        } catch (Throwable t) {
            RenvaRio.LOG.error(
                    "[renvario/fill] req#{} resolve failed for region ({},{})",
                    b.begin.requestId(), rx, rz, t);
            b.applyErrors.incrementAndGet();
            b.regionsApplied.incrementAndGet();
            b.regionsSaved.incrementAndGet();
            maybeAck(b);
        }
    }

    /**
     * Called after each enqueue; if a chain is already running it will pick up the new payload
     * itself.
     */
    private static void pumpQueue(Buffered b) {
        // Only one pacer chain runs per request
        if (!b.pacerActive.compareAndSet(false, true)) return;
        scheduleNextApply(b);
    }

    /**
     * First called on the writer thread, then on the pacer thread after each region, so at most
     * one region is pending on the main thread at a time.
     */
    private static void scheduleNextApply(Buffered b) {
        RegionPayload payload = b.applyQueue.poll();
        // With the queue empty the chain ends, and this is one of the paths that lets maybeAck see
        // pacerActive false.
        if (payload == null) {
            b.pacerActive.set(false);
            // A region may have been queued between the poll and clearing the flag
            if (!b.applyQueue.isEmpty() && b.pacerActive.compareAndSet(false, true)) {
                scheduleNextApply(b);
            } else {
                maybeAck(b);
            }
            return;
        }

        // The apply itself runs on the client's task queue, which the method name marks as the
        // main thread.
        Minecraft.m_91087_().execute(() -> applyOnMainThread(b, payload));
    }

    /**
     * Applies one region, updates the totals, may post a progress message, then schedules the next
     * region.
     */
    private static void applyOnMainThread(Buffered b, RegionPayload payload) {
        // XaeroBridge receives this callback; regionsSaved rises only when it runs, and maybeAck
        // waits for saved to reach applied.
        Runnable onSaveDone = () -> {
            b.regionsSaved.incrementAndGet();
            maybeAck(b);
        };
        try {
            XaeroBridge.Stats s = XaeroBridge.applyFillRegion(
                    b.begin.dimensionId(), payload.regionX, payload.regionZ,
                    payload.chunks, onSaveDone);
            b.writtenChunks.addAndGet(s.writtenChunks());
            b.skippedChunks.addAndGet(s.skippedChunks());
            b.tileChunks.addAndGet(s.touchedTileChunks());
            b.applyErrors.addAndGet(s.writeErrors());
            RenvaRio.LOG.info(
                    "[renvario/fill] req#{} region ({},{}) -> written={} skipped={} tc={} errors={} note={}",
                    b.begin.requestId(), payload.regionX, payload.regionZ,
                    s.writtenChunks(), s.skippedChunks(), s.touchedTileChunks(),
                    s.writeErrors(), s.note());
        } catch (Throwable t) {
            b.applyErrors.incrementAndGet();
            RenvaRio.LOG.warn(
                    "[renvario/fill] req#{} applyFillRegion threw for ({},{})",
                    b.begin.requestId(), payload.regionX, payload.regionZ, t);
        }

        int done = b.regionsApplied.incrementAndGet();
        int total = b.regionsTotal.get();
        // Before END the total is -1, so the denominator falls back to the larger of done and
        // arrived regions.
        int denom = total > 0 ? total : Math.max(done, b.regionsArrived.get());
        long now = System.currentTimeMillis();
        long lastMs = b.lastProgressMs.get();
        // The compare-and-set lets only one caller claim each five-second window.
        if (now - lastMs >= PROGRESS_CHAT_INTERVAL_MS
                && b.lastProgressMs.compareAndSet(lastMs, now)) {
            long elapsed = now - b.startedAtMs;
            // For example, done=4, denom=10 and elapsed=20000 ms give pct=40 and
            // eta=20000*6/4=30000 ms, shown as 30s.
            int pct = (int) ((done * 100L) / Math.max(1, denom));
            long etaMs = done > 0 ? (elapsed * Math.max(0, denom - done)) / done : 0L;
            sendChat("[renvario] fill req#" + b.begin.requestId() + ": "
                    + done + "/" + denom + " regions (" + pct + "%)"
                    + " applied=" + b.writtenChunks.get()
                    + " errors=" + b.applyErrors.get()
                    + " elapsed=" + (elapsed / 1000) + "s"
                    + " eta=" + (etaMs / 1000) + "s");
        }

        // Scheduling the next step on the pacer returns control to the main thread between
        // regions.
        PACER.schedule(() -> scheduleNextApply(b), INTER_REGION_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Acks only when END has set the total, every region is applied, every applied region is saved
     * and no pacer chain is running; it is called from several threads, so any caller may be the
     * one that completes these.
     */
    private static void maybeAck(Buffered b) {
        int total = b.regionsTotal.get();
        if (total < 0) return;
        if (b.regionsApplied.get() < total) return;
        if (b.regionsSaved.get() < b.regionsApplied.get()) return;
        if (b.pacerActive.get()) return;

        // Several threads may pass the checks together; the flag under the lock makes sure only
        // one of them goes on.
        synchronized (b) {
            if (b.ackSent) return;
            b.ackSent = true;
        }
        // Removed before the main-thread step, so later packets for this id no longer find the
        // state.
        ACTIVE.remove(b.begin.requestId());
        Minecraft.m_91087_().execute(() -> finishAck(b, total));
    }

    /**
     * Runs on the client task queue after all regions are done; it builds the summary used for the
     * log, the chat and the ack.
     */
    private static void finishAck(Buffered b, int total) {
        // A failed rescan is only logged at debug and does not change the ack.
        try { XaeroBridge.triggerRescan(); }
        catch (Throwable t) {
            RenvaRio.LOG.debug(
                    "[renvario/fill] req#{} triggerRescan failed: {}",
                    b.begin.requestId(), t.toString());
        }
        long elapsed = System.currentTimeMillis() - b.startedAtMs;
        String msg = "applied=" + b.writtenChunks.get()
                + " skipped=" + b.skippedChunks.get()
                + " tileChunks=" + b.tileChunks.get()
                + " errors=" + b.applyErrors.get()
                + " regions=" + total
                + " in " + elapsed + "ms";
        if (b.applyErrors.get() > 0) {
            RenvaRio.LOG.warn("[renvario/fill] req#{} apply: {}",
                    b.begin.requestId(), msg);
        } else {
            RenvaRio.LOG.info("[renvario/fill] req#{} apply: {}",
                    b.begin.requestId(), msg);
        }
        sendChat("[renvario] fill req#" + b.begin.requestId() + " done: " + msg);
        // Success means no apply errors at all; the count sent is the chunks written, not the
        // chunks received.
        Network.sendToServer(new FillMapAckPacket(b.begin.requestId(),
                b.applyErrors.get() == 0, b.writtenChunks.get(), msg));
    }

    /**
     * The message is dropped when f_91074_ is null.
     */
    private static void sendChat(String text) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_(text), false);
    }

    /**
     * The resolved chunks and the per-region counts of palette entries that had to be replaced.
     */
    private record ResolveResult(List<XaeroBridge.ResolvedChunk> chunks,
                                 int unknownBlocks, int unknownBiomes) {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ResolveResult resolve(List<FillMapChunkPacket> batches, int approxCount) {
        List<XaeroBridge.ResolvedChunk> out = new ArrayList<>(approxCount);
        int unknownBlocks = 0;
        int unknownBiomes = 0;
        for (FillMapChunkPacket batch : batches) {
            // A block id that cannot be parsed or is not registered counts once as unknown and
            // becomes the default state of Blocks.f_50016_.
            BlockState[] blockPal = new BlockState[batch.blockPalette().size()];
            for (int i = 0; i < blockPal.length; i++) {
                String id = batch.blockPalette().get(i);
                ResourceLocation rl = ResourceLocation.m_135820_(id);
                Block blk = rl == null ? null : BuiltInRegistries.f_256975_.m_7745_(rl);
                // The registry falls back to air for unknown ids
                if (blk == null || (blk == Blocks.f_50016_ && !"minecraft:air".equals(id))) {
                    unknownBlocks++;
                    blockPal[i] = Blocks.f_50016_.m_49966_();
                } else {
                    blockPal[i] = blk.m_49966_();
                }
            }

            // Biome ids are not checked against a registry here; only ids whose parse yields null
            // are counted and replaced by minecraft:plains.
            ResourceKey<Biome>[] biomePal = new ResourceKey[batch.biomePalette().size()];
            for (int i = 0; i < biomePal.length; i++) {
                String id = batch.biomePalette().get(i);
                ResourceLocation rl = ResourceLocation.m_135820_(id);
                if (rl == null) {
                    unknownBiomes++;
                    biomePal[i] = ResourceKey.m_135785_(
                            Registries.f_256952_,
                            new ResourceLocation("minecraft:plains"));
                } else {
                    biomePal[i] = ResourceKey.m_135785_(Registries.f_256952_, rl);
                }
            }
            for (FillMapChunkPacket.ChunkEntry c : batch.chunks()) {
                // Arrays are sized by COLUMNS_PER_CHUNK, so blockIdx and biomeIdx must have at
                // least that many entries.
                BlockState[] states = new BlockState[FillMapChunkPacket.COLUMNS_PER_CHUNK];
                ResourceKey<Biome>[] biomes = new ResourceKey[FillMapChunkPacket.COLUMNS_PER_CHUNK];
                for (int i = 0; i < FillMapChunkPacket.COLUMNS_PER_CHUNK; i++) {
                    int bi = c.blockIdx()[i];
                    int yi = c.biomeIdx()[i];
                    // An out-of-range block index gives the default state of Blocks.f_50016_; an
                    // out-of-range biome index gives the first palette entry, or null if the
                    // palette is empty.
                    states[i] = (bi >= 0 && bi < blockPal.length)
                                ? blockPal[bi] : Blocks.f_50016_.m_49966_();
                    biomes[i] = (yi >= 0 && yi < biomePal.length)
                                ? biomePal[yi]
                                : (biomePal.length > 0 ? biomePal[0] : null);
                }
                out.add(new XaeroBridge.ResolvedChunk(
                        c.chunkX(), c.chunkZ(), c.topY(), states, biomes));
            }
        }
        return new ResolveResult(out, unknownBlocks, unknownBiomes);
    }

    /**
     * Runs on the writer thread; the request has already been removed from ACTIVE, so no more
     * batches are added to dumpBatches.
     */
    private static void writeDump(Buffered b, FillMapEndPacket end) {
        long t0 = System.currentTimeMillis();
        Path dir  = FMLPaths.GAMEDIR.get().resolve("renvario").resolve("fillmap");
        // For example, request 7 with bounds (0,0)..(3,3) is written to req-7-c.0.0.3.3.json under
        // renvario/fillmap in the game directory.
        Path out  = dir.resolve(
                "req-" + b.begin.requestId()
                + "-c." + b.begin.chunkX1() + "." + b.begin.chunkZ1()
                + "." + b.begin.chunkX2() + "." + b.begin.chunkZ2()
                + ".json");
        try {
            Files.createDirectories(dir);
            // The writer is closed before the success ack, so the file is complete when the server
            // hears of it.
            try (BufferedWriter w = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
                writeJson(w, b);
            }
            long dtMs = System.currentTimeMillis() - t0;
            String msg = "wrote " + b.chunkCount.get() + " chunks to " + out.getFileName()
                    + " in " + dtMs + "ms";
            RenvaRio.LOG.info("[renvario/fill] req#{} END {} (server: {})",
                    b.begin.requestId(), msg, end.message());
            Network.sendToServer(new FillMapAckPacket(
                    b.begin.requestId(), true, b.chunkCount.get(), msg));
        } catch (IOException e) {
            RenvaRio.LOG.error(
                    "[renvario/fill] req#{} failed writing dump to {}",
                    b.begin.requestId(), out, e);
            Network.sendToServer(new FillMapAckPacket(
                    b.begin.requestId(), false, b.chunkCount.get(),
                    "client write failed: " + e.getClass().getSimpleName()));
        }
    }

    /**
     * Builds the JSON by hand; each column is written as a [topY, blockIdx, biomeIdx] triple,
     * looping over the length of topY.
     */
    private static void writeJson(BufferedWriter w, Buffered b) throws IOException {
        w.write("{\n  \"requestId\": " + b.begin.requestId());
        w.write(",\n  \"chunkBBox\": [" + b.begin.chunkX1() + ", " + b.begin.chunkZ1()
                + ", " + b.begin.chunkX2() + ", " + b.begin.chunkZ2() + "]");
        w.write(",\n  \"dimension\": \"" + esc(b.begin.dimensionId()) + "\"");
        w.write(",\n  \"chunkCount\": " + b.chunkCount.get());
        w.write(",\n  \"batches\": [");
        boolean firstBatch = true;
        for (FillMapChunkPacket batch : b.dumpBatches) {
            // Commas go before every element but the first, so no trailing commas are produced.
            if (!firstBatch) w.write(",");
            firstBatch = false;
            w.write("\n    {\"index\": " + batch.batchIndex());
            w.write(", \"blockPalette\": "); writeStrList(w, batch.blockPalette());
            w.write(", \"biomePalette\": "); writeStrList(w, batch.biomePalette());
            w.write(", \"chunks\": [");
            boolean firstChunk = true;
            for (FillMapChunkPacket.ChunkEntry c : batch.chunks()) {
                if (!firstChunk) w.write(",");
                firstChunk = false;
                w.write("\n      {\"cx\":" + c.chunkX() + ",\"cz\":" + c.chunkZ() + ",\"columns\":[");
                for (int i = 0; i < c.topY().length; i++) {
                    if (i > 0) w.write(",");
                    w.write("[" + c.topY()[i] + "," + c.blockIdx()[i] + "," + c.biomeIdx()[i] + "]");
                }
                w.write("]}");
            }
            w.write("\n    ]}");
        }
        w.write("\n  ]\n}\n");
    }

    /**
     * Writes a JSON array of quoted strings, escaping each with esc.
     */
    private static void writeStrList(BufferedWriter w, List<String> xs) throws IOException {
        w.write("[");
        for (int i = 0; i < xs.size(); i++) {
            if (i > 0) w.write(",");
            w.write("\"" + esc(xs.get(i)) + "\"");
        }
        w.write("]");
    }

    /**
     * Backslashes are doubled first so the backslashes added before quotes are not doubled again;
     * for example a"b becomes a\"b.
     */
    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
