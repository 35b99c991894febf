/*
 * Exercises RequestRegistry's static state with players built on one shared level. Each test
 * completes, times out or logs out every request it starts. Tests may run in any order, so
 * leftover requests would break the 16-request cap count in capAndPerTargetGate. tryStart returns
 * a positive id or -1 after reporting an error to the command source, and completion runs the
 * callback given to tryStart. RateLimiter is checked on its own: it returns 0 when a key may
 * proceed, and otherwise the milliseconds still to wait.
 */
package dev.renvario.mod.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.renvario.mod.util.RateLimiter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The rules /map clear and /map fill rest on: request tracking and cooldowns. */
class RequestRegistryTest {
    /**
     * One level serves every player, since only the players' identities matter here.
     */
    private static final ServerLevel LEVEL = new ServerLevel(new MinecraftServer(Path.of(".")), Level.dimensionKey("minecraft:overworld"));
    private final List<String> feedback = new ArrayList<>();
    /**
     * Collects each message sent to the source, so the error texts can be read in order.
     */
    private final CommandSourceStack src = new CommandSourceStack(null, null, 4, feedback::add);

    private static ServerPlayer player(String name) {
        // Each player gets a random UUID, so players with the same name are still separate
        // targets.
        return new ServerPlayer(LEVEL, new GameProfile(UUID.randomUUID(), name), line -> { });
    }

    @Test
    void capAndPerTargetGate() {
        List<Integer> ids = new ArrayList<>();
        ServerPlayer first = player("P0");
        ids.add(RequestRegistry.tryStart(first, null, "clear", src, null));
        // A target with any request in flight is refused, whatever the second request's kind.
        assertEquals(-1, RequestRegistry.tryStart(first, null, "fill", src, null));
        assertEquals("(error) [renvario] P0 already has an in-flight clear (req #" + ids.get(0) + ").", feedback.get(0));
        // P0 plus P1..P15 make 16 requests in flight, and all get positive ids.
        for (int i = 1; i < 16; i++) ids.add(RequestRegistry.tryStart(player("P" + i), null, "clear", src, null));
        assertTrue(ids.stream().allMatch(id -> id > 0));
        // The 17th request is refused as busy even though P16 has nothing in flight.
        assertEquals(-1, RequestRegistry.tryStart(player("P16"), null, "clear", src, null));
        assertEquals("(error) [renvario] Server is busy, try again shortly.", feedback.get(1));
        // Completing all 16 frees both the cap and P0's slot, so P0 can start again.
        for (int id : ids) RequestRegistry.complete(id, true, "done");
        int again = RequestRegistry.tryStart(first, null, "clear", src, null);
        assertTrue(again > 0);
        RequestRegistry.complete(again, true, "done");
    }

    @Test
    void ackOnlyFromTheTarget() throws Exception {
        ServerPlayer target = player("Acked");
        CompletableFuture<String> result = new CompletableFuture<>();
        int id = RequestRegistry.tryStart(target, null, "clear", src, (ok, msg) -> result.complete(ok + " " + msg));
        // An acknowledgement from another UUID or with no sender must leave the request open.
        RequestRegistry.completeFromTarget(id, UUID.randomUUID(), true, "forged");
        RequestRegistry.completeFromTarget(id, null, true, "no sender");
        assertTrue(!result.isDone());
        RequestRegistry.completeFromTarget(id, target.m_20148_(), true, "real");
        // After the real acknowledgement the request is gone, so a later false one does not change
        // the result.
        RequestRegistry.completeFromTarget(id, target.m_20148_(), false, "duplicate");
        assertEquals("true real", result.get(1, TimeUnit.SECONDS));
    }

    @Test
    void timeoutRearmAndLogout() throws Exception {
        ServerPlayer slow = player("Slow");
        CompletableFuture<String> timedOut = new CompletableFuture<>();
        long t0 = System.currentTimeMillis();
        // The request starts with a 100 ms timeout, which is replaced at once by 1500 ms. The
        // message reads 1s for that deadline.
        int id = RequestRegistry.tryStart(slow, null, "fill", src, 100, (ok, msg) -> timedOut.complete(ok + " " + msg));
        RequestRegistry.rearmTimeout(id, 1500);
        assertEquals("false timed out after 1s", timedOut.get(5, TimeUnit.SECONDS));
        // At least 1400 ms must pass, which shows the first 100 ms deadline no longer fires.
        assertTrue(System.currentTimeMillis() - t0 >= 1400);

        ServerPlayer gone = player("Gone");
        CompletableFuture<String> left = new CompletableFuture<>();
        RequestRegistry.tryStart(gone, null, "clear", src, (ok, msg) -> left.complete(ok + " " + msg));
        // The target's logout fails its open request at once, with no timeout.
        RequestRegistry.onPlayerLogout(gone.m_20148_());
        assertEquals("false target player disconnected", left.get(1, TimeUnit.SECONDS));
    }

    @Test
    void rateLimiter() throws Exception {
        RateLimiter<String> limiter = new RateLimiter<>(300);
        // With a 300 ms window, a key's first acquire passes. A repeat right away returns the time
        // left, just under 300.
        assertEquals(0, limiter.tryAcquire("a"));
        long wait = limiter.tryAcquire("a");
        assertTrue(wait > 200 && wait <= 300, "wait " + wait);
        // Each key has its own window, so b passes while a waits.
        assertEquals(0, limiter.tryAcquire("b"));
        limiter.clear("a");
        assertEquals(0, limiter.tryAcquire("a"));
        // 350 ms is past the 300 ms window started by the acquire just above, so a passes again.
        Thread.sleep(350);
        assertEquals(0, limiter.tryAcquire("a"));
    }
}
