/*
 * Sends a client the order to clear its map, tagged with the request id it must echo in its ack.
 * The handler defers to the main thread, and DistExecutor runs the client code only on the
 * physical client.
 */
package dev.renvario.mod.net.packet;

import dev.renvario.mod.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S->C: tell the client to clear its map. */
public record ClearMapPacket(int requestId, int scope) {

    /**
     * Scope values are not checked by decode; any int the server writes reaches the client handler
     * unchanged.
     */
    public static final int SCOPE_CURRENT = 0;
    public static final int SCOPE_ALL = 1;

    public static void encode(ClearMapPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.requestId);
        buf.m_130130_(pkt.scope);
    }

    public static ClearMapPacket decode(FriendlyByteBuf buf) {
        return new ClearMapPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(ClearMapPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The nested supplier keeps ClientPacketHandlers from being loaded unless the running side
        // is the client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleClearMap(pkt)));
        ctx.setPacketHandled(true);
    }
}
