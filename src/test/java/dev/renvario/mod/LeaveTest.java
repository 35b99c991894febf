/*
 * Queues fills for Runner and Leaver, sends a clear to Silent that is never answered, then
 * disconnects Leaver and Silent. Leaving must fail Leaver's fill and take it out of the queue,
 * fail the clear aimed at Silent, and empty the client's icons and textures. After Leaver rejoins,
 * all four enabled icons and the streamed image come back.
 */
package dev.renvario.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renvario.mod.client.icon.IconRegistry;
import dev.renvario.mod.server.FillmapQueue;
import dev.renvario.mod.server.icon.ImageStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Job 12: leaving cancels the player's fill, fails their request and clears the client's icons. */
class LeaveTest {
    private static final long W = TestGame.WAIT_MS;

    @Test
    void logoutCleansUpBothSides(@TempDir Path tmp) throws Exception {
        for (int r = 0; r < 3; r++) {
            // Full regions make a fill slow enough that both fills are still held when Leaver
            // leaves.
            TestWorlds.writeSharedRegion(tmp.resolve("world/region/r." + r + ".0.mca"), TestWorlds.chunk(TestWorlds::sample, 0, 0));
        }
        Host host = TestGame.start(tmp);
        Path config = host.gameDir.resolve("config/renvario");
        IconsTest.writeIcons(config);
        host.console("/map iconreload");
        host.join("Runner", "minecraft:overworld", 0, false);
        host.join("Silent", "minecraft:overworld", 0, false);
        host.join("Leaver", "minecraft:overworld", 0, true);
        String hash = ImageStore.sha256Hex(Files.readAllBytes(config.resolve("images/test.png")));
        Host.waitUntil(() -> IconsTest.texture(hash) != null, W);

        host.command("Runner", "/map fill confirm");
        host.command("Leaver", "/map fill confirm");
        host.await("[to Leaver] [renvario] fill queued (req #", W);
        // Both Runner's and Leaver's fills are held.
        assertEquals(2, FillmapQueue.totalSize());
        host.console("/map clear player Silent");
        host.await("[console] [renvario] clear dispatched to Silent", W);

        host.disconnect(host.player("Leaver"), "quit");
        host.await("[to Leaver] [renvario] fill Leaver: FAIL player disconnected", W);
        // Only Runner's fill is left.
        assertEquals(1, FillmapQueue.totalSize());
        assertTrue(IconRegistry.all().isEmpty() && IconsTest.texture(hash) == null);
        host.disconnect(host.player("Silent"), "quit");
        host.await("[console] [renvario] clear Silent: FAIL target player disconnected", W);

        host.join("Leaver", "minecraft:overworld", 0, true);
        Host.waitUntil(() -> IconsTest.texture(hash) != null && IconRegistry.all().size() == 4, W);
        host.close();
    }
}
