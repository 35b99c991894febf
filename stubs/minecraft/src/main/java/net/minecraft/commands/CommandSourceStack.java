// Stand-in for Minecraft's CommandSourceStack: who runs a command, their permission and where
// the answers go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;
    private final Consumer<String> output;

    /** player is null for the console; output receives each answer ("(error) " before a failure). */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permission, Consumer<String> output) {
        this.server = server;
        this.player = player;
        this.permission = permission;
        this.output = output;
    }

    public boolean m_6761_(int level) { return permission >= level; }

    public void m_81352_(Component message) { output.accept("(error) " + message.getString()); }

    public void m_243053_(Component message) { output.accept(message.getString()); }

    public MinecraftServer m_81377_() { return server; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public Entity m_81373_() { return player; }
}
