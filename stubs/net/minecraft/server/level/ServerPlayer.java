// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection; it uses entities.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    /** Uses an entity: the use callback, and only on PASS the entity's own (vanilla) interaction. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(this, level(), hand, entity,
                new EntityHitResult(entity));
        return result == InteractionResult.PASS ? entity.interact(this, hand) : result;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }
}
