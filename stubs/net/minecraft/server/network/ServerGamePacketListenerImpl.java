// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public Connection connection() {
        return connection;
    }

    public ServerPlayer getPlayer() {
        return connection.player();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }
}
