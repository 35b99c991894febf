// Stand-in for Minecraft's NbtIo: reads an uncompressed named root compound with adventure-nbt.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

import net.kyori.adventure.nbt.BinaryTagIO;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag m_128928_(DataInput in) throws IOException {
        return new CompoundTag(BinaryTagIO.unlimitedReader().read(in));
    }
}
