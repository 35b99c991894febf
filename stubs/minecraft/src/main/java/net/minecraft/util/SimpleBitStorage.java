// Stand-in for Minecraft's SimpleBitStorage: values packed from the low bits, none spanning longs.
package net.minecraft.util;

public class SimpleBitStorage {
    private final int bits;
    private final int size;
    private final int valuesPerLong;
    private final long mask;
    private final long[] data;

    public SimpleBitStorage(int bits, int size, long[] data) {
        this.bits = bits;
        this.size = size;
        this.valuesPerLong = 64 / bits;
        this.mask = (1L << bits) - 1L;
        int expected = (size + valuesPerLong - 1) / valuesPerLong;
        if (data.length != expected) {
            throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length
                    + " but expected: " + expected);
        }
        this.data = data;
    }

    public int m_13514_(int index) {
        // An out-of-range index throws IndexOutOfBoundsException here; the game's check throws
        // IllegalArgumentException.
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        long word = data[index / valuesPerLong];
        int shift = (index % valuesPerLong) * bits;
        return (int) ((word >>> shift) & mask);
    }
}
