// Stand-in for Minecraft's Level: chunks of block states, block entities and entities of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Identifier.fromNamespaceAndPath("minecraft", "the_nether"));

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<SoundEvent> playedSounds = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, int minY, int height, boolean clientSide) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return height;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public abstract MapItemSavedData getMapData(MapId id);

    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL);
    }

    /** The chunk at chunk coordinates if it is loaded, else null. */
    public LevelChunk loadedChunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        return loadedChunks.contains(key) ? chunks.get(key) : null;
    }

    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        long key = chunkKey(chunkX, chunkZ);
        chunks.computeIfAbsent(key, k -> new LevelChunk(height >> 4, Blocks.AIR));
        if (loaded) loadedChunks.add(key); else loadedChunks.remove(key);
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        int yIndex = pos.getY() - minY;
        if (chunk == null || yIndex < 0 || yIndex >= height) return Blocks.AIR;
        return chunk.getSections()[yIndex >> 4].getBlockState(pos.getX() & 15, yIndex & 15, pos.getZ() & 15);
    }

    /** Sets a block; a chunk that did not exist is made and loaded. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int yIndex = pos.getY() - minY;
        if (yIndex < 0 || yIndex >= height) return false;
        long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
        if (!chunks.containsKey(key)) setChunkLoaded(pos.getX() >> 4, pos.getZ() >> 4, true);
        // The flags are ignored, so no neighbour updates, client sync or block entity removal
        // happen as in Minecraft; an existing block entity just gets the new state.
        chunks.get(key).getSections()[yIndex >> 4].setBlockState(pos.getX() & 15, yIndex & 15, pos.getZ() & 15, state);
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null) blockEntity.setBlockState(state);
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        blockEntity.setLevel(this);
    }

    public Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    /**
     * Does nothing here; Minecraft's server level marks the block for sending to the clients that
     * watch its chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public Collection<Entity> entities() {
        return entities.values();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only records the sound for playedSounds; Minecraft sends it to nearby players other than
        // the one given.
        playedSounds.add(sound);
    }

    public List<SoundEvent> playedSounds() {
        return playedSounds;
    }

    /** A game event, which listeners such as sculk sensors would hear; none listen here. */
    public void gameEvent(GameEvent event, BlockPos pos, Entity cause) {
    }
}
