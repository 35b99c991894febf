/*
 * Carries a client's result for a clear-map request back to the server, where it resolves the
 * RequestRegistry entry with the echoed requestId. handle reads the sender's UUID, then defers
 * completion to the main thread. completeFromTarget drops the ack unless that UUID belongs to the
 * request's target player.
 */
package dev.renvario.mod.net.packet;

import dev.renvario.mod.net.RequestRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C->S: client reports the result of a map clear. */
public record ClearMapAckPacket(int requestId, boolean success, String message) {

    public static void encode(ClearMapAckPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.requestId);
        buf.writeBoolean(pkt.success);
        // The 256-character cap has to match the cap in decode, or reading fails.
        buf.m_130072_(pkt.message, 256);
    }

    public static ClearMapAckPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the fields are read back in write order: id,
        // success, message.
        return new ClearMapAckPacket(buf.m_130242_(), buf.readBoolean(), buf.m_130136_(256));
    }

    public static void handle(ClearMapAckPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // getSender() is null when the packet was not received by a server; the null UUID then
        // makes completeFromTarget ignore the ack.
        ServerPlayer sender = ctx.getSender();
        ctx.enqueueWork(() -> RequestRegistry.completeFromTarget(pkt.requestId,
                sender == null ? null : sender.m_20148_(), pkt.success, pkt.message));
        ctx.setPacketHandled(true);
    }
}
