// Stand-in for Minecraft's ServerLevel: one dimension of the server's world.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer m_7654_() { return server; }

    /** Lowest build height: -64 in the overworld, 0 in the other dimensions. */
    public int m_141937_() {
        // Minecraft takes this from the dimension type instead.
        return m_46472_().m_135782_().equals(new ResourceLocation("minecraft", "overworld")) ? -64 : 0;
    }
}
