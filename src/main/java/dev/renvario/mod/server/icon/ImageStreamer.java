/*
 * Sends icon image bytes held in ImageStore to one player as a begin packet, numbered chunk
 * packets and an end packet. handleRequest adds a hash to that player's PlayerQueue and, when no
 * drain is pending, submits drain to the single worker thread. drain takes hashes until the queue
 * is empty, calls streamOne for each and pauses between images. The inFlight flag, read and
 * written under the queue's lock, keeps a queue from being submitted twice while its drain is
 * pending.
 */
package dev.renvario.mod.server.icon;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.packet.IconImageBeginPacket;
import dev.renvario.mod.net.packet.IconImageChunkPacket;
import dev.renvario.mod.net.packet.IconImageEndPacket;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.level.ServerPlayer;

/**
 * Streams hash-addressed icon image bytes to a single client in ordered
 * chunks.
 *
 * Requests are queued per player; a hash that is already waiting in the
 * player's queue is not queued again. A small sleep is inserted between
 * consecutive images.
 */
public final class ImageStreamer {

    /**
     * Images loaded by IconConfig are capped at 4 MiB, so one of them needs at most 256 chunks of
     * this size.
     */
    public static final int  CHUNK_BYTES       = 16 * 1024;
    private static final long INTER_STREAM_SLEEP_MS = 25L;

    /**
     * Single daemon worker; all byte-load and send work happens on it.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "renvario-image-streamer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Per-player queue of pending hashes.
     */
    private static final Map<UUID, PlayerQueue> PER_PLAYER = new ConcurrentHashMap<>();

    private static final class PlayerQueue {
        final Deque<String> pending = new ArrayDeque<>();
        /**
         * True from the moment a drain is submitted until that drain finds the queue empty or is
         * interrupted.
         */
        boolean inFlight = false;
    }

    private ImageStreamer() {
    }

    /** Queues a stream of the image with the given hash to the player. */
    public static void handleRequest(ServerPlayer player, String hash) {
        if (hash == null || hash.isEmpty()) {
            Network.sendToClient(player, new IconImageEndPacket("", false, "empty hash"));
            return;
        }
        // Keyed by the value of m_20148_, so repeated requests from the same player share one
        // queue.
        PlayerQueue q = PER_PLAYER.computeIfAbsent(player.m_20148_(), u -> new PlayerQueue());
        boolean kick = false;
        synchronized (q) {
            // Only hashes still waiting are deduplicated; once drain has taken a hash off the
            // queue, the same hash can be queued again.
            if (q.pending.contains(hash)) return; // already queued
            q.pending.addLast(hash);
            if (!q.inFlight) {
                q.inFlight = true;
                kick = true;
            }
        }
        if (kick) EXEC.submit(() -> drain(player, q));
    }

    /**
     * Drops the per-player state so it does not accumulate without bound.
     */
    public static void onPlayerLogout(UUID playerId) {
        PER_PLAYER.remove(playerId);
    }

    private static void drain(ServerPlayer player, PlayerQueue q) {
        while (true) {
            String hash;
            synchronized (q) {
                // Clearing inFlight in the same locked block as the empty poll means a request
                // arriving right after sees false and submits a new drain.
                hash = q.pending.pollFirst();
                if (hash == null) {
                    q.inFlight = false;
                    return;
                }
            }
            try {
                streamOne(player, hash);
            } catch (Throwable t) {
                RenvaRio.LOG.warn("[renvario/icons] streamer crashed for {}: {}",
                        hash, t.toString());
                try {
                    Network.sendToClient(player,
                            new IconImageEndPacket(hash, false, "server error: " + t.getClass().getSimpleName()));
                } catch (Throwable ignored) {
                }
            }
            try {
                Thread.sleep(INTER_STREAM_SLEEP_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // Clearing inFlight lets a later request start a new drain; hashes still in the
                // queue wait until then.
                synchronized (q) { q.inFlight = false; }
                return;
            }
        }
    }

    private static void streamOne(ServerPlayer player, String hash) {
        byte[] data = ImageStore.get(hash);
        if (data == null) {
            RenvaRio.LOG.warn("[renvario/icons] image request for unknown hash {} from {}",
                    hash, player.m_36316_().getName());
            Network.sendToClient(player, new IconImageEndPacket(hash, false, "unknown hash"));
            return;
        }
        int total = data.length;
        // Ceiling division, so 40000 bytes gives (40000 + 16383) / 16384 = 3 chunks, and 0 bytes
        // gives 0 chunks, so only the begin and end packets are sent.
        int chunkCount = (total + CHUNK_BYTES - 1) / CHUNK_BYTES;

        Network.sendToClient(player, new IconImageBeginPacket(hash, total, chunkCount));

        for (int i = 0; i < chunkCount; i++) {
            int from = i * CHUNK_BYTES;
            // The last chunk may be short: for 40000 bytes, chunk 2 covers 32768 to 40000, which
            // is 7232 bytes.
            int to   = Math.min(from + CHUNK_BYTES, total);
            byte[] slice = Arrays.copyOfRange(data, from, to);
            Network.sendToClient(player, new IconImageChunkPacket(hash, i, slice));
        }

        Network.sendToClient(player, new IconImageEndPacket(hash, true, "ok"));

        RenvaRio.LOG.debug("[renvario/icons] streamed {} ({}B in {} chunks) to {}",
                hash, total, chunkCount, player.m_36316_().getName());
    }
}
