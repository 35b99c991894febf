/*
 * Registers the /map command tree with three branches: clear (own map, or other players' maps at
 * permission level 2), fill (prompt, confirm, cancel and queue status), and iconreload. Clear and
 * fill are rate-limited per UUID. Each dispatched clear or fill is registered with RequestRegistry
 * together with a callback that reports OK or FAIL back to the command source. The fill cooldown
 * is taken before planning and cleared whenever nothing is queued or the player cancels. After a
 * successful fill the player is warned, then disconnected after a delay timed on a daemon
 * scheduler thread.
 */
package dev.renvario.mod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.RequestRegistry;
import dev.renvario.mod.net.packet.ClearMapPacket;
import dev.renvario.mod.server.FillmapQueue;
import dev.renvario.mod.server.MapFiller;
import dev.renvario.mod.server.icon.IconConfig;
import dev.renvario.mod.util.RateLimiter;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MapCommand {

    /**
     * One 10-second cooldown per requester UUID, shared by every clear variant.
     */
    private static final RateLimiter<UUID> CLEAR_COOLDOWN = new RateLimiter<>(10_000L);

    /**
     * 15 minutes between fill requests per player.
     */
    private static final RateLimiter<UUID> FILL_COOLDOWN = new RateLimiter<>(15L * 60_000L);

    /**
     * Six hours. This is passed to RequestRegistry.tryStart only for fill requests; clear requests
     * use the overload without it.
     */
    private static final long QUEUE_WAIT_BUDGET_MS = 6L * 60L * 60_000L;
    
    /**
     * The fill runtime budget is this base plus FILL_PER_CHUNK_TIMEOUT_MS per planned chunk,
     * computed in fillRuntimeTimeoutMs.
     */
    private static final long FILL_BASE_TIMEOUT_MS = 60_000L;
    private static final long FILL_PER_CHUNK_TIMEOUT_MS = 10L;

    private static final long KICK_WARN_DELAY_SECONDS = 5L;
    /**
     * A single daemon thread whose only job is to wait out the kick delay, and being a daemon it
     * does not keep the JVM alive on shutdown. The kick itself is handed back to the server
     * executor.
     */
    private static final ScheduledExecutorService KICK_SCHED =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "renvario-kick-warn");
                t.setDaemon(true);
                return t;
            });

    private MapCommand() {}

    /**
     * Example: 4096 chunks gives 60,000 + 40,960 = 100,960 ms. The max keeps the result at least
     * the base for a zero or negative count.
     */
    private static long fillRuntimeTimeoutMs(long chunks) {
        long t = FILL_BASE_TIMEOUT_MS + chunks * FILL_PER_CHUNK_TIMEOUT_MS;
        return Math.max(FILL_BASE_TIMEOUT_MS, t);
    }

    /**
     * The root needs permission level 0; the clear player and iconreload branches need level 2. A
     * bare clear uses the current scope, and a boolean argument of true selects all scopes.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("map")
                .requires(src -> src.m_6761_(0))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> runClear(ctx.getSource(), null, ClearMapPacket.SCOPE_CURRENT))
                        .then(Commands.m_82129_("all", BoolArgumentType.bool())
                                .executes(ctx -> runClear(ctx.getSource(), null,
                                        BoolArgumentType.getBool(ctx, "all")
                                                ? ClearMapPacket.SCOPE_ALL : ClearMapPacket.SCOPE_CURRENT)))
                        .then(Commands.m_82127_("player")
                                .requires(src -> src.m_6761_(2))
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(ctx -> runClearTargets(ctx.getSource(),
                                                EntityArgument.m_91477_(ctx, "targets"), ClearMapPacket.SCOPE_CURRENT))
                                        .then(Commands.m_82129_("all", BoolArgumentType.bool())
                                                .executes(ctx -> runClearTargets(ctx.getSource(),
                                                        EntityArgument.m_91477_(ctx, "targets"),
                                                        BoolArgumentType.getBool(ctx, "all")
                                                                ? ClearMapPacket.SCOPE_ALL : ClearMapPacket.SCOPE_CURRENT))))))
                .then(Commands.m_82127_("fill")
                        .executes(ctx -> runFillPrompt(ctx.getSource()))
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> runFillWorld(ctx.getSource())))
                        .then(Commands.m_82127_("cancel")
                                .executes(ctx -> runFillCancel(ctx.getSource())))
                        .then(Commands.m_82127_("queue")
                                .executes(ctx -> runFillQueueStatus(ctx.getSource()))))
                .then(Commands.m_82127_("iconreload")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> runIconReload(ctx.getSource()))));
    }

    /**
     * The command result is the number of icons loaded, or 0 when there is no server or the reload
     * throws; a failure is logged and shown with the exception message.
     */
    private static int runIconReload(CommandSourceStack src) {
        MinecraftServer server = src.m_81377_();
        if (server == null) {
            src.m_81352_(Component.m_237113_("[renvario] iconreload: no server context"));
            return 0;
        }
        try {
            int n = IconConfig.reloadAndBroadcast(server);
            src.m_243053_(Component.m_237113_(
                    "[renvario] iconreload OK: " + n + " icon(s) loaded from "
                            + IconConfig.configFile()
                            + " and broadcast to "
                            + server.m_6846_().m_11309_() + " player(s)"));
            return n;
        } catch (Exception e) {
            RenvaRio.LOG.warn("[renvario] iconreload failed", e);
            src.m_81352_(Component.m_237113_("[renvario] iconreload FAIL: " + e.getMessage()));
            return 0;
        }
    }

    private static int runClear(CommandSourceStack src, ServerPlayer explicitTarget, int scope)
            throws CommandSyntaxException {
        // Every registered caller passes null for explicitTarget, so the target is always the
        // executing player.
        ServerPlayer target = explicitTarget != null ? explicitTarget : src.m_81375_();
        return dispatchOne(src, target, scope) ? 1 : 0;
    }

    /**
     * Returns how many targets were dispatched. Each target goes through dispatchOne separately,
     * including its cooldown check.
     */
    private static int runClearTargets(CommandSourceStack src, Collection<ServerPlayer> targets, int scope) {
        int ok = 0;
        for (ServerPlayer p : targets) {
            if (dispatchOne(src, p, scope)) ok++;
        }
        return ok;
    }

    private static boolean dispatchOne(CommandSourceStack src, ServerPlayer target, int scope) {
        // The cooldown key is the requesting player, or the target when the source is not a
        // player. A player who names several targets therefore uses the cooldown on the first, and
        // the later targets in the same call are refused.
        UUID requesterId = src.m_81373_() instanceof ServerPlayer p ? p.m_20148_() : target.m_20148_();
        // A positive result is the remaining wait in milliseconds, and the request is refused.
        long wait = CLEAR_COOLDOWN.tryAcquire(requesterId);
        if (wait > 0) {
            src.m_81352_(Component.m_237113_(
                    "[renvario] cooldown: try again in " + ((wait + 999) / 1000) + "s"));
            return false;
        }
        ServerPlayer requester = src.m_81373_() instanceof ServerPlayer p ? p : null;
        String label = "clear(scope=" + (scope == ClearMapPacket.SCOPE_ALL ? "all" : "current") + ")";
        // The callback runs when RequestRegistry completes this request and reports the result to
        // the original source. A negative id means the registry refused the start, so no packet is
        // sent.
        int reqId = RequestRegistry.tryStart(target, requester, label, src, (success, message) -> {
            String tag = "[renvario] clear " + target.m_36316_().getName() + ": ";
            Component msg = Component.m_237113_(tag + (success ? "OK " : "FAIL ") + message);
            src.m_243053_(msg);
        });
        if (reqId < 0) {
            return false;
        }
        // The request id travels in the packet so the client's reply can be matched to this
        // registration.
        Network.sendToClient(target, new ClearMapPacket(reqId, scope));
        src.m_243053_(Component.m_237113_(
                "[renvario] clear dispatched to " + target.m_36316_().getName()
                        + " (req #" + reqId + ")"));
        return true;
    }

    /**
     * Only prints the warning text; joining the queue needs /map fill confirm. A positive position
     * means the player is already queued.
     */
    private static int runFillPrompt(CommandSourceStack src)
            throws CommandSyntaxException {
        ServerPlayer target = src.m_81375_();
        int pos = FillmapQueue.positionOf(target.m_20148_());
        if (pos > 0) {
            src.m_243053_(Component.m_237113_(
                    "[renvario] you are already in the fill queue (position #" + pos
                            + " of " + FillmapQueue.totalSize() + "). Use /map fill cancel to leave."));
            return 0;
        }
        src.m_243053_(Component.m_237113_(
                "[renvario] You may experience some lag during the map filling process, once the "
                        + "process has finished the server will automatically remove you to allow the map to "
                        + "fill in. Type /map fill confirm to join the queue."));
        return 1;
    }

    private static int runFillWorld(CommandSourceStack src)
            throws CommandSyntaxException {
        ServerPlayer target = src.m_81375_();
        UUID uuid = target.m_20148_();
        
        // This check runs before the cooldown is taken, so a player who is already queued does not
        // use up their cooldown.
        if (FillmapQueue.positionOf(uuid) > 0) {
            src.m_81352_(Component.m_237113_(
                    "[renvario] you are already in the fill queue (position #"
                            + FillmapQueue.positionOf(uuid) + "). Use /map fill cancel to leave."));
            return 0;
        }
        // The cooldown is taken here, before planning, so every later failure path must clear it
        // again.
        long wait = FILL_COOLDOWN.tryAcquire(uuid);
        if (wait > 0) {
            long secs = (wait + 999) / 1000;
            // Example: a 125,000 ms wait becomes 125 s, shown as "2m 5s"; under 60 s only seconds
            // are shown.
            String human = secs >= 60 ? (secs / 60) + "m " + (secs % 60) + "s" : secs + "s";
            src.m_81352_(Component.m_237113_(
                    "[renvario] fill cooldown: try again in " + human));
            return 0;
        }

        MapFiller.Plan plan = MapFiller.planForWorld(target, -1);
        // A null plan is reported to the player as no region files found for the dimension.
        if (plan == null) {
            // No fill is queued on this or the failures below, so the cooldown slot is given back.
            FILL_COOLDOWN.clear(uuid);
            src.m_81352_(Component.m_237113_(
                    "[renvario] fill: no .mca files found for dim "
                            + target.m_284548_().m_46472_().m_135782_()));
            return 0;
        }

        // Chunk bounds are inclusive, hence the +1. From -32 to 31 gives 64, and 64 by 64 gives
        // 4096 chunks. Using long keeps the product from overflowing int.
        long widthC = plan.chunkX2() - plan.chunkX1() + 1;
        long depthC = plan.chunkZ2() - plan.chunkZ1() + 1;
        long total = widthC * depthC;
        long runtimeTimeoutMs = fillRuntimeTimeoutMs(total);
        String label = "fill(world)";
        // The player is both target and requester, and the callback starts the kick sequence only
        // on success.
        int reqId = RequestRegistry.tryStart(
                target, target, label, src, QUEUE_WAIT_BUDGET_MS,
                (success, message) -> {
                    String tag = "[renvario] fill " + target.m_36316_().getName() + ": ";
                    src.m_243053_(Component.m_237113_(tag + (success ? "OK " : "FAIL ") + message));
                    if (success) kickOnComplete(target);
                });
        if (reqId < 0) {
            FILL_COOLDOWN.clear(uuid);
            return 0;
        }
        // The plan is replaced with a copy that carries the request id, so the queued fill can
        // complete the right request.
        plan = plan.withRequestId(reqId);

        // A negative position means the player is already queued. The request registered above is
        // then completed as failed so it is not left open, and the cooldown is given back.
        int pos = FillmapQueue.enqueue(plan, runtimeTimeoutMs);
        if (pos < 0) {
            RequestRegistry.complete(reqId, false, "already queued");
            FILL_COOLDOWN.clear(uuid);
            src.m_81352_(Component.m_237113_(
                    "[renvario] you are already in the fill queue."));
            return 0;
        }

        RenvaRio.LOG.info(
                "[renvario/fill] req#{} queued by {} (world) chunks=[({},{})..({},{})] (~{} chunks) dim={} position=#{}",
                reqId, target.m_36316_().getName(),
                plan.chunkX1(), plan.chunkZ1(), plan.chunkX2(), plan.chunkZ2(),
                total, plan.dimensionId(), pos);
        // Position 1 is the head of the queue, so this fill starts at once.
        if (pos == 1) {
            src.m_243053_(Component.m_237113_(
                    "[renvario] fill queued (req #" + reqId + ") - starting now (~"
                            + total + " chunks)"));
        } else {
            src.m_243053_(Component.m_237113_(
                    "[renvario] fill queued (req #" + reqId + ") - position #" + pos
                            + " of " + FillmapQueue.totalSize() + " (~" + total + " chunks)"));
        }
        return 1;
    }

    private static int runFillCancel(CommandSourceStack src)
            throws CommandSyntaxException {
        ServerPlayer target = src.m_81375_();
        UUID uuid = target.m_20148_();
        // Returns false when this player has nothing queued; the reason string is passed to the
        // queue.
        boolean cancelled = FillmapQueue.cancel(uuid, "cancelled by player");
        if (!cancelled) {
            src.m_81352_(Component.m_237113_(
                    "[renvario] you have no fill in the queue."));
            return 0;
        }
        // Cancelling gives back the whole 15-minute cooldown.
        FILL_COOLDOWN.clear(uuid);
        src.m_243053_(Component.m_237113_(
                "[renvario] fill cancelled. Cooldown reset - you may re-queue immediately."));
        return 1;
    }

    private static int runFillQueueStatus(CommandSourceStack src)
            throws CommandSyntaxException {
        ServerPlayer target = src.m_81375_();
        int pos = FillmapQueue.positionOf(target.m_20148_());
        int total = FillmapQueue.totalSize();
        if (pos < 0) {
            src.m_243053_(Component.m_237113_(
                    "[renvario] you are not in the fill queue. Queue size: " + total));
        } else if (pos == 1) {
            src.m_243053_(Component.m_237113_(
                    "[renvario] your fill is currently running (position #1 of " + total + ")"));
        } else {
            src.m_243053_(Component.m_237113_(
                    "[renvario] you are at position #" + pos + " of " + total + " in the fill queue."));
        }
        return 1;
    }

    /**
     * Sends a warning at once and disconnects the player KICK_WARN_DELAY_SECONDS later. Both steps
     * do nothing when f_8906_ is null, and their errors are logged, not rethrown.
     */
    private static void kickOnComplete(ServerPlayer target) {
        MinecraftServer server = target.m_20194_();
        Runnable warn = () -> {
            try {
                if (target.f_8906_ != null) {
                    target.m_213846_(Component.m_237113_(
                            "[renvario] Map completed - disconnecting in "
                                    + KICK_WARN_DELAY_SECONDS + "s so Xaero picks up the new tiles. Please rejoin."));
                }
            } catch (Throwable t) {
                RenvaRio.LOG.warn("[renvario] post-fill warn failed for {}: {}",
                        target.m_36316_().getName(), t.toString());
            }
        };
        Runnable kick = () -> {
            try {
                if (target.f_8906_ != null) {
                    target.f_8906_.m_9942_(Component.m_237113_("Map completed please rejoin"));
                }
            } catch (Throwable t) {
                RenvaRio.LOG.warn("[renvario] post-fill kick failed for {}: {}",
                        target.m_36316_().getName(), t.toString());
            }
        };
        // The warning is posted to the server executor unless m_18695_ returns true, in which case
        // it runs inline; with no server it also runs inline.
        if (server != null && !server.m_18695_()) server.execute(warn); else warn.run();
        // The scheduler thread only waits out the delay and then hands the kick to the server
        // executor, so the disconnect does not run on this thread while a server is present.
        KICK_SCHED.schedule(() -> {
            if (server != null) server.execute(kick); else kick.run();
        }, KICK_WARN_DELAY_SECONDS, TimeUnit.SECONDS);
    }
}
