/*
 * Round-trips each packet through a fresh FriendlyByteBuf with its own encode and decode.
 * roundTrip also requires decode to read exactly the bytes encode wrote. The tests then probe the
 * size caps. Too many manifest icons are cut off on write, while an oversized count read from a
 * buffer is rejected. Over-long ids, hashes and labels are refused on encode, and an over-long id
 * also on decode.
 */
package dev.renvario.mod.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.renvario.mod.icon.IconDef;
import dev.renvario.mod.net.packet.FillMapBeginPacket;
import dev.renvario.mod.net.packet.FillMapChunkPacket;
import dev.renvario.mod.net.packet.FillMapEndPacket;
import dev.renvario.mod.net.packet.IconImageChunkPacket;
import dev.renvario.mod.net.packet.IconImageRequestPacket;
import dev.renvario.mod.net.packet.IconManifestPacket;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The packets' layouts: what is written is read back, and the caps hold on both sides. */
class PacketsTest {

    /**
     * If a reader consumed less than was written, the leftover bytes would fail the check. If it
     * consumed more, reading would fail.
     */
    private static <T> T roundTrip(T pkt, BiConsumer<T, FriendlyByteBuf> enc, Function<FriendlyByteBuf, T> dec) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        enc.accept(pkt, buf);
        T out = dec.apply(buf);
        assertEquals(0, buf.unwrap().readableBytes());
        return out;
    }

    private static IconDef icon(String id, String hash, String label) {
        // Fractional x and z check that coordinates come back as exact doubles.
        return new IconDef(id, "minecraft:overworld", "renvario:dynamic/x", hash, -1.5, 2.5, 3, 4, label);
    }

    @Test
    void fillPackets() {
        // Negative coordinates and a -1 final field must survive the write and the read.
        FillMapBeginPacket begin = new FillMapBeginPacket(7, -64, -32, 63, 127, "minecraft:overworld", -1);
        assertEquals(begin, roundTrip(begin, FillMapBeginPacket::encode, FillMapBeginPacket::decode));
        FillMapEndPacket end = new FillMapEndPacket(7, false, 12, "cancelled");
        assertEquals(end, roundTrip(end, FillMapEndPacket::encode, FillMapEndPacket::decode));

        short[] top = new short[256];
        int[] blocks = new int[256];
        int[] biomes = new int[256];
        // Tops run from -64 to 191 and block indexes cycle through the three-entry palette. Biome
        // indexes 300..555 lie past the one-entry biome palette, and the test expects them back
        // unchanged.
        for (int i = 0; i < 256; i++) {
            top[i] = (short) (i - 64);
            blocks[i] = i % 3;
            biomes[i] = 300 + i;
        }
        // One column carries the empty marker, so that value must also round-trip.
        top[5] = FillMapChunkPacket.EMPTY_COLUMN;
        FillMapChunkPacket chunk = new FillMapChunkPacket(7, 2, -1, 3, true, List.of("minecraft:air", "a", "b"),
                List.of("minecraft:plains"), List.of(new FillMapChunkPacket.ChunkEntry(-5, 99, top, blocks, biomes)));
        FillMapChunkPacket back = roundTrip(chunk, FillMapChunkPacket::encode, FillMapChunkPacket::decode);
        // The decoded packet is checked field by field, with assertArrayEquals for the per-column
        // arrays.
        assertEquals(List.of(7, 2, -1, 3, true), List.of(back.requestId(), back.batchIndex(), back.regionX(), back.regionZ(), back.lastInRegion()));
        assertEquals(chunk.blockPalette(), back.blockPalette());
        assertEquals(chunk.biomePalette(), back.biomePalette());
        FillMapChunkPacket.ChunkEntry e = back.chunks().get(0);
        assertEquals(List.of(-5, 99), List.of(e.chunkX(), e.chunkZ()));
        assertArrayEquals(top, e.topY());
        assertArrayEquals(blocks, e.blockIdx());
        assertArrayEquals(biomes, e.biomeIdx());
    }

    @Test
    void iconPackets() {
        // A label with a literal backslash-n comes back as the same characters.
        IconManifestPacket manifest = new IconManifestPacket(List.of(icon("a", "", "line\\nnext"), icon("b", "ff", "")));
        assertEquals(manifest.icons(), roundTrip(manifest, IconManifestPacket::encode, IconManifestPacket::decode).icons());
        // Null hash and label travel as empty strings.
        assertEquals("", roundTrip(new IconManifestPacket(List.of(icon("n", null, null))), IconManifestPacket::encode,
                IconManifestPacket::decode).icons().get(0).imageHash());
        // At most 256 icons are sent, and a longer count from the wire is refused.
        List<IconDef> many = new ArrayList<>(Collections.nCopies(300, icon("m", "", "")));
        // Encoding 300 icons and decoding gives 256, so the extra icons are dropped on write.
        assertEquals(256, roundTrip(new IconManifestPacket(many), IconManifestPacket::encode, IconManifestPacket::decode).icons().size());
        for (int n : new int[] {257, -1}) {
            // A count one over the cap, or a negative count, at the head of a buffer is rejected
            // with IllegalArgumentException.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130130_(n);
            assertThrows(IllegalArgumentException.class, () -> IconManifestPacket.decode(buf));
        }
        // The id is capped at 64, the hash at 128, the label at 256.
        for (IconDef bad : List.of(icon("i".repeat(65), "", ""), icon("a", "h".repeat(129), ""), icon("a", "", "l".repeat(257)))) {
            assertThrows(RuntimeException.class, () -> IconDef.encode(bad, new FriendlyByteBuf(Unpooled.buffer())));
        }
        // A 65-character id put straight into a buffer, without IconDef.encode, is still refused
        // when read.
        FriendlyByteBuf longId = new FriendlyByteBuf(Unpooled.buffer());
        longId.m_130072_("i".repeat(65), 100);
        assertThrows(RuntimeException.class, () -> IconDef.decode(longId));

        // A 64-character hash, the length of a SHA-256 hex digest, round-trips. A 129-character
        // one is refused on encode.
        IconImageRequestPacket req = new IconImageRequestPacket("ab".repeat(32));
        assertEquals(req, roundTrip(req, IconImageRequestPacket::encode, IconImageRequestPacket::decode));
        assertThrows(RuntimeException.class, () -> IconImageRequestPacket.encode(new IconImageRequestPacket("h".repeat(129)),
                new FriendlyByteBuf(Unpooled.buffer())));
        IconImageChunkPacket piece = new IconImageChunkPacket("ab", 3, new byte[] {1, 2, 3});
        // The piece's bytes are compared by content after the round trip.
        assertArrayEquals(piece.data(), roundTrip(piece, IconImageChunkPacket::encode, IconImageChunkPacket::decode).data());
    }
}
