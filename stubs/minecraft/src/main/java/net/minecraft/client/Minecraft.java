// Stand-in for Minecraft's client: its thread, player, level, font and texture manager.
package net.minecraft.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    private volatile Thread clientThread;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Render thread");
        t.setDaemon(true);
        clientThread = t;
        return t;
    });
    private final TextureManager textureManager = new TextureManager();

    /** The player, null outside a world. */
    public volatile LocalPlayer f_91074_;
    /** The level, null outside a world. */
    public volatile ClientLevel f_91073_;
    public final Font f_91062_ = new Font();

    public static Minecraft m_91087_() { return INSTANCE; }

    /** Runs the task on the client thread, after the tasks already queued. */
    public void execute(Runnable task) { thread.execute(task); }

    public boolean isSameThread() { return Thread.currentThread() == clientThread; }

    public TextureManager m_91097_() { return textureManager; }
}
