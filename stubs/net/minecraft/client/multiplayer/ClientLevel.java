// Stand-in for Minecraft's ClientLevel: the client's copy of a level.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, minY, height, true);
    }

    /** This client is sent no vanilla map data: the 3D volumes come through the mod's own payloads. */
    @Override
    public MapItemSavedData getMapData(MapId id) {
        return null;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
