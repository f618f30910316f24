// Stand-in for Fabric API's PlayerLookup: the players that track an entity.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    public static Collection<ServerPlayer> tracking(Entity entity) {
        // An entity in a client level fails this cast; Fabric API throws IllegalArgumentException
        // for non-server worlds instead.
        return ((ServerLevel) entity.level()).trackingPlayers(entity);
    }
}
