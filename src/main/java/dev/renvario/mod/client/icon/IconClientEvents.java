package dev.renvario.mod.client.icon;

import dev.renvario.mod.RenvaRio;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only event hooks tying the icon system to the world lifecycle.
 *
 * <p>Wipes {@link IconRegistry} and {@link IconImageReceiver} on disconnect so
 * icons from one server are not carried over to the next.
 */
@Mod.EventBusSubscriber(
        modid = "renvario",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IconClientEvents {

    private IconClientEvents() {}

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both stores are cleared so that neither icon definitions nor registered textures from
        // this server survive into the next connection.
        IconRegistry.clear();
        IconImageReceiver.clear();
        RenvaRio.LOG.debug("[renvario/icons] cleared registry on disconnect");
    }

    /** Sweep timed-out image requests and streams once a second. */
    private static final int SWEEP_INTERVAL_TICKS = 20;
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; counting only END makes it one count per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Pre-increment: the sweep runs on every 20th END tick, about once a second at 20 ticks
        // per second.
        if (++tickCounter < SWEEP_INTERVAL_TICKS) return;
        tickCounter = 0;
        IconImageReceiver.sweepTimeouts();
    }
}
