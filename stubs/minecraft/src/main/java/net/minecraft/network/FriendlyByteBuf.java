// Stand-in for Minecraft's FriendlyByteBuf: varints, capped UTF-8 strings and arrays over Netty.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) { this.buf = buf; }

    public ByteBuf unwrap() { return buf; }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) {
            // The game throws Netty's EncoderException for both length limits here; this stub
            // throws IllegalArgumentException.
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int len = m_130242_();
        if (len > maxLength * 3) {
            // The game throws Netty's DecoderException for bad lengths; this stub throws
            // IllegalStateException, or IndexOutOfBoundsException for a string running past the
            // end.
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxLength * 3 + ")");
        }
        if (len < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (len > buf.readableBytes()) throw new IndexOutOfBoundsException("string of " + len + " bytes past the end");
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.skipBytes(len);
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public byte[] m_130052_() {
        int len = m_130242_();
        // The game throws DecoderException only for a size over the readable bytes, not for a
        // negative one.
        if (len < 0 || len > buf.readableBytes()) {
            throw new IllegalStateException("ByteArray with size " + len + " is bigger than allowed " + buf.readableBytes());
        }
        byte[] out = new byte[len];
        buf.readBytes(out);
        return out;
    }

    public FriendlyByteBuf writeShort(int v) { buf.writeShort(v); return this; }

    public short readShort() { return buf.readShort(); }

    public FriendlyByteBuf writeBoolean(boolean v) { buf.writeBoolean(v); return this; }

    public boolean readBoolean() { return buf.readBoolean(); }

    public FriendlyByteBuf writeDouble(double v) { buf.writeDouble(v); return this; }

    public double readDouble() { return buf.readDouble(); }
}
