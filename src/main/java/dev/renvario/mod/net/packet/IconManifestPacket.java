package dev.renvario.mod.net.packet;

import dev.renvario.mod.client.ClientPacketHandlers;
import dev.renvario.mod.icon.IconDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends the client a list of icon definitions, each written by `IconDef.encode` and read back by
 * `IconDef.decode`. The count is capped at `MAX_ICONS` on both ends. The decoded list is
 * unmodifiable and goes to the client handler on the main thread.
 */
public record IconManifestPacket(List<IconDef> icons) {
  private static final int MAX_ICONS = 256;

  public static void encode(IconManifestPacket pkt, FriendlyByteBuf buf) {
    // Lists longer than the cap are cut off without an error. For example, 300 icons send only the
    // first 256. This keeps the count within the range that `decode` accepts.
    int n = Math.min(pkt.icons.size(), MAX_ICONS);
    buf.m_130130_(n);
    for (int i = 0; i < n; i++) {
      IconDef.encode(pkt.icons.get(i), buf);
    }
  }

  public static IconManifestPacket decode(FriendlyByteBuf buf) {
    int n = buf.m_130242_();
    // A count outside 0 to 256 throws here, before any memory is reserved or any entry is read. So
    // the encoder cap and this check must stay equal.
    if (n < 0 || n > MAX_ICONS) {
      throw new IllegalArgumentException("IconManifestPacket: count out of range: " + n);
    }

    List<IconDef> out = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      out.add(IconDef.decode(buf));
    }

    return new IconManifestPacket(Collections.unmodifiableList(out));
  }

  public static void handle(IconManifestPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> ClientPacketHandlers.handleIconManifest(pkt)
    ));
    ctx.setPacketHandled(true);
  }
}
