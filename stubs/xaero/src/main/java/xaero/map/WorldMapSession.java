// Stand-in for Xaero's World Map's session: present while the client is in a world.
package xaero.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class WorldMapSession {
    private static volatile WorldMapSession current;

    private final MapProcessor processor;

    private WorldMapSession(MapProcessor processor) { this.processor = processor; }

    public static WorldMapSession getCurrentSession() { return current; }

    public MapProcessor getMapProcessor() { return processor; }

    /** The client joined a world in this dimension; called by the host. */
    public static void start(String worldId, ResourceKey<Level> dimension) {
        current = new WorldMapSession(new MapProcessor(worldId, dimension));
    }

    /**
     * The client left the world; called by the host. Leaving waits for the map's queued saves, so
     * none lands in a later game's folder.
     */
    public static void end() throws Exception {
        if (WorldMap.mapRunner != null) WorldMap.mapRunner.finish();
        current = null;
    }
}
