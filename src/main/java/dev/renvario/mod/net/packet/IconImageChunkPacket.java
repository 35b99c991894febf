/*
 * Carries one chunk of an icon image, keyed by the image's hash and the chunk's index, from the
 * server to the client. `decode` reads the fields in the same order `encode` writes them (hash,
 * index, bytes), and the 128 limit on the hash is the same on both sides. `handle` queues the
 * client-side handler as deferred work.
 */
package dev.renvario.mod.net.packet;

import dev.renvario.mod.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record IconImageChunkPacket(String imageHash, int chunkIndex, byte[] data) {
  public static void encode(IconImageChunkPacket pkt, FriendlyByteBuf buf) {
    buf.m_130072_(pkt.imageHash, 128);
    buf.m_130130_(pkt.chunkIndex);
    buf.m_130087_(pkt.data);
  }

  public static IconImageChunkPacket decode(FriendlyByteBuf buf) {
    String hash = buf.m_130136_(128);
    int idx = buf.m_130242_();
    byte[] data = buf.m_130052_();
    return new IconImageChunkPacket(hash, idx, data);
  }

  public static void handle(IconImageChunkPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    // `enqueueWork` defers the handler to the main thread. `unsafeRunWhenOn` runs it only on the
    // client side, so a dedicated server never loads the client handler class.
    ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> ClientPacketHandlers.handleIconImageChunk(pkt)
    ));
    ctx.setPacketHandled(true);
  }
}
