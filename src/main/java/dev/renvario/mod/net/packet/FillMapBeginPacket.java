/*
 * Opens a fillmap stream by telling the client the request id, two chunk-coordinate corners, the
 * dimension id and how many chunks to expect. encode writes the fields in declaration order, and
 * decode must read them back in that same order. The handler hands the packet to the client code
 * on the main thread.
 */
package dev.renvario.mod.net.packet;

import dev.renvario.mod.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: start of a streamed fillmap over the given chunk square. It is followed by
 * {@link FillMapChunkPacket} batches and a closing {@link FillMapEndPacket}; the
 * client answers with {@link FillMapAckPacket}.
 */
public record FillMapBeginPacket(int requestId,
                                 int chunkX1, int chunkZ1, int chunkX2, int chunkZ2,
                                 String dimensionId,
                                 int chunkCount) {

    public static void encode(FillMapBeginPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.requestId);
        buf.m_130130_(pkt.chunkX1);
        buf.m_130130_(pkt.chunkZ1);
        buf.m_130130_(pkt.chunkX2);
        buf.m_130130_(pkt.chunkZ2);
        // The dimension string is capped at 256 characters here and in decode; chunkCount follows
        // it, so both caps must agree.
        buf.m_130072_(pkt.dimensionId, 256);
        buf.m_130130_(pkt.chunkCount);
    }

    public static FillMapBeginPacket decode(FriendlyByteBuf buf) {
        // Argument order follows the wire order: requestId, x1, z1, x2, z2, dimension, then
        // chunkCount.
        return new FillMapBeginPacket(
                buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(256),
                buf.m_130242_());
    }

    public static void handle(FillMapBeginPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleFillMapBegin(pkt)));
        ctx.setPacketHandled(true);
    }
}
