/*
 * Turns a stored chunk tag into per-column surface data for its 16×16 columns: the top block's Y,
 * that block's id and the biome at that spot. The surface heightmap gives each column's height.
 * That height becomes an absolute Y, which selects the section. A `SectionDecoder` then reads that
 * section's palette-indexed block and biome storage. Any column with no height, or whose section
 * is absent, keeps the defaults: `EMPTY_TOP_Y`, air and plains.
 */
package dev.renvario.mod.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.SimpleBitStorage;

public final class ChunkColumnExtractor {
  public static final short EMPTY_TOP_Y = Short.MIN_VALUE;

  /**
   * Each array holds 256 entries indexed by `lz * 16 + lx`, one per column.
   */
  public record ColumnData(short[] topY, String[] blockId, String[] biomeId) {}

  private ChunkColumnExtractor() {}

  public static ColumnData extract(CompoundTag chunkTag, int minY) {
    short[] topY = new short[256];
    String[] blockId = new String[256];
    String[] biomeId = new String[256];
    for (int i = 0; i < 256; i++) {
      topY[i] = EMPTY_TOP_Y;
      blockId[i] = "minecraft:air";
      biomeId[i] = "minecraft:plains";
    }

    // WORLD_SURFACE heightmap gives the top block per column. Its bit-size
    // is derived from the long[] length.
    CompoundTag heightmaps = chunkTag.m_128469_("Heightmaps");
    // Without this heightmap, every column is returned with its default values.
    if (!heightmaps.m_128425_("WORLD_SURFACE", 12)) {
      return new ColumnData(topY, blockId, biomeId);
    }
    long[] hmData = heightmaps.m_128467_("WORLD_SURFACE");
    // Example: 9-bit values fit 7 to a long, so 256 of them take 37 longs; a 37-long array is read
    // as 9 bits.
    int hmBits = deriveBitsFor256(hmData.length);
    SimpleBitStorage hm = new SimpleBitStorage(hmBits, 256, hmData);

    ListTag sections = chunkTag.m_128437_("sections", 10);
    // Sections are keyed by their Y value. If two sections share a Y, the last one wins.
    Map<Integer, SectionDecoder> sectionMap = new HashMap<>();
    for (int i = 0; i < sections.size(); i++) {
      CompoundTag s = sections.m_128728_(i);
      int sy = s.m_128445_("Y");
      sectionMap.put(sy, new SectionDecoder(s));
    }

    for (int lz = 0; lz < 16; lz++) {
      for (int lx = 0; lx < 16; lx++) {
        int idx = lz * 16 + lx;
        int height = hm.m_13514_(idx); // 0 = column empty down to minY
        if (height <= 0) continue;

        // The stored height is one above the top block. For example, with `minY` -64 and height
        // 100, `absY` is 35, which gives section 2 and local Y 3. If `absY` is -1, the arithmetic
        // shift gives section -1 and local Y 15.
        int absY = height - 1 + minY;
        int sy = absY >> 4;
        int localY = absY & 0x0F;

        SectionDecoder sd = sectionMap.get(sy);
        // If the section is absent, `topY` also stays `EMPTY_TOP_Y`, so the column reads as empty.
        if (sd == null) continue;

        topY[idx] = (short) absY;
        blockId[idx] = sd.getBlock(lx, localY, lz);
        biomeId[idx] = sd.getBiome(lx, localY, lz);
      }
    }

    return new ColumnData(topY, blockId, biomeId);
  }

  /**
   * Returns the first bit width, from 1 to 16, at which 256 values packed `64 / b` per long fill
   * exactly `dataLen` longs. When several widths give the same length, the smallest wins; for
   * example, 13 through 16 all give 64 longs, so 64 yields 13. A length that no width matches
   * falls back to 9.
   */
  private static int deriveBitsFor256(int dataLen) {
    for (int b = 1; b <= 16; b++) {
      int valuesPerLong = 64 / b;
      int needed = (256 + valuesPerLong - 1) / valuesPerLong;
      if (needed == dataLen) return b;
    }
    return 9;
  }

  /**
   * Decodes one section: 4096 block entries in a 16×16×16 grid and 64 biome entries in 4×4×4
   * cells. Each entry is an index into its palette.
   */
  private static final class SectionDecoder {
    private final List<String> blockPalette = new ArrayList<>();
    private final List<String> biomePalette = new ArrayList<>();
    private final SimpleBitStorage blockStorage;
    private final SimpleBitStorage biomeStorage;

    SectionDecoder(CompoundTag section) {
      CompoundTag bs = section.m_128469_("block_states");
      ListTag bp = bs.m_128437_("palette", 10);
      for (int i = 0; i < bp.size(); i++) {
        blockPalette.add(bp.m_128728_(i).m_128461_("Name"));
      }
      // With no data array, or a single-entry palette, storage stays null and every lookup returns
      // palette entry 0. Block widths never drop below 4 bits. For example, a 5-entry palette
      // needs 3 bits but uses 4, while a 20-entry palette uses 5.
      if (bs.m_128425_("data", 12) && blockPalette.size() > 1) {
        int bits = Math.max(4, ceilLog2(blockPalette.size()));
        blockStorage = new SimpleBitStorage(bits, 4096, bs.m_128467_("data"));
      } else {
        blockStorage = null;
      }

      CompoundTag bms = section.m_128469_("biomes");
      ListTag biomePalRaw = bms.m_128437_("palette", 8);
      for (int i = 0; i < biomePalRaw.size(); i++) {
        biomePalette.add(biomePalRaw.m_128778_(i));
      }
      if (bms.m_128425_("data", 12) && biomePalette.size() > 1) {
        // Biome widths start at 1 bit. For example, a 3-entry palette uses 2.
        int bits = Math.max(1, ceilLog2(biomePalette.size()));
        biomeStorage = new SimpleBitStorage(bits, 64, bms.m_128467_("data"));
      } else {
        biomeStorage = null;
      }
    }

    String getBlock(int x, int y, int z) {
      if (blockPalette.isEmpty()) return "minecraft:air";
      if (blockStorage == null) return blockPalette.get(0);
      // Entries are ordered y, then z, then x, so (x=2, y=1, z=3) maps to 256 + 48 + 2 = 306.
      int i = blockStorage.m_13514_(y * 256 + z * 16 + x);
      return (i >= 0 && i < blockPalette.size()) ? blockPalette.get(i) : "minecraft:air";
    }

    String getBiome(int x, int y, int z) {
      if (biomePalette.isEmpty()) return "minecraft:plains";
      if (biomeStorage == null) return biomePalette.get(0);
      // Each biome cell covers 4 blocks per side. For example, x=13, y=5, z=6 gives cell (3,1,1)
      // and index 16 + 4 + 3 = 23.
      int bx = x >> 2, by = y >> 2, bz = z >> 2;
      int i = biomeStorage.m_13514_(by * 16 + bz * 4 + bx);
      return (i >= 0 && i < biomePalette.size()) ? biomePalette.get(i) : "minecraft:plains";
    }
  }

  /**
   * For example, n=5 gives 32 minus the leading zeros of 4 (29), which is 3. Any n of 1 or less
   * returns 1.
   */
  private static int ceilLog2(int n) {
    if (n <= 1) return 1;
    return 32 - Integer.numberOfLeadingZeros(n - 1);
  }
}
