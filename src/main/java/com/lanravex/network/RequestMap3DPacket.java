/*
 * Sends a map id and the revision the client already holds to the server. There, handle forwards
 * both to Map3DServer.handleRequest for the sending player on the game thread.
 */
package com.lanravex.network;

import com.lanravex.map.Map3DServer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client requests Map3D data (with cache revision). */
public class RequestMap3DPacket {
    private final int mapId;
    private final long knownRevision;

    public RequestMap3DPacket(int mapId, long knownRevision) {
        this.mapId = mapId;
        this.knownRevision = knownRevision;
    }

    public static void encode(RequestMap3DPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mapId);
        // The revision is written after the id with m_130103_, and decode reads both back in the
        // same order with m_130242_ and m_130258_.
        buf.m_130103_(msg.knownRevision);
    }

    public static RequestMap3DPacket decode(FriendlyByteBuf buf) {
        return new RequestMap3DPacket(buf.m_130242_(), buf.m_130258_());
    }

    public static void handle(RequestMap3DPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender gives null when no server-side player sent the packet, and the request is
            // then ignored.
            if (player != null) {
                Map3DServer.handleRequest(player, msg.mapId, msg.knownRevision);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public int getMapId() {
        return mapId;
    }

    public long getKnownRevision() {
        return knownRevision;
    }
}
