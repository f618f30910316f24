// Stand-in for Minecraft's Connection: the in-process link between the client and one server player, with the
// payloads that went each way.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class Connection {
    private final ServerPlayer player;
    private final List<CustomPacketPayload> clientbound = new ArrayList<>();
    private final List<CustomPacketPayload> serverbound = new ArrayList<>();
    private boolean connected = true;

    public Connection(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Payloads the client received, in order. */
    public List<CustomPacketPayload> clientbound() {
        return clientbound;
    }

    /** Payloads the server received, in order. */
    public List<CustomPacketPayload> serverbound() {
        return serverbound;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
