/*
 * Client-side entry points for the mod's packets, with each handler passing its work on to a
 * receiver class. Fill-map and icon-image transfers arrive as begin, chunk and end packets, and
 * these are forwarded one-to-one to FillMapReceiver and IconImageReceiver. A clear-map request is
 * handed to MapClearer with a callback that sends an acknowledgement to the server and then
 * reports the result in chat. The manifest handler swaps the contents of IconRegistry before
 * giving the same icon list to IconImageReceiver.
 */
package dev.renvario.mod.client;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.client.icon.IconImageReceiver;
import dev.renvario.mod.client.icon.IconRegistry;
import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.packet.ClearMapAckPacket;
import dev.renvario.mod.net.packet.ClearMapPacket;
import dev.renvario.mod.net.packet.FillMapBeginPacket;
import dev.renvario.mod.net.packet.FillMapChunkPacket;
import dev.renvario.mod.net.packet.FillMapEndPacket;
import dev.renvario.mod.net.packet.IconImageBeginPacket;
import dev.renvario.mod.net.packet.IconImageChunkPacket;
import dev.renvario.mod.net.packet.IconImageEndPacket;
import dev.renvario.mod.net.packet.IconManifestPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client-side packet handlers. */
@OnlyIn(Dist.CLIENT)
public final class ClientPacketHandlers {
    private ClientPacketHandlers() {}

    public static void handleClearMap(ClearMapPacket pkt) {
        // The callback runs whenever MapClearer delivers a result, and the ack echoes the incoming
        // packet's requestId together with the result's success flag and message.
        MapClearer.submit(pkt, result -> {
            // A failure while sending the ack is logged and swallowed, so the chat report below
            // still gets queued.
            try {
                Network.sendToServer(new ClearMapAckPacket(pkt.requestId(),
                        result.success(), result.message()));
            } catch (Throwable t) {
                RenvaRio.LOG.warn("[renvario] failed to send clearmap ack", t);
            }
            // Report the result in chat on the client thread.
            Minecraft mc = Minecraft.m_91087_();
            mc.execute(() -> {
                // The check on f_91074_ skips the message when it is null.
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(
                            Component.m_237113_("[renvario] clearmap "
                                    + (result.success() ? "OK" : "FAIL")
                                    + ": " + result.message()), false);
                }
            });
        });
    }

    public static void handleFillMapBegin(FillMapBeginPacket pkt) {
        FillMapReceiver.onBegin(pkt);
    }

    public static void handleFillMapChunk(FillMapChunkPacket pkt) {
        FillMapReceiver.onChunk(pkt);
    }

    public static void handleFillMapEnd(FillMapEndPacket pkt) {
        // The receiver's onEnd runs before the message is queued, and the OK or FAIL tag comes
        // from the packet's serverSuccess flag, not from anything computed on the client.
        FillMapReceiver.onEnd(pkt);
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            if (mc.f_91074_ != null) {
                String tag = pkt.serverSuccess() ? "OK" : "FAIL";
                mc.f_91074_.m_5661_(Component.m_237113_(
                        "[renvario] fillmap " + tag + " (server: " + pkt.message() + ")"), false);
            }
        });
    }

    public static void handleIconManifest(IconManifestPacket pkt) {
        // The registry is replaced first, then the image receiver is given the same list, and the
        // log reports that list's size.
        IconRegistry.replaceAll(pkt.icons());
        IconImageReceiver.onManifest(pkt.icons());
        RenvaRio.LOG.info("[renvario/icons] received manifest: {} icon(s)", pkt.icons().size());
    }

    public static void handleIconImageBegin(IconImageBeginPacket pkt) {
        IconImageReceiver.onBegin(pkt);
    }

    public static void handleIconImageChunk(IconImageChunkPacket pkt) {
        IconImageReceiver.onChunk(pkt);
    }

    public static void handleIconImageEnd(IconImageEndPacket pkt) {
        IconImageReceiver.onEnd(pkt);
    }
}
