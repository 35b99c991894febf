// Stand-in for Minecraft's LocalPlayer: the client's own player, whose chat is shown to the user.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Consumer<String> chat;

    public LocalPlayer(GameProfile profile, Consumer<String> chat) {
        super(profile);
        this.chat = chat;
    }

    /**
     * actionBar is ignored; the game shows those messages above the hotbar.
     */
    public void m_5661_(Component message, boolean actionBar) {
        chat.accept(message.getString());
    }
}
