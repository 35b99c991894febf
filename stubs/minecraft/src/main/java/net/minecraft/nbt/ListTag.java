// Stand-in for Minecraft's ListTag: size and element getters over adventure-nbt's list.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class ListTag {
    private final ListBinaryTag list;

    ListTag(ListBinaryTag list) { this.list = list; }

    public int size() { return list.size(); }

    public CompoundTag m_128728_(int i) {
        if (i >= 0 && i < list.size() && list.elementType() == BinaryTagTypes.COMPOUND) {
            return new CompoundTag(list.getCompound(i));
        }
        return new CompoundTag(CompoundBinaryTag.empty());
    }

    public String m_128778_(int i) {
        if (i >= 0 && i < list.size() && list.elementType() == BinaryTagTypes.STRING) {
            return list.getString(i);
        }
        return "";
    }
}
