// Stand-in for Xaero's World Map's main class: its save folder and its map runner.
package xaero.map;

import java.io.File;
import java.nio.file.Path;

public class WorldMap {
    public static File saveFolder;
    public static MapRunner mapRunner;

    /** What the mod does when the game starts; called by the host. */
    public static synchronized void init(Path gameDir) {
        saveFolder = gameDir.resolve("xaero").resolve("world-map").toFile();
        if (mapRunner == null) mapRunner = new MapRunner();
    }
}
