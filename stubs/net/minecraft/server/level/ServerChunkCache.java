// Stand-in for Minecraft's ServerChunkCache: the loaded chunks of a server level.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.loadedChunk(chunkX, chunkZ);
    }
}
