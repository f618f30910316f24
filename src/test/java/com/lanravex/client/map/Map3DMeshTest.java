/*
 * Builds relief meshes from small captured volumes, then checks the quad counts, the
 * distance-to-detail mapping, the detail level chosen for a start Y, and the baked vertex counts
 * under a start-Y cut and map-edge flags. Each mesh comes from a fresh overworld level with Y 0 to
 * 15, filled by a lambda. It is captured into a Map3DVolume with every cell marked explored, then
 * handed to Map3DMesh.build.
 */
package com.lanravex.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanravex.map.Map3DVolume;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The relief mesh: greedy quads, levels of detail, the cut at the start Y, and hidden water edges. */
class Map3DMeshTest {
    /**
     * Shared by every test; each mesh call opens a new MinecraftServer on this same directory.
     */
    @TempDir
    static Path world;

    /** A mesh of a 16-high volume (Y 0 to 15) whose blocks the filler places; column x, z is map cell x, z. */
    private static Map3DMesh mesh(java.util.function.Consumer<ServerLevel> filler) {
        // Min Y 0 and height 16 match the create call below, so the volume covers exactly the
        // level's height.
        ServerLevel level = new MinecraftServer(world).addLevel(Level.OVERWORLD, 0, 16);
        filler.accept(level);
        Map3DVolume volume = Map3DVolume.create(64, 64, (byte) 0, 0, 16);
        // One byte per cell of the 128 by 128 map, all set to 1, so every column is captured.
        byte[] explored = new byte[128 * 128];
        java.util.Arrays.fill(explored, (byte) 1);
        volume.beginCapturePass(explored, true);
        // A deadline of Long.MAX_VALUE gives each batch no time limit; the loop still runs until
        // the pass reports complete.
        while (!volume.captureBatch(level, Long.MAX_VALUE).complete()) {
        }
        return Map3DMesh.build(volume);
    }

    private static void fill(ServerLevel level, int x0, int z0, int x1, int z1, int y, BlockState state) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                level.setBlock(new BlockPos(x, y, z), state, 3);
            }
        }
    }

    /**
     * Each vertex takes 16 bytes, and a null bake counts as no vertices.
     */
    private static int vertices(ByteBuffer baked) {
        return baked == null ? 0 : baked.remaining() / 16;
    }

    @Test
    void faceOfOneColourIsOneQuadAndDetailFollowsDistance() {
        Map3DMesh slab = mesh(level -> fill(level, 10, 10, 13, 13, 4, Blocks.STONE));
        assertEquals(6, slab.opaqueQuadCount(0), "a 4 x 4 slab: top, bottom and four sides");
        Map3DMesh twoColours = mesh(level -> {
            fill(level, 10, 10, 13, 13, 4, Blocks.STONE);
            // Dirt over x 10 to 11 leaves stone at 12 to 13. Each 2 by 4 half has a top, a bottom
            // and three outer sides, which is 5 quads, or 10 in all, with the shared inner face
            // hidden.
            fill(level, 10, 10, 11, 13, 4, Blocks.DIRT);
        });
        assertEquals(10, twoColours.opaqueQuadCount(0), "each colour gets its own top, bottom and sides");

        // The first argument is a squared distance: 4.9² stays at 0, while 5², 10² and 16² step to
        // 1, 2 and 3.
        assertEquals(0, Map3DMesh.detailLevel(4.9 * 4.9, 0));
        assertEquals(1, Map3DMesh.detailLevel(5 * 5, 0));
        assertEquals(2, Map3DMesh.detailLevel(10 * 10, 0));
        assertEquals(3, Map3DMesh.detailLevel(16 * 16, 0));
        assertEquals(0, Map3DMesh.detailLevel(14 * 14, 10), "a positive offset keeps detail further out");
        assertEquals(3, Map3DMesh.detailLevel(0, -16), "the maximum offset drops to the surface at once");
    }

    @Test
    void detailLevelKeepsTheStartYOnItsGrid() {
        Map3DMesh slab = mesh(level -> fill(level, 10, 10, 13, 13, 4, Blocks.STONE));
        // The requested level is lowered until the start Y sits on its grid. For example, with a
        // request of 2 and start 4, 4 is not a multiple of 3, so level 1 is tried, and 4 is even,
        // so 1 is kept.
        assertEquals(1, slab.detailLevelForStartY(1, 4), "half volume on an even start");
        assertEquals(0, slab.detailLevelForStartY(1, 5), "full detail on an odd start");
        assertEquals(2, slab.detailLevelForStartY(2, 6), "third volume on a multiple of three");
        assertEquals(1, slab.detailLevelForStartY(2, 4));
        assertEquals(0, slab.detailLevelForStartY(2, 5));
        assertEquals(3, slab.detailLevelForStartY(3, 5), "the surface has no layers");
        assertEquals(2, slab.detailLevelForStartY(2, 0), "a start at or below the volume cuts nothing");
        assertEquals(2, slab.detailLevelForStartY(2, 16), "nor one above it");
    }

    @Test
    void reliefIsCutAtTheStartYAndSharedWaterEdgesAreHidden() {
        // Stone at y 2, stone at y 8 further east, and water at y 5 reaching the map's west edge
        // at x 0.
        Map3DMesh steps = mesh(level -> {
            fill(level, 10, 10, 13, 13, 2, Blocks.STONE);
            fill(level, 20, 10, 23, 13, 8, Blocks.STONE);
            fill(level, 0, 40, 3, 43, 5, Blocks.WATER);
        });
        int whole = vertices(steps.bakeLocal(false, 0, 0, 0));
        // Two stone slabs of 6 quads each give 12 quads of 4 vertices; water is not part of this
        // bake.
        assertEquals(12 * 4, whole);
        // A start Y of 5 lies above the y 2 slab, leaving only the 6 quads of the y 8 slab.
        assertEquals(6 * 4, vertices(steps.bakeLocal(false, 0, 0, 5)), "the lower slab is cut away");
        assertNull(steps.bakeLocal(false, 0, 0, 16), "a start above the volume draws nothing");

        int water = vertices(steps.bakeLocal(true, 0, 0, 0));
        assertTrue(water > 0);
        // The water slab's west side lies on x 0, so the X-min flag removes that one quad of 4
        // vertices; it never reaches the east edge.
        assertEquals(water - 4, vertices(steps.bakeLocal(true, 0, Map3DMesh.EDGE_X_MIN, 0)),
                "the water side on the map's west edge is hidden");
        assertEquals(water, vertices(steps.bakeLocal(true, 0, Map3DMesh.EDGE_X_MAX, 0)), "nothing on the east edge");
    }
}
