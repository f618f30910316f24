/*
 * Checks how the server captures a map's volume. Held maps are captured over several ticks,
 * columns in unloaded chunks are skipped until they load, and a completed pass can publish a newer
 * revision. Volume heights are indexed from world Y plus 64, so world Y 68 is index 132, and
 * colours are compared by their low byte. Tests either run the whole server loop through held maps
 * or drive a volume directly through beginCapturePass and captureBatch.
 */
package com.lanravex.example;

import static com.lanravex.example.Example.tickUntil;
import static com.lanravex.example.Example.volume;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanravex.map.Map3DVolume;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A held map's volume is captured as the server ticks, and the rules the capture rests on. */
class CaptureTest extends GameTest {
    private static final int GRASS = 6;
    private static final int SAND = 10;
    private static final int STONE = 46;
    private static final int WOOD = 54;

    @Test
    void heldMapIsCapturedInPassesUntilReady() {
        MinecraftServer server = world("capture");
        Landscape.build(server.overworld());
        // Chunk 2,2 is unloaded before the map is held, so the first pass misses its 16 × 16 = 256
        // columns out of 128 × 128 = 16384.
        server.overworld().setChunkLoaded(2, 2, false);
        int mapId = holdMap(server, server.createMap(0, 0, 0, Level.OVERWORLD, false), EquipmentSlot.MAINHAND);

        // A result below the 400-tick limit means readiness came before the limit.
        assertTrue(tickUntil(minecraft, () -> isReady(server, mapId), 400) < 400);
        Map3DVolume volume = volume(server, mapId);
        assertEquals(1, volume.revision());
        assertEquals(16384 - 256, volume.capturedColumnCount());
        // Pixel 84 of a scale 0 map at 0,0 is block 20 (-64 + 84); its grass top at Y 68 is stored
        // and the cell above it is empty.
        assertEquals(GRASS, volume.color(84, 84, 68 + 64) & 0xFF);
        assertTrue(volume.isOccluder(84, 84, 68 + 64));
        assertEquals(0, volume.color(84, 84, 69 + 64));
        // At pixel 44,44, block -20,-20, water at Y 62 lies over sand at Y 60, and only the water
        // cell is fluid.
        assertTrue(volume.isFluid(44, 44, 62 + 64));
        assertEquals(SAND, volume.color(44, 44, 60 + 64) & 0xFF);
        assertFalse(volume.isFluid(44, 44, 60 + 64));
        assertFalse(volume.isOccluder(65, 76, 66 + 64), "leaves do not occlude");

        // Once the chunk loads, later passes fill the missing 256 columns and publish a newer
        // revision.
        server.overworld().setChunkLoaded(2, 2, true);
        assertTrue(tickUntil(minecraft, () -> volume.capturedColumnCount() == 16384, 400) < 400);
        assertTrue(volume.revision() > 1);
    }

    @Test
    void lockedAndOtherDimensionMapsAreLeftAloneAndScaledMapsSampleSeveralPoints() {
        MinecraftServer server = world("rules");
        ServerLevel level = server.overworld();
        Landscape.build(level);
        int locked = holdMap(server, server.createMap(0, 0, 0, Level.OVERWORLD, true), EquipmentSlot.MAINHAND);
        int nether = holdMap(server, server.createMap(0, 0, 0, Level.NETHER, false), EquipmentSlot.OFFHAND);
        // Forty ticks are enough for a held map to start capturing, yet the locked map and the
        // Nether map get no volume at all.
        tickFor(minecraft, 40);
        assertNull(volume(server, locked));
        assertNull(volume(server, nether));

        // One cell of a scale 1 map is 2 x 2 blocks: three stone and one log at Y 70, the log alone at Y 71.
        level.setBlock(new BlockPos(40, 70, 40), Blocks.OAK_LOG, 3);
        level.setBlock(new BlockPos(40, 71, 40), Blocks.OAK_LOG, 3);
        level.setBlock(new BlockPos(41, 70, 40), Blocks.STONE, 3);
        level.setBlock(new BlockPos(40, 70, 41), Blocks.STONE, 3);
        level.setBlock(new BlockPos(41, 70, 41), Blocks.STONE, 3);
        int scaled = holdMap(server, server.createMap(0, 0, 1, Level.OVERWORLD, false), EquipmentSlot.MAINHAND);
        assertTrue(tickUntil(minecraft, () -> isReady(server, scaled), 400) < 400);
        // At scale 1 pixel 84 covers blocks 40 and 41 (-128 + 84 × 2 = 40). At Y 70 stone
        // outnumbers the log three to one and sets the colour, and at Y 71 the log is the only
        // block.
        assertEquals(STONE, volume(server, scaled).color(84, 84, 70 + 64) & 0xFF);
        assertEquals(WOOD, volume(server, scaled).color(84, 84, 71 + 64) & 0xFF);
    }

    @Test
    void refreshPassesPublishWhenCompleteAndMissingOnlyPassesTakeNewColumnsOnly() {
        ServerLevel level = world("passes").overworld();
        Landscape.build(level);
        // Works on a volume directly: origin 0,0, scale 0, lowest Y -64 and 384 rows, with only
        // the first 40 columns of the explored array marked.
        Map3DVolume volume = Map3DVolume.create(0, 0, (byte) 0, -64, 384);
        byte[] explored = new byte[128 * 128];
        java.util.Arrays.fill(explored, 0, 40, (byte) 1);
        // A missing-only pass over an empty volume captures the 40 explored columns and publishes
        // revision 1.
        runPass(volume, level, explored, true);
        assertTrue(volume.isReady());
        assertEquals(1, volume.revision());

        level.setBlock(new BlockPos(-64, 63, -64), Blocks.STONE, 3);
        // A refresh pass (missingOnly false) after a block change runs in batches. While it runs,
        // a second pass is refused and reads still see the published data.
        assertTrue(volume.beginCapturePass(explored, false));
        assertFalse(volume.captureBatch(level, 0L).complete());
        assertFalse(volume.beginCapturePass(explored, false), "one pass at a time");
        assertEquals(0, volume.color(0, 0, 63 + 64), "a refresh writes into staged copies");
        while (!volume.captureBatch(level, 0L).complete()) {
        }
        // Completing the pass publishes the staged copies, so the new stone shows and the revision
        // rises to 2.
        assertEquals(STONE, volume.color(0, 0, 63 + 64) & 0xFF);
        assertEquals(2, volume.revision());
        runPass(volume, level, explored, false);
        assertEquals(2, volume.revision(), "an unchanged refresh keeps the revision");

        // Column 1,0 now changes and column 40 becomes explored. The missing-only pass captures
        // only column 40, giving 41 columns and revision 3, while column 1 keeps its old empty
        // cell.
        level.setBlock(new BlockPos(-63, 63, -64), Blocks.STONE, 3);
        explored[40] = 1;
        runPass(volume, level, explored, true);
        assertEquals(41, volume.capturedColumnCount());
        assertEquals(0, volume.color(1, 0, 63 + 64), "a missing-only pass leaves captured columns");
        assertEquals(3, volume.revision());
    }

    @Test
    void mapWithNothingToCaptureRetriesAfterTheInterval() {
        MinecraftServer server = world("retry");
        ServerLevel level = server.overworld();
        Landscape.build(level);
        // The 8 × 8 chunks from -4 to 3 on each axis cover the map's blocks -64 to 63, so
        // unloading them leaves the first pass nothing to capture.
        for (int chunkX = -4; chunkX < 4; chunkX++) {
            for (int chunkZ = -4; chunkZ < 4; chunkZ++) {
                level.setChunkLoaded(chunkX, chunkZ, false);
            }
        }
        int mapId = holdMap(server, server.createMap(0, 0, 0, Level.OVERWORLD, false), EquipmentSlot.MAINHAND);
        tickFor(minecraft, 1);
        for (int chunkX = -4; chunkX < 4; chunkX++) {
            for (int chunkZ = -4; chunkZ < 4; chunkZ++) {
                level.setChunkLoaded(chunkX, chunkZ, true);
            }
        }
        // After the chunks load, 150 ticks pass without a ready volume and readiness comes within
        // 100 more, so the retry falls after 150 ticks and within 250.
        tickFor(minecraft, 150);
        assertFalse(isReady(server, mapId), "no new pass before the retry interval");
        assertTrue(tickUntil(minecraft, () -> isReady(server, mapId), 100) < 100);
    }

    /**
     * Starts a pass, which must be accepted, and calls captureBatch until it reports complete.
     */
    private static void runPass(Map3DVolume volume, ServerLevel level, byte[] explored, boolean missingOnly) {
        assertTrue(volume.beginCapturePass(explored, missingOnly));
        while (!volume.captureBatch(level, 0L).complete()) {
        }
    }
}
