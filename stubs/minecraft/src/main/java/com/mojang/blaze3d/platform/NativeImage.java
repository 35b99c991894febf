// Stand-in for Blaze3D's NativeImage: a PNG decoded with javax.imageio instead of native memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) { this.image = image; }

    /** Decodes a PNG; anything that is not one throws IOException, as the game does. */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        boolean png = bytes.length > 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        BufferedImage img = png ? ImageIO.read(new java.io.ByteArrayInputStream(bytes)) : null;
        if (img == null) throw new IOException("Bad PNG image");
        return new NativeImage(img);
    }

    public int getWidth() { return image.getWidth(); }

    /**
     * Frees nothing, whereas the game's close releases the image's native memory.
     */
    @Override
    public void close() {}
}
