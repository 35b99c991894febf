/*
 * Starts a game with a configured icon, waits for its image texture, then opens the world map and
 * checks the logged draw and tooltip lines. The lines are checked for two camera and zoom
 * settings. A second test calls MapOverlay.render directly with hand-built icons through the draw
 * helper. Icons are drawn centred on their world position: each drawn size is the icon size times
 * the map scale divided by the screen scale. In placementRules, icon a (size 10 at 0,0, scale 1)
 * has centre 480,270 and top-left 475,265.
 */
package dev.renvario.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renvario.mod.client.icon.IconRegistry;
import dev.renvario.mod.client.overlay.MapOverlay;
import dev.renvario.mod.icon.IconDef;
import dev.renvario.mod.server.icon.ImageStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Job 11: icons drawn on Xaero's world map by camera and zoom, with the hovered label. */
class MapOverlayTest {
    private static final long W = TestGame.WAIT_MS;

    @Test
    void iconsDrawnOnTheWorldMap(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        Path config = host.gameDir.resolve("config/renvario");
        IconsTest.writeIcons(config);
        host.join("Mapper", "minecraft:overworld", 0, true);
        host.console("/map iconreload");
        String hash = ImageStore.sha256Hex(Files.readAllBytes(config.resolve("images/test.png")));
        // The dynamic texture must be registered before the map opens, or the first icon's draw
        // line would never name renvario:dynamic/<hash>.
        Host.waitUntil(() -> IconsTest.texture(hash) != null, W);

        // Scale 2 on a 960x540 screen: the 32-block icon at 0,0 covers 448..511 x 238..301.
        host.openMap(0, 0, 2, 460, 250);
        host.await("[map] draw renvario:dynamic/" + hash + " at (448,238) size 64x64", W);
        // This 32x32 square at (664,254) has centre 680,270. That is 200 pixels right of the
        // screen centre, so 100 blocks east at scale 2.
        host.await("[map] draw minecraft:textures/block/stone.png at (664,254) size 32x32", W);
        // The mouse at 460,250 falls inside the first icon's 448..511 x 238..301 square. Its
        // label's lines appear one per bracket pair.
        host.await("[map] tooltip at (460,250): [TEST] [Multi-line tooltip example]", W);
        // At this point the log holds exactly three draw lines, so nothing beyond the expected
        // icons was drawn.
        assertEquals(3, host.lines().stream().filter(l -> l.startsWith("[map] draw")).count());

        // Camera at x=100, scale 1: the 32-block icon at 0,0 is centred at 480-100=380, so its
        // corner is 380-16=364 and 270-16=254.
        host.openMap(100, 0, 1, 10, 10);
        host.await("[map] draw renvario:dynamic/" + hash + " at (364,254) size 32x32", W);
        // The mouse at 10,10 is over no icon, so no tooltip line may appear for it.
        assertTrue(host.lines().stream().noneMatch(l -> l.startsWith("[map] tooltip at (10,10)")));
        host.close();
    }

    @Test
    void placementRules(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        // Packet tracing makes the manifest's arrival visible, so the test's icon list is set only
        // after the server's manifest has come in.
        host.tracePackets = true;
        host.join("Rules", "minecraft:overworld", 0, true);
        host.await("[net to client] IconManifestPacket", W);
        // a and b overlap at the centre. far lies 5000 blocks east, well past a 960-wide screen.
        // bad has a texture id that is not a resource location. Only a and b are drawn.
        IconRegistry.replaceAll(List.of(
                new IconDef("a", "minecraft:overworld", "minecraft:a", "", 0, 0, 10, 10, "A"),
                new IconDef("b", "minecraft:overworld", "minecraft:b", "", 2, 2, 10, 10, "B\\nline"),
                new IconDef("far", "minecraft:overworld", "minecraft:far", "", 5000, 0, 10, 10, "Far"),
                new IconDef("bad", "minecraft:overworld", "Not A Texture", "", 0, 0, 10, 10, "Bad")));
        // The mouse at 480,270 is inside both a (475..484) and b (477..486). The tooltip shows b's
        // label, split at its backslash-n.
        assertEquals(List.of("draw minecraft:a at (475,265) size 10x10", "draw minecraft:b at (477,267) size 10x10",
                "tooltip at (480,270): [B] [line]"), draw(host, 1, 1));
        // The zoom scales sizes; the camera moves positions.
        assertEquals("draw minecraft:a at (470,260) size 20x20", draw(host, 2, 1).get(0));
        // Size 10*2/4 = 5, and the corner 480-2.5 = 477.5 is drawn at 478.
        assertEquals("draw minecraft:a at (478,268) size 5x5", draw(host, 2, 4).get(0));
        // At scale 0 nothing is drawn, not even the tooltip.
        assertEquals(List.of(), draw(host, 0, 1));
        host.close();
    }

    /**
     * Renders once on the client thread into a 960x540 GuiGraphics whose output lines are
     * collected. The mouse is at the screen centre 480,270 and the camera at 0,0. Only scale and
     * screen scale vary between calls.
     */
    private static List<String> draw(Host host, double scale, double screenScale) throws Exception {
        List<String> out = new ArrayList<>();
        host.onClient(() -> {
            MapOverlay.render(new GuiGraphics(960, 540, out::add), 480, 270, 0, 0, scale, screenScale);
            return null;
        });
        return out;
    }
}
