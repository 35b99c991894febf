package dev.renvario.mod.net.packet;

import dev.renvario.mod.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: start of a streamed icon image identified by {@link #imageHash}, with its
 * total size in bytes and the number of chunks that follow.
 */
public record IconImageBeginPacket(String imageHash, int totalBytes, int chunkCount) {

    /**
     * The hash limit of 128 matches IconDef's imageHash limit, so any hash a definition carries
     * can be sent here.
     */
    public static void encode(IconImageBeginPacket pkt, FriendlyByteBuf buf) {
        buf.m_130072_(pkt.imageHash, 128);
        buf.m_130130_(pkt.totalBytes);
        buf.m_130130_(pkt.chunkCount);
    }

    public static IconImageBeginPacket decode(FriendlyByteBuf buf) {
        // totalBytes and chunkCount are not checked here; the client handler gets them exactly as
        // sent.
        return new IconImageBeginPacket(buf.m_130136_(128), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(IconImageBeginPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleIconImageBegin(pkt)));
        ctx.setPacketHandled(true);
    }
}
