/*
 * Builds the mod's single Forge network channel, registers its eleven message types with the
 * direction each one travels, and offers one send helper per direction. The messages form three
 * exchanges: a clear-map request answered by an ack, a fillmap stream (begin, chunk batches, end)
 * answered by an ack, and an icon manifest after which the client asks for images that the server
 * streams as begin, chunk and end. register() assigns the ids the channel uses to tell messages
 * apart, so it has to run before either send helper is used.
 */
package dev.renvario.mod.net;

import dev.renvario.mod.net.packet.ClearMapAckPacket;
import dev.renvario.mod.net.packet.ClearMapPacket;
import dev.renvario.mod.net.packet.FillMapAckPacket;
import dev.renvario.mod.net.packet.FillMapBeginPacket;
import dev.renvario.mod.net.packet.FillMapChunkPacket;
import dev.renvario.mod.net.packet.FillMapEndPacket;
import dev.renvario.mod.net.packet.IconImageBeginPacket;
import dev.renvario.mod.net.packet.IconImageChunkPacket;
import dev.renvario.mod.net.packet.IconImageEndPacket;
import dev.renvario.mod.net.packet.IconImageRequestPacket;
import dev.renvario.mod.net.packet.IconManifestPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Network {

    /**
     * Both sides compare this string for equality, so a client and server holding different values
     * refuse each other, while acceptMissingOr still lets a peer that lacks the channel entirely
     * connect.
     */
    public static final String PROTOCOL_VERSION = "1";
    public static final ResourceLocation CHANNEL_ID =
            new ResourceLocation("renvario", "main");

    /**
     * Built in a static initializer, so the channel exists as soon as this class is loaded, before
     * register() has added any messages.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(CHANNEL_ID)
            .clientAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL_VERSION::equals))
            .serverAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL_VERSION::equals))
            .networkProtocolVersion(() -> PROTOCOL_VERSION)
            .simpleChannel();

    private Network() {}

    public static void register() {
        // Message ids come from registration order: ClearMapPacket gets 0, ClearMapAckPacket 1,
        // and so on up to IconImageEndPacket at 10. Client and server run this same sequence,
        // which is what keeps the ids in step. Inserting a message anywhere but the end shifts
        // every later id, so PROTOCOL_VERSION should change with it.
        int id = 0;
        // S2C: clear map
        CHANNEL.messageBuilder(ClearMapPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClearMapPacket::encode)
                .decoder(ClearMapPacket::decode)
                .consumerMainThread(ClearMapPacket::handle)
                .add();
        // C2S: ack of clear map
        CHANNEL.messageBuilder(ClearMapAckPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClearMapAckPacket::encode)
                .decoder(ClearMapAckPacket::decode)
                .consumerMainThread(ClearMapAckPacket::handle)
                .add();
        // S2C: streaming fillmap - begin
        CHANNEL.messageBuilder(FillMapBeginPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FillMapBeginPacket::encode)
                .decoder(FillMapBeginPacket::decode)
                .consumerMainThread(FillMapBeginPacket::handle)
                .add();
        // S2C: streaming fillmap - chunk batch
        CHANNEL.messageBuilder(FillMapChunkPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FillMapChunkPacket::encode)
                .decoder(FillMapChunkPacket::decode)
                .consumerMainThread(FillMapChunkPacket::handle)
                .add();
        // S2C: streaming fillmap - end
        CHANNEL.messageBuilder(FillMapEndPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FillMapEndPacket::encode)
                .decoder(FillMapEndPacket::decode)
                .consumerMainThread(FillMapEndPacket::handle)
                .add();
        // C2S: ack of fillmap
        CHANNEL.messageBuilder(FillMapAckPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FillMapAckPacket::encode)
                .decoder(FillMapAckPacket::decode)
                .consumerMainThread(FillMapAckPacket::handle)
                .add();
        // S2C: icon manifest
        CHANNEL.messageBuilder(IconManifestPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(IconManifestPacket::encode)
                .decoder(IconManifestPacket::decode)
                .consumerMainThread(IconManifestPacket::handle)
                .add();
        // C2S: client asks server to stream an icon image
        CHANNEL.messageBuilder(IconImageRequestPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(IconImageRequestPacket::encode)
                .decoder(IconImageRequestPacket::decode)
                .consumerMainThread(IconImageRequestPacket::handle)
                .add();
        // S2C: icon image stream - begin
        CHANNEL.messageBuilder(IconImageBeginPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(IconImageBeginPacket::encode)
                .decoder(IconImageBeginPacket::decode)
                .consumerMainThread(IconImageBeginPacket::handle)
                .add();
        // S2C: icon image stream - chunk
        CHANNEL.messageBuilder(IconImageChunkPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(IconImageChunkPacket::encode)
                .decoder(IconImageChunkPacket::decode)
                .consumerMainThread(IconImageChunkPacket::handle)
                .add();
        // S2C: icon image stream - end
        CHANNEL.messageBuilder(IconImageEndPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(IconImageEndPacket::encode)
                .decoder(IconImageEndPacket::decode)
                .consumerMainThread(IconImageEndPacket::handle)
                .add();
    }

    /**
     * PacketDistributor.PLAYER delivers to the one connection of the given player; the supplier
     * only hands back the captured player.
     */
    public static void sendToClient(ServerPlayer player, Object pkt) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), pkt);
    }

    /**
     * Meant for the client side, where it sends to the server this client is connected to.
     */
    public static void sendToServer(Object pkt) {
        CHANNEL.sendToServer(pkt);
    }
}
