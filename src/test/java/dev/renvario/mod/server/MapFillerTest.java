/*
 * Exercises the server side of a map fill in three steps. It plans a chunk window from region file
 * names or from explicit corners, and reads each column's top block, height and biome out of chunk
 * NBT. It then streams the columns to the client in palette-coded batches followed by an end
 * packet. TestWorlds.sample gives the expected column for any position, so every column sent can
 * be checked against it.
 */
package dev.renvario.mod.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.renvario.mod.TestGame;
import dev.renvario.mod.TestWorlds;
import dev.renvario.mod.net.packet.FillMapChunkPacket;
import dev.renvario.mod.net.packet.FillMapEndPacket;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The fill's server side: the window, the column extraction and the batches. */
class MapFillerTest {

    /**
     * Builds a player outside any host, with chat discarded, so planning can be tested against
     * just a world folder and a dimension.
     */
    private static ServerPlayer player(Path world, String dim) {
        ServerLevel level = new ServerLevel(new MinecraftServer(world), Level.dimensionKey(dim));
        return new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Planner"), line -> { });
    }

    @Test
    void windows(@TempDir Path tmp) throws Exception {
        ServerPlayer p = player(tmp, "minecraft:overworld");
        assertNull(MapFiller.planForWorld(p, 1));
        Path region = tmp.resolve("region");
        Files.createDirectories(region);
        // Each name is rejected: a non-numeric coordinate, three coordinates, a file that is not a
        // region and the wrong extension. The folder therefore still yields no plan.
        for (String name : List.of("r.x.1.mca", "r.1.2.3.mca", "notes.txt", "r.5.5.mcc")) Files.writeString(region.resolve(name), "");
        assertNull(MapFiller.planForWorld(p, 1));
        Files.writeString(region.resolve("r.-2.3.mca"), "");
        Files.writeString(region.resolve("r.1.-1.mca"), "");
        // The regions span x -2..1 and z -1..3, so the chunk window runs from -2*32 = -64 to
        // 1*32+31 = 63 in x, and from -1*32 = -32 to 3*32+31 = 127 in z.
        MapFiller.Plan plan = MapFiller.planForWorld(p, 7);
        assertEquals(List.of(-64, -32, 63, 127), List.of(plan.chunkX1(), plan.chunkZ1(), plan.chunkX2(), plan.chunkZ2()));
        assertEquals(-64, plan.minY());
        assertEquals(tmp.toAbsolutePath().resolve("region"), plan.regionFolder());

        // An explicit window: corners put in order, the nether folder and its build height.
        ServerPlayer nether = player(tmp, "minecraft:the_nether");
        // The corners (5,-2) and (-4,9) come back sorted on each axis: x runs -4..5 and z runs
        // -2..9.
        MapFiller.Plan explicit = MapFiller.planFor(nether, 3, 5, -2, -4, 9);
        assertEquals(List.of(-4, -2, 5, 9), List.of(explicit.chunkX1(), explicit.chunkZ1(), explicit.chunkX2(), explicit.chunkZ2()));
        assertEquals(tmp.toAbsolutePath().resolve("DIM-1/region"), explicit.regionFolder());
        assertEquals("minecraft:the_nether", explicit.dimensionId());
        assertEquals(0, explicit.minY());
        assertNull(explicit.borderInfo());
        assertEquals(8, explicit.withRequestId(8).requestId());
        // The copy made by withRequestId shares the cancelled flag with explicit, so setting the
        // flag on the copy shows on the original.
        explicit.withRequestId(8).cancelled().set(true);
        assertTrue(explicit.cancelled().get());

        // The level's round border is attached to the plan.
        Host host = TestGame.start(tmp.resolve("g"));
        host.setBorder("test:round", "CIRCLE", 8, 8, 20);
        // Chunk (1,1) lies near the circle's centre (8,8) and counts as inside; chunk (3,3) is
        // farther out and does not.
        MapFiller.Plan bordered = MapFiller.planFor(new ServerPlayer(host.level("test:round"),
                new GameProfile(UUID.randomUUID(), "B"), l -> { }), 1, 0, 0, 3, 3);
        assertEquals("CIRCLE", bordered.borderInfo().shapeName());
        assertTrue(bordered.borderInfo().containsChunk(1, 1) && !bordered.borderInfo().containsChunk(3, 3));
    }

    @Test
    void columns() {
        // Negative Y, a single-entry palette, differing biome cells.
        CompoundTag deep = new CompoundTag(TestWorlds.chunk(TestWorlds::sample, -1, -1));
        // Index i of each column array is x = i & 15, z = i >> 4, as the batch test decodes it.
        // This chunk reaches heights below 0, such as -10.
        ChunkColumnExtractor.ColumnData d = ChunkColumnExtractor.extract(deep, TestWorlds.MIN_Y);
        assertEquals(-10, d.topY()[0]);
        assertEquals("minecraft:deepslate", d.blockId()[0]);
        assertEquals("minecraft:deep_dark", d.biomeId()[0]);
        assertEquals("minecraft:desert", d.biomeId()[1]);
        assertEquals("minecraft:forest", d.biomeId()[4]);
        assertEquals("minecraft:sand", d.blockId()[1]);
        assertEquals(60 + 2 - 1, d.topY()[2]);
        // With minY -64, the last column (x 15, z 15) of chunk (1,1) tops out at stone at Y 15.
        ChunkColumnExtractor.ColumnData solid = ChunkColumnExtractor.extract(new CompoundTag(TestWorlds.chunk(TestWorlds::sample, 1, 1)), -64);
        assertEquals("minecraft:stone", solid.blockId()[255]);
        assertEquals(15, solid.topY()[255]);

        // No heightmap, or a height whose section is missing: the defaults stay.
        CompoundBinaryTag full = TestWorlds.chunk(TestWorlds::sample, 0, 0);
        // Adventure NBT tags are immutable, so remove and put each return a new tag and every case
        // starts from the unchanged full chunk. The cases are: no heightmap, an empty list of
        // element type end, and an empty compound-typed list.
        for (CompoundBinaryTag tag : List.of(full.remove("Heightmaps"),
                full.put("sections", ListBinaryTag.empty()), full.put("sections", ListBinaryTag.listBinaryTag(BinaryTagTypes.COMPOUND, List.of())))) {
            ChunkColumnExtractor.ColumnData e = ChunkColumnExtractor.extract(new CompoundTag(tag), -64);
            assertEquals(ChunkColumnExtractor.EMPTY_TOP_Y, e.topY()[17]);
            assertEquals("minecraft:air", e.blockId()[17]);
            assertEquals("minecraft:plains", e.biomeId()[17]);
        }
    }

    @Test
    void batches(@TempDir Path tmp) throws Exception {
        Host host = TestGame.start(tmp);
        // Region (0,0) gets chunks 0..9 by 0..6, which is 10*7 = 70 chunks. Region (-1,-1) gets
        // all 8*8 = 64 of its chunks, from -8 to -1. That makes 134 in all.
        Path region = tmp.resolve("world/region");
        TestWorlds.writeRegion(region.resolve("r.0.0.mca"), TestWorlds::sample, 0, 0, 9, 6);
        TestWorlds.writeRegion(region.resolve("r.-1.-1.mca"), TestWorlds::sample, -8, -8, -1, -1);
        ServerPlayer p = host.join("Batches", "minecraft:overworld", 0, false);
        List<Object> sent = new ArrayList<>();
        // Replaces the host's transport, which drops packets for a player without the mod. Every
        // packet to this vanilla-client player is therefore captured here and decoded by its id.
        SimpleChannel.setTransport(new SimpleChannel.Transport() {
            @Override
            public void toClient(SimpleChannel ch, ServerPlayer to, byte[] bytes) {
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
                int id = buf.m_130242_();
                if (id == 3) sent.add(FillMapChunkPacket.decode(buf));
                if (id == 4) sent.add(FillMapEndPacket.decode(buf));
            }

            @Override
            public void toServer(SimpleChannel ch, byte[] bytes) {}
        });
        // The window x -32..63, z -32..31 covers regions x -1..1 and z -1..0. Of those six regions
        // only two exist, hence missingRegions=4 below.
        MapFiller.runDirect(MapFiller.planFor(p, 5, -32, -32, 63, 31));

        List<String> shape = new ArrayList<>();
        for (Object o : sent) {
            if (o instanceof FillMapChunkPacket c) {
                shape.add(c.regionX() + "," + c.regionZ() + " " + c.chunks().size() + (c.lastInRegion() ? " last" : ""));
                // Slot 0 of both palettes holds the defaults, air and plains, in every batch.
                assertEquals("minecraft:air", c.blockPalette().get(0));
                assertEquals("minecraft:plains", c.biomePalette().get(0));
                for (FillMapChunkPacket.ChunkEntry e : c.chunks()) {
                    for (int i = 0; i < 256; i++) {
                        // sample gives the expected block, biome and height for column (i & 15, i
                        // >> 4) of this chunk.
                        TestWorlds.Column col = TestWorlds.sample(e.chunkX(), e.chunkZ(), i & 15, i >> 4);
                        assertEquals(col.block(), c.blockPalette().get(e.blockIdx()[i]));
                        assertEquals(col.biome(), c.biomePalette().get(e.biomeIdx()[i]));
                        assertEquals(col.y(), e.topY()[i]);
                    }
                }
            }
        }
        // Batches of 64; a region of exactly 64 chunks closes with an empty last batch.
        assertEquals(List.of("-1,-1 64", "-1,-1 0 last", "0,0 64", "0,0 6 last"), shape);
        // The end packet comes last and counts 64 + 70 = 134 chunks.
        FillMapEndPacket end = (FillMapEndPacket) sent.get(sent.size() - 1);
        assertTrue(end.serverSuccess());
        assertEquals(134, end.chunksSent());
        assertTrue(end.message().contains("missingRegions=4"), end.message());
        host.close();
    }
}
