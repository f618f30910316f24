// Stand-in for Minecraft's LevelChunk: a 16 x 16 column of sections from the level's minimum Y up.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunk {
    private final LevelChunkSection[] sections;

    public LevelChunk(int sectionCount, BlockState air) {
        sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            sections[i] = new LevelChunkSection(air);
        }
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }
}
