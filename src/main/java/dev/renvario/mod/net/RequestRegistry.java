package dev.renvario.mod.net;

import dev.renvario.mod.RenvaRio;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side tracking of in-flight client-targeted requests.
 *
 * <ul>
 *   <li>Per-player: a target player can have at most one request in flight at a time.
 *   <li>Global: at most {@link #GLOBAL_CONCURRENCY_LIMIT} requests running across all
 *       players.
 *   <li>Per-request timeout: on expiry the slot is released and a failure result is
 *       delivered to the callback.
 * </ul>
 *
 * Each started request is identified by a server-assigned {@code int requestId}; the
 * client echoes it back on its ACK so completion can be matched to the request.
 */
public final class RequestRegistry {

    /** Cap on simultaneous requests server-wide. */
    private static final int GLOBAL_CONCURRENCY_LIMIT = 16;
    /**
     * Default per-request timeout. Can be extended while a request is running - see
     * {@link #rearmTimeout(int, long)}.
     */
    private static final long DEFAULT_REQUEST_TIMEOUT_MS = 30_000L;

    /**
     * One daemon thread runs every timeout, so it never keeps the JVM alive at shutdown. Timeout
     * callbacks run on this thread, not the server thread.
     */
    private static final ScheduledExecutorService SCHED =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "renvario-request-timeout");
                t.setDaemon(true);
                return t;
            });

    /** Per-target active-request gate. ConcurrentHashMap because the timeout task races the ACK handler. */
    private static final Map<UUID, Active> BY_TARGET = new ConcurrentHashMap<>();
    /**
     * Lookup by request id for ACKs and timeouts; an entry here is what makes a request live.
     */
    private static final Map<Integer, Active> BY_ID = new ConcurrentHashMap<>();
    /**
     * Ids start at 1, so -1 from tryStart can never be a valid id.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * Counts live requests; checked before the per-target gate, so the limit of 16 is a soft cap
     * under concurrent starts.
     */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger(0);

    /** Outcome callback fired once, either from the ACK handler or the timeout thread. */
    @FunctionalInterface
    public interface ResultCallback {
        void onResult(boolean success, String message);
    }

    /**
     * One in-flight request.
     *
     * <ul>
     *   <li>{@code id} - server-assigned request id (echoed back on ACK)
     *   <li>{@code target} - player the request is sent to; the gate is keyed off this UUID
     *   <li>{@code requester} - player who issued the command, or the target if none
     *   <li>{@code label} - command name shown in chat
     *   <li>{@code startedAtMs} - {@code System.currentTimeMillis()} at registration
     *   <li>{@code timeoutMs} - current timeout, changed by {@link #rearmTimeout}
     *   <li>{@code callback} - fired when the request resolves; may be null
     * </ul>
     */
    public static final class Active {
        public final int id;
        public final UUID target;
        public final UUID requester;
        public final String label;
        public final long startedAtMs;
        public volatile long timeoutMs;
        public final ResultCallback callback;
        volatile ScheduledFuture<?> timeoutFuture;

        Active(int id, UUID target, UUID requester, String label, long timeoutMs, ResultCallback cb) {
            this.id = id;
            this.target = target;
            this.requester = requester;
            this.label = label;
            this.startedAtMs = System.currentTimeMillis();
            this.timeoutMs = timeoutMs;
            this.callback = cb;
        }
    }

    /**
     * Reserve a slot for the target. Returns the request id on success; returns
     * {@code -1} if the server is at capacity or the target already has an in-flight
     * request, after reporting the failure to {@code source}.
     *
     * @param target    player the request is sent to - keys the per-player gate
     * @param requester player who issued the command; null means the target
     * @param label     e.g. {@code "fillmap"}.
     * @param source    command source that receives failure messages
     * @param cb        result callback. Optional.
     */
    public static int tryStart(ServerPlayer target, ServerPlayer requester,
                               String label, CommandSourceStack source, ResultCallback cb) {
        return tryStart(target, requester, label, source, DEFAULT_REQUEST_TIMEOUT_MS, cb);
    }

    /** Same as {@link #tryStart} but with a caller-chosen initial timeout. */
    public static int tryStart(ServerPlayer target, ServerPlayer requester,
                               String label, CommandSourceStack source,
                               long timeoutMs, ResultCallback cb) {
        // A busy server is reported before the duplicate-target check, so a target with a request
        // in flight may be told "busy" instead.
        if (IN_FLIGHT.get() >= GLOBAL_CONCURRENCY_LIMIT) {
            source.m_81352_(Component.m_237113_(
                    "[renvario] Server is busy, try again shortly."));
            return -1;
        }
        UUID targetId = target.m_20148_();
        // An id is consumed even when the target gate then rejects the request, so ids can have
        // gaps.
        int id = NEXT_ID.getAndIncrement();
        UUID requesterId = requester == null ? targetId : requester.m_20148_();
        Active entry = new Active(id, targetId, requesterId, label, timeoutMs, cb);
        // putIfAbsent is the atomic per-target gate; only the first of two racing starts for one
        // player wins.
        Active prev = BY_TARGET.putIfAbsent(targetId, entry);
        if (prev != null) {
            source.m_81352_(Component.m_237113_(
                    "[renvario] " + target.m_36316_().getName()
                            + " already has an in-flight " + prev.label + " (req #" + prev.id + ")."));
            return -1;
        }
        BY_ID.put(id, entry);
        IN_FLIGHT.incrementAndGet();
        // The future is stored after the entry is already visible in BY_ID, so complete may see it
        // null and leave the timer to fire and find nothing.
        entry.timeoutFuture = SCHED.schedule(() -> timeout(id), timeoutMs, TimeUnit.MILLISECONDS);
        return id;
    }

    /**
     * Restart an in-flight request's timeout from now with a new duration. No-op when
     * the id is no longer active.
     */
    public static void rearmTimeout(int id, long newTimeoutMs) {
        Active entry = BY_ID.get(id);
        if (entry == null) return;
        ScheduledFuture<?> old;
        // Locks on the entry so two concurrent rearms cannot lose a scheduled future; the old one
        // is cancelled outside the lock.
        synchronized (entry) {
            old = entry.timeoutFuture;
            entry.timeoutMs = newTimeoutMs;
            entry.timeoutFuture = SCHED.schedule(() -> timeout(id), newTimeoutMs, TimeUnit.MILLISECONDS);
        }
        // A timeout already running is not interrupted; it finds the id gone or completes it
        // anyway.
        if (old != null) old.cancel(false);
    }

    /** Resolve a request. Idempotent. */
    public static void complete(int id, boolean success, String message) {
        // Removing from BY_ID first makes this the single winner: whichever of ACK, timeout or
        // logout gets here first fires the callback, later calls return.
        Active entry = BY_ID.remove(id);
        if (entry == null) return; // already timed out or duplicate ACK
        // Two-argument remove only clears the gate if it still holds this exact entry.
        BY_TARGET.remove(entry.target, entry);
        IN_FLIGHT.decrementAndGet();
        ScheduledFuture<?> fut = entry.timeoutFuture;
        if (fut != null) fut.cancel(false);
        // A throwing callback is logged so it cannot escape into the timeout thread or packet
        // handler.
        try {
            if (entry.callback != null) entry.callback.onResult(success, message);
        } catch (Throwable t) {
            RenvaRio.LOG.warn("[renvario] result callback threw", t);
        }
    }

    /**
     * Resolve a request reported by {@code sender}. Ignored unless {@code sender} is
     * the request's target player.
     */
    public static void completeFromTarget(int id, UUID sender, boolean success, String message) {
        // The sender must be the target, so another player cannot resolve someone else's request
        // by guessing its id.
        Active entry = BY_ID.get(id);
        if (entry == null || sender == null || !entry.target.equals(sender)) return;
        complete(id, success, message);
    }

    private static void timeout(int id) {
        Active entry = BY_ID.get(id);
        if (entry == null) return; // ACK beat us
        // Integer seconds, for example 30000 ms gives "timed out after 30s" and 1500 ms gives
        // "1s".
        complete(id, false, "timed out after " + (entry.timeoutMs / 1000) + "s");
    }

    /**
     * Fail any active request targeting {@code playerUuid} so the slot is released
     * without waiting for the timeout. Idempotent.
     */
    public static void onPlayerLogout(UUID playerUuid) {
        // Resolves through complete, so a concurrent ACK or timeout still produces only one
        // callback.
        Active entry = BY_TARGET.get(playerUuid);
        if (entry != null) complete(entry.id, false, "target player disconnected");
    }
}
