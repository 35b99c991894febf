/*
 * Carries a client's fillmap result and the number of chunks it applied back to the server. The
 * handler folds the count into the text before completing the request, and completion again
 * requires the sender to be the request's target.
 */
package dev.renvario.mod.net.packet;

import dev.renvario.mod.net.RequestRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C->S: client reports the result of a fillmap and how many chunks it applied. */
public record FillMapAckPacket(int requestId, boolean success, int chunksApplied, String message) {

    public static void encode(FillMapAckPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.requestId);
        buf.writeBoolean(pkt.success);
        buf.m_130130_(pkt.chunksApplied);
        buf.m_130072_(pkt.message, 256);
    }

    public static FillMapAckPacket decode(FriendlyByteBuf buf) {
        // Reads requestId, success, chunksApplied and message in the same order encode writes
        // them.
        return new FillMapAckPacket(buf.m_130242_(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130136_(256));
    }

    public static void handle(FillMapAckPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // Example: 120 chunks applied with message "ok" reaches the callback as "120 chunks - ok",
        // together with the client's success flag.
        ctx.enqueueWork(() -> RequestRegistry.completeFromTarget(pkt.requestId,
                sender == null ? null : sender.m_20148_(), pkt.success,
                pkt.chunksApplied + " chunks - " + pkt.message));
        ctx.setPacketHandled(true);
    }
}
