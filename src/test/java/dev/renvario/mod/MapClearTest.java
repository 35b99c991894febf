/*
 * Checks /map clear on the client's map folder. twoWorlds lays out two saved worlds, and the tests
 * check which are deleted by a plain clear and by a clear of all worlds. They also cover the
 * permission, cooldown and in-flight rules when one player clears another, and the folders
 * MapClearer refuses to touch. refusesUnexpectedFolders swaps WorldMap.saveFolder and puts it back
 * in a finally block.
 */
package dev.renvario.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renvario.mod.client.MapClearer;
import dev.renvario.mod.net.packet.ClearMapPacket;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import xaero.map.WorldMap;

/** Jobs 2 and 3: /map clear for oneself and for other players; MapClearer's refusals. */
class MapClearTest {
    private static final long W = TestGame.WAIT_MS;

    /**
     * Makes Old_Server and New_Server under xaero/world-map, each holding dim/0_0.txt.
     * Old_Server's file gets a modified time far in the past, which leaves New_Server as the most
     * recently changed world.
     */
    static Path twoWorlds(Path game) throws Exception {
        Path root = game.resolve("xaero/world-map");
        for (String w : new String[] {"Old_Server", "New_Server"}) {
            Files.createDirectories(root.resolve(w + "/dim"));
            Files.writeString(root.resolve(w + "/dim/0_0.txt"), w);
        }
        Files.setLastModifiedTime(root.resolve("Old_Server/dim/0_0.txt"), FileTime.fromMillis(1_000_000L));
        return root;
    }

    @Test
    void clearOwnMap(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        Path root = twoWorlds(host.gameDir);
        host.join("Clearer", "minecraft:overworld", 0, true);

        host.command("Clearer", "/map clear");
        host.await("[to Clearer] [renvario] clear dispatched to Clearer (req #", W);
        // Three entries go: the New_Server folder, its dim folder and its one file. Old_Server
        // stays.
        host.await("[client Clearer] [renvario] clearmap OK: cleared world 'New_Server' (3 files/dirs removed)", W);
        host.await("[to Clearer] [renvario] clear Clearer: OK cleared world 'New_Server'", W);
        assertFalse(Files.exists(root.resolve("New_Server")));
        assertTrue(Files.exists(root.resolve("Old_Server/dim/0_0.txt")));

        host.command("Clearer", "/map clear true");
        // The second clear comes within the cooldown, so it is refused with the time left.
        host.await("[to Clearer] (error) [renvario] cooldown: try again in 10s", W);
        host.close();
    }

    @Test
    void clearOtherPlayers(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        Path root = twoWorlds(host.gameDir);
        host.join("Target", "minecraft:overworld", 0, true);
        host.join("Helper", "minecraft:overworld", 0, false);
        host.join("Op", "minecraft:overworld", 2, false);

        host.command("Helper", "/map clear player Target");
        // At permission 0 the player branch is not offered, so "player" is parsed as the optional
        // boolean and fails.
        host.await("[to Helper] (error) Invalid boolean, expected true or false but found 'player'", W);
        host.command("Op", "/map clear player Nobody");
        host.await("[to Op] (error) No player was found", W);

        host.console("/map clear player Target true");
        host.await("[console] [renvario] clear dispatched to Target (req #", W);
        // With true every world goes, two worlds of three entries each making 6. The world-map
        // folder itself is kept, empty.
        host.await("[console] [renvario] clear Target: OK wiped all worlds (6 files/dirs removed)", W);
        assertTrue(Files.isDirectory(root));
        try (var files = Files.list(root)) {
            assertEquals(0, files.count());
        }
        // Nothing left: the clear still succeeds.
        Files.delete(root);
        host.command("Op", "/map clear player Target");
        // A missing world-map folder still counts as success, with nothing to do.
        host.await("[to Op] [renvario] clear Target: OK no Xaero world-map folder present (nothing to do)", W);

        // A vanilla client never answers, so its request stays in flight.
        host.command("Op", "/map clear player Helper");
        // Op cleared Target just before, so Op is still in cooldown. The console, which also
        // cleared Target, is let through next.
        host.await("[to Op] (error) [renvario] cooldown", W);
        host.console("/map clear player Helper");
        host.await("[console] [renvario] clear dispatched to Helper", W);
        host.join("Op2", "minecraft:overworld", 2, false);
        host.command("Op2", "/map clear player Helper");
        // Without true the scope is current. The console's clear of Helper is still open, so Op2,
        // with no cooldown of its own, is refused because of that request.
        host.await("[to Op2] (error) [renvario] Helper already has an in-flight clear(scope=current) (req #", W);
        host.close();
    }

    @Test
    void refusesUnexpectedFolders(@TempDir Path tmp) throws Exception {
        TestGame.start(tmp).close();
        File saved = WorldMap.saveFolder;
        try {
            Path other = tmp.resolve("game/xaero/maps");
            Files.createDirectories(other.resolve("w"));
            WorldMap.saveFolder = other.toFile();
            // A folder named maps is refused by its name, even inside the game folder.
            assertEquals(new MapClearer.Result(false, "Xaero data folder name is unexpected: " + other), clear());

            Path outside = tmp.resolve("elsewhere/world-map");
            Files.createDirectories(outside.resolve("w"));
            WorldMap.saveFolder = outside.toFile();
            // A folder with the expected name is still refused when it lies outside the game
            // folder.
            assertEquals(new MapClearer.Result(false, "refusing to delete outside game directory: " + outside), clear());
            // Neither refusal deleted anything.
            assertTrue(Files.exists(other.resolve("w")) && Files.exists(outside.resolve("w")));
        } finally {
            WorldMap.saveFolder = saved;
        }
    }

    private static MapClearer.Result clear() throws Exception {
        CompletableFuture<MapClearer.Result> r = new CompletableFuture<>();
        // Asks for all worlds under request id 1. The result callback completes the future, and
        // the wait gives up after 10 seconds.
        MapClearer.submit(new ClearMapPacket(1, ClearMapPacket.SCOPE_ALL), r::complete);
        return r.get(10, TimeUnit.SECONDS);
    }
}
