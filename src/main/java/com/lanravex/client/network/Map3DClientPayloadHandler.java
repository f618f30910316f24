/*
 * Client-side handling for the framed-map network payloads, plus a guarded send to the server.
 * Incoming open and sync payloads copy the 3D rendering flag, start Y and placement nonce onto a
 * locally resolved item frame that implements FramedMapSettings. An open payload also shows the
 * settings screen. Map data payloads are passed to the client map cache.
 */
package com.lanravex.client.network;

import com.lanravex.client.gui.FramedMapSettingsScreen;
import com.lanravex.client.map.Map3DClientCache;
import com.lanravex.compat.FastItemFramesCompat;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.network.Map3DDataPayload;
import com.lanravex.network.OpenFramedMapSettingsPayload;
import com.lanravex.network.SyncFramedMapSettingsPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.PacketDistributor;

public final class Map3DClientPayloadHandler {
    private Map3DClientPayloadHandler() {}

    public static void sendToServer(Channel<CustomPacketPayload> channel, CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Returns without sending when there is no connection or the server lacks this channel, so
        // the payload is dropped and the caller gets no signal.
        if (connection == null || !channel.isRemotePresent(connection.getConnection())) {
            return;
        }
        channel.send(payload, PacketDistributor.SERVER.noArg());
    }

    public static void handleOpenSettings(OpenFramedMapSettingsPayload payload) {
        if (Minecraft.getInstance().level != null) {
            // A present block position takes priority: the frame is looked up through the
            // FastItemFramesCompat resolver, and the entity id is used only when no position is
            // given.
            if (payload.blockPos().isPresent()) {
                ItemFrame frame = FastItemFramesCompat.resolveFramedMapFrame(
                    Minecraft.getInstance().level,
                    payload.blockPos().get()
                );
                if (frame instanceof FramedMapSettings settings) {
                    settings.maps3d$setRendering3D(payload.rendering3D());
                    settings.maps3d$setStartY(payload.startY());
                    settings.maps3d$setPlacementNonce(payload.placementNonce());
                }
            } else {
                Entity entity = Minecraft.getInstance().level.getEntity(payload.entityId());
                if (entity instanceof ItemFrame frame && frame instanceof FramedMapSettings settings) {
                    settings.maps3d$setRendering3D(payload.rendering3D());
                    settings.maps3d$setStartY(payload.startY());
                    settings.maps3d$setPlacementNonce(payload.placementNonce());
                }
            }
        }

        // The screen opens even when there is no level or no matching frame, built straight from
        // the payload's values.
        Minecraft.getInstance().gui.setScreen(new FramedMapSettingsScreen(
            payload.entityId(),
            payload.blockPos(),
            payload.placementNonce(),
            payload.rendering3D(),
            payload.startY()
        ));
    }

    public static void handleSyncSettings(SyncFramedMapSettingsPayload payload) {
        if (Minecraft.getInstance().level == null) {
            return;
        }

        // Unlike the open handler, sync resolves frames only by entity id, so a frame that cannot
        // be found by id is left unchanged.
        Entity entity = Minecraft.getInstance().level.getEntity(payload.entityId());
        if (entity instanceof ItemFrame frame && frame instanceof FramedMapSettings settings) {
            settings.maps3d$setRendering3D(payload.rendering3D());
            settings.maps3d$setStartY(payload.startY());
            settings.maps3d$setPlacementNonce(payload.placementNonce());
        }
    }

    public static void handleData(Map3DDataPayload payload) {
        // Hands the map id, revision and still-compressed bytes straight to the cache.
        Map3DClientCache.accept(payload.mapId(), payload.revision(), payload.compressedData());
    }
}
