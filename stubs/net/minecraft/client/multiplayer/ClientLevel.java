// Stand-in for Minecraft's ClientLevel: the client's copy of a level.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class ClientLevel extends Level {
    private final Map<Integer, MapItemSavedData> maps = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, minY, height, true);
    }

    @Override
    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id.id());
    }

    public void setMapData(int id, MapItemSavedData data) {
        maps.put(id, data);
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
