// Stand-in for Forge's Channel: a channel whose messages go to a target, when the other side has it. Nothing
// registers one on Fabric.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;

public final class Channel<T> {
    private final boolean remotePresent;
    private final List<T> sent = new ArrayList<>();

    public Channel(boolean remotePresent) {
        this.remotePresent = remotePresent;
    }

    public boolean isRemotePresent(Connection connection) {
        return remotePresent && connection.isConnected();
    }

    public void send(T message, PacketDistributor.PacketTarget target) {
        sent.add(message);
    }
}
