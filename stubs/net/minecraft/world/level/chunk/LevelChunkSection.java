// Stand-in for Minecraft's LevelChunkSection: 16 x 16 x 16 block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public LevelChunkSection(BlockState air) {
        java.util.Arrays.fill(states, air);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[(y << 8) | (z << 4) | x];
    }

    /**
     * Returns void here; vanilla returns the state it replaced.
     */
    public void setBlockState(int x, int y, int z, BlockState state) {
        int index = (y << 8) | (z << 4) | x;
        nonAir += (state.isAir() ? 0 : 1) - (states[index].isAir() ? 0 : 1);
        states[index] = state;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }
}
