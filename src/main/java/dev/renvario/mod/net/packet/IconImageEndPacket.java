package dev.renvario.mod.net.packet;

import dev.renvario.mod.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Reports the end of an icon image transfer for one hash, with a success flag and a message.
 * `decode` reads hash, flag and message in the order `encode` writes them, and hands the result to
 * the client handler on the main thread.
 */
public record IconImageEndPacket(String imageHash, boolean ok, String message) {
  public static void encode(IconImageEndPacket pkt, FriendlyByteBuf buf) {
    buf.m_130072_(pkt.imageHash, 128);
    buf.writeBoolean(pkt.ok);
    // A null message is sent as an empty string, so a decoded packet's message is never null. The
    // 256 limit here must match the one used in `decode`.
    buf.m_130072_(pkt.message == null ? "" : pkt.message, 256);
  }

  public static IconImageEndPacket decode(FriendlyByteBuf buf) {
    return new IconImageEndPacket(buf.m_130136_(128), buf.readBoolean(), buf.m_130136_(256));
  }

  public static void handle(IconImageEndPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> ClientPacketHandlers.handleIconImageEnd(pkt)
    ));
    ctx.setPacketHandled(true);
  }
}
