/*
 * Client-to-server edit of one framed map's settings: the target is named by entity id, optional
 * block position and placement nonce, and the new values are the 3D-rendering flag and a start Y.
 * Its fields and codec match OpenFramedMapSettingsPayload one for one, so values received in that
 * payload can be sent back here as they are.
 */
package com.lanravex.network;

import com.lanravex.Maps3D;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UpdateFramedMapSettingsPayload(
        int entityId,
        Optional<BlockPos> blockPos,
        long placementNonce,
        boolean rendering3D,
        int startY
) implements CustomPacketPayload {
    public static final Type<UpdateFramedMapSettingsPayload> TYPE = new Type<>(Maps3D.id("update_framed_map_settings"));
    /**
     * Decoding passes the fields to the canonical constructor in the order listed here, so
     * reordering the record's components means reordering these pairs too.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateFramedMapSettingsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            UpdateFramedMapSettingsPayload::entityId,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC),
            UpdateFramedMapSettingsPayload::blockPos,
            ByteBufCodecs.VAR_LONG,
            UpdateFramedMapSettingsPayload::placementNonce,
            ByteBufCodecs.BOOL,
            UpdateFramedMapSettingsPayload::rendering3D,
            ByteBufCodecs.VAR_INT,
            UpdateFramedMapSettingsPayload::startY,
            UpdateFramedMapSettingsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
