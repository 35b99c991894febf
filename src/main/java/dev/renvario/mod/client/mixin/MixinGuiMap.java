/*
 * Draws the mod's map overlay at the start of each call to Xaero's map screen pre-dropdown render,
 * before that method's own drawing. It passes the screen's current camera centre and zoom values
 * to MapOverlay.render. Any error from the overlay is caught so the map screen keeps rendering,
 * and only the first one is logged.
 */
package dev.renvario.mod.client.mixin;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.client.overlay.MapOverlay;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.gui.GuiMap;

@Mixin(value = GuiMap.class, remap = false)
public abstract class MixinGuiMap {

    /**
     * These shadows read the map screen's live camera centre and zoom on every frame, so they must
     * match the GuiMap field names exactly.
     */
    @Shadow private double cameraX;
    @Shadow private double cameraZ;
    @Shadow private double scale;
    @Shadow private double screenScale;

    /**
     * Static, so after one warning every later failure on any map screen stays silent for the rest
     * of the session.
     */
    private static boolean cncxa$loggedFailure = false;

    @Inject(method = "renderPreDropdown(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At("HEAD"))
    private void cncxa$drawOverlay(GuiGraphics gg, int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        // Throwable is caught, not just Exception, so linkage or other errors from the overlay
        // cannot abort Xaero's render.
        try {
            MapOverlay.render(gg, mouseX, mouseY, cameraX, cameraZ, scale, screenScale);
        } catch (Throwable t) {
            if (!cncxa$loggedFailure) {
                cncxa$loggedFailure = true;
                RenvaRio.LOG.warn("[renvario] map overlay render failed; suppressing further reports", t);
            }
        }
    }
}
