/*
 * Drives the client's image receiver directly with begin, piece and end calls on the client
 * thread. Each stream has its own key, so one stream's failure cannot affect another. A texture
 * must be registered under renvario:dynamic/<key> only for the complete, accepted stream. A
 * truncated cache file must not become a texture and must lead to a request to the server.
 */
package dev.renvario.mod.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.renvario.mod.TestGame;
import dev.renvario.mod.client.icon.IconImageReceiver;
import dev.renvario.mod.icon.IconDef;
import dev.renvario.mod.net.packet.IconImageBeginPacket;
import dev.renvario.mod.net.packet.IconImageChunkPacket;
import dev.renvario.mod.net.packet.IconImageEndPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The client's image streams: bad pieces, short streams and refusals register nothing. */
class IconImageReceiverTest {

    /**
     * Returns whatever the client's texture map holds under renvario:dynamic/<hash>, or null when
     * nothing was registered.
     */
    private static Object texture(String hash) {
        return Minecraft.m_91087_().m_91097_().textures().get(new ResourceLocation("renvario", "dynamic/" + hash));
    }

    @Test
    void badStreamsRegisterNothing(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        host.join("Streams", "minecraft:overworld", 0, true);
        byte[] png = IconDef.class.getResourceAsStream("/assets/renvario/textures/overlay/test.png").readAllBytes();
        // All four streams run in one client task, so the checks below see their final state.
        host.onClient(() -> {
            // A piece past the announced size drops the stream.
            IconImageReceiver.onBegin(new IconImageBeginPacket("oob", png.length, 1));
            // The stream announced one piece, so only index 0 exists and index 1 lies outside it.
            IconImageReceiver.onChunk(new IconImageChunkPacket("oob", 1, png));
            IconImageReceiver.onEnd(new IconImageEndPacket("oob", true, "ok"));
            // Fewer pieces than announced.
            IconImageReceiver.onBegin(new IconImageBeginPacket("short", png.length, 2));
            // Only piece 0 of the two announced arrives before the end packet.
            IconImageReceiver.onChunk(new IconImageChunkPacket("short", 0, png));
            IconImageReceiver.onEnd(new IconImageEndPacket("short", true, "ok"));
            // Refused by the server.
            IconImageReceiver.onBegin(new IconImageBeginPacket("refused", png.length, 1));
            IconImageReceiver.onChunk(new IconImageChunkPacket("refused", 0, png));
            // Every byte arrived, but the end packet carries a false flag with a reason, so the
            // image is still dropped.
            IconImageReceiver.onEnd(new IconImageEndPacket("refused", false, "unknown hash"));
            // A whole stream registers.
            IconImageReceiver.onBegin(new IconImageBeginPacket("good", png.length, 1));
            IconImageReceiver.onChunk(new IconImageChunkPacket("good", 0, png));
            IconImageReceiver.onEnd(new IconImageEndPacket("good", true, "ok"));
            return null;
        });
        // These checks run after the client task has returned, on the results of all four streams.
        for (String h : List.of("oob", "short", "refused")) assertNull(texture(h));
        assertNotNull(texture("good"));

        // A corrupt cache file is not used: the image is asked for again.
        Path cache = host.gameDir.resolve("renvario/cache");
        Files.createDirectories(cache);
        // Only the first 20 bytes of a valid PNG are written, under the name of hash cafe.
        Files.write(cache.resolve("cafe.png"), Arrays.copyOf(png, 20));
        // Tracing is turned on so the outgoing image request shows up in the log.
        host.tracePackets = true;
        host.onClient(() -> {
            // The manifest names image hash cafe, whose cache file is the truncated one written
            // above.
            IconImageReceiver.onManifest(List.of(new IconDef("c", "minecraft:overworld", "renvario:dynamic/cafe", "cafe", 0, 0, 1, 1, "")));
            return null;
        });
        host.await("[net to server] IconImageRequestPacket[imageHash=cafe]", TestGame.WAIT_MS);
        // Sending the request alone registers no texture for cafe.
        assertNull(texture("cafe"));
        host.close();
    }
}
