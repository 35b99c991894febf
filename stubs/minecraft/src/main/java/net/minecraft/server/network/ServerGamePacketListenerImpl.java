// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ServerGamePacketListenerImpl {
    /** Whether the client on the other end has the mod's channel (a vanilla client has not). */
    public final boolean moddedClient;
    private final Consumer<Component> onDisconnect;

    public ServerGamePacketListenerImpl(boolean moddedClient, Consumer<Component> onDisconnect) {
        this.moddedClient = moddedClient;
        this.onDisconnect = onDisconnect;
    }

    /** Disconnects the player with this reason. */
    public void m_9942_(Component reason) {
        // No packet is sent or connection closed here.
        onDisconnect.accept(reason);
    }
}
