/*
 * Draws the icons registered for the player's current dimension on top of the map view. For each
 * icon it turns the world rectangle into a screen rectangle using the camera centre and the
 * pixels-per-block ratio. It then shows a tooltip for the icon under the cursor. It keeps no state
 * and is recomputed on every frame.
 */
package dev.renvario.mod.client.overlay;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.renvario.mod.client.icon.IconRegistry;
import dev.renvario.mod.icon.IconDef;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MapOverlay {

    private MapOverlay() {}

    public static void render(GuiGraphics gg, int mouseX, int mouseY, double cameraX, double cameraZ, double scale, double screenScale) {
        // A zero or negative scale would give empty or inverted rectangles, and a zero screenScale
        // would make effectiveScale infinite.
        if (scale <= 0 || screenScale <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a loaded level there is no dimension to pick icons for.
        if (mc.f_91073_ == null) return;

        ResourceLocation currentDim = mc.f_91073_.m_46472_().m_135782_();
        List<IconDef> icons = IconRegistry.forDimension(currentDim);
        if (icons.isEmpty()) return;

        int viewportW = gg.m_280182_();
        int viewportH = gg.m_280206_();
        // GUI pixels per block: scale 2 with screenScale 2 gives 1 pixel per block, and scale 4
        // with screenScale 2 gives 2.
        double effectiveScale = scale / screenScale;

        IconDef hovered = null;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        for (IconDef d : icons) {
            double pixelW = d.widthBlocks() * effectiveScale;
            double pixelH = d.heightBlocks() * effectiveScale;

            // Turns the centre into the top-left corner. With centerX 100 and width 20, minWorldX
            // is 90. With cameraX 80, effectiveScale 2 and viewportW 400, screenX = (90-80)*2 +
            // 200 = 220.
            double minWorldX = d.centerX() - d.widthBlocks() / 2.0;
            double minWorldZ = d.centerZ() - d.heightBlocks() / 2.0;

            double screenX = (minWorldX - cameraX) * effectiveScale + viewportW / 2.0;
            double screenY = (minWorldZ - cameraZ) * effectiveScale + viewportH / 2.0;

            int x = (int) Math.round(screenX);
            int y = (int) Math.round(screenY);
            // Sizes are clamped to at least 1 pixel, so icons stay drawn and hoverable when zoomed
            // far out.
            int w = Math.max(1, (int) Math.round(pixelW));
            int h = Math.max(1, (int) Math.round(pixelH));

            // Skip icons that lie entirely outside the visible map area
            if (x + w < 0 || y + h < 0 || x > viewportW || y > viewportH) continue;

            ResourceLocation tex;
            // A failing texture lookup skips only that icon, and the rest still draw.
            try { tex = d.textureLocation(); } catch (Throwable t) { continue; }

            // The texture size passed equals the drawn size, with UV from 0,0 over w by h, so the
            // whole texture is mapped onto the rectangle.
            gg.m_280411_(tex, x, y, w, h, 0.0F, 0.0F, w, h, w, h);

            // Later icons overwrite hovered, so where icons overlap the last one drawn in list
            // order gets the tooltip.
            if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
                hovered = d;
            }
        }

        // Blending is turned off again before the tooltip is drawn, restoring the state enabled
        // above.
        RenderSystem.disableBlend();

        if (hovered != null && hovered.label() != null && !hovered.label().isEmpty()) {
            // Labels may contain either real line breaks or a literal "\n"
            String[] lines = hovered.label().split("\\\\n|\\n", -1);
            List<Component> tip = new ArrayList<>(lines.length);
            for (String line : lines) tip.add(Component.m_237113_(line));
            gg.m_280666_(mc.f_91062_, tip, mouseX, mouseY);
        }
    }
}
