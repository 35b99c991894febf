// Stand-in for Minecraft's ServerPlayer: the server's view of a connected player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final ServerLevel level;
    private final Consumer<String> chat;
    /** The player's connection; null once the player is gone. */
    public volatile ServerGamePacketListenerImpl f_8906_;

    /** chat receives each line this player is sent (the host prints it). */
    public ServerPlayer(ServerLevel level, GameProfile profile, Consumer<String> chat) {
        super(profile);
        this.level = level;
        this.chat = chat;
    }

    public ServerLevel m_284548_() { return level; }

    @Override
    public MinecraftServer m_20194_() { return level.m_7654_(); }

    /** A line in this player's chat. */
    public void m_213846_(Component message) {
        chat.accept(message.getString());
    }
}
