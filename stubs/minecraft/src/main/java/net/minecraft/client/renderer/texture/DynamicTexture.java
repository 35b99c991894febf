// Stand-in for Minecraft's DynamicTexture: a texture made from a decoded image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private volatile NativeImage image;

    public DynamicTexture(NativeImage image) { this.image = image; }

    public NativeImage getPixels() { return image; }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
    }
}
