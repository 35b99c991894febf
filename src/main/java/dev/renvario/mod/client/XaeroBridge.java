/*
 * Writes per-chunk surface data resolved elsewhere into Xaero's World Map in-memory regions by
 * reflection, then queues a save to disk and lets the map rescan its folder. Callers bucket chunks
 * with groupByRegion and pass each bucket to applyFillRegion. applyFillRegion checks the session
 * and dimension, fills tiles through doFill and writeBlocks, and hands doSaveAndDefuse to the
 * map's runner as a CncSaveTask. All method and field handles live in the lazily built Refs
 * singleton, which every Refs-based entry point shares; if it cannot be built, those entry points
 * return early. triggerRescan then calls detectRegions and logs the save directories before and
 * after.
 */
package dev.renvario.mod.client;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.client.xr.CncSaveTask;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Static-only client-side helper; every call into the map mod goes through reflection, so nothing
 * here links against its classes at compile time.
 */
@OnlyIn(Dist.CLIENT)
public final class XaeroBridge {
    private XaeroBridge() {}

    /**
     * One chunk's surface as 256 columns, indexed z*16+x in each array; a topY of Short.MIN_VALUE,
     * or a null state or biome, marks a column that is not written.
     */
    public record ResolvedChunk(int chunkX, int chunkZ, short[] topY, BlockState[] states, ResourceKey<Biome>[] biomes) {}
    /**
     * Result of a fill. available is false only when Refs could not be built; note carries the
     * reason for an early return or the queued region.
     */
    public record Stats(boolean available, int writtenChunks, int skippedChunks, int touchedTileChunks,
                        int writtenColumns, int writeErrors, String note) {}

    /**
     * Triggers the one-time reflection setup on first call, so a false result is final for the
     * rest of the session.
     */
    public static boolean isAvailable() {
        return Refs.get() != null;
    }

    /** Layer index (Integer.MAX_VALUE) used for all Xaero region lookups. */
    public static final int SURFACE_CAVE_LAYER = Integer.MAX_VALUE;

    /**
     * Holds every reflective handle, resolved once in the constructor; if any class, method or
     * field lookup fails, the whole object is discarded and never retried.
     */
    private static final class Refs {
        /**
         * INSTANCE and tried are volatile so the unsynchronised fast path in get() sees a fully
         * built instance or the failed flag.
         */
        private static volatile Refs INSTANCE; private static volatile boolean tried;
        /**
         * Double-checked lazy init: the first caller builds under the class lock; tried is set
         * before construction, so a failed build returns null forever instead of retrying.
         */
        static Refs get() {
            // Fast path without locking for the common case of already built or already failed.
            Refs cur = INSTANCE; if (cur != null) return cur; if (tried) return null;
            synchronized (Refs.class) {
                // Re-checks both fields inside the lock because another thread may have finished
                // or failed the build while this one waited.
                if (INSTANCE != null) return INSTANCE; if (tried) return null; tried = true;
                try { INSTANCE = new Refs(); RenvaRio.LOG.info("[renvario] XaeroBridge reflection initialised"); return INSTANCE; }
                catch (ClassNotFoundException e) { RenvaRio.LOG.info("[renvario] XaeroBridge: Xaero's World Map not on classpath"); }
                catch (Throwable t) { RenvaRio.LOG.warn("[renvario] XaeroBridge reflection setup failed", t); }
                return null;
            }
        }
        /**
         * Handles grouped by target: session and processor lookups, then region manager,
         * save/load, region flags, tile chunk, tile and block access.
         */
        final Method getCurrentSession, getMapProcessor, getMapWorld, getCurrentDimensionId, getCurrentDimension, getCurrentWorldIdProc, getCurrentDimIdProc, getCurrentMWIdProc, isCurrentMultiworldWritable;
        final Method getLayeredMapRegions, getMapRegion, getLeafLayered, removeLayered, removeListRegion, removeLoadedRegion;
        final Method getMapSaveLoad, saveExists, saveRegion, detectRegions, getNormalFile, removeToCache, removeToLoad;
        final Method setShouldCache, setRecacheHasBeenRequested, setHasHadTerrainRegion, hasHadTerrain;
        final Method setResaving, isResavingRegion, isNormalMapDataRegion;
        final Method countChunks, getRegionWorldId, getRegionDimId, getRegionMwId;
        final Method getChunk, setChunk, setHasHadTerrainChunk;
        final Method getTile, getBlock, setBlock, blockWrite, wasWrittenOnce, setWrittenOnce, setLoaded, setWrittenCave;
        /**
         * Constructors used by doFill to create missing tile chunks, tiles and blocks.
         */
        final Constructor<?> newTileChunk, newTile, newBlock;
        /**
         * Private tile-chunk fields, made accessible in the constructor; doFill writes the tiles
         * array directly and sets the two booleans so touched chunks are saved.
         */
        final Field tilesField, includeInSaveField, changedField;
        final Field worldMapMapRunnerField;
        final Method mapRunnerAddTask;

        /**
         * Reads the static mapRunner field on each call rather than caching it, since it may be
         * null until the map is initialised.
         */
        Object mapRunner() throws IllegalAccessException { return worldMapMapRunnerField.get(null); }
        /**
         * Throws instead of dropping the task when no runner exists; applyFillRegion catches this
         * and runs onSaveDone synchronously.
         */
        void addTask(CncSaveTask task) throws Exception {
            Object runner = mapRunner();
            if (runner == null) throw new IllegalStateException("xaero.map.WorldMap.mapRunner is null - Xaero session not initialised");
            mapRunnerAddTask.invoke(runner, task);
        }
        /**
         * Any lookup that fails here throws out of the constructor, which get() turns into a
         * permanent null.
         */
        private Refs() throws Exception {
            Class<?> session = Class.forName("xaero.map.WorldMapSession");
            Class<?> processor = Class.forName("xaero.map.MapProcessor");
            Class<?> mapWorld = Class.forName("xaero.map.world.MapWorld");
            Class<?> mapDim = Class.forName("xaero.map.world.MapDimension");
            Class<?> layered = Class.forName("xaero.map.region.LayeredRegionManager");
            Class<?> leveled = Class.forName("xaero.map.region.LeveledRegion");
            Class<?> region = Class.forName("xaero.map.region.MapRegion");
            Class<?> tileChunk = Class.forName("xaero.map.region.MapTileChunk");
            Class<?> tile = Class.forName("xaero.map.region.MapTile");
            Class<?> block = Class.forName("xaero.map.region.MapBlock");
            Class<?> mapSaveLoad = Class.forName("xaero.map.file.MapSaveLoad");
            Class<?> worldMap = Class.forName("xaero.map.WorldMap");
            Class<?> mapRunnerCls = Class.forName("xaero.map.MapRunner");
            Class<?> mapRunnerTaskCls = Class.forName("xaero.map.task.MapRunnerTask");

            getCurrentSession = session.getMethod("getCurrentSession");
            getMapProcessor = session.getMethod("getMapProcessor");
            getMapWorld = processor.getMethod("getMapWorld");
            getCurrentDimensionId = mapWorld.getMethod("getCurrentDimensionId");
            getCurrentDimension = mapWorld.getMethod("getCurrentDimension");
            getCurrentWorldIdProc = processor.getMethod("getCurrentWorldId");
            getCurrentDimIdProc = processor.getMethod("getCurrentDimId");
            getCurrentMWIdProc = processor.getMethod("getCurrentMWId");
            isCurrentMultiworldWritable = processor.getMethod("isCurrentMultiworldWritable");

            getLayeredMapRegions = mapDim.getMethod("getLayeredMapRegions");
            getMapRegion = processor.getMethod("getMapRegion", int.class, int.class, int.class, boolean.class);
            getLeafLayered = layered.getMethod("getLeaf", int.class, int.class, int.class);
            removeLayered = layered.getMethod("remove", int.class, int.class, int.class, int.class);
            removeListRegion = layered.getMethod("removeListRegion", leveled);
            removeLoadedRegion = layered.getMethod("removeLoadedRegion", leveled);

            getMapSaveLoad = processor.getMethod("getMapSaveLoad");
            saveExists = mapSaveLoad.getMethod("saveExists", region);
            // saveRegion is looked up with getDeclaredMethod and made accessible, so it need not
            // be public.
            saveRegion = mapSaveLoad.getDeclaredMethod("saveRegion", region, boolean.class, int.class);
            saveRegion.setAccessible(true);
            detectRegions = mapSaveLoad.getMethod("detectRegions", int.class);
            getNormalFile = mapSaveLoad.getMethod("getNormalFile", region);
            removeToCache = mapSaveLoad.getMethod("removeToCache", leveled);
            removeToLoad = mapSaveLoad.getMethod("removeToLoad", region);

            setShouldCache = leveled.getMethod("setShouldCache", boolean.class, String.class);
            setRecacheHasBeenRequested = leveled.getMethod("setRecacheHasBeenRequested", boolean.class, String.class);
            setHasHadTerrainRegion = region.getMethod("setHasHadTerrain");
            hasHadTerrain = region.getMethod("hasHadTerrain");
            setResaving = region.getMethod("setResaving", boolean.class);
            isResavingRegion = region.getMethod("isResaving");
            isNormalMapDataRegion = region.getMethod("isNormalMapData");
            countChunks = region.getMethod("countChunks");
            getRegionWorldId = region.getMethod("getWorldId");
            getRegionDimId = region.getMethod("getDimId");
            getRegionMwId = region.getMethod("getMwId");

            getChunk = region.getMethod("getChunk", int.class, int.class);
            setChunk = region.getMethod("setChunk", int.class, int.class, tileChunk);
            setHasHadTerrainChunk = tileChunk.getMethod("setHasHadTerrain");

            getTile = tileChunk.getMethod("getTile", int.class, int.class);
            getBlock = tile.getMethod("getBlock", int.class, int.class);
            setBlock = tile.getMethod("setBlock", int.class, int.class, block);
            // Exact parameter list of the block write call; a mismatch fails the whole Refs build.
            blockWrite = block.getMethod("write", BlockState.class, int.class, int.class, ResourceKey.class, byte.class, boolean.class, boolean.class);
            wasWrittenOnce = tile.getMethod("wasWrittenOnce");
            setWrittenOnce = tile.getMethod("setWrittenOnce", boolean.class);
            setLoaded = tile.getMethod("setLoaded", boolean.class);
            setWrittenCave = tile.getMethod("setWrittenCave", int.class, int.class);

            newTileChunk = tileChunk.getConstructor(region, int.class, int.class);
            // The tile constructor takes one Object[] varargs parameter, which is why doFill wraps
            // its arguments in a second array.
            newTile = tile.getConstructor(Object[].class);
            newBlock = block.getConstructor();
            tilesField = tileChunk.getDeclaredField("tiles");
            tilesField.setAccessible(true);
            includeInSaveField = tileChunk.getDeclaredField("includeInSave");
            includeInSaveField.setAccessible(true);
            changedField = tileChunk.getDeclaredField("changed");
            changedField.setAccessible(true);

            // mapRunner is a public static field, read with a null receiver in mapRunner().
            worldMapMapRunnerField = worldMap.getField("mapRunner");
            mapRunnerAddTask = mapRunnerCls.getMethod("addTask", mapRunnerTaskCls);
        }
    }

    /**
     * Resolves the map's save folder independently of Refs, so it still works when Refs failed;
     * returns null if the class is absent, the field is not a File, or anything throws.
     */
    public static Path getSaveFolder() {
        try {
            Class<?> wm = Class.forName("xaero.map.WorldMap");
            Field f = wm.getField("saveFolder");
            Object v = f.get(null);
            // Also covers a null field value, since instanceof is false for null.
            if (!(v instanceof File file)) return null;
            return file.toPath().toAbsolutePath().normalize();
        } catch (ClassNotFoundException e) { return null; }
        catch (Throwable t) { RenvaRio.LOG.warn("[renvario] XaeroBridge.getSaveFolder failed: " + t); return null; }
    }

    /**
     * Buckets chunks by 32x32-chunk region using an arithmetic shift, so negatives round down:
     * chunkX=-1 gives rx=-1 and chunkZ=33 gives rz=1.
     */
    public static Map<Long, List<ResolvedChunk>> groupByRegion(List<ResolvedChunk> chunks) {
        Map<Long, List<ResolvedChunk>> byRegion = new HashMap<>();
        for (ResolvedChunk c : chunks) {
            int rx = c.chunkX >> 5, rz = c.chunkZ >> 5;
            // rz is masked to 32 bits so a negative rz does not sign-extend into the high half;
            // with rx=-1 and rz=1 the key is 0xFFFFFFFF00000001, and regionXFromKey/regionZFromKey
            // recover -1 and 1.
            long key = (((long) rx) << 32) ^ (rz & 0xFFFFFFFFL);
            byRegion.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        }
        return byRegion;
    }

    /**
     * Arithmetic shift restores the sign of rx from the high 32 bits.
     */
    public static int regionXFromKey(long key) { return (int)(key >> 32); }
    /**
     * The int cast keeps only the low 32 bits, which hold rz unchanged.
     */
    public static int regionZFromKey(long key) { return (int) key; }

    /**
     * Fills one region on the calling thread and queues its save; onSaveDone runs exactly once on
     * every path, either here or after the queued task.
     */
    public static Stats applyFillRegion(
            String requestedDimensionId,
            int regionX, int regionZ,
            List<ResolvedChunk> chunksInRegion,
            Runnable onSaveDone
    ) {
        // This early return sits outside the try below, so onSaveDone is called directly here and
        // not again by the finally.
        Refs r = Refs.get();
        if (r == null) {
            RenvaRio.LOG.warn("[renvario/diag] applyFillRegion: Refs.get() null - Xaero not loaded or reflection setup failed");
            try { onSaveDone.run(); } catch (Throwable ignored) {}
            return new Stats(false, 0, 0, 0, 0, 0, "xaero not loaded or reflection failed");
        }
        String tag = "rx=" + regionX + " rz=" + regionZ;
        RenvaRio.LOG.info("[renvario/diag] applyFillRegion ENTER {} chunksIn={} requestedDim={}",
            tag, chunksInRegion.size(), requestedDimensionId);
        // Stays false on every early return and on exceptions, so the finally runs onSaveDone
        // itself; set true only once addTask has accepted the task.
        boolean handedOff = false;
        try {
            Object session = r.getCurrentSession.invoke(null);
            RenvaRio.LOG.info("[renvario/diag] {} step=getCurrentSession -> {}", tag, session == null ? "NULL" : session.getClass().getSimpleName());
            // Each null link in the session, processor, world, dimension chain ends the fill with
            // available=true and zero counts.
            if (session == null) return new Stats(true, 0, 0, 0, 0, 0, "no active WorldMapSession (open the world map at least once first)");
            Object processor = r.getMapProcessor.invoke(session);
            RenvaRio.LOG.info("[renvario/diag] {} step=getMapProcessor -> {}", tag, processor == null ? "NULL" : "ok");
            if (processor == null) return new Stats(true, 0, 0, 0, 0, 0, "session has no MapProcessor");
            Object mapWorld = r.getMapWorld.invoke(processor);
            if (mapWorld == null) return new Stats(true, 0, 0, 0, 0, 0, "processor has no MapWorld");

            String pWorldId = (String) r.getCurrentWorldIdProc.invoke(processor);
            String pDimId = (String) r.getCurrentDimIdProc.invoke(processor);
            String pMwId = (String) r.getCurrentMWIdProc.invoke(processor);
            Boolean writable = (Boolean) r.isCurrentMultiworldWritable.invoke(processor);
            RenvaRio.LOG.info("[renvario/diag] {} processor.worldId={} dimId={} mwId={} multiworldWritable={}",
                tag, pWorldId, pDimId, pMwId, writable);

            Object curDimKey = r.getCurrentDimensionId.invoke(mapWorld);
            // A null dimension key becomes the literal "<null>", which then fails the comparison
            // with any requested id.
            String curDimStr = curDimKey == null ? "<null>" : ((ResourceKey<?>) curDimKey).m_135782_().toString();
            RenvaRio.LOG.info("[renvario/diag] {} mapWorld.currentDimensionId={} requested={}",
                tag, curDimStr, requestedDimensionId);
            // Refuses to write when the map's current dimension differs from the requested one, so
            // regions never land in the wrong dimension's folder.
            if (!curDimStr.equals(requestedDimensionId)) {
                return new Stats(true, 0, 0, 0, 0, 0,
                    "dim mismatch: client is in " + curDimStr + ", requested " + requestedDimensionId);
            }
            Object mapDim = r.getCurrentDimension.invoke(mapWorld);
            if (mapDim == null) return new Stats(true, 0, 0, 0, 0, 0, "no current MapDimension");
            Object layered = r.getLayeredMapRegions.invoke(mapDim);

            // Probed before getMapRegion with create=true, because that call would make the region
            // exist and hide whether this fill created it.
            Object preExisting = r.getLeafLayered.invoke(layered, SURFACE_CAVE_LAYER, regionX, regionZ);
            boolean iCreatedRegion = (preExisting == null);
            RenvaRio.LOG.info("[renvario/diag] {} preExistingInLayered={} iCreatedRegion={} (caveLayer={})",
                tag, preExisting != null, iCreatedRegion, SURFACE_CAVE_LAYER);

            // Region lookups all use SURFACE_CAVE_LAYER; the boolean asks the processor to create
            // the region if missing.
            Object region = r.getMapRegion.invoke(processor, SURFACE_CAVE_LAYER, regionX, regionZ, true);
            RenvaRio.LOG.info("[renvario/diag] {} getMapRegion(create=true) -> {}", tag,
                region == null ? "NULL" : region.getClass().getSimpleName() + "@" + System.identityHashCode(region));
            if (region == null) return new Stats(true, 0, 0, 0, 0, 0, "region missing rx=" + regionX + " rz=" + regionZ);

            String rWorldId = (String) r.getRegionWorldId.invoke(region);
            String rDimId = (String) r.getRegionDimId.invoke(region);
            String rMwId = (String) r.getRegionMwId.invoke(region);
            Boolean rNorm = (Boolean) r.isNormalMapDataRegion.invoke(region);
            RenvaRio.LOG.info("[renvario/diag] {} region pre-fill worldId={} dimId={} mwId={} isNormalMapData={}",
                tag, rWorldId, rDimId, rMwId, rNorm);

            Object mapSaveLoad = r.getMapSaveLoad.invoke(processor);
            Object wouldBeFile = r.getNormalFile.invoke(mapSaveLoad, region);
            // Gets the target file and its prior existence before filling, so the async save can
            // report the file afterwards without another lookup.
            boolean preExistedOnDisk = (Boolean) r.saveExists.invoke(mapSaveLoad, region);
            RenvaRio.LOG.info("[renvario/diag] {} getNormalFile -> {} (preExistedOnDisk={})", tag, wouldBeFile, preExistedOnDisk);

            // Logs at most the first three chunk coordinates; with an empty list sample is 0 and
            // nothing is appended.
            int sample = Math.min(3, chunksInRegion.size());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sample; i++) { ResolvedChunk c = chunksInRegion.get(i);
                if (i > 0) sb.append(", "); sb.append("(cx=").append(c.chunkX).append(",cz=").append(c.chunkZ).append(")"); }
            RenvaRio.LOG.info("[renvario/diag] {} first {} chunk coords: {}", tag, sample, sb);

            // Mutates the in-memory region now, on this thread; only saving and cache detachment
            // are deferred.
            Stats fill = doFill(r, region, chunksInRegion);
            RenvaRio.LOG.info("[renvario/diag] {} doFill -> written={} skipped={} touchedTC={} writtenCols={} errors={}",
                tag, fill.writtenChunks(), fill.skippedChunks(), fill.touchedTileChunks(), fill.writtenColumns(), fill.writeErrors());

            // Empty input gives zero written chunks, so the queued task skips saveRegion but still
            // detaches the region.
            final boolean needSave = fill.writtenChunks() > 0;

            // Computed now on the calling thread, before the task runs, so eviction is decided
            // from the player position at queue time.
            final boolean skipEviction = isPlayerInRegion(regionX, regionZ, tag);
            if (skipEviction) {
                RenvaRio.LOG.info("[renvario/diag] {} within player render footprint — skipping layered eviction to avoid black-square flash", tag);
            }

            // Captures region, loader, layer manager and file so the deferred body works on the
            // same objects found above.
            final Runnable body = () -> doSaveAndDefuse(r, tag, regionX, regionZ, region, mapSaveLoad, layered,
                wouldBeFile, needSave, iCreatedRegion, skipEviction);
            // The inner try keeps a failing body from skipping onSaveDone; the outer finally runs
            // onSaveDone even then, and its own failure is only logged.
            final Runnable wrapped = () -> {
                try {
                    try { body.run(); }
                    catch (Throwable ex) { RenvaRio.LOG.warn("[renvario/diag] {} async save body threw", tag, ex); }
                } finally {
                    try { onSaveDone.run(); } catch (Throwable ex) { RenvaRio.LOG.warn("[renvario/diag] {} onSaveDone threw", tag, ex); }
                }
            };

            // Once queued, the body runs whenever the map runner executes the task; the returned
            // Stats describe only the fill.
            r.addTask(new CncSaveTask(wrapped));
            // Set after addTask returns, so if addTask throws the finally still calls onSaveDone.
            handedOff = true;
            return new Stats(true, fill.writtenChunks(), fill.skippedChunks(), fill.touchedTileChunks(),
                fill.writtenColumns(), fill.writeErrors(), "region=(" + regionX + "," + regionZ + ") queued for save");
        } catch (Throwable t) {
            RenvaRio.LOG.warn("[renvario/diag] {} applyFillRegion threw", tag, t);
            // Any exception reports one write error and discards the fill counts, even if doFill
            // already changed the region.
            return new Stats(true, 0, 0, 0, 0, 1, "exception: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        } finally {
            // Guarantees onSaveDone for early returns and failures before the handoff, but not
            // twice once the task owns it.
            if (!handedOff) {
                try { onSaveDone.run(); } catch (Throwable t) { RenvaRio.LOG.warn("[renvario/diag] {} onSaveDone (sync) threw", tag, t); }
            }
        }
    }

    /**
     * Saves the region to disk (if anything was written), then detaches it from
     * Xaero's cache pipeline: clears the cache flags, removes it from the
     * to-cache and to-load lists and, unless {@code skipEviction} is set, evicts
     * it from the {@code LayeredRegionManager}.
     */
    private static void doSaveAndDefuse(Refs r, String tag, int regionX, int regionZ, Object region,
                                        Object mapSaveLoad, Object layered, Object wouldBeFile,
                                        boolean needSave, boolean iCreatedRegion, boolean skipEviction) {
        // Save steps run only when needSave is true; the finally below detaches the region whether
        // the save ran, was skipped or threw.
        try {
            if (needSave) {
                try {
                    r.setHasHadTerrainRegion.invoke(region);
                    // The resaving flag is raised just around saveRegion and cleared in the inner
                    // finally, so a throwing save does not leave it set.
                    r.setResaving.invoke(region, true);
                    int chunkCount = (Integer) r.countChunks.invoke(region);
                    Boolean hht = (Boolean) r.hasHadTerrain.invoke(region);
                    Boolean res = (Boolean) r.isResavingRegion.invoke(region);
                    Boolean norm = (Boolean) r.isNormalMapDataRegion.invoke(region);
                    RenvaRio.LOG.info("[renvario/diag] {} pre-save: hasHadTerrain={} isResaving={} isNormalMapData={} countChunks={}",
                        tag, hht, res, norm, chunkCount);
                    long t0 = System.currentTimeMillis();
                    Boolean saved;
                    try {
                        // Arguments false and 3 are passed as given; the Boolean result is only
                        // logged.
                        saved = (Boolean) r.saveRegion.invoke(mapSaveLoad, region, false, 3);
                    } finally {
                        // Runs even if saveRegion throws, before the outer catch logs the error.
                        r.setResaving.invoke(region, false);
                    }
                    long ms = System.currentTimeMillis() - t0;

                    // fileLen stays -1 when the file is missing or wouldBeFile is not a File.
                    long fileLen = -1L;
                    boolean fileExists = false;
                    if (wouldBeFile instanceof File f) {
                        fileExists = f.exists();
                        if (fileExists) fileLen = f.length();
                    }
                    RenvaRio.LOG.info("[renvario/diag] {} saveRegion returned={} in {}ms; file.exists={} file.length={} bytes",
                        tag, saved, ms, fileExists, fileLen);
                } catch (Throwable t) {
                    RenvaRio.LOG.warn("[renvario/diag] {} async saveRegion threw", tag, t);
                }
            } else {
                RenvaRio.LOG.info("[renvario/diag] {} no chunks to write, skipping saveRegion", tag);
            }
        } finally {
            // Detach the region from Xaero's cache pipeline.
            try { r.setShouldCache.invoke(region, false, "renvario fill"); } catch (Throwable ev) { RenvaRio.LOG.warn("[renvario/diag] {} setShouldCache(false) failed: {}", tag, ev.toString()); }
            // Each detach step has its own try so one failing call does not stop the later ones.
            try { r.setRecacheHasBeenRequested.invoke(region, false, "renvario fill"); } catch (Throwable ev) { RenvaRio.LOG.warn("[renvario/diag] {} setRecacheHasBeenRequested(false) failed: {}", tag, ev.toString()); }
            try { r.removeToCache.invoke(mapSaveLoad, region); } catch (Throwable ev) { RenvaRio.LOG.warn("[renvario/diag] {} removeToCache failed: {}", tag, ev.toString()); }
            try { r.removeToLoad.invoke(mapSaveLoad, region); } catch (Throwable ev) { RenvaRio.LOG.warn("[renvario/diag] {} removeToLoad failed: {}", tag, ev.toString()); }

            // When skipEviction is true the region stays in the layer manager with its cache flags
            // already cleared.
            if (!skipEviction) {
                // Evict from LayeredRegionManager so the region is read again
                // from disk; skipped when the player is near the region.
                try { r.removeLayered.invoke(layered, SURFACE_CAVE_LAYER, regionX, regionZ, 0); }
                catch (Throwable ev) { RenvaRio.LOG.warn("[renvario/diag] {} removeLayered failed: {}", tag, ev.toString()); }
                // Removes the region from the manager's list and loaded set as well as from the
                // layered lookup, so none of them keeps the stale object.
                try { r.removeListRegion.invoke(layered, region); }
                catch (Throwable ev) { RenvaRio.LOG.warn("[renvario/diag] {} removeListRegion failed: {}", tag, ev.toString()); }
                try { r.removeLoadedRegion.invoke(layered, region); }
                catch (Throwable ev) { RenvaRio.LOG.warn("[renvario/diag] {} removeLoadedRegion failed: {}", tag, ev.toString()); }
                RenvaRio.LOG.info("[renvario/diag] {} async defused cache pipeline + evicted from LayeredRegionManager (iCreatedRegion={})", tag, iCreatedRegion);
            } else {
                RenvaRio.LOG.info("[renvario/diag] {} async defused cache pipeline; layered eviction skipped (player's current region, iCreatedRegion={})", tag, iCreatedRegion);
            }
        }
    }

    /**
     * Returns true if the player is currently inside (or adjacent to, within
     * ±1 region) the given region. Used to decide whether it's safe to evict
     * the region from {@code LayeredRegionManager} after saving.
     */
    private static boolean isPlayerInRegion(int rx, int rz, String tag) {
        // Any failure, including a missing client or player, returns false, which lets the region
        // be evicted.
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null) {
                RenvaRio.LOG.info("[renvario/diag] {} isPlayerInRegion: player NULL (mc={}); thread={}",
                    tag, mc, Thread.currentThread().getName());
                return false;
            }
            // Reads the chunk position that the logs report as the player's.
            ChunkPos cp = mc.f_91074_.m_146902_();
            // Same >>5 chunk-to-region step as groupByRegion, so region coordinates agree; chunk
            // (-33, 40) gives region (-2, 1).
            int prx = cp.f_45578_ >> 5, prz = cp.f_45579_ >> 5;
            // Adjacent means within one region on both axes; target (0,0) with player region
            // (-1,1) gives true, with (2,0) gives false.
            boolean adjacent = Math.abs(prx - rx) <= 1 && Math.abs(prz - rz) <= 1;
            RenvaRio.LOG.info("[renvario/diag] {} isPlayerInRegion: playerChunk=({},{}) playerRegion=({},{}) target=({},{}) adjacent={} thread={}",
                tag, cp.f_45578_, cp.f_45579_, prx, prz, rx, rz, adjacent, Thread.currentThread().getName());
            return adjacent;
        } catch (Throwable t) {
            RenvaRio.LOG.warn("[renvario/diag] {} isPlayerInRegion threw", tag, t);
            return false;
        }
    }

    /**
     * Makes the map rescan its save folder for newly-written region files via
     * {@code detectRegions}, logging the directory contents before and after.
     */
    public static void triggerRescan() {
        // Does nothing when reflection is unavailable or no session or processor exists; all
        // failures are only logged.
        Refs r = Refs.get();
        if (r == null) {
            RenvaRio.LOG.warn("[renvario/diag] triggerRescan: Refs null - skipping");
            return;
        }
        try {
            Object session = r.getCurrentSession.invoke(null);
            if (session == null) {
                RenvaRio.LOG.warn("[renvario/diag] triggerRescan: no session");
                return;
            }
            Object processor = r.getMapProcessor.invoke(session);
            if (processor == null) {
                RenvaRio.LOG.warn("[renvario/diag] triggerRescan: no processor");
                return;
            }
            // Log disk state BEFORE detectRegions so we can see what's actually on disk vs what the cache thinks.
            String pWorldId = (String) r.getCurrentWorldIdProc.invoke(processor);
            String pDimId = (String) r.getCurrentDimIdProc.invoke(processor);
            String pMwId = (String) r.getCurrentMWIdProc.invoke(processor);
            Path saveFolder = getSaveFolder();
            RenvaRio.LOG.info("[renvario/diag] triggerRescan ENTER worldId={} dimId={} mwId={} saveFolder={}",
                pWorldId, pDimId, pMwId, saveFolder);
            // Expects the layout saveFolder/worldId/dimId with an optional mwId subfolder; the
            // listing is skipped if any needed part is null.
            if (saveFolder != null && pWorldId != null && pDimId != null) {
                Path dimDir = saveFolder.resolve(pWorldId).resolve(pDimId);
                listDir("[renvario/diag] triggerRescan: dimDir BEFORE", dimDir);
                if (pMwId != null) listDir("[renvario/diag] triggerRescan: mwDir BEFORE", dimDir.resolve(pMwId));
            }
            Object mapSaveLoad = r.getMapSaveLoad.invoke(processor);
            long t0 = System.currentTimeMillis();
            // Passes 20 to detectRegions and times the call; it runs synchronously on the calling
            // thread.
            r.detectRegions.invoke(mapSaveLoad, 20);
            RenvaRio.LOG.info("[renvario/diag] triggerRescan: detectRegions(retries=20) returned in {}ms", System.currentTimeMillis() - t0);
            if (saveFolder != null && pWorldId != null && pDimId != null) {
                Path dimDir = saveFolder.resolve(pWorldId).resolve(pDimId);
                listDir("[renvario/diag] triggerRescan: dimDir AFTER", dimDir);
                if (pMwId != null) listDir("[renvario/diag] triggerRescan: mwDir AFTER", dimDir.resolve(pMwId));
            }
        } catch (Throwable t) {
            RenvaRio.LOG.warn("[renvario/diag] triggerRescan failed", t);
        }
    }

    /**
     * Logging-only directory probe that never throws; missing paths and IO errors are reported at
     * info level.
     */
    private static void listDir(String prefix, Path dir) {
        try {
            if (!Files.isDirectory(dir)) {
                RenvaRio.LOG.info("{} {} (not a directory)", prefix, dir);
                return;
            }
            int n = 0;
            StringBuilder sb = new StringBuilder();
            // try-with-resources closes the directory stream, which Files.list holds open until
            // closed.
            try (Stream<Path> s = Files.list(dir)) {
                Iterator<Path> it = s.iterator();
                while (it.hasNext()) {
                    Path p = it.next();
                    // Counts every entry but samples only the first ten in iteration order, so
                    // entries shows the true total.
                    if (n < 10) {
                        if (n > 0) sb.append(", ");
                        // Regular files get their size in parentheses; anything else, such as a
                        // subdirectory, is shown with a trailing slash.
                        long len = Files.isRegularFile(p) ? Files.size(p) : -1L;
                        sb.append(p.getFileName()).append(len >= 0 ? "(" + len + ")" : "/");
                    }
                    n++;
                }
            }
            RenvaRio.LOG.info("{} {} entries={} sample=[{}]", prefix, dir, n, sb);
        } catch (Throwable t) {
            RenvaRio.LOG.info("{} {} listDir failed: {}", prefix, dir, t.toString());
        }
    }
    /**
     * Writes each chunk into the region's tile grid, creating missing tile chunks and tiles, then
     * marks every touched tile chunk for saving; reflective failures propagate to applyFillRegion.
     */
    private static Stats doFill(Refs r, Object region, List<ResolvedChunk> chunks) throws Throwable {
        int writtenChunks = 0, skipped = 0, writtenCols = 0, writeErrors = 0;
        Set<Object> touched = new HashSet<>();
        for (ResolvedChunk c : chunks) {
            // Masking with 31 gives the chunk's place within its 32x32 region, also for negatives:
            // chunkX=-1 gives 31 and chunkX=37 gives 5.
            int localChunkX = c.chunkX & 31, localChunkZ = c.chunkZ & 31;
            // Each tile chunk covers 4x4 chunks, giving an 8x8 grid per region: local 31 gives
            // tcX=7 and local 5 gives tcX=1.
            int tcX = localChunkX >> 2, tcZ = localChunkZ >> 2;
            // Position within the 4x4 tile chunk: local 31 gives 3 and local 5 gives 1.
            int tileX = localChunkX & 3, tileZ = localChunkZ & 3;
            Object tileChunk = r.getChunk.invoke(region, tcX, tcZ);
            // A new tile chunk is registered with setChunk right away, so later chunks in the same
            // tile chunk find it via getChunk.
            if (tileChunk == null) { tileChunk = r.newTileChunk.newInstance(region, tcX, tcZ); r.setChunk.invoke(region, tcX, tcZ, tileChunk); }
            Object tile = r.getTile.invoke(tileChunk, tileX, tileZ);
            if (tile == null) {
                // The inner array becomes the single varargs argument and holds null plus the
                // absolute chunk coordinates.
                tile = r.newTile.newInstance(new Object[]{new Object[]{null, c.chunkX, c.chunkZ}});
                // The new tile is stored straight into the private tiles array, indexed
                // [tileX][tileZ].
                Object[][] tilesArr = (Object[][]) r.tilesField.get(tileChunk);
                tilesArr[tileX][tileZ] = tile;
            }
            writtenCols += writeBlocks(r, tile, c);
            // Tile flags are set even when writeBlocks wrote no columns, so writtenChunks counts
            // chunks processed, not columns written.
            r.setLoaded.invoke(tile, true);
            r.setWrittenOnce.invoke(tile, true);
            r.setWrittenCave.invoke(tile, 0, 0);
            writtenChunks++; touched.add(tileChunk);
        }
        // Flags are set once per distinct tile chunk after all writes; the HashSet drops
        // duplicates, so touchedTileChunks counts each one once.
        for (Object tc : touched) { r.includeInSaveField.setBoolean(tc, true); r.changedField.setBoolean(tc, true); r.setHasHadTerrainChunk.invoke(tc); }
        return new Stats(true, writtenChunks, skipped, touched.size(), writtenCols, writeErrors, "applied");
    }

    /**
     * Returns how many of the 256 columns were written; callers must supply arrays of at least 256
     * entries indexed z*16+x.
     */
    private static int writeBlocks(Refs r, Object tile, ResolvedChunk c) throws Throwable {
        int written = 0;
        // z is the outer loop, so idx runs in array order: x=3, z=2 gives idx 35.
        for (int z=0; z<16; z++) for (int x=0; x<16; x++) {
            int idx = z*16+x; short topY = c.topY[idx];
            // Short.MIN_VALUE marks a column with no surface and leaves any existing block
            // untouched.
            if (topY == Short.MIN_VALUE) continue;
            BlockState state = c.states[idx]; ResourceKey<Biome> biome = c.biomes[idx];
            // Columns missing a state or biome are skipped silently and not counted.
            if (state == null || biome == null) continue;
            Object block = r.getBlock.invoke(tile, x, z);
            // A missing block is created and attached before writing, so getBlock finds it on
            // later passes.
            if (block == null) { block = r.newBlock.newInstance(); r.setBlock.invoke(tile, x, z, block); }
            // topY is passed for both height arguments; the byte 15 and the two false flags are
            // passed as given.
            r.blockWrite.invoke(block, state, (int)topY, (int)topY, biome, (byte)15, false, false);
            written++;
        }
        return written;
    }
}
