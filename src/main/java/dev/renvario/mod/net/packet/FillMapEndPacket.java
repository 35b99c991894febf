package dev.renvario.mod.net.packet;

import dev.renvario.mod.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: end-of-stream marker; no more {@link FillMapChunkPacket}s follow for this
 * {@code requestId}.
 *
 * <p>{@code serverSuccess} is false if the server side failed; {@code message}
 * carries the server's text.
 */
public record FillMapEndPacket(int requestId, boolean serverSuccess,
                               int chunksSent, String message) {

    /**
     * Field order must match decode; chunksSent is the server's count, which the client can
     * compare with what it applied.
     */
    public static void encode(FillMapEndPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.requestId);
        buf.writeBoolean(pkt.serverSuccess);
        buf.m_130130_(pkt.chunksSent);
        buf.m_130072_(pkt.message, 256);
    }

    public static FillMapEndPacket decode(FriendlyByteBuf buf) {
        return new FillMapEndPacket(buf.m_130242_(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130136_(256));
    }

    public static void handle(FillMapEndPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleFillMapEnd(pkt)));
        ctx.setPacketHandled(true);
    }
}
