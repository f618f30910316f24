package com.lanravex.client.network;

import com.lanravex.client.gui.FramedMapSettingsScreen;
import com.lanravex.client.map.Map3DClientCache;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.network.Map3DDataPayload;
import com.lanravex.network.OpenFramedMapSettingsPayload;
import com.lanravex.network.SyncFramedMapSettingsPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.world.entity.decoration.ItemFrame;

public final class Map3DClientPackets {
    private Map3DClientPackets() {
    }

    public static void registerClient() {
        ClientPlayNetworking.registerGlobalReceiver(Map3DDataPayload.TYPE, (payload, context) ->
            context.client().execute(() -> Map3DClientCache.accept(payload.mapId(), payload.revision(), payload.compressedData())));
        ClientPlayNetworking.registerGlobalReceiver(OpenFramedMapSettingsPayload.TYPE, (payload, context) ->
            context.client().execute(() -> {
                // Update local render state immediately from server response
                if (context.client().level != null) {
                    var entity = context.client().level.getEntity(payload.entityId());
                    if (entity instanceof ItemFrame frame && frame instanceof FramedMapSettings settings) {
                        settings.maps3d$setRendering3D(payload.rendering3D());
                        settings.maps3d$setStartY(payload.startY());
                        settings.maps3d$setPlacementNonce(payload.placementNonce());
                    }
                }
                context.client().gui.setScreen(new FramedMapSettingsScreen(
                    payload.entityId(),
                    payload.blockPos(),
                    payload.placementNonce(),
                    payload.rendering3D(),
                    payload.startY()
                ));
            }));
        ClientPlayNetworking.registerGlobalReceiver(SyncFramedMapSettingsPayload.TYPE, (payload, context) ->
            context.client().execute(() -> {
                if (context.client().level != null) {
                    var entity = context.client().level.getEntity(payload.entityId());
                    if (entity instanceof ItemFrame frame && frame instanceof FramedMapSettings settings) {
                        settings.maps3d$setRendering3D(payload.rendering3D());
                        settings.maps3d$setStartY(payload.startY());
                        settings.maps3d$setPlacementNonce(payload.placementNonce());
                    }
                }
            }));
    }
}
