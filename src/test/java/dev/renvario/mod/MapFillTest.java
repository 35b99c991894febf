/*
 * Drives /map fill through its command flow and queue. The first test fills the sample world's
 * five stored chunks into the map mod's files and reads them back column by column. It then checks
 * the cooldown on a second fill and the refusal for a dimension with no region files. The second
 * test queues two players and checks positions, cancelling a waiting and a running fill, the
 * cooldown reset a cancel gives, and the notice a waiting player gets when the queue moves.
 */
package dev.renvario.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.renvario.mod.server.FillmapQueue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Jobs 4, 7 and 8: /map fill into Xaero's world map, its queue and cancel. */
class MapFillTest {
    private static final long W = TestGame.WAIT_MS;

    @Test
    void fillWritesEveryColumnIntoTheMap(@TempDir Path tmp) throws Exception {
        TestWorlds.writeSample(tmp.resolve("world/region"), 1);
        Host host = TestGame.start(tmp);
        host.join("Filler", "minecraft:overworld", 0, true);

        host.command("Filler", "/map fill");
        // Without confirm the command only explains itself; confirm is what joins the queue.
        host.await("Type /map fill confirm to join the queue", W);
        host.command("Filler", "/map fill confirm");
        host.await("[to Filler] [renvario] fill queued (req #", W);
        host.command("Filler", "/map fill confirm");
        // A second confirm is refused while the player's fill is still queued or running.
        host.await("already in the fill queue", W);
        host.await("[client Filler] [renvario] fill req#", W);
        host.await("[to Filler] [renvario] fill Filler: OK 5 chunks - applied=5", W);
        host.command("Filler", "/map fill cancel");
        // The fill has already finished, so there is nothing left to cancel.
        host.await("you have no fill in the queue.", W);
        host.await("[chat Filler] [renvario] Map completed - disconnecting in 5s", W);
        host.await("[host] Filler left: Map completed please rejoin", W);

        // Every column of every stored chunk landed with its block, height and biome.
        Path mw = tmp.resolve("game/xaero/world-map/Multiplayer_localhost/minecraft$overworld/mw$default");
        Map<String, String> saved = new HashMap<>();
        // Each saved line reads "x z block y biome" in block coordinates, keyed here as "x,z". The
        // four chunks at 0 and 1 lie in 0_0.txt, and chunk (-1,-1) lies in -1_-1.txt.
        for (String file : List.of("0_0.txt", "-1_-1.txt")) {
            for (String line : Files.readAllLines(mw.resolve(file))) {
                String[] f = line.split(" ");
                saved.put(f[0] + "," + f[1], f[2] + " " + f[3] + " " + f[4]);
            }
        }
        // Five chunks of 256 columns each give 1280 distinct columns.
        assertEquals(5 * 256, saved.size());
        for (int[] c : new int[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {-1, -1}}) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    TestWorlds.Column col = TestWorlds.sample(c[0], c[1], x, z);
                    // A world coordinate is chunk * 16 + offset: chunk (-1,-1) with x 3 and z 4 is
                    // key "-13,-12".
                    assertEquals(col.block() + " " + col.y() + " " + col.biome(), saved.get((c[0] * 16 + x) + "," + (c[1] * 16 + z)));
                }
            }
        }

        host.join("Filler", "minecraft:overworld", 0, true);
        host.command("Filler", "/map fill confirm");
        // Rejoining does not clear the cooldown started by the finished fill.
        host.await("[to Filler] (error) [renvario] fill cooldown: try again in 14m", W);
        host.join("Nether", "minecraft:the_nether", 0, false);
        host.command("Nether", "/map fill confirm");
        // This world has no region files for the nether, so the fill is refused before queueing.
        host.await("[to Nether] (error) [renvario] fill: no .mca files found for dim minecraft:the_nether", W);
        host.close();
    }

    @Test
    void queueAndCancel(@TempDir Path tmp) throws Exception {
        // Full regions (every slot stored) make a fill slow enough to be seen running.
        Path region = tmp.resolve("world/region");
        for (int r = 0; r < 3; r++) {
            TestWorlds.writeSharedRegion(region.resolve("r." + r + ".0.mca"), TestWorlds.chunk(TestWorlds::sample, 0, 0));
        }
        Host host = TestGame.start(tmp);
        host.join("First", "minecraft:overworld", 0, true);
        host.join("Second", "minecraft:overworld", 0, false);

        host.command("First", "/map fill confirm");
        host.await("[to First] [renvario] fill queued (req #", W);
        host.command("Second", "/map fill confirm");
        host.await("[to Second] [renvario] fill queued (req #", W);
        host.command("Second", "/map fill queue");
        // First's fill is running, so Second waits at position 2 of 2.
        host.await("[to Second] [renvario] you are at position #2 of 2 in the fill queue.", W);
        host.command("First", "/map fill queue");
        host.await("[to First] [renvario] your fill is currently running (position #1 of 2)", W);

        host.command("Second", "/map fill cancel");
        // Cancelling a waiting fill resets that player's cooldown and fails their request.
        host.await("[to Second] [renvario] fill cancelled. Cooldown reset", W);
        host.await("[to Second] [renvario] fill Second: FAIL cancelled by player", W);
        host.command("Second", "/map fill queue");
        host.await("[to Second] [renvario] you are not in the fill queue. Queue size: 1", W);

        host.command("First", "/map fill cancel");
        host.await("[to First] [renvario] fill First: FAIL cancelled by player", W);
        // Cancelling the running fill also stops it on the client, which reports the failure.
        host.await("[client First] [renvario] fillmap FAIL (server: cancelled (", W);
        // Waits until the cancelled running fill has left the queue before queueing again.
        Host.waitUntil(() -> FillmapQueue.totalSize() == 0, W);
        // The cancel reset the cooldown, so the fill can be queued again at once.
        host.command("First", "/map fill confirm");
        host.await("[to First] [renvario] fill queued (req #", W);
        host.command("Second", "/map fill confirm");
        host.await("[to Second] [renvario] fill queued (req #", W);
        // Second is told its place when it queues behind First.
        host.await("[chat Second] [renvario] fill queue: position #2 of 2", W);
        host.command("First", "/map fill cancel");
        // The waiting player is told when the queue moves.
        host.await("[chat Second] [renvario] fill queue: starting now", W);
        host.close();
    }
}
