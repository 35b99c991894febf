/*
 * Checks icon reloads end to end. A manifest in config/renvario lists overlays, and /map
 * iconreload validates it and sends it to players. Images under images/ are streamed by SHA-256
 * hash into the client's cache, and a later join is answered from that cache. The second test
 * feeds broken manifests: each failed reload must leave the loaded icons unchanged, while an entry
 * with a missing or oversized image is only skipped.
 */
package dev.renvario.mod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renvario.mod.client.icon.IconRegistry;
import dev.renvario.mod.icon.IconDef;
import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.packet.IconImageRequestPacket;
import dev.renvario.mod.server.icon.IconConfig;
import dev.renvario.mod.server.icon.ImageStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Jobs 9 and 10: /map iconreload, the manifest, image streaming and the client's cache. */
class IconsTest {
    private static final long W = TestGame.WAIT_MS;

    /**
     * Values go into the JSON text as given, so a label must already be valid inside a JSON
     * string. The Java "\\n" in the first entry reaches the parser as the escape \n, which becomes
     * a newline.
     */
    static String entry(String id, String dim, String texture, double x, double z, double w, double h, String label, boolean enabled) {
        return "{\"enabled\": " + enabled + ", \"id\": \"" + id + "\", \"dimension\": \"" + dim + "\", \"texture\": \"" + texture
                + "\", \"centerX\": " + x + ", \"centerZ\": " + z + ", \"widthBlocks\": " + w + ", \"heightBlocks\": " + h
                + ", \"label\": \"" + label + "\"}";
    }

    /**
     * Fills a size-by-size image with random ARGB pixels from a seeded Random, so the same size
     * and seed always give the same PNG bytes and hash.
     */
    static byte[] png(int size, long seed) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Random r = new Random(seed);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) img.setRGB(x, y, r.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The icons of the README's runs: test.png, a big image, a namespaced one, the nether, a disabled one. */
    static void writeIcons(Path config) throws Exception {
        Files.createDirectories(config.resolve("images"));
        Files.write(config.resolve("images/big.png"), png(128, 1));
        Files.writeString(config.resolve("icons.json"), "{\"overlays\": ["
                + entry("test", "minecraft:overworld", "test.png", 0, 0, 32, 32, "TEST\\nMulti-line tooltip example", true) + ","
                + entry("big", "minecraft:overworld", "big.png", 200, 0, 64, 64, "Big", true) + ","
                + entry("stone", "minecraft:overworld", "minecraft:textures/block/stone.png", 100, 0, 16, 16, "Stone", true) + ","
                + entry("nether", "minecraft:the_nether", "test.png", 0, 0, 32, 32, "Nether", true) + ","
                + entry("off", "minecraft:overworld", "big.png", 0, 0, 8, 8, "Off", false) + "]}");
    }

    static DynamicTexture texture(String hash) {
        // Looks up the texture registered as renvario:dynamic/<hash>; the result is null while the
        // client has no image for that hash.
        return (DynamicTexture) Minecraft.m_91087_().m_91097_().textures().get(new ResourceLocation("renvario", "dynamic/" + hash));
    }

    @Test
    void reloadStreamsImagesAndCachesThem(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        Path config = host.gameDir.resolve("config/renvario");
        writeIcons(config);
        host.join("Viewer", "minecraft:overworld", 0, true);
        // Tracing puts packets into the host's lines, which the awaits below match on.
        host.tracePackets = true;
        host.console("/map iconreload");
        host.await("[console] [renvario] iconreload OK: 4 icon(s) loaded from " + config.resolve("icons.json")
                + " and broadcast to 1 player(s)", W);
        host.await("[net to client] IconImageChunkPacket[imageHash=" + ImageStore.sha256Hex(Files.readAllBytes(config.resolve("images/big.png"))), W);
        host.await("[net to client] IconImageChunkPacket", W);
        // Only these two files come from images/; the stone entry names a namespaced texture
        // instead.
        for (String img : List.of("test.png", "big.png")) {
            byte[] bytes = Files.readAllBytes(config.resolve("images/" + img));
            String hash = ImageStore.sha256Hex(bytes);
            Path cached = host.gameDir.resolve("renvario/cache/" + hash + ".png");
            // Waits until both the cache file and the registered texture exist. The cached bytes
            // must then equal the source file exactly.
            Host.waitUntil(() -> Files.exists(cached) && texture(hash) != null, W);
            assertArrayEquals(bytes, Files.readAllBytes(cached));
        }
        assertEquals(3, IconRegistry.forDimension(new ResourceLocation("minecraft:overworld")).size());

        // Back again: the manifest comes anew and the cache answers without a request.
        String testHash = ImageStore.sha256Hex(Files.readAllBytes(config.resolve("images/test.png")));
        host.disconnect(host.player("Viewer"), "quit");
        assertTrue(IconRegistry.all().isEmpty() && texture(testHash) == null);
        // Puts a 2 by 2 PNG in the cache under test.png's hash. A 2-pixel-wide texture after the
        // rejoin can only have come from the cache, not from the server.
        Files.write(host.gameDir.resolve("renvario/cache/" + testHash + ".png"), png(2, 2));
        // Only lines printed after this point are searched for an image request.
        int before = host.lines().size();
        host.join("Viewer", "minecraft:overworld", 0, true);
        Host.waitUntil(() -> texture(testHash) != null, W);
        assertEquals(2, texture(testHash).getPixels().getWidth());
        assertFalse(host.lines().subList(before, host.lines().size()).stream()
                .anyMatch(l -> l.startsWith("[net to server] IconImageRequestPacket")));

        // A hash the server does not hold is refused.
        Network.sendToServer(new IconImageRequestPacket("feedbeef"));
        host.await("[net to client] IconImageEndPacket[imageHash=feedbeef, ok=false, message=unknown hash]", W);
        host.close();
    }

    @Test
    void reloadErrorsKeepTheIcons(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        Path config = host.gameDir.resolve("config/renvario");
        writeIcons(config);
        host.join("Admin", "minecraft:overworld", 2, false);
        host.join("Guest", "minecraft:overworld", 0, false);
        host.command("Admin", "/map iconreload");
        host.await("[to Admin] [renvario] iconreload OK: 4 icon(s)", W);
        // Snapshot of the four loaded icons; every failed reload below must leave an equal list.
        final List<IconDef> loaded = IconConfig.current();

        // Each row pairs a broken manifest with the start of the error it must give: bad JSON, a
        // missing id, a zero width, and a texture path that climbs out of images/.
        String[][] bad = {
            {"{ nope", "invalid JSON in "},
            {"{\"overlays\": [{\"dimension\": \"minecraft:overworld\", \"texture\": \"test.png\", \"widthBlocks\": 1, \"heightBlocks\": 1}]}", "overlay[0].id missing"},
            {"{\"overlays\": [" + entry("w0", "minecraft:overworld", "test.png", 0, 0, 0, 4, "", true) + "]}", "overlay[w0].widthBlocks/heightBlocks must be > 0"},
            {"{\"overlays\": [" + entry("up", "minecraft:overworld", "../x.png", 0, 0, 4, 4, "", true) + "]}", "overlay[up] image escapes images/: ../x.png"},
        };
        for (String[] b : bad) {
            Files.writeString(config.resolve("icons.json"), b[0]);
            host.command("Admin", "/map iconreload");
            host.await("[to Admin] (error) [renvario] iconreload FAIL: " + b[1], W);
            assertEquals(loaded, IconConfig.current());
        }

        // A disabled entry is not loaded, so its texture is not checked.
        Files.writeString(config.resolve("icons.json"),
                "{\"overlays\": [" + entry("up", "minecraft:overworld", "../x.png", 0, 0, 4, 4, "", false) + "]}");
        host.command("Admin", "/map iconreload");
        host.await("[to Admin] [renvario] iconreload OK: 0 icon(s)", W);

        // A missing image and one over 4 MiB only skip their entry.
        writeIcons(config);
        // Only the big entry drops out, so 4 becomes 3; the disabled entry that also uses big.png
        // was never loaded.
        Files.delete(config.resolve("images/big.png"));
        host.command("Admin", "/map iconreload");
        host.await("[to Admin] [renvario] iconreload OK: 3 icon(s)", W);
        // A file one byte over the limit is skipped the same way as a missing one.
        Files.write(config.resolve("images/big.png"), new byte[IconConfig.MAX_IMAGE_BYTES + 1]);
        host.command("Admin", "/map iconreload");
        host.await("[to Admin] [renvario] iconreload OK: 3 icon(s)", W);
        // An empty file clears the list.
        Files.writeString(config.resolve("icons.json"), "");
        host.command("Admin", "/map iconreload");
        host.await("[to Admin] [renvario] iconreload OK: 0 icon(s)", W);

        host.command("Guest", "/map iconreload");
        // At permission 0 the iconreload branch is not offered, so the parser rejects the word
        // itself.
        host.await("[to Guest] (error) Incorrect argument for command at 'iconreload'", W);
        host.close();
    }
}
