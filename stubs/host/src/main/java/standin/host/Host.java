// Host part: what the game does around the mod. A game folder, the mod loaded, a server on a
// world folder with its own thread, players joining (one with a modded client on its own thread,
// others with vanilla clients), packets carried as bytes, and everything sent printed.
package standin.host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Host {
    /** The map screen's size in GUI pixels. */
    public static final int SCREEN_W = 960;
    public static final int SCREEN_H = 540;

    public final Path gameDir;
    public final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, ServerLevel> levels = new ConcurrentHashMap<>();
    private final Map<String, ServerPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Integer> permissions = new ConcurrentHashMap<>();
    private final List<String> output = new ArrayList<>();
    private final Consumer<String> printer;
    private final java.util.Set<Integer> matched = new java.util.HashSet<>();
    /** The player whose client has the mod; null when that player is not in. */
    private volatile ServerPlayer clientPlayer;
    /** When set, every packet delivered is printed ("[net to client]" / "[net to server]"). */
    public volatile boolean tracePackets;
    private static ScheduledExecutorService ticker;
    private static ScheduledFuture<?> ticks;

    /** Sets up the game folder and loads the mods; printer receives every line the host prints. */
    public Host(Path gameDir, Path worldDir, Consumer<String> printer) throws Exception {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.printer = printer;
        FMLPaths.setGameDir(this.gameDir);
        optional("xaero.map.WorldMap", "init", new Class<?>[] {Path.class}, this.gameDir);
        ModLoader.loadAll(this::print);
        this.server = new MinecraftServer(worldDir);
        SimpleChannel.setTransport(new Transport());
    }

    /** Fires command registration, then server start, on the server thread. */
    public void startServer() throws Exception {
        onServer(() -> {
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
            return null;
        });
        print("[host] server started on " + server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_));
    }

    public synchronized void print(String line) {
        output.add(line);
        printer.accept(line);
    }

    /** Sets a ShapeBorders border for a dimension, when that mod is present. */
    public void setBorder(String dimension, String shape, double centerX, double centerZ, double param) throws Exception {
        Class<?> data = Class.forName("com.shapeborders.border.ShapeBorderSavedData");
        Class<?> shapes = Class.forName("com.shapeborders.border.BorderShape");
        Object d = data.getMethod("get", ServerLevel.class).invoke(null, level(dimension));
        data.getMethod("set", shapes, double.class, double.class, double[].class)
                .invoke(d, shapes.getMethod("valueOf", String.class).invoke(null, shape), centerX, centerZ, new double[] {param});
        print("[host] " + dimension + " border: " + shape + " centre (" + centerX + "," + centerZ + ") size " + param);
    }

    public ServerLevel level(String dimension) {
        return levels.computeIfAbsent(dimension, d -> new ServerLevel(server, Level.dimensionKey(d)));
    }

    public ServerPlayer player(String name) { return players.get(name); }

    /**
     * A player joins in a dimension. With modded true their client has the mod: it gets the client
     * side (player, level, Xaero's session) and ticks 20 times a second; only one such client.
     */
    public ServerPlayer join(String name, String dimension, int permission, boolean modded) throws Exception {
        ServerLevel level = level(dimension);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = new ServerPlayer(level, profile, line -> print("[chat " + name + "] " + line));
        permissions.put(name, permission);
        if (modded) {
            Minecraft mc = Minecraft.m_91087_();
            onClient(() -> {
                mc.f_91074_ = new LocalPlayer(profile, line -> print("[client " + name + "] " + line));
                mc.f_91073_ = new ClientLevel(level.m_46472_());
                optional("xaero.map.WorldMapSession", "start", new Class<?>[] {String.class, ResourceKey.class},
                        "Multiplayer_localhost", level.m_46472_());
                return null;
            });
            // clientPlayer holds a single player, so a second modded join takes it over and from
            // then on only that player receives packets. A real server serves every modded client.
            clientPlayer = p;
            startTicking();
        }
        p.f_8906_ = new ServerGamePacketListenerImpl(modded, reason -> disconnect(p, reason.getString()));
        onServer(() -> {
            players.put(name, p);
            server.m_6846_().m_11314_().add(p);
            print("[host] " + name + " joined " + dimension + (modded ? " with the mod" : " (vanilla client)"));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
            return null;
        });
        return p;
    }

    /** A player leaves: both sides' logout events, and the reason printed. */
    public void disconnect(ServerPlayer p, String reason) {
        String name = p.m_36316_().getName();
        if (players.get(name) != p) return;
        try {
            onServer(() -> {
                if (players.remove(name, p)) {
                    server.m_6846_().m_11314_().remove(p);
                    p.f_8906_ = null;
                    print("[host] " + name + " left: " + reason);
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
                }
                return null;
            });
            if (p == clientPlayer) {
                clientPlayer = null;
                onClient(() -> {
                    MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                    Minecraft mc = Minecraft.m_91087_();
                    mc.f_91074_ = null;
                    mc.f_91073_ = null;
                    optional("xaero.map.WorldMapSession", "end", new Class<?>[0]);
                    print("[host] " + name + "'s client left the world; textures still registered: "
                            + mc.m_91097_().textures().size());
                    return null;
                });
            }
        } catch (Exception e) {
            print("[host] logout failed: " + e);
        }
    }

    /** A typed command line ("/map ...") of a player, run on the server thread. */
    public void command(String name, String line) throws Exception {
        ServerPlayer p = players.get(name);
        if (p == null) {
            print("[host] " + name + " is not online");
            return;
        }
        run(new CommandSourceStack(server, p, permissions.getOrDefault(name, 0), msg -> print("[to " + name + "] " + msg)), line);
    }

    /** A command line typed at the server console (permission 4, no entity). */
    public void console(String line) throws Exception {
        run(new CommandSourceStack(server, null, 4, msg -> print("[console] " + msg)), line);
    }

    private void run(CommandSourceStack src, String line) throws Exception {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        onServer(() -> {
            try {
                dispatcher.execute(cmd, src);
            } catch (CommandSyntaxException e) {
                src.m_81352_(Component.m_237113_(e.getMessage()));
            }
            return null;
        });
    }

    /**
     * Opens Xaero's world map on the client at this camera and zoom with the mouse at (mouseX,
     * mouseY): the mixins' handlers run at the head of GuiMap.renderPreDropdown, and every draw is
     * printed.
     */
    public void openMap(double cameraX, double cameraZ, double scale, int mouseX, int mouseY) throws Exception {
        Class<?> guiMap;
        try {
            guiMap = Class.forName("xaero.map.gui.GuiMap");
        } catch (ClassNotFoundException e) {
            print("[host] Xaero's World Map is not installed");
            return;
        }
        onClient(() -> {
            Object screen = guiMap.getConstructor(double.class, double.class, double.class, double.class)
                    .newInstance(cameraX, cameraZ, scale, 1.0);
            GuiGraphics gg = new GuiGraphics(SCREEN_W, SCREEN_H, line -> print("[map] " + line));
            print("[map] open at (" + cameraX + "," + cameraZ + ") scale " + scale + " mouse (" + mouseX + "," + mouseY + ")");
            Object[] args = {gg, mouseX, mouseY, 0f};
            MixinApplier.runHeadInjections(screen, "renderPreDropdown", args);
            guiMap.getMethod("renderPreDropdown", GuiGraphics.class, int.class, int.class, float.class).invoke(screen, args);
            return null;
        });
    }

    /** Waits until a printed line not matched before contains text, marks it matched and returns it. */
    public String await(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (this) {
                for (int i = 0; i < output.size(); i++) {
                    if (!matched.contains(i) && output.get(i).contains(text)) {
                        matched.add(i);
                        return output.get(i);
                    }
                }
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no line containing '" + text + "' in:\n" + String.join("\n", lines()));
            Thread.sleep(20);
        }
    }

    /** Every line printed so far. */
    public synchronized List<String> lines() { return new ArrayList<>(output); }

    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            Thread.sleep(20);
        }
    }

    /** Logs everyone out. */
    public void close() {
        for (ServerPlayer p : new ArrayList<>(players.values())) disconnect(p, "server stopping");
    }

    public <T> T onServer(Callable<T> task) throws Exception {
        if (server.m_18695_()) return task.call();
        FutureTask<T> f = new FutureTask<>(task);
        server.execute(f);
        return f.get(30, TimeUnit.SECONDS);
    }

    public <T> T onClient(Callable<T> task) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.isSameThread()) return task.call();
        FutureTask<T> f = new FutureTask<>(task);
        mc.execute(f);
        return f.get(30, TimeUnit.SECONDS);
    }

    private static synchronized void startTicking() {
        if (ticker == null) {
            ticker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "client ticker");
                t.setDaemon(true);
                return t;
            });
        }
        if (ticks != null) return;
        // START and END are posted back to back on the client thread with nothing run between
        // them. The real client does its tick work between the two phases.
        ticks = ticker.scheduleAtFixedRate(() -> Minecraft.m_91087_().execute(() -> {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }), 50, 50, TimeUnit.MILLISECONDS);
    }

    /** Calls a static method of an optional mod's class; nothing when that mod is absent. */
    private static void optional(String cls, String method, Class<?>[] types, Object... args) throws Exception {
        Class<?> c;
        try {
            c = Class.forName(cls);
        } catch (ClassNotFoundException e) {
            return;
        }
        c.getMethod(method, types).invoke(null, args);
    }

    /** Carries encoded packets: to a player's client thread, or to the server thread. */
    private final class Transport implements SimpleChannel.Transport {
        @Override
        public void toClient(SimpleChannel channel, ServerPlayer player, byte[] packet) {
            ServerGamePacketListenerImpl conn = player.f_8906_;
            // A vanilla client lacks the channel, so it receives nothing.
            if (conn == null || !conn.moddedClient || player != clientPlayer) return;
            Minecraft mc = Minecraft.m_91087_();
            mc.execute(() -> deliver(channel, packet, NetworkDirection.PLAY_TO_CLIENT,
                    new NetworkEvent.Context(null, mc::execute, mc::isSameThread)));
        }

        @Override
        public void toServer(SimpleChannel channel, byte[] packet) {
            // Every packet to the server is credited to clientPlayer, and it is dropped when no
            // modded player is in. A real server takes the sender from the connection the packet
            // arrived on.
            ServerPlayer sender = clientPlayer;
            if (sender == null) return;
            server.execute(() -> deliver(channel, packet, NetworkDirection.PLAY_TO_SERVER,
                    new NetworkEvent.Context(sender, server::execute, server::m_18695_)));
        }

        private void deliver(SimpleChannel channel, byte[] packet, NetworkDirection dir, NetworkEvent.Context ctx) {
            try {
                Object msg = channel.receive(packet, dir, ctx);
                if (tracePackets) {
                    String text = msg.toString();
                    print("[net to " + (dir == NetworkDirection.PLAY_TO_CLIENT ? "client" : "server") + "] "
                            + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
                }
            } catch (Throwable t) {
                print("[host] packet on " + channel.name() + " (" + dir + ") failed: " + t);
            }
        }
    }
}
