/*
 * Carries one map's revision number and compressed payload to the client, where handle passes them
 * to Maps3DClient.acceptMap3DData on the game thread. encode and decode must keep the same field
 * order: map id, revision, then the byte array.
 */
package com.lanravex.network;

import com.lanravex.client.Maps3DClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class Map3DDataPacket {
    /**
     * 32 * 1024 * 1024 = 33,554,432. decode passes this value to m_130101_ when it reads the byte
     * array.
     */
    public static final int MAX_COMPRESSED_BYTES = 32 * 1024 * 1024;

    private final int mapId;
    private final long revision;
    private final byte[] compressedData;

    public Map3DDataPacket(int mapId, long revision, byte[] compressedData) {
        this.mapId = mapId;
        this.revision = revision;
        this.compressedData = compressedData;
    }

    public static void encode(Map3DDataPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mapId);
        buf.m_130103_(msg.revision);
        buf.m_130087_(msg.compressedData);
    }

    public static Map3DDataPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the three reads happen in the order encode
        // wrote them.
        return new Map3DDataPacket(buf.m_130242_(), buf.m_130258_(), buf.m_130101_(MAX_COMPRESSED_BYTES));
    }

    public static void handle(Map3DDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested suppliers keep the Maps3DClient call to the client dist. The packet is marked
        // handled right away, before the queued work runs.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Maps3DClient.acceptMap3DData(msg.mapId, msg.revision, msg.compressedData)));
        ctx.get().setPacketHandled(true);
    }

    public int getMapId() {
        return mapId;
    }

    public long getRevision() {
        return revision;
    }

    public byte[] getCompressedData() {
        return compressedData;
    }
}
