/*
 * Registers client receivers for three payload types: map data, opening the framed-map settings,
 * and syncing those settings.
 */
package com.lanravex.client.network;

import com.lanravex.network.Map3DDataPayload;
import com.lanravex.network.OpenFramedMapSettingsPayload;
import com.lanravex.network.SyncFramedMapSettingsPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class Map3DClientPackets {
    private Map3DClientPackets() {
    }

    public static void registerClient() {
        // Each receiver queues its handler on the client through execute instead of running the
        // handler inline.
        ClientPlayNetworking.registerGlobalReceiver(Map3DDataPayload.TYPE, (payload, context) ->
            context.client().execute(() -> Map3DClientPayloadHandler.handleData(payload)));
        ClientPlayNetworking.registerGlobalReceiver(OpenFramedMapSettingsPayload.TYPE, (payload, context) ->
            context.client().execute(() -> Map3DClientPayloadHandler.handleOpenSettings(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SyncFramedMapSettingsPayload.TYPE, (payload, context) ->
            context.client().execute(() -> Map3DClientPayloadHandler.handleSyncSettings(payload)));
    }
}
