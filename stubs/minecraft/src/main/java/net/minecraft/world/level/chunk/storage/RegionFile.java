// Stand-in for Minecraft's RegionFile: reads chunks from an Anvil .mca file (4 KiB sectors).
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.world.level.ChunkPos;

public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096;

    private final FileChannel file;
    private final int[] locations = new int[1024];

    public RegionFile(Path path, Path folder, boolean sync) throws IOException {
        // Opens read-only, never creates the file, and ignores folder and sync; the game opens the
        // file read-write and creates it if missing.
        this.file = FileChannel.open(path, StandardOpenOption.READ);
        ByteBuffer header = ByteBuffer.allocate(SECTOR);
        while (header.hasRemaining() && file.read(header, header.position()) > 0) { }
        header.flip();
        for (int i = 0; i < 1024 && header.remaining() >= 4; i++) locations[i] = header.getInt();
    }

    private static int index(ChunkPos pos) {
        return (pos.f_45578_ & 31) + (pos.f_45579_ & 31) * 32;
    }

    /** Whether the location table points at sectors that hold this chunk. */
    public boolean m_63673_(ChunkPos pos) {
        int loc = locations[index(pos)];
        if (loc == 0) return false;
        long start = (long) (loc >>> 8) * SECTOR;
        try {
            if (start < 2L * SECTOR || start + 5 > file.size()) return false;
            ByteBuffer head = ByteBuffer.allocate(5);
            file.read(head, start);
            head.flip();
            int length = head.getInt();
            return length > 0 && length <= (loc & 0xFF) * SECTOR;
        } catch (IOException e) {
            return false;
        }
    }

    /** A stream of the chunk's decompressed NBT, or null when it is not stored. */
    public DataInputStream m_63645_(ChunkPos pos) throws IOException {
        if (!m_63673_(pos)) return null;
        int loc = locations[index(pos)];
        long start = (long) (loc >>> 8) * SECTOR;
        ByteBuffer head = ByteBuffer.allocate(5);
        file.read(head, start);
        head.flip();
        int length = head.getInt();
        byte compression = head.get();
        ByteBuffer body = ByteBuffer.allocate(length - 1);
        while (body.hasRemaining() && file.read(body, start + 5 + body.position()) > 0) { }
        InputStream raw = new ByteArrayInputStream(body.array(), 0, body.position());
        InputStream in = switch (compression) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            // A chunk with the high bit set, which the game reads from its separate .mcc file,
            // gives null here.
            default -> null;
        };
        return in == null ? null : new DataInputStream(in);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
