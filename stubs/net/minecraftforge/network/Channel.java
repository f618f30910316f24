// Stand-in for Forge's Channel: a named channel whose messages go to a target. Nothing registers one on Fabric.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;

public final class Channel<T> {
    private final List<T> sent = new ArrayList<>();
    private boolean remotePresent;

    public void setRemotePresent(boolean remotePresent) {
        this.remotePresent = remotePresent;
    }

    public boolean isRemotePresent(Connection connection) {
        return remotePresent && connection.isConnected();
    }

    public void send(T message, PacketDistributor.PacketTarget target) {
        sent.add(message);
    }

    public List<T> sent() {
        return List.copyOf(sent);
    }
}
