/*
 * Client-to-server request to rotate one framed map, naming it by entity id, an optional block
 * position and a placement nonce; the codec writes those three fields in declaration order and
 * rebuilds the record from them in the same order.
 */
package com.lanravex.network;

import com.lanravex.Maps3D;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RotateFramedMapPayload(
        int entityId,
        Optional<BlockPos> blockPos,
        long placementNonce
) implements CustomPacketPayload {
    public static final Type<RotateFramedMapPayload> TYPE = new Type<>(Maps3D.id("rotate_framed_map"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RotateFramedMapPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            RotateFramedMapPayload::entityId,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC),
            RotateFramedMapPayload::blockPos,
            ByteBufCodecs.VAR_LONG,
            RotateFramedMapPayload::placementNonce,
            RotateFramedMapPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
