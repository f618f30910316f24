// Stand-in for Forge's Channel: a channel to the other side, when it has it. Nothing registers one on Fabric, so
// nothing is sent through one here.
package net.minecraftforge.network;

import net.minecraft.network.Connection;

public final class Channel<T> {
    private final boolean remotePresent;

    public Channel(boolean remotePresent) {
        this.remotePresent = remotePresent;
    }

    public boolean isRemotePresent(Connection connection) {
        return remotePresent && connection.isConnected();
    }

    public void send(T message, PacketDistributor.PacketTarget target) {
        throw new UnsupportedOperationException("No Forge channel is registered on Fabric");
    }
}
