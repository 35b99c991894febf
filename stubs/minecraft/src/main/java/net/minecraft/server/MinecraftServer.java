// Stand-in for Minecraft's MinecraftServer: a world folder, its players and a server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();
    private volatile Thread serverThread;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        serverThread = t;
        return t;
    });

    public MinecraftServer(Path worldDir) { this.worldDir = worldDir.toAbsolutePath().normalize(); }

    public PlayerList m_6846_() { return playerList; }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /** Runs the task on the server thread, after the tasks already queued. */
    public void execute(Runnable task) {
        // Queued even on the server thread, where Minecraft runs it at once.
        thread.execute(task);
    }

    public boolean m_18695_() { return Thread.currentThread() == serverThread; }
}
