/*
 * Client-to-server request for one map's 3D data, sent with the revision the client already knows
 * and encoded as a varint id followed by a varlong revision.
 */
package com.lanravex.network;

import com.lanravex.Maps3D;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestMap3DPayload(int mapId, long knownRevision) implements CustomPacketPayload {
    public static final Type<RequestMap3DPayload> TYPE = new Type<>(Maps3D.id("request_map_3d"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMap3DPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            RequestMap3DPayload::mapId,
            ByteBufCodecs.VAR_LONG,
            RequestMap3DPayload::knownRevision,
            RequestMap3DPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
