/*
 * Entry point of the mod that wires Forge lifecycle and game events to the mod's own parts. The
 * constructor puts the common-setup handler on the mod-loading bus and registers the instance
 * itself on the global Forge bus, which is what lets the @SubscribeEvent methods run. Common setup
 * registers the network layer. Commands are added when commands are registered. The icon config is
 * reloaded at server start, and each joining player is sent the current manifest. On logout, three
 * server-side components are each told the leaving player's m_20148_() value.
 */
package dev.renvario.mod;

import com.mojang.logging.LogUtils;

import dev.renvario.mod.command.MapCommand;
import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.RequestRegistry;
import dev.renvario.mod.net.packet.IconManifestPacket;
import dev.renvario.mod.server.FillmapQueue;
import dev.renvario.mod.server.icon.IconConfig;
import dev.renvario.mod.server.icon.ImageStreamer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(RenvaRio.MOD_ID)
public final class RenvaRio {

    public static final String MOD_ID = "renvario";
    public static final Logger LOG = LogUtils.getLogger();

    public RenvaRio() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::onCommonSetup);
        MinecraftForge.EVENT_BUS.register(this);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        Network.register();
        LOG.info("[renvario] common setup complete");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        MapCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The instanceof check limits cleanup to server players, and the same m_20148_() value is
        // passed to all three components in turn.
        if (event.getEntity() instanceof ServerPlayer p) {
            FillmapQueue.onPlayerLogout(p.m_20148_());
            RequestRegistry.onPlayerLogout(p.m_20148_());
            ImageStreamer.onPlayerLogout(p.m_20148_());
        }
    }

    /** Parse the icon config when the server starts. */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Any exception from reloading or sizing the config is caught and only logged as a
        // warning, so a broken config file does not abort server start.
        try {
            int n = IconConfig.reload().size();
            LOG.info("[renvario/icons] loaded {} icon(s) from {}", n, IconConfig.configFile());
        } catch (Exception e) {
            LOG.warn("[renvario/icons] failed to load {}: {}",
                    IconConfig.configFile(), e.getMessage());
        }
    }

    /** Push the current icon manifest to a player when they log in. */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The manifest is built from IconConfig.current() at login time and sent only to server
        // players.
        if (event.getEntity() instanceof ServerPlayer p) {
            Network.sendToClient(p, new IconManifestPacket(IconConfig.current()));
        }
    }
}
