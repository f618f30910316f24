/*
 * Wires up the mod's custom payloads: registerCommon registers codecs for three serverbound and
 * three clientbound types and attaches receivers for the three serverbound ones, while each send
 * method wraps one payload construction behind a canSend check. Map requests, rotations and
 * settings edits flow from client to server and are handed to Map3DServer or FramedMapServer, and
 * map data and the settings screen flow back to a given player. registerCommon has to run before
 * any send or receive, since the types and codecs exist only once it has.
 */
package com.lanravex.network;

import com.lanravex.map.FramedMapServer;
import com.lanravex.map.Map3DServer;

import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class Map3DPackets {
    private Map3DPackets() {
    }

    /**
     * Types and codecs go in first, so each receiver registered below names a type already
     * registered here.
     */
    public static void registerCommon() {
        PayloadTypeRegistry.serverboundPlay().register(RequestMap3DPayload.TYPE, RequestMap3DPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateFramedMapSettingsPayload.TYPE, UpdateFramedMapSettingsPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RotateFramedMapPayload.TYPE, RotateFramedMapPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenFramedMapSettingsPayload.TYPE, OpenFramedMapSettingsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Map3DDataPayload.TYPE, Map3DDataPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SyncFramedMapSettingsPayload.TYPE, SyncFramedMapSettingsPayload.CODEC);

        // Each receiver hands the sending player and the payload's fields to a server-side handler
        // through server().execute, so the handler runs as a task queued on the server rather than
        // inside the packet callback.
        ServerPlayNetworking.registerGlobalReceiver(RequestMap3DPayload.TYPE, (payload, context) -> context.server().execute(
                () -> Map3DServer.handleRequest(context.player(), payload.mapId(), payload.knownRevision())
        ));
        // Fields are forwarded unchanged; this class does no checking of entityId, blockPos or
        // startY before the handler sees them.
        ServerPlayNetworking.registerGlobalReceiver(UpdateFramedMapSettingsPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FramedMapServer.handleUpdate(
                        context.player(),
                        payload.entityId(),
                        payload.blockPos(),
                        payload.placementNonce(),
                        payload.rendering3D(),
                        payload.startY()
                )
        ));
        ServerPlayNetworking.registerGlobalReceiver(RotateFramedMapPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FramedMapServer.handleRotate(context.player(), payload.entityId(), payload.blockPos(), payload.placementNonce())
        ));
    }

    /**
     * Client-side senders: each quietly drops the packet when the server has not declared it can
     * receive that type, as with a server lacking this mod.
     */
    public static void sendRotate(int entityId, Optional<BlockPos> blockPos, long placementNonce) {
        if (ClientPlayNetworking.canSend(RotateFramedMapPayload.TYPE)) {
            ClientPlayNetworking.send(new RotateFramedMapPayload(entityId, blockPos, placementNonce));
        }
    }

    public static void sendUpdateSettings(int entityId, Optional<BlockPos> blockPos, long placementNonce, boolean rendering3D, int startY) {
        if (ClientPlayNetworking.canSend(UpdateFramedMapSettingsPayload.TYPE)) {
            ClientPlayNetworking.send(new UpdateFramedMapSettingsPayload(entityId, blockPos, placementNonce, rendering3D, startY));
        }
    }

    /**
     * knownRevision is the revision the client already holds, passed on with the map id to
     * Map3DServer.handleRequest.
     */
    public static void sendRequest(int mapId, long knownRevision) {
        if (ClientPlayNetworking.canSend(RequestMap3DPayload.TYPE)) {
            ClientPlayNetworking.send(new RequestMap3DPayload(mapId, knownRevision));
        }
    }

    /**
     * Server-side senders take the target player and likewise skip players whose client cannot
     * receive the type; compressedData goes into the payload untouched, and the size cap applies
     * only in the codec.
     */
    public static void sendData(ServerPlayer player, int mapId, long revision, byte[] compressedData) {
        if (ServerPlayNetworking.canSend(player, Map3DDataPayload.TYPE)) {
            ServerPlayNetworking.send(player, new Map3DDataPayload(mapId, revision, compressedData));
        }
    }

    /**
     * Takes the same five fields as UpdateFramedMapSettingsPayload and sends them to one player.
     */
    public static void sendOpenSettings(ServerPlayer player, int entityId, Optional<BlockPos> blockPos, long placementNonce, boolean rendering3D, int startY) {
        if (ServerPlayNetworking.canSend(player, OpenFramedMapSettingsPayload.TYPE)) {
            ServerPlayNetworking.send(player, new OpenFramedMapSettingsPayload(entityId, blockPos, placementNonce, rendering3D, startY));
        }
    }
}
