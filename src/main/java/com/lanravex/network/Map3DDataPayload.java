/*
 * Carries one map's compressed 3D data from server to client, tagged with its map id and a
 * revision number; the codec writes the id as a varint, the revision as a varlong, then the
 * length-prefixed byte array.
 */
package com.lanravex.network;

import com.lanravex.Maps3D;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record Map3DDataPayload(int mapId, long revision, byte[] compressedData) implements CustomPacketPayload {
    /**
     * Cap handed to the byte-array codec: 32 * 1024 * 1024 = 33,554,432 bytes, and a longer array
     * fails to decode.
     */
    public static final int MAX_COMPRESSED_BYTES = 32 * 1024 * 1024;
    public static final Type<Map3DDataPayload> TYPE = new Type<>(Maps3D.id("map_3d_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Map3DDataPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            Map3DDataPayload::mapId,
            ByteBufCodecs.VAR_LONG,
            Map3DDataPayload::revision,
            ByteBufCodecs.byteArray(MAX_COMPRESSED_BYTES),
            Map3DDataPayload::compressedData,
            Map3DDataPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
