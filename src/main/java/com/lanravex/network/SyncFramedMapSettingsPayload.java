/*
 * Server-to-client snapshot of one framed map's settings, keyed by entity id and placement nonce,
 * and unlike the open, rotate and update payloads it has no block position field. The codec writes
 * varint, varlong, boolean, varint in field order.
 */
package com.lanravex.network;

import com.lanravex.Maps3D;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SyncFramedMapSettingsPayload(
        int entityId,
        long placementNonce,
        boolean rendering3D,
        int startY
) implements CustomPacketPayload {
    public static final Type<SyncFramedMapSettingsPayload> TYPE = new Type<>(Maps3D.id("sync_framed_map_settings"));
    /**
     * The pairs must follow the constructor's parameter order; startY goes as a varint, so 0 to
     * 127 takes one byte but any negative Y takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncFramedMapSettingsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            SyncFramedMapSettingsPayload::entityId,
            ByteBufCodecs.VAR_LONG,
            SyncFramedMapSettingsPayload::placementNonce,
            ByteBufCodecs.BOOL,
            SyncFramedMapSettingsPayload::rendering3D,
            ByteBufCodecs.VAR_INT,
            SyncFramedMapSettingsPayload::startY,
            SyncFramedMapSettingsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
