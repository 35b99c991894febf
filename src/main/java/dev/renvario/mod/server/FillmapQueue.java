/*
 * Connects the generic `FillmapQueueCore` to the server: fill plans run one at a time on a single
 * daemon thread, with at most one queued or active request per player id. `enqueue` wraps a plan
 * with its submit time and timeout. The core then calls back here. When a plan starts,
 * `onActivate` re-arms its request timeout, tells the player, and runs the plan. `onCancel` flags
 * the plan and completes its request as failed. `onPositionsChanged` tells each waiting player
 * their place. Logging out cancels the player's request.
 */
package dev.renvario.mod.server;

import dev.renvario.mod.net.RequestRegistry;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class FillmapQueue {
  public static final class Entry {
    public final UUID playerId;
    public final ServerPlayer target;
    public final MapFiller.Plan plan;
    public final long enqueuedAtMs;
    /** Per-request timeout captured at submit time. Re-armed
     *  onto {@link RequestRegistry} when this entry actually starts. */
    public final long runtimeTimeoutMs;

    /**
     * The queue key and the message target both come from the plan's target, so one player can
     * hold at most one entry.
     */
    Entry(MapFiller.Plan plan, long runtimeTimeoutMs) {
      this.playerId = plan.target().m_20148_();
      this.target = plan.target();
      this.plan = plan;
      this.enqueuedAtMs = System.currentTimeMillis();
      this.runtimeTimeoutMs = runtimeTimeoutMs;
    }
  }

  /**
   * The daemon thread does not keep the JVM alive at shutdown. A single thread also means a
   * started plan blocks later ones until it returns.
   */
  private static final FillmapQueueCore<Entry> CORE = new FillmapQueueCore<>(
      e -> e.playerId,
      Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "renvario-fill-queue");
        t.setDaemon(true);
        return t;
      }),
      FillmapQueue::onActivate,
      FillmapQueue::onCancel,
      FillmapQueue::onPositionsChanged
  );

  private FillmapQueue() {}

  /**
   * Returns 1 if the plan starts now, 2 or more for its waiting position, or -1 if this player
   * already has a queued or active request.
   */
  public static int enqueue(MapFiller.Plan plan, long runtimeTimeoutMs) {
    return CORE.enqueue(new Entry(plan, runtimeTimeoutMs));
  }

  /**
   * Returns false if the id is neither queued nor active. For an active entry, this only flags the
   * plan and completes the request; the next entry starts once `MapFiller.runDirect` returns.
   */
  public static boolean cancel(UUID playerId, String reason) {
    return CORE.cancel(playerId, reason);
  }

  public static int positionOf(UUID playerId) {
    return CORE.positionOf(playerId);
  }

  public static int totalSize() {
    return CORE.totalSize();
  }

  /** Hook called from logout events — auto-cancel queued/active request. */
  public static void onPlayerLogout(UUID playerId) {
    cancel(playerId, "player disconnected");
  }

  // ---------- MC-aware glue (callbacks fired by FillmapQueueCore) ----------

  private static void onActivate(Entry e) {
    // Now running: (re-)arm the timeout clock and notify the player.
    RequestRegistry.rearmTimeout(e.plan.requestId(), e.runtimeTimeoutMs);
    // A failed chat message is swallowed so the plan still runs.
    try {
      e.target.m_213846_(Component.m_237113_(
          "[renvario] fill queue: starting now (req #" + e.plan.requestId() + ")"));
    } catch (Throwable ignored) {}
    // Runs synchronously on the queue worker thread, not the server tick thread.
    MapFiller.runDirect(e.plan);
  }

  private static void onCancel(Entry e, String reason) {
    // The failed completion carries the cancel reason.
    try { e.plan.cancelled().set(true); } catch (Throwable t) {}
    RequestRegistry.complete(e.plan.requestId(), false, reason);
  }

  private static void onPositionsChanged(List<Entry> waiting) {
    int total = CORE.totalSize();
    // Numbering starts at 2 because position 1 is the active entry. For example, with one active
    // and two waiting, players see "#2 of 3" and "#3 of 3".
    int pos = 2;
    for (Entry e : waiting) {
      try {
        e.target.m_213846_(Component.m_237113_(
            "[renvario] fill queue: position #" + pos + " of " + total));
      } catch (Throwable ignored) {}
      pos++;
    }
  }
}
