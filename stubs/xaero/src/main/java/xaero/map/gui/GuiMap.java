// Stand-in for Xaero's World Map's map screen: its camera, zoom and the render step that the mod
// injects into.
package xaero.map.gui;

import net.minecraft.client.gui.GuiGraphics;

public class GuiMap {
    private double cameraX;
    private double cameraZ;
    private double scale;
    private double screenScale;

    public GuiMap(double cameraX, double cameraZ, double scale, double screenScale) {
        this.cameraX = cameraX;
        this.cameraZ = cameraZ;
        this.scale = scale;
        this.screenScale = screenScale;
    }

    public void renderPreDropdown(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {}
}
