package dev.renvario.mod.client.icon;

import com.mojang.blaze3d.platform.NativeImage;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.icon.IconDef;
import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.packet.IconImageBeginPacket;
import dev.renvario.mod.net.packet.IconImageChunkPacket;
import dev.renvario.mod.net.packet.IconImageEndPacket;
import dev.renvario.mod.net.packet.IconImageRequestPacket;
import dev.renvario.mod.server.icon.IconConfig;
import dev.renvario.mod.server.icon.ImageStreamer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side dispatcher that turns the image-stream packets into registered
 * dynamic textures.
 *
 * <h2>Pipeline (streamed icons)</h2>
 *
 * <ol>
 *   <li>The manifest handler walks the new list. For each streamed icon:
 *       <ul>
 *         <li>If already in {@link #LOADED}, pending or requested: nothing to do.
 *         <li>Else if {@link IconImageCache} has the bytes on disk, decode and
 *             register immediately — no server round-trip.
 *         <li>Else add to {@link #REQUESTED} and send
 *             {@link IconImageRequestPacket}.
 *       </ul>
 *   <li>The server replies with a {@link IconImageBeginPacket} +
 *       n {@link IconImageChunkPacket}s + {@link IconImageEndPacket}. The
 *       chunks accumulate in a per-hash byte array; on End the whole blob is
 *       decoded into a {@link NativeImage}, wrapped in a
 *       {@link DynamicTexture}, and registered under
 *       {@code renvario:dynamic/<hash>}.
 *   <li>The image is also written to the {@link IconImageCache} (off-thread).
 * </ol>
 *
 * <h2>Failure modes</h2>
 *
 * <ul>
 *   <li>Server refuses ({@link IconImageEndPacket#ok()} = false): log and drop
 *       the pending stream.
 *   <li>Decode fails: log, leave texture absent.
 *   <li>Request or stream times out (no activity for {@link #STREAM_TIMEOUT_MS}):
 *       swept out by {@link #sweepTimeouts}.
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class IconImageReceiver {

    /** Path prefix for dynamic texture ids. */
    private static final String DYNAMIC_PATH_PREFIX = "dynamic/";

    /** How long to wait for a request or stream before giving up on it. */
    private static final long STREAM_TIMEOUT_MS = 30_000L;

    /** Streams that have begun (Begin seen) and are collecting chunks. */
    private static final Map<String, Buffered> PENDING = new HashMap<>();

    /** Hashes whose textures have already been registered. */
    private static final Map<String, DynamicTexture> LOADED = new HashMap<>();

    /** Hashes for which a request has been sent (so we don't re-ask). */
    private static final Map<String, Long> REQUESTED = new HashMap<>();

    /**
     * None of these maps are synchronized, so every method must be called from the same thread.
     */
    private IconImageReceiver() {}

    /** Per-stream accumulator. */
    private static final class Buffered {
        final byte[] data;
        final int chunkCount;
        int receivedChunks;
        long lastActivityMs;

        Buffered(int totalBytes, int chunkCount) {
            // Sized once from the declared totalBytes in Begin. Chunks can only fill this buffer
            // and never grow it.
            this.data = new byte[totalBytes];
            this.chunkCount = chunkCount;
            this.lastActivityMs = System.currentTimeMillis();
        }
    }

    /**
     * Wipe all state and release every registered texture.
     */
    public static void clear() {
        PENDING.clear();
        REQUESTED.clear();
        // Iterate over a copy, because releaseTexture removes entries from LOADED during the loop.
        for (String hash : new ArrayList<>(LOADED.keySet())) {
            releaseTexture(hash);
        }
    }

    /**
     * Inspect a fresh manifest and, for every streamed icon, make sure its
     * texture is loaded, loaded from the local cache, or requested from the
     * server. State for hashes no longer referenced is dropped.
     */
    public static void onManifest(List<IconDef> icons) {
        // A Set, so an image used by several icons is loaded or requested only once.
        Set<String> needed = new HashSet<>();
        for (IconDef d : icons) {
            if (d.isStreamed()) needed.add(d.imageHash());
        }
        // Drop textures no longer referenced.
        for (String hash : new ArrayList<>(LOADED.keySet())) {
            if (!needed.contains(hash)) releaseTexture(hash);
        }
        // Forgetting an in-flight stream here means its later Chunk and End packets are logged as
        // unknown and dropped.
        REQUESTED.keySet().removeIf(h -> !needed.contains(h));
        PENDING.keySet().removeIf(h -> !needed.contains(h));

        // One timestamp for every request sent in this pass, so they all time out in the same
        // sweep.
        long now = System.currentTimeMillis();
        for (String hash : needed) {
            if (LOADED.containsKey(hash)) continue;
            if (PENDING.containsKey(hash)) continue;
            if (REQUESTED.containsKey(hash)) continue;

            // Try the disk cache first.
            byte[] cached = IconImageCache.read(hash);
            if (cached != null) {
                if (registerTexture(hash, cached)) continue;
                // Decode failed — fall through and re-request from server.
                RenvaRio.LOG.warn(
                        "[renvario/icons] cache for {} is corrupt; re-requesting", hash);
            }

            // Recorded before sending, so a repeated manifest does not send the request again
            // while it is still in flight.
            REQUESTED.put(hash, now);
            Network.sendToServer(new IconImageRequestPacket(hash));
        }
    }

    /** Run periodic timeout sweep — drop stuck requests and streams. */
    public static void sweepTimeouts() {
        long now = System.currentTimeMillis();
        REQUESTED.entrySet().removeIf(e -> {
            // Measured from when the request was sent. A stream, below, is measured from its Begin
            // or its latest chunk. Either is dropped once it has been idle for more than 30 000
            // ms.
            if (now - e.getValue() > STREAM_TIMEOUT_MS) {
                RenvaRio.LOG.warn(
                        "[renvario/icons] request for {} timed out", e.getKey());
                return true;
            }
            return false;
        });
        PENDING.entrySet().removeIf(e -> {
            if (now - e.getValue().lastActivityMs > STREAM_TIMEOUT_MS) {
                RenvaRio.LOG.warn(
                        "[renvario/icons] in-flight stream {} timed out at {}/{} chunks",
                        e.getKey(), e.getValue().receivedChunks, e.getValue().chunkCount);
                return true;
            }
            return false;
        });
    }

    public static void onBegin(IconImageBeginPacket pkt) {
        // Begin answers the request even if its sizes are rejected. A rejected hash is then in
        // none of the maps, so the next manifest asks for it again.
        REQUESTED.remove(pkt.imageHash());
        // The buffer is allocated at once, so a size above what the server ever streams is refused.
        if (pkt.totalBytes() < 0 || pkt.totalBytes() > IconConfig.MAX_IMAGE_BYTES
                || pkt.chunkCount() < 0) {
            RenvaRio.LOG.warn(
                    "[renvario/icons] BEGIN for {} has bad sizes ({}B/{} chunks)",
                    pkt.imageHash(), pkt.totalBytes(), pkt.chunkCount());
            return;
        }
        // A second Begin for the same hash replaces the buffer and discards any chunks already
        // received.
        PENDING.put(pkt.imageHash(), new Buffered(pkt.totalBytes(), pkt.chunkCount()));
    }

    public static void onChunk(IconImageChunkPacket pkt) {
        Buffered b = PENDING.get(pkt.imageHash());
        if (b == null) {
            RenvaRio.LOG.warn(
                    "[renvario/icons] CHUNK for unknown stream {} - dropping",
                    pkt.imageHash());
            return;
        }
        b.lastActivityMs = System.currentTimeMillis();
        // Every chunk but the last is CHUNK_BYTES (16 KiB) long.
        int offset = pkt.chunkIndex() * ImageStreamer.CHUNK_BYTES;
        // Checked before arraycopy, so a malformed chunk drops the whole stream instead of
        // throwing out of the handler.
        if (offset < 0 || offset + pkt.data().length > b.data.length) {
            RenvaRio.LOG.warn(
                    "[renvario/icons] CHUNK {} idx={} out of bounds (off={} len={} cap={})",
                    pkt.imageHash(), pkt.chunkIndex(), offset, pkt.data().length, b.data.length);
            PENDING.remove(pkt.imageHash());
            return;
        }
        System.arraycopy(pkt.data(), 0, b.data, offset, pkt.data().length);
        // This counts accepted packets, not distinct indices. onEnd compares this count with
        // chunkCount.
        b.receivedChunks++;
    }

    public static void onEnd(IconImageEndPacket pkt) {
        // Removed before ok is checked, so a refusal or a mismatch also clears the pending stream.
        Buffered b = PENDING.remove(pkt.imageHash());
        if (!pkt.ok()) {
            RenvaRio.LOG.warn(
                    "[renvario/icons] server refused image {}: {}",
                    pkt.imageHash(), pkt.message());
            return;
        }
        if (b == null) {
            RenvaRio.LOG.warn(
                    "[renvario/icons] END for unknown stream {}", pkt.imageHash());
            return;
        }
        if (b.receivedChunks != b.chunkCount) {
            RenvaRio.LOG.warn(
                    "[renvario/icons] {} chunk count mismatch: got {} expected {}",
                    pkt.imageHash(), b.receivedChunks, b.chunkCount);
            return;
        }
        // Only bytes that decoded successfully are cached, so a corrupt blob never reaches disk.
        if (registerTexture(pkt.imageHash(), b.data)) {
            IconImageCache.writeAsync(pkt.imageHash(), b.data);
        }
    }

    /**
     * Decode {@code data} into a {@link DynamicTexture} and register under
     * {@code renvario:dynamic/<hash>}. Returns {@code true} on success.
     */
    private static boolean registerTexture(String hash, byte[] data) {
        try {
            try (ByteArrayInputStream in = new ByteArrayInputStream(data)) {
                // Any failure from here to the return lands in the catch and yields false;
                // onManifest treats that as a corrupt cache and asks the server again.
                NativeImage img = NativeImage.m_85058_(in);
                DynamicTexture tex = new DynamicTexture(img);
                ResourceLocation loc = new ResourceLocation(
                        "renvario", DYNAMIC_PATH_PREFIX + hash);
                // Replace any prior texture under the same id.
                DynamicTexture prev = LOADED.put(hash, tex);
                if (prev != null) {
                    prev.close();
                }
                Minecraft.m_91087_().m_91097_().m_118495_(loc, tex);
                return true;
            }
        } catch (Throwable t) {
            // Defensive across the board — a corrupt PNG or a broken texture
            // manager should never propagate up to the caller.
            RenvaRio.LOG.warn(
                    "[renvario/icons] failed to decode/register image {}: {}",
                    hash, t.toString());
            return false;
        }
    }

    private static void releaseTexture(String hash) {
        // Removed first, so a second call for the same hash returns at once.
        DynamicTexture tex = LOADED.remove(hash);
        if (tex == null) return;
        try {
            ResourceLocation loc = new ResourceLocation(
                    "renvario", DYNAMIC_PATH_PREFIX + hash);
            // Unregister and close each sit in their own try, so close still runs if unregistering
            // fails. Both failures are only logged.
            Minecraft.m_91087_().m_91097_().m_118513_(loc);
        } catch (Throwable t) {
            RenvaRio.LOG.debug(
                    "[renvario/icons] release failed for {}: {}", hash, t.toString());
        }
        try { tex.close(); } catch (Throwable t) {
            RenvaRio.LOG.debug("[renvario/icons] texture close failed for {}: {}", hash, t.toString());
        }
    }
}
