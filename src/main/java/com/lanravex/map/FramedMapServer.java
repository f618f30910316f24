/*
 * Handles configurable framed maps on the server, both item-frame entities and frames reached by
 * block position through FastItemFramesCompat. Sneak-using a framed map with the main hand sends
 * an open-settings packet; the client answers through handleUpdate or handleRotate. Those two
 * methods check spectator mode and an 8-block reach before changing anything, and entity frames
 * must also match their placement nonce. Entity frame settings live on the entity and reach
 * clients as sync payloads in three cases: when a player starts tracking the frame, when a client
 * registers the sync channel, and after each accepted update. Block frame settings are written
 * into the frame's item stack.
 */
package com.lanravex.map;

import com.lanravex.compat.FastItemFramesCompat;
import com.lanravex.network.Map3DPackets;
import com.lanravex.network.SyncFramedMapSettingsPayload;

import java.util.Optional;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class FramedMapServer {
    private FramedMapServer() {}

    /**
     * Registers the two interaction callbacks and the two sync triggers; without this call no
     * settings screen opens and clients never receive frame settings.
     */
    public static void init() {
        UseEntityCallback.EVENT.register(FramedMapServer::onUseEntity);
        UseBlockCallback.EVENT.register(FramedMapServer::onUseBlock);

        // Runs when a player starts tracking an entity; only frames holding a map, sent to clients
        // that can receive the channel, get a payload of entity id, nonce, 3D flag and start Y.
        EntityTrackingEvents.START_TRACKING.register((entity, watcher) -> {
            if (entity instanceof ItemFrame frame
                    && frame instanceof FramedMapSettings settings
                    && hasFramedMap(frame)
                    && ServerPlayNetworking.canSend(watcher, SyncFramedMapSettingsPayload.TYPE)) {
                ServerPlayNetworking.send(watcher, new SyncFramedMapSettingsPayload(
                    frame.getId(),
                    settings.maps3d$getPlacementNonce(),
                    settings.maps3d$isRendering3D(),
                    settings.maps3d$getStartY()));
            }
        });

        // Once the client registers the sync channel, send the settings of nearby framed maps.
        ClientboundPlayChannelEvents.REGISTER.register((handler, sender, server, channels) -> {
            // channels holds the ids the client has just registered, so any other registration is
            // ignored.
            if (!channels.contains(SyncFramedMapSettingsPayload.TYPE.id())) return;
            ServerPlayer player = handler.getPlayer();
            // The send runs as a task on the server at the current tick, so it checks again that
            // the player still exists and can receive the payload.
            server.schedule(new TickTask(server.getTickCount(), () -> {
                if (player.isRemoved() || !ServerPlayNetworking.canSend(player, SyncFramedMapSettingsPayload.TYPE)) return;
                // Only map-holding frames inside the player's bounding box grown by 128 blocks on
                // each side are synced here; frames further away are left to the tracking event.
                for (ItemFrame frame : player.level().getEntitiesOfClass(ItemFrame.class,
                        player.getBoundingBox().inflate(128.0), FramedMapServer::hasFramedMap)) {
                    if (frame instanceof FramedMapSettings settings) {
                        ServerPlayNetworking.send(player, new SyncFramedMapSettingsPayload(
                            frame.getId(),
                            settings.maps3d$getPlacementNonce(),
                            settings.maps3d$isRendering3D(),
                            settings.maps3d$getStartY()));
                    }
                }
            }));
        });
    }

    /**
     * Does nothing on the client side or for frames without FramedMapSettings; otherwise builds
     * one payload and sends it to each tracking player that can receive it.
     */
    public static void syncSettings(ItemFrame frame) {
        if (frame.level().isClientSide() || !(frame instanceof FramedMapSettings settings)) return;
        SyncFramedMapSettingsPayload payload = new SyncFramedMapSettingsPayload(
            frame.getId(),
            settings.maps3d$getPlacementNonce(),
            settings.maps3d$isRendering3D(),
            settings.maps3d$getStartY());
        for (ServerPlayer player : PlayerLookup.tracking(frame)) {
            if (ServerPlayNetworking.canSend(player, SyncFramedMapSettingsPayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    private static InteractionResult onUseEntity(Player player, Level level, InteractionHand hand,
                                                 Entity entity, EntityHitResult hitResult) {
        // The callback fires once per hand, so the off hand always passes; this keeps one click
        // from being handled twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!(entity instanceof ItemFrame frame) || !(frame instanceof FramedMapSettings settings)) {
            return InteractionResult.PASS;
        }
        // Frames without a map, spectators and frames whose settings are not configurable fall
        // through to the normal interaction.
        if (!hasFramedMap(frame) || player.isSpectator() || !settings.maps3d$isConfigurable()) {
            return InteractionResult.PASS;
        }

        if (player.isShiftKeyDown()) {
            // Both sides return SUCCESS so the normal frame interaction does not run, but only the
            // server sends the packet, with no block position and the frame's nonce to identify
            // it.
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
                Map3DPackets.sendOpenSettings(serverPlayer, frame.getId(), Optional.empty(), settings.maps3d$getPlacementNonce(),
                    settings.maps3d$isRendering3D(), settings.maps3d$getStartY());
            }
            return InteractionResult.SUCCESS;
        }

        // Non-sneaking right click remains vanilla so item-frame rotation still works normally.
        return InteractionResult.PASS;
    }


    private static InteractionResult onUseBlock(Player player, Level level, InteractionHand hand, BlockHitResult hitResult) {
        // Block-position frames open only on a sneaking main-hand use by a non-spectator.
        if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown() || player.isSpectator()) return InteractionResult.PASS;
        BlockPos pos = hitResult.getBlockPos();
        if (!FastItemFramesCompat.hasConfigurableFramedMap(level, pos)) return InteractionResult.PASS;
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            ItemStack frameItem = FastItemFramesCompat.getFrameItem(level, pos);
            // Settings come from the frame's item, with the server config's default 3D flag passed
            // along.
            FastItemFramesCompat.BlockSettings settings = FastItemFramesCompat.readSettings(frameItem, Map3DServerConfig.isDefault3D());
            // Entity id 0 and nonce 0 with a present position mark a block frame; handleUpdate and
            // handleRotate branch on the position before any nonce check.
            Map3DPackets.sendOpenSettings(serverPlayer, 0, Optional.of(pos.immutable()), 0L,
                settings.rendering3D(), settings.startY());
        }
        // Both results end the use, so placing or using a block against this position does not
        // also happen.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
    public static boolean hasFramedMap(ItemFrame frame) {
        // A frame counts as framed only when its item is non-empty and carries a MAP_ID component.
        return !frame.getItem().isEmpty() && frame.getItem().has(DataComponents.MAP_ID);
    }

    public static void handleUpdate(ServerPlayer player, int entityId, Optional<BlockPos> blockPos, long placementNonce,
                                    boolean rendering3D, int startY) {
        // Start Y outside -64..256 drops the whole request for both paths; for example 300 is
        // ignored and nothing changes.
        if (startY < FramedMapSettings.MIN_START_Y || startY > FramedMapSettings.MAX_START_Y) return;
        if (blockPos.isPresent()) {
            updateBlockFrameSettings(player, blockPos.get(), rendering3D, startY);
            return;
        }
        ItemFrame frame = validatedFrame(player, entityId, placementNonce);
        if (frame == null) return;
        FramedMapSettings settings = (FramedMapSettings) frame;
        settings.maps3d$setRendering3D(rendering3D);
        settings.maps3d$setStartY(startY);
        // Watchers get the new values at once; the sender gets them too if it is tracking the
        // frame.
        syncSettings(frame);
    }

    public static void handleRotate(ServerPlayer player, int entityId, Optional<BlockPos> blockPos, long placementNonce) {
        if (blockPos.isPresent()) {
            rotateBlockFrame(player, blockPos.get());
            return;
        }
        // Entity rotation passes the same nonce, reach and configurability checks as a settings
        // update.
        ItemFrame frame = validatedFrame(player, entityId, placementNonce);
        if (frame == null) return;

        // Mirror vanilla ItemFrame#rotate without changing item identity, our per-frame nonce, or settings.
        frame.playSound(frame.getRotateItemSound(), 1.0F, 1.0F);
        frame.setRotation(frame.getRotation() + 1);
        // The BLOCK_CHANGE game event is raised with the requesting player as its source.
        frame.gameEvent(GameEvent.BLOCK_CHANGE, player);
    }


    private static void updateBlockFrameSettings(ServerPlayer player, BlockPos pos, boolean rendering3D, int startY) {
        if (player.isSpectator()) return;
        // Squared distance from the block centre against 64 means an 8-block reach; an offset of 6
        // on X and 6 on Y gives 72, so the request is dropped.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 8.0 * 8.0) return;
        if (!FastItemFramesCompat.hasConfigurableFramedMap(player.level(), pos)) return;
        ItemStack frameItem = FastItemFramesCompat.getFrameItem(player.level(), pos);
        if (frameItem.isEmpty()) return;
        // Settings go into a copy of the frame's item, which then replaces the item at that
        // position, followed by markUpdated for the same position.
        ItemStack settingsStack = frameItem.copy();
        FastItemFramesCompat.writeSettings(settingsStack, rendering3D, startY);
        FastItemFramesCompat.setFrameItem(player.level(), pos, settingsStack);
        FastItemFramesCompat.markUpdated(player.level(), pos);
    }

    private static void rotateBlockFrame(ServerPlayer player, BlockPos pos) {
        if (player.isSpectator()) return;
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 8.0 * 8.0) return;
        if (!FastItemFramesCompat.hasConfigurableFramedMap(player.level(), pos)) return;
        // The rotate sound plays only when cycleRotation reports success; with a null player it
        // reaches everyone nearby, the requester included.
        if (FastItemFramesCompat.cycleRotation(player.level(), pos)) {
            player.level().playSound(null, pos, SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
    }

    /**
     * Returns null, so the caller does nothing, for spectators, a zero nonce, a missing or
     * non-frame entity, a frame that is not configurable, a nonce from a different placement, or a
     * frame more than 8 blocks away.
     */
    private static ItemFrame validatedFrame(ServerPlayer player, int entityId, long placementNonce) {
        if (player.isSpectator() || placementNonce == 0L) return null;
        Entity entity = player.level().getEntity(entityId);
        if (!(entity instanceof ItemFrame frame) || !(frame instanceof FramedMapSettings settings)) return null;
        if (!settings.maps3d$isConfigurable() || settings.maps3d$getPlacementNonce() != placementNonce) return null;
        if (player.distanceToSqr(frame) > 8.0 * 8.0) return null;
        return frame;
    }
}
