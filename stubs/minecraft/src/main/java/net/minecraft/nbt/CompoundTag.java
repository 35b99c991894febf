// Stand-in for Minecraft's CompoundTag: the getters the mod calls, over adventure-nbt's compound.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;

public class CompoundTag {
    private final CompoundBinaryTag tag;

    public CompoundTag(CompoundBinaryTag tag) { this.tag = tag; }

    /** The compound under key, or an empty one when absent or of another type. */
    public CompoundTag m_128469_(String key) {
        return new CompoundTag(tag.getCompound(key));
    }

    /** Whether key holds a tag of the given type id (99 means any number, as in the game). */
    public boolean m_128425_(String key, int typeId) {
        BinaryTag t = tag.get(key);
        if (t == null) return false;
        int id = t.type().id();
        if (typeId == 99) return id >= 1 && id <= 6;
        return id == typeId;
    }

    public long[] m_128467_(String key) {
        return tag.getLongArray(key);
    }

    /** The list under key when its elements have the given type id; otherwise an empty list. */
    public ListTag m_128437_(String key, int elementTypeId) {
        BinaryTag t = tag.get(key);
        if (!(t instanceof ListBinaryTag list)) return new ListTag(ListBinaryTag.empty());
        if (list.size() > 0 && list.elementType().id() != elementTypeId) return new ListTag(ListBinaryTag.empty());
        return new ListTag(list);
    }

    /** An int from any number tag; 0 when absent. */
    public int m_128445_(String key) {
        BinaryTag t = tag.get(key);
        return t instanceof NumberBinaryTag n ? n.intValue() : 0;
    }

    public String m_128461_(String key) {
        BinaryTag t = tag.get(key);
        return t != null && t.type() == BinaryTagTypes.STRING ? tag.getString(key) : "";
    }
}
