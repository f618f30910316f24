// Stand-in for Fabric API's channel events: REGISTER fires on the server when a client registers its channels.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ClientboundPlayChannelEvents {
    public static final Event<Register> REGISTER = new Event<>(listeners -> (handler, sender, server, channels) -> {
        for (Register listener : listeners) listener.onChannelRegister(handler, sender, server, channels);
    });

    private ClientboundPlayChannelEvents() {
    }

    @FunctionalInterface
    public interface Register {
        void onChannelRegister(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server,
                               List<Identifier> channels);
    }
}
