// Stand-in for Fabric API's ClientPlayNetworking: client receivers, and payloads sent to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    public static java.util.Set<Identifier> receivers() {
        return java.util.Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.getConnection().isConnected()
                && ServerPlayNetworking.hasReceiver(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        if (!canSend(payload.type())) {
            throw new IllegalStateException("The server cannot receive " + payload.type().id());
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        CustomPacketPayload received = PayloadTypeRegistry.serverboundPlay().transmit(payload);
        connection.getConnection().serverbound().add(received);
        // The server handler runs at once inside this call, whereas Fabric API sends the payload
        // over the connection and runs the handler later on the receiving side.
        ServerPlayNetworking.deliver(connection.getConnection().player(), received);
    }

    /** Called by the server side of the connection with a payload that went through its codec. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new Context(Minecraft.getInstance()));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Holds only the client; Fabric API's context also gives the player and a response sender.
     */
    public record Context(Minecraft client) {
    }
}
