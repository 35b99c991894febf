/*
 * Carries one batch of per-column data for chunks that share a region: for every chunk, 256
 * columns, each with a top height, a block palette index and a biome palette index. encode writes
 * a header, then each palette prefixed by its size, then the chunk count followed by each chunk's
 * coordinates and its column triples. decode mirrors that layout exactly, so any change to one
 * side must be made on the other. The handler passes the batch to the client code on the main
 * thread.
 */
package dev.renvario.mod.net.packet;

import dev.renvario.mod.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: a self-contained batch of chunks belonging to one region.
 *
 * <ul>
 *   <li>{@code blockPalette} and {@code biomePalette} are local to the batch; the
 *       per-column indices refer to them.
 *   <li>{@code lastInRegion} signals that no more chunks will arrive for
 *       {@code (regionX, regionZ)}.
 * </ul>
 */
public record FillMapChunkPacket(int requestId,
                                 int batchIndex,
                                 int regionX, int regionZ,
                                 boolean lastInRegion,
                                 List<String> blockPalette,
                                 List<String> biomePalette,
                                 List<FillMapChunkPacket.ChunkEntry> chunks) {

    /**
     * Each array must hold at least COLUMNS_PER_CHUNK entries, because encode reads indices 0 to
     * 255 without checking length. blockIdx and biomeIdx hold positions in this batch's own
     * palettes.
     */
    public record ChunkEntry(int chunkX, int chunkZ,
                             short[] topY, int[] blockIdx, int[] biomeIdx) {}

    /** Marker baked into {@link ChunkEntry#topY()} for "no data at this column". */
    public static final short EMPTY_COLUMN = Short.MIN_VALUE;

    /**
     * A chunk is 16 by 16 columns, so 256 entries. No array length goes on the wire, so both sides
     * rely on this constant agreeing.
     */
    public static final int COLUMNS_PER_CHUNK = 16 * 16;

    public static void encode(FillMapChunkPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.requestId);
        buf.m_130130_(pkt.batchIndex);
        buf.m_130130_(pkt.regionX);
        buf.m_130130_(pkt.regionZ);
        buf.writeBoolean(pkt.lastInRegion);
        // The size goes first so decode knows how many strings to read. Each name is capped at 256
        // characters on both sides.
        buf.m_130130_(pkt.blockPalette.size());
        for (String s : pkt.blockPalette) buf.m_130072_(s, 256);
        buf.m_130130_(pkt.biomePalette.size());
        for (String s : pkt.biomePalette) buf.m_130072_(s, 256);
        // The chunk count lets decode stop after the last entry. An empty list writes just 0 and
        // no entry data.
        buf.m_130130_(pkt.chunks.size());
        for (ChunkEntry c : pkt.chunks) {
            buf.m_130130_(c.chunkX);
            buf.m_130130_(c.chunkZ);
            // A column's three values travel together: the short height, then the block index,
            // then the biome index, repeated for columns 0 to 255.
            for (int i = 0; i < COLUMNS_PER_CHUNK; i++) {
                // writeShort keeps all 16 bits, so the EMPTY_COLUMN marker of -32768 arrives
                // unchanged.
                buf.writeShort(c.topY[i]);
                buf.m_130130_(c.blockIdx[i]);
                buf.m_130130_(c.biomeIdx[i]);
            }
        }
    }

    public static FillMapChunkPacket decode(FriendlyByteBuf buf) {
        int reqId = buf.m_130242_();
        int batchIdx = buf.m_130242_();
        int rx = buf.m_130242_(), rz = buf.m_130242_();
        boolean last = buf.readBoolean();
        int bpCount = buf.m_130242_();
        // The list is sized to the count that was sent, so it does not need to grow while filling.
        List<String> blockPal = new ArrayList<>(bpCount);
        for (int i = 0; i < bpCount; i++) blockPal.add(buf.m_130136_(256));
        int biCount = buf.m_130242_();
        List<String> biomePal = new ArrayList<>(biCount);
        for (int i = 0; i < biCount; i++) biomePal.add(buf.m_130136_(256));
        int chunkCount = buf.m_130242_();
        List<ChunkEntry> chunks = new ArrayList<>(chunkCount);
        for (int i = 0; i < chunkCount; i++) {
            int cx = buf.m_130242_(), cz = buf.m_130242_();
            // Fresh arrays for each chunk keep the entries independent of one another.
            short[] topY = new short[COLUMNS_PER_CHUNK];
            int[] blkIdx = new int[COLUMNS_PER_CHUNK];
            int[] bioIdx = new int[COLUMNS_PER_CHUNK];
            for (int j = 0; j < COLUMNS_PER_CHUNK; j++) {
                // Same per-column order as encode: height, block index, biome index.
                topY[j] = buf.readShort();
                blkIdx[j] = buf.m_130242_();
                bioIdx[j] = buf.m_130242_();
            }
            chunks.add(new ChunkEntry(cx, cz, topY, blkIdx, bioIdx));
        }
        return new FillMapChunkPacket(reqId, batchIdx, rx, rz, last, blockPal, biomePal, chunks);
    }

    public static void handle(FillMapChunkPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The nested supplier limits loading of ClientPacketHandlers to the client side.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleFillMapChunk(pkt)));
        ctx.setPacketHandled(true);
    }
}
