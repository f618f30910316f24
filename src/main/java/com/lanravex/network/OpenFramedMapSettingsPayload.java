/*
 * Server-to-client message naming one framed map by entity id, an optional block position and a
 * placement nonce, together with its 3D-rendering flag and start Y. The codec writes varint,
 * optional position, varlong, boolean, varint in that order, and decoding feeds them back into the
 * constructor in the same order.
 */
package com.lanravex.network;

import com.lanravex.Maps3D;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenFramedMapSettingsPayload(
        int entityId,
        Optional<BlockPos> blockPos,
        long placementNonce,
        boolean rendering3D,
        int startY
) implements CustomPacketPayload {
    public static final Type<OpenFramedMapSettingsPayload> TYPE = new Type<>(Maps3D.id("open_framed_map_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenFramedMapSettingsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            OpenFramedMapSettingsPayload::entityId,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC),
            OpenFramedMapSettingsPayload::blockPos,
            ByteBufCodecs.VAR_LONG,
            OpenFramedMapSettingsPayload::placementNonce,
            ByteBufCodecs.BOOL,
            OpenFramedMapSettingsPayload::rendering3D,
            ByteBufCodecs.VAR_INT,
            OpenFramedMapSettingsPayload::startY,
            OpenFramedMapSettingsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
