/*
 * Sends a player's edited framed-map settings to the server. There, handle passes the entity id,
 * optional position, placement nonce, 3D flag and start Y to FramedMapServer.handleUpdate on the
 * game thread. Its wire layout matches OpenFramedMapSettingsPacket field for field, so the two
 * encoders and decoders line up the same way.
 */
package com.lanravex.network;

import com.lanravex.map.FramedMapServer;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class UpdateFramedMapSettingsPacket {
    private final int entityId;
    private final Optional<BlockPos> blockPos;
    private final long placementNonce;
    private final boolean rendering3D;
    private final int startY;

    public UpdateFramedMapSettingsPacket(int entityId, Optional<BlockPos> blockPos, long placementNonce, boolean rendering3D, int startY) {
        this.entityId = entityId;
        this.blockPos = blockPos;
        this.placementNonce = placementNonce;
        this.rendering3D = rendering3D;
        this.startY = startY;
    }

    public static void encode(UpdateFramedMapSettingsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        // Flag, then position. For an empty Optional just false is written, which moves the nonce
        // up to sit directly after the flag.
        buf.writeBoolean(msg.blockPos.isPresent());
        msg.blockPos.ifPresent(buf::m_130064_);
        buf.writeLong(msg.placementNonce);
        buf.writeBoolean(msg.rendering3D);
        buf.m_130130_(msg.startY);
    }

    public static UpdateFramedMapSettingsPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        // The flag must be read before the position so that the following readLong, readBoolean
        // and m_130242_ calls line up with what encode wrote.
        Optional<BlockPos> blockPos = buf.readBoolean() ? Optional.of(buf.m_130135_()) : Optional.empty();
        long placementNonce = buf.readLong();
        boolean rendering3D = buf.readBoolean();
        int startY = buf.m_130242_();
        return new UpdateFramedMapSettingsPacket(entityId, blockPos, placementNonce, rendering3D, startY);
    }

    public static void handle(UpdateFramedMapSettingsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Packets with no sending player are ignored and never reach FramedMapServer.
            if (player != null) {
                FramedMapServer.handleUpdate(player, msg.entityId, msg.blockPos, msg.placementNonce, msg.rendering3D, msg.startY);
            }
        });
        // The packet is marked handled at once, while handleUpdate runs later from the enqueued
        // task.
        ctx.get().setPacketHandled(true);
    }

    public int getEntityId() {
        return entityId;
    }

    public Optional<BlockPos> getBlockPos() {
        return blockPos;
    }

    public long getPlacementNonce() {
        return placementNonce;
    }

    public boolean isRendering3D() {
        return rendering3D;
    }

    public int getStartY() {
        return startY;
    }
}
