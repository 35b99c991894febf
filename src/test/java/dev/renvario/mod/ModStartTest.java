/*
 * Checks that a fresh start answers the mod's /map command and writes a default icons.json and
 * test.png image into config/renvario. The image is byte-for-byte the bundled resource. A second
 * start over edited files must leave them untouched. A config that is not valid JSON must not stop
 * the server or the commands.
 */
package dev.renvario.mod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renvario.mod.server.icon.IconConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Job 1: the mod loads through mods.toml, registers its packets and commands, writes its defaults. */
class ModStartTest {

    @Test
    void loadsAndWritesDefaults(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        host.join("Starter", "minecraft:overworld", 0, true);
        host.command("Starter", "/map fill queue");
        // Getting this reply from /map fill queue shows the command tree is registered and the
        // mod's state is up.
        host.await("[to Starter] [renvario] you are not in the fill queue. Queue size: 0", TestGame.WAIT_MS);

        // TestGame uses tmp/game as the game folder, so the config lives under
        // game/config/renvario.
        Path config = tmp.resolve("game/config/renvario");
        String json = Files.readString(config.resolve("icons.json"));
        // The default icon entry is written disabled and points at test.png.
        assertTrue(json.contains("\"enabled\": false") && json.contains("\"texture\": \"test.png\""), json);
        byte[] bundled = IconConfig.class.getResourceAsStream("/assets/renvario/textures/overlay/test.png").readAllBytes();
        assertArrayEquals(bundled, Files.readAllBytes(config.resolve("images/test.png")));
        // The server is closed before the files are edited, so the next start reads them fresh.
        host.close();

        // A second start keeps the files as they are.
        Files.writeString(config.resolve("icons.json"), "{\"overlays\": []}");
        Files.write(config.resolve("images/test.png"), new byte[] {1, 2, 3});
        // Starting and closing at once shows startup alone leaves existing files as they are.
        TestGame.start(tmp).close();
        assertEquals("{\"overlays\": []}", Files.readString(config.resolve("icons.json")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(config.resolve("images/test.png")));
    }

    @Test
    void brokenConfigStillStarts(@TempDir Path tmp) throws Exception {
        // The malformed icons.json is in place before the first start, so the mod meets it on its
        // first load.
        Files.createDirectories(tmp.resolve("game/config/renvario"));
        Files.writeString(tmp.resolve("game/config/renvario/icons.json"), "{ not json");
        Host host = TestGame.start(tmp);
        host.await("[host] server started", TestGame.WAIT_MS);
        host.join("Broken", "minecraft:overworld", 0, false);
        host.command("Broken", "/map fill queue");
        host.await("[to Broken] [renvario] you are not in the fill queue", TestGame.WAIT_MS);
        host.close();
    }
}
