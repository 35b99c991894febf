package dev.renvario.mod.icon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * One icon definition placed in a dimension.
 *
 * <p><b>Two rendering modes:</b>
 * <ul>
 *   <li><b>Inline</b> ({@code imageHash} empty) - {@link #texture} is a
 *       {@code ResourceLocation} string the client loads by id.
 *   <li><b>Streamed</b> ({@code imageHash} non-empty) - the image bytes are streamed
 *       to the client and {@link #imageHash} identifies them.
 * </ul>
 *
 * <p>Placement is given as the centre ({@code centerX}, {@code centerZ}) plus the
 * width and height in blocks.
 */
public record IconDef(
        String id,            // icon id
        String dimension,     // owning dimension ("minecraft:overworld", etc.)
        String texture,       // ResourceLocation as string
        String imageHash,     // non-empty when streamed
        double centerX,       // X of the centre
        double centerZ,       // Z of the centre
        double widthBlocks,   // width in blocks
        double heightBlocks,  // height in blocks
        String label          // optional caption
) {
    /**
     * Throws if the stored texture string is not a valid resource location, so callers should only
     * use it for inline icons.
     */
    public ResourceLocation textureLocation() {
        return new ResourceLocation(texture);
    }

    /**
     * Null and empty both mean inline; encode writes null as an empty string, so after a round
     * trip the hash is never null.
     */
    public boolean isStreamed() {
        return imageHash != null && !imageHash.isEmpty();
    }

    /**
     * Field order here must match decode exactly; the buffer carries no field tags, so reordering
     * or adding a field on one side only shifts every later read.
     */
    public static void encode(IconDef def, FriendlyByteBuf buf) {
        // Bounded string lengths keep the payload size in check.
        buf.m_130072_(def.id, 64);
        buf.m_130072_(def.dimension, 256);
        buf.m_130072_(def.texture, 256);
        // Null hash and null label go out as empty strings, which decode hands back as empty
        // rather than null.
        buf.m_130072_(def.imageHash == null ? "" : def.imageHash, 128);
        buf.writeDouble(def.centerX);
        buf.writeDouble(def.centerZ);
        buf.writeDouble(def.widthBlocks);
        buf.writeDouble(def.heightBlocks);
        buf.m_130072_(def.label == null ? "" : def.label, 256);
    }

    /**
     * Reads with the same length caps encode wrote with; a longer string from the peer fails the
     * read instead of being truncated.
     */
    public static IconDef decode(FriendlyByteBuf buf) {
        String id = buf.m_130136_(64);
        String dim = buf.m_130136_(256);
        String tex = buf.m_130136_(256);
        String hash = buf.m_130136_(128);
        double cx = buf.readDouble();
        double cz = buf.readDouble();
        double width = buf.readDouble();
        double height = buf.readDouble();
        String label = buf.m_130136_(256);
        return new IconDef(id, dim, tex, hash, cx, cz, width, height, label);
    }
}
