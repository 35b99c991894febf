/*
 * Runs with the map mod absent. A fill that has no map to draw into writes its chunks to a JSON
 * file under renvario/fillmap in the game folder. An END for a request the client never began is
 * answered as a failure, and /map clear still deletes the newest world under the game folder. The
 * dump is checked column by column against TestWorlds.sample.
 */
package dev.renvario.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.RequestRegistry;
import dev.renvario.mod.net.packet.FillMapEndPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Job 5, run with Xaero's World Map and ShapeBorders left off the class path. */
class FillWithoutXaeroTest {
    private static final long W = TestGame.WAIT_MS;

    @Test
    void fillWritesJsonDump(@TempDir Path tmp) throws Exception {
        TestWorlds.writeSample(tmp.resolve("world/region"), 1);
        Host host = TestGame.start(tmp);
        host.join("Dumper", "minecraft:overworld", 0, true);
        host.command("Dumper", "/map fill confirm");
        host.await("[client Dumper] [renvario] fill req#", W);
        String ok = host.await("[to Dumper] [renvario] fill Dumper: OK 5 chunks - wrote 5 chunks to req-", W);
        // Cuts the file name out of the OK line, from "req-" through ".json"; the + 5 is the
        // length of ".json".
        String file = ok.substring(ok.indexOf("req-"), ok.indexOf(".json") + 5);
        // The name is "req-", the request id and a fixed tail. For id 7, splitting on "-" gives
        // req, 7, c., 32., 32.31.31.json, so part 1 is the id.
        assertEquals(file, "req-" + file.split("-")[1] + "-c.-32.-32.31.31.json");

        JsonObject dump = JsonParser.parseString(Files.readString(host.gameDir.resolve("renvario/fillmap/" + file))).getAsJsonObject();
        assertEquals(5, dump.get("chunkCount").getAsInt());
        int chunks = 0;
        for (JsonElement b : dump.getAsJsonArray("batches")) {
            JsonArray blocks = b.getAsJsonObject().getAsJsonArray("blockPalette");
            JsonArray biomes = b.getAsJsonObject().getAsJsonArray("biomePalette");
            for (JsonElement c : b.getAsJsonObject().getAsJsonArray("chunks")) {
                int cx = c.getAsJsonObject().get("cx").getAsInt();
                int cz = c.getAsJsonObject().get("cz").getAsInt();
                JsonArray cols = c.getAsJsonObject().getAsJsonArray("columns");
                // Index i holds x = i & 15 and z = i >> 4, so i = 37 is x 5, z 2. Each column is
                // [height, block palette index, biome palette index], and the indices point into
                // the palettes of its own batch.
                for (int i = 0; i < 256; i++) {
                    JsonArray col = cols.get(i).getAsJsonArray();
                    TestWorlds.Column want = TestWorlds.sample(cx, cz, i & 15, i >> 4);
                    assertEquals(want.y(), col.get(0).getAsInt());
                    assertEquals(want.block(), blocks.get(col.get(1).getAsInt()).getAsString());
                    assertEquals(want.biome(), biomes.get(col.get(2).getAsInt()).getAsString());
                }
                chunks++;
            }
        }
        // Counted across all batches, so it must agree with chunkCount.
        assertEquals(5, chunks);
        host.close();
    }

    @Test
    void endForUnknownRequestIsAckedAsFailure(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        ServerPlayer p = host.join("Unknown", "minecraft:overworld", 0, true);
        CompletableFuture<String> result = new CompletableFuture<>();
        CommandSourceStack src = new CommandSourceStack(host.server, null, 4, host::print);
        // tryStart runs on the server thread and returns the new request's id. Its callback
        // completes the future with "ok message".
        int id = host.onServer(() -> RequestRegistry.tryStart(p, null, "fill(test)", src, (ok, msg) -> result.complete(ok + " " + msg)));
        // The client gets an END for this id with no BEGIN before it, and its answer must come
        // back as a failure.
        Network.sendToClient(p, new FillMapEndPacket(id, true, 0, "done"));
        assertEquals("false 0 chunks - client never saw BEGIN for this request", result.get(10, TimeUnit.SECONDS));
        host.close();
    }

    @Test
    void clearWithoutXaeroUsesTheGameFolder(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        Path root = MapClearTest.twoWorlds(host.gameDir);
        host.join("NoXaero", "minecraft:overworld", 0, true);
        host.command("NoXaero", "/map clear");
        host.await("[to NoXaero] [renvario] clear NoXaero: OK cleared world 'New_Server'", W);
        // twoWorlds makes New_Server the most recently changed world, so a plain clear removes
        // that one.
        assertEquals(false, Files.exists(root.resolve("New_Server")));
        assertNull(dev.renvario.mod.server.ShapeBorderBridge.get(host.level("minecraft:overworld")));
        host.close();
    }
}
