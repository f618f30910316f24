/*
 * Pushes a framed map's 3D flag and start Y to the client, keyed by entity id and placement nonce.
 * handle applies them through Maps3DClient.syncFramedMapSettings on the client game thread. Unlike
 * the open and update packets, it carries no block position.
 */
package com.lanravex.network;

import com.lanravex.client.Maps3DClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncFramedMapSettingsPacket {
    private final int entityId;
    private final long placementNonce;
    private final boolean rendering3D;
    private final int startY;

    public SyncFramedMapSettingsPacket(int entityId, long placementNonce, boolean rendering3D, int startY) {
        this.entityId = entityId;
        this.placementNonce = placementNonce;
        this.rendering3D = rendering3D;
        this.startY = startY;
    }

    public static void encode(SyncFramedMapSettingsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeLong(msg.placementNonce);
        buf.writeBoolean(msg.rendering3D);
        buf.m_130130_(msg.startY);
    }

    public static SyncFramedMapSettingsPacket decode(FriendlyByteBuf buf) {
        // Left-to-right argument evaluation makes these four reads follow encode's order: id,
        // nonce, flag, then start Y. Reordering the constructor parameters would misread the
        // stream.
        return new SyncFramedMapSettingsPacket(buf.m_130242_(), buf.readLong(), buf.readBoolean(), buf.m_130242_());
    }

    public static void handle(SyncFramedMapSettingsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The call is reached only on the client dist. The packet is marked handled before the
        // queued work runs.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Maps3DClient.syncFramedMapSettings(msg.entityId, msg.placementNonce, msg.rendering3D, msg.startY)));
        ctx.get().setPacketHandled(true);
    }

    public int getEntityId() {
        return entityId;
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
