// Stand-in for Minecraft's ServerLevel: a level of the server, with its chunk source and players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, minY, height, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return server.getDataStorage();
    }

    @Override
    public MapItemSavedData getMapData(MapId id) {
        return server.getMapData(id);
    }

    /**
     * Only advances game time; vanilla also advances day time when the daylight cycle rule is on.
     */
    public void tickTime() {
        gameTime++;
    }

    /** The players that see an entity: here, every player in the same level. */
    public List<ServerPlayer> trackingPlayers(Entity entity) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayers()) {
            if (player.level() == this && !player.isRemoved()) players.add(player);
        }
        return players;
    }
}
