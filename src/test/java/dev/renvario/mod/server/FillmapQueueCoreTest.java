/*
 * Drives FillmapQueueCore with a worker deque that only collects submitted tasks, so each test
 * picks when the running entry finishes by polling and running one task. The runner logs each run
 * and throws for ids in failing, and the callbacks log cancels and position updates into events.
 */
package dev.renvario.mod.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The fill queue's rules, on a worker the test runs by hand. */
class FillmapQueueCoreTest {
    private final Deque<Runnable> worker = new ArrayDeque<>();
    private final List<String> events = new ArrayList<>();
    private final List<UUID> failing = new ArrayList<>();
    private final FillmapQueueCore<UUID> core = new FillmapQueueCore<>(id -> id, worker::add,
            id -> {
                events.add("run " + id);
                if (failing.contains(id)) throw new IllegalStateException("boom");
            },
            (id, reason) -> events.add("cancel " + id + " " + reason),
            waiting -> events.add("positions " + waiting.size()));

    @Test
    void positionsDuplicatesAndCancel() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        assertEquals(1, core.enqueue(a));
        assertEquals(2, core.enqueue(b));
        assertEquals(3, core.enqueue(c));
        // A second enqueue of an id already held, whether it is running (a) or waiting (c), gives
        // -1 and shifts nothing.
        assertEquals(-1, core.enqueue(a));
        assertEquals(-1, core.enqueue(c));
        assertEquals(3, core.positionOf(c));
        assertEquals(-1, core.positionOf(UUID.randomUUID()));

        // A waiting entry leaves at once; the running one is only signalled and keeps its slot.
        assertTrue(core.cancel(b, "left"));
        assertEquals(2, core.positionOf(c));
        assertTrue(core.cancel(a, "stop"));
        assertEquals(1, core.positionOf(a));
        assertEquals(false, core.cancel(UUID.randomUUID(), "nobody"));
        // a's task still runs and is logged although a was cancelled; only when it returns does c,
        // the last one left, reach position 1.
        worker.poll().run();
        assertEquals(1, core.positionOf(c));
        assertEquals(1, core.totalSize());
        assertTrue(events.containsAll(List.of("cancel " + b + " left", "cancel " + a + " stop", "run " + a)));
    }

    @Test
    void movesOnAfterAnException() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        failing.add(a);
        core.enqueue(a);
        core.enqueue(b);
        // The runner's exception escapes the task, yet b has still moved to the head. Afterwards
        // a, removed on failure, can be enqueued afresh at position 1.
        assertThrows(IllegalStateException.class, () -> worker.poll().run());
        assertEquals(1, core.positionOf(b));
        worker.poll().run();
        assertEquals(0, core.totalSize());
        assertEquals(1, core.enqueue(a));
    }
}
