/*
 * Asks the server to rotate a framed map identified by entity id, an optional block position and a
 * placement nonce. handle runs FramedMapServer.handleRotate for the sending player on the game
 * thread. On the wire the order is id, presence flag, optional position, then nonce.
 */
package com.lanravex.network;

import com.lanravex.map.FramedMapServer;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RotateFramedMapPacket {
    private final int entityId;
    private final Optional<BlockPos> blockPos;
    private final long placementNonce;

    public RotateFramedMapPacket(int entityId, Optional<BlockPos> blockPos, long placementNonce) {
        this.entityId = entityId;
        this.blockPos = blockPos;
        this.placementNonce = placementNonce;
    }

    public static void encode(RotateFramedMapPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        // With a position present, the flag is true and the position follows it. With
        // Optional.empty() only false is written, so decode must check the flag before reading a
        // position.
        buf.writeBoolean(msg.blockPos.isPresent());
        msg.blockPos.ifPresent(buf::m_130064_);
        buf.writeLong(msg.placementNonce);
    }

    public static RotateFramedMapPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        Optional<BlockPos> blockPos = buf.readBoolean() ? Optional.of(buf.m_130135_()) : Optional.empty();
        long placementNonce = buf.readLong();
        return new RotateFramedMapPacket(entityId, blockPos, placementNonce);
    }

    public static void handle(RotateFramedMapPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no one to act for, so the rotation is skipped.
            if (player != null) {
                FramedMapServer.handleRotate(player, msg.entityId, msg.blockPos, msg.placementNonce);
            }
        });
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
}
