/*
 * Lays out the terrain column by column over X and Z from -64 to 63, filling each column from Y 40
 * up to its surface, then adds the tree on top.
 */
package com.lanravex.example;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A small world under a map centred on 0, 0: grass at Y 62 on dirt and stone, a hill, a pond, a tree, and a moat of
 * water along the map's edges.
 */
public final class Landscape {
    public static final int GROUND_Y = 62;
    public static final BlockPos HILL = new BlockPos(20, GROUND_Y, 20);
    public static final int HILL_HEIGHT = 6;
    public static final BlockPos POND = new BlockPos(-20, GROUND_Y, -20);
    public static final BlockPos TREE = new BlockPos(0, GROUND_Y + 1, 12);

    private Landscape() {
    }

    public static void build(Level level) {
        for (int x = -64; x < 64; x++) {
            for (int z = -64; z < 64; z++) {
                // A cone: 6 at the hill centre and 6 - 3 = 3 at distance 3.5 after truncation;
                // beyond 6 blocks the value goes negative and is clamped to 0 below.
                int hill = HILL_HEIGHT - (int) Math.hypot(x - HILL.getX(), z - HILL.getZ());
                // The bounds x < -62 and x > 61 pick out the outer two columns on each side, -64,
                // -63, 62 and 63, and Z does the same.
                boolean pond = Math.hypot(x - POND.getX(), z - POND.getZ()) <= 5
                        || x < -62 || x > 61 || z < -62 || z > 61;
                int top = GROUND_Y + Math.max(0, hill);
                for (int y = 40; y <= top; y++) {
                    BlockState state = y < GROUND_Y - 2 ? Blocks.STONE : y < top ? Blocks.DIRT : Blocks.GRASS_BLOCK;
                    // A pond column with its surface at 62 holds water at 61 and 62 over sand at
                    // 60.
                    if (pond && y >= GROUND_Y - 1) state = Blocks.WATER;
                    else if (pond && y == GROUND_Y - 2) state = Blocks.SAND;
                    level.setBlock(new BlockPos(x, y, z), state, 3);
                }
            }
        }
        for (int y = 0; y < 4; y++) {
            level.setBlock(TREE.offset(0, y, 0), Blocks.OAK_LOG, 3);
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 3; dy <= 5; dy++) {
                    // The centre column is left out below the top layer, and |dx| + |dz| < 4 drops
                    // only the four corners of the 5 by 5 square.
                    if ((dx != 0 || dz != 0 || dy == 5) && Math.abs(dx) + Math.abs(dz) < 4) {
                        level.setBlock(TREE.offset(dx, dy, dz), Blocks.OAK_LEAVES, 3);
                    }
                }
            }
        }
    }
}
