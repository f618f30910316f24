// Stand-in for Minecraft's Connection: the in-process link between the client and one server player.
package net.minecraft.network;

import net.minecraft.server.level.ServerPlayer;

public final class Connection {
    private final ServerPlayer player;
    private boolean connected = true;

    public Connection(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer player() {
        return player;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
