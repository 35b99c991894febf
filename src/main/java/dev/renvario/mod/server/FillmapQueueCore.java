package dev.renvario.mod.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * MC-free FIFO + single-active queue. One job runs at a time on {@link #worker};
 * others wait. One queued-or-active request per player; re-enqueue is rejected
 * by id-match. All MC-specific behavior is injected via callbacks.
 *
 * @param <E> entry type — opaque to the core, must be discriminated by
 *            {@link IdProvider}.
 */
public final class FillmapQueueCore<E> {
  /** Extract a stable id (player uuid at the MC glue layer) from an entry. */
  @FunctionalInterface
  public interface IdProvider<E> {
    UUID idOf(E e);
  }

  private final Object lock = new Object();
  private final Deque<E> waiting = new ArrayDeque<>();
  /**
   * Volatile so the current entry is visible outside the lock; writes still happen only under
   * lock.
   */
  private volatile E active = null;

  private final IdProvider<E> idProvider;
  private final Executor worker;
  private final Consumer<E> onActivate;
  private final BiConsumer<E, String> onCancel;
  private final Consumer<List<E>> onPositionsChanged;

  /**
   * @param idProvider          stable id per entry (must be constant for its lifetime).
   * @param worker              executor that runs the active job.
   * @param onActivate          invoked on the worker thread when an entry starts running.
   * @param onCancel            invoked (with reason) for a queued OR active entry that
   *                            is being cancelled. Implementation MUST be idempotent.
   * @param onPositionsChanged  invoked with a snapshot of the waiting entries whenever
   *                            the queue shape changes.
   */
  public FillmapQueueCore(IdProvider<E> idProvider,
                          Executor worker,
                          Consumer<E> onActivate,
                          BiConsumer<E, String> onCancel,
                          Consumer<List<E>> onPositionsChanged) {
    this.idProvider = idProvider;
    this.worker = worker;
    this.onActivate = onActivate;
    this.onCancel = onCancel;
    this.onPositionsChanged = onPositionsChanged;
  }

  /**
   * Append an entry to the queue and return its 1-based position.
   * Returns -1 if the same id is already active or queued (re-enqueue rejected).
   */
  public int enqueue(E entry) {
    UUID id = idProvider.idOf(entry);
    boolean startNow;
    int pos;
    // The duplicate check and insert share one lock, so two concurrent enqueues for one id cannot
    // both succeed.
    synchronized (lock) {
      // Any-match against active or any queued entry — one in-flight request per player.
      if (active != null && idProvider.idOf(active).equals(id)) return -1;
      for (E q : waiting) if (idProvider.idOf(q).equals(id)) return -1;
      startNow = (active == null);
      if (startNow) {
        active = entry;
        pos = 1;
      } else {
        waiting.addLast(entry);
        // Example: with one active and two waiting, the new entry is position 4.
        pos = 1 + waiting.size(); // idx 0 = active, so head-of-deque is #2
      }
    }
    // Callbacks run after the lock is released so they cannot deadlock against queue calls.
    if (startNow) {
      worker.execute(() -> runActive(entry));
    } else {
      firePositionsChanged();
    }
    return pos;
  }

  /**
   * Cancel an entry by id. Returns false if the id isn't currently known.
   */
  public boolean cancel(UUID playerId, String reason) {
    E waitingRemoved = null;
    E activeRef = null;
    synchronized (lock) {
      // An active match wins; the waiting list is searched only when the id is not running.
      if (active != null && idProvider.idOf(active).equals(playerId)) {
        activeRef = active;
      } else {
        for (Iterator<E> it = waiting.iterator(); it.hasNext(); ) {
          E q = it.next();
          if (idProvider.idOf(q).equals(playerId)) { it.remove(); waitingRemoved = q; break; }
        }
      }
    }
    if (waitingRemoved != null) {
      onCancel.accept(waitingRemoved, reason);
      firePositionsChanged();
      return true;
    }
    // Cancelling the active entry only signals it; it keeps its slot until onActivate returns, so
    // positionOf still reports 1 meanwhile.
    if (activeRef != null) {
      onCancel.accept(activeRef, reason);
      // The active entry stays in place; once its onActivate callback returns,
      // {@link #advance} pulls the next entry.
      return true;
    }
    return false;
  }

  /** 1 = active; 2..N = waiting at that position; -1 = not present. */
  public int positionOf(UUID playerId) {
    synchronized (lock) {
      if (active != null && idProvider.idOf(active).equals(playerId)) return 1;
      int i = 2;
      for (E q : waiting) {
        if (idProvider.idOf(q).equals(playerId)) return i;
        i++;
      }
    }
    return -1;
  }

  public int totalSize() {
    synchronized (lock) { return (active != null ? 1 : 0) + waiting.size(); }
  }

  // ---------- internal: runs on the worker thread ----------

  private void runActive(E e) {
    // advance runs in finally so an exception from onActivate cannot stall the queue.
    try {
      onActivate.accept(e);
    } finally {
      advance();
    }
  }

  private void advance() {
    E next;
    synchronized (lock) {
      // An empty queue leaves active null, letting the next enqueue start immediately.
      next = waiting.pollFirst();
      active = next;
    }
    if (next != null) {
      // The next job is submitted as a new task rather than called inline, keeping the stack flat
      // across many jobs.
      worker.execute(() -> runActive(next));
    }
    firePositionsChanged();
  }

  private void firePositionsChanged() {
    List<E> snapshot;
    // Listeners get a copy so they can iterate without holding the lock while the deque changes.
    synchronized (lock) { snapshot = new ArrayList<>(waiting); }
    onPositionsChanged.accept(snapshot);
  }
}
