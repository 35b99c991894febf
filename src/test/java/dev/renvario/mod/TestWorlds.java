/*
 * Builds chunk NBT from a Columns callback that gives each column's top block, height and biome.
 * It writes chunks into region files: a location header, then each chunk compressed into whole
 * 4096-byte sectors. chunk() turns columns into a heightmap and one palette-packed section per
 * 16-block band that holds a top. write() lays the chunks out and stores a chunk instance that
 * fills several slots only once. main and writeSample choose which chunks and regions the sample
 * world gets.
 */
package dev.renvario.mod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Writes test worlds: 1.18+ chunk NBT (heightmap, paletted sections) in Anvil region files.
 * Run as a program it writes the world used by the README's runs: WORLD_FOLDER [shared].
 */
public final class TestWorlds {
    /**
     * Heightmap values are stored as y - MIN_Y + 1. A top at y=60 stores 125, and every value fits
     * the 9 bits used to pack them.
     */
    public static final int MIN_Y = -64;

    /** One column: the top block's Y, its id and the biome there; null for an empty column. */
    public record Column(int y, String block, String biome) {}

    /**
     * Takes a chunk's coordinates and a local x,z in 0..15. A null result leaves that column out:
     * its heightmap value stays 0 and it adds nothing to any section.
     */
    public interface Columns {
        Column at(int chunkX, int chunkZ, int x, int z);
    }

    private TestWorlds() {}

    /** The sample world: chunks whose blocks, heights and biomes differ, in regions 0,0 and -1,-1. */
    public static Column sample(int cx, int cz, int x, int z) {
        // Every column of chunk 1,1 tops at y=15, the last row of section 0, with one block. This
        // section therefore takes the single-entry palette path in chunk().
        if (cx == 1 && cz == 1) return new Column(15, "minecraft:stone", "minecraft:plains");
        // y=-10 falls in section -10>>4 = -1, so chunk -1,-1 has a section below zero.
        if (cx == -1 && cz == -1 && x == 0 && z == 0) return new Column(-10, "minecraft:deepslate", "minecraft:deep_dark");
        String block = (x + z) % 2 == 0 ? "minecraft:grass_block" : "minecraft:sand";
        // Biomes change every four columns along x. For negative cx the remainder can be -1: with
        // cx=-1 and x=0 it gives -1, so desert.
        String biome = ((x >> 2) + cx) % 2 == 0 ? "minecraft:forest" : "minecraft:desert";
        // Heights run from 60+cz to 75+cz. For cz=0 that spans sections 3 (48..63) and 4 (64..79),
        // so most chunks have two sections.
        return new Column(60 + x + cz, block, biome);
    }

    /**
     * args[0] is the world folder. The kind "full" writes regions r.0.0, r.1.0 and r.2.0, each
     * filled from the one chunk 0,0. "wide" writes chunks 0..7 in each direction, and any other or
     * missing kind writes 0..1.
     */
    public static void main(String[] args) throws IOException {
        Path region = Path.of(args[0]).resolve("region");
        String kind = args.length > 1 ? args[1] : "";
        if (kind.equals("full")) {
            for (int r = 0; r < 3; r++) writeSharedRegion(region.resolve("r." + r + ".0.mca"), chunk(TestWorlds::sample, 0, 0));
        } else {
            writeSample(region, kind.equals("wide") ? 7 : 1);
        }
    }

    /** The sample chunks 0..last in region 0,0 and chunk -1,-1 in region -1,-1. */
    public static void writeSample(Path region, int last) throws IOException {
        // Region 0,0 gets chunks 0..last on both axes. Region -1,-1 gets only chunk -1,-1.
        writeRegion(region.resolve("r.0.0.mca"), TestWorlds::sample, 0, 0, last, last);
        writeRegion(region.resolve("r.-1.-1.mca"), TestWorlds::sample, -1, -1, -1, -1);
    }

    /** Writes the chunks x1..x2, z1..z2 (inclusive, all inside one region) to a region file. */
    public static void writeRegion(Path file, Columns cols, int x1, int z1, int x2, int z2) throws IOException {
        Map<Integer, CompoundBinaryTag> chunks = new TreeMap<>();
        for (int cz = z1; cz <= z2; cz++) {
            // The slot is the chunk's position inside its region; &31 also keeps negatives in
            // range. Chunk -1,-1 goes to slot 31+31*32 = 1023.
            for (int cx = x1; cx <= x2; cx++) chunks.put((cx & 31) + (cz & 31) * 32, chunk(cols, cx, cz));
        }
        write(file, chunks);
    }

    /** A region whose 1024 chunk slots all point at one stored chunk: a full region in a small file. */
    public static void writeSharedRegion(Path file, CompoundBinaryTag chunk) throws IOException {
        Map<Integer, CompoundBinaryTag> chunks = new TreeMap<>();
        // All 1024 slots hold the same instance, which write() recognises by identity and stores
        // once.
        for (int i = 0; i < 1024; i++) chunks.put(i, chunk);
        write(file, chunks);
    }

    /**
     * The first 8192 bytes are the header: a 1024-int location table, then a timestamp table left
     * at zero. Slots with no chunk keep location 0.
     */
    private static void write(Path file, Map<Integer, CompoundBinaryTag> chunks) throws IOException {
        Files.createDirectories(file.getParent());
        ByteBuffer header = ByteBuffer.allocate(8192);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The map is keyed by identity, so only the very same tag instance shares a stored copy.
        // Equal but separate tags are stored again.
        Map<CompoundBinaryTag, Integer> stored = new IdentityHashMap<>();
        for (var e : chunks.entrySet()) {
            Integer loc = stored.get(e.getValue());
            if (loc == null) {
                ByteArrayOutputStream nbt = new ByteArrayOutputStream();
                try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(nbt))) {
                    BinaryTagIO.writer().write(e.getValue(), (java.io.DataOutput) out);
                }
                byte[] data = nbt.toByteArray();
                // The 5 extra bytes are the length int and the compression byte. 5000 bytes of
                // data take (5000+5+4095)/4096 = 2 sectors.
                int sectors = (data.length + 5 + 4095) / 4096;
                // The sector offset goes in the high 24 bits and the count in the low 8. Offsets
                // start at 2 because the header fills two sectors, and the body always grows in
                // whole sectors. A first chunk of one sector gives (2<<8)|1 = 513.
                loc = ((2 + body.size() / 4096) << 8) | sectors;
                ByteBuffer b = ByteBuffer.allocate(sectors * 4096);
                // The length counts the data plus the compression byte, and type 2 marks zlib data
                // as DeflaterOutputStream writes it. Zero bytes pad out the rest of the last
                // sector.
                b.putInt(data.length + 1).put((byte) 2).put(data);
                body.write(b.array());
                stored.put(e.getValue(), loc);
            }
            // The absolute put writes slot i's int at byte i*4, whatever order the slots are
            // visited in.
            header.putInt(e.getKey() * 4, loc);
        }
        byte[] out = new byte[8192 + body.size()];
        System.arraycopy(header.array(), 0, out, 0, 8192);
        System.arraycopy(body.toByteArray(), 0, out, 8192, body.size());
        Files.write(file, out);
    }

    /** A chunk's NBT as the game stores it: WORLD_SURFACE heightmap and the sections holding tops. */
    public static CompoundBinaryTag chunk(Columns cols, int cx, int cz) {
        // Columns are indexed z*16+x here, in the heightmap and in the section lists.
        Column[] col = new Column[256];
        long[] heights = new long[256];
        Map<Integer, List<Integer>> bySection = new TreeMap<>();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                Column c = cols.at(cx, cz, x, z);
                col[z * 16 + x] = c;
                if (c == null) continue;
                heights[z * 16 + x] = c.y() - MIN_Y + 1;
                // The shift floors for negatives, so y=-10 goes to section -1. The TreeMap keeps
                // the sections in ascending Y.
                bySection.computeIfAbsent(c.y() >> 4, k -> new ArrayList<>()).add(z * 16 + x);
            }
        }
        List<BinaryTag> sections = new ArrayList<>();
        for (var e : bySection.entrySet()) {
            int sy = e.getKey();
            Set<String> blocks = new LinkedHashSet<>();
            // A section takes the one-block form only when all 256 columns top out in it at row 15
            // with the same block.
            boolean full = e.getValue().size() == 256;
            for (int i : e.getValue()) {
                blocks.add(col[i].block());
                full &= (col[i].y() & 15) == 15;
            }
            CompoundBinaryTag.Builder states = CompoundBinaryTag.builder();
            List<String> palette = new ArrayList<>();
            if (full && blocks.size() == 1) {
                // A section filled with one block stores a single-entry palette and no data.
                palette.addAll(blocks);
            } else {
                // Air sits at index 0 so that every cell not set below, which stays 0, reads as
                // air.
                palette.add("minecraft:air");
                palette.addAll(blocks);
                long[] cells = new long[4096];
                // Cells are ordered y*256+z*16+x. A column at x=3, z=2 topping at y=61 fills cell
                // 13*256+35 = 3363.
                for (int i : e.getValue()) cells[(col[i].y() & 15) * 256 + i] = palette.indexOf(col[i].block());
                // Block data uses at least 4 bits per entry. A palette of air, grass and sand
                // needs bits(3) = 2, raised to 4, which gives 4096/16 = 256 longs.
                states.putLongArray("data", pack(cells, Math.max(4, bits(palette.size()))));
            }
            List<BinaryTag> pal = new ArrayList<>();
            for (String p : palette) pal.add(CompoundBinaryTag.builder().putString("Name", p).build());
            states.put("palette", ListBinaryTag.listBinaryTag(BinaryTagTypes.COMPOUND, pal));

            List<String> biomes = new ArrayList<>();
            long[] cells = new long[64];
            for (int i : e.getValue()) {
                if (!biomes.contains(col[i].biome())) biomes.add(col[i].biome());
            }
            for (int i : e.getValue()) {
                // Biomes are stored per 4x4x4 cell. A column sets the cell over its x/4, z/4 in
                // all four vertical layers. Cells no column in this section touches stay at index
                // 0, the first biome seen.
                int bx = (i & 15) >> 2, bz = (i >> 4) >> 2;
                for (int by = 0; by < 4; by++) cells[by * 16 + bz * 4 + bx] = biomes.indexOf(col[i].biome());
            }
            CompoundBinaryTag.Builder biome = CompoundBinaryTag.builder();
            List<BinaryTag> bpal = new ArrayList<>();
            for (String b : biomes) bpal.add(StringBinaryTag.stringBinaryTag(b));
            biome.put("palette", ListBinaryTag.listBinaryTag(BinaryTagTypes.STRING, bpal));
            // A single-biome section stores only its palette. Two biomes take bits(2) = 1 bit, so
            // all 64 cells fit in one long.
            if (biomes.size() > 1) biome.putLongArray("data", pack(cells, bits(biomes.size())));
            sections.add(CompoundBinaryTag.builder().putByte("Y", (byte) sy)
                    .put("block_states", states.build()).put("biomes", biome.build()).build());
        }
        // Empty columns leave height 0. 256 heights at 9 bits, 7 to a long, need 37 longs.
        return CompoundBinaryTag.builder()
                .putInt("xPos", cx).putInt("zPos", cz).putInt("DataVersion", 3465)
                .put("Heightmaps", CompoundBinaryTag.builder().putLongArray("WORLD_SURFACE", pack(heights, 9)).build())
                .put("sections", ListBinaryTag.listBinaryTag(BinaryTagTypes.COMPOUND, sections))
                .build();
    }

    /**
     * The fewest bits that hold indexes 0..n-1, but never fewer than 1. For example, n=3 gives 2,
     * n=16 gives 4 and n=17 gives 5.
     */
    static int bits(int n) {
        return n <= 1 ? 1 : 32 - Integer.numberOfLeadingZeros(n - 1);
    }

    /** Packs values from the low bits, 64/bits to a long, none spanning two longs. */
    static long[] pack(long[] values, int bits) {
        // Spare high bits are left unused. At 9 bits, 7 values fill 63 bits of each long.
        int perLong = 64 / bits;
        long[] out = new long[(values.length + perLong - 1) / perLong];
        // Values are ORed in unmasked, so each must already fit in bits bits.
        for (int i = 0; i < values.length; i++) out[i / perLong] |= values[i] << ((i % perLong) * bits);
        return out;
    }
}
