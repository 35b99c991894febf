// Stand-in for Minecraft's GuiGraphics: a screen of a given size whose draw calls are printed.
package net.minecraft.client.gui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final Consumer<String> out;

    public GuiGraphics(int width, int height, Consumer<String> out) {
        this.width = width;
        this.height = height;
        this.out = out;
    }

    public int m_280182_() { return width; }

    public int m_280206_() { return height; }

    /**
     * Only prints the texture and the target rectangle; the UV and texture-size arguments are
     * ignored, where the game draws that texture region.
     */
    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v,
                          int uWidth, int vHeight, int texWidth, int texHeight) {
        out.accept("draw " + texture + " at (" + x + "," + y + ") size " + w + "x" + h);
    }

    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        StringBuilder sb = new StringBuilder("tooltip at (" + x + "," + y + "):");
        for (Component c : lines) sb.append(" [").append(c.getString()).append("]");
        out.accept(sb.toString());
    }
}
