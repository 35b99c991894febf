package dev.renvario.mod.net.packet;

import dev.renvario.mod.server.icon.ImageStreamer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C->S: the client asks the server to stream the icon image with this hash.
 */
public record IconImageRequestPacket(String imageHash) {
  /**
   * decode reads with the same 128 limit; the two must stay equal, or hashes that are written
   * could be refused when read.
   */
  public static void encode(IconImageRequestPacket pkt, FriendlyByteBuf buf) {
    // The 128-char cap matches the other hash fields, so any hash a manifest carries fits.
    buf.m_130072_(pkt.imageHash, 128);
  }

  public static IconImageRequestPacket decode(FriendlyByteBuf buf) {
    return new IconImageRequestPacket(buf.m_130136_(128));
  }

  public static void handle(IconImageRequestPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    // Sender is read before queueing; a request with no sending player has nobody to stream to.
    ServerPlayer sender = ctx.getSender();
    if (sender != null) {
      // enqueueWork runs the streaming on the server's main thread, not the network thread.
      ctx.enqueueWork(() -> ImageStreamer.handleRequest(sender, pkt.imageHash));
    }
    // Marked handled even when there is no sender, so the request is dropped.
    ctx.setPacketHandled(true);
  }
}
