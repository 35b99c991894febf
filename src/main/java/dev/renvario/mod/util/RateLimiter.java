package dev.renvario.mod.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-key cooldown. Thread-safe.
 */
public final class RateLimiter<K> {

    private final long cooldownNanos;
    private final Map<K, Long> lastUseNanos = new ConcurrentHashMap<>();

    public RateLimiter(long cooldownMillis) {
        // Example: 1500 ms becomes 1500000000 ns; very large millisecond values overflow the long.
        this.cooldownNanos = cooldownMillis * 1_000_000L;
    }

    /**
     * Returns {@code 0} and records the use if the key is off cooldown;
     * otherwise returns the milliseconds left on the cooldown.
     */
    public long tryAcquire(K key) {
        long now = System.nanoTime();
        long[] remaining = new long[]{0L};
        // compute runs atomically per key, so two racing callers cannot both acquire.
        lastUseNanos.compute(key, (k, prev) -> {
            if (prev != null && now - prev < cooldownNanos) {
                // Rounded up, so under 1 ms left still reports 1 and never reads as acquired.
                remaining[0] = (cooldownNanos - (now - prev) + 999_999L) / 1_000_000L;
                return prev;
            }
            return now;
        });
        return remaining[0];
    }

    public void clear(K key) {
        lastUseNanos.remove(key);
    }
}
