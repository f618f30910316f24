// Stand-in for Fabric API's ServerPlayNetworking: server receivers, and payloads sent to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.isConnected()
                && ClientPlayNetworking.hasReceiver(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!canSend(player, payload.type())) {
            throw new IllegalStateException("The client cannot receive " + payload.type().id());
        }
        CustomPacketPayload received = PayloadTypeRegistry.clientboundPlay().transmit(payload);
        player.connection.connection().clientbound().add(received);
        // The client handler runs at once inside this call, rather than after the payload crosses
        // a connection as in Fabric API.
        ClientPlayNetworking.deliver(received);
    }

    /** Called by the client side of the connection with a payload that went through its codec. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new Context(player.level().getServer(), player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Has no response sender, unlike Fabric API's context.
     */
    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
