// Stand-in for Minecraft's Entity: an id, a position and the server it lives on.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;

public abstract class Entity {
    private final UUID uuid;
    public volatile double x;
    public volatile double z;

    protected Entity(UUID uuid) { this.uuid = uuid; }

    public UUID m_20148_() { return uuid; }

    /**
     * Always null here; Minecraft asks the entity's level.
     */
    public MinecraftServer m_20194_() { return null; }

    /** The chunk the entity stands in. */
    public ChunkPos m_146902_() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }
}
