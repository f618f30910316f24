/*
 * Tells the client to open the settings for a framed map, with the current 3D flag and start Y.
 * The map is named by entity id, an optional block position and a placement nonce. handle defers
 * the call to Maps3DClient.openFramedMapSettings on the client game thread. decode must read the
 * fields in exactly the order encode writes them.
 */
package com.lanravex.network;

import com.lanravex.client.Maps3DClient;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenFramedMapSettingsPacket {
    private final int entityId;
    private final Optional<BlockPos> blockPos;
    private final long placementNonce;
    private final boolean rendering3D;
    private final int startY;

    public OpenFramedMapSettingsPacket(int entityId, Optional<BlockPos> blockPos, long placementNonce, boolean rendering3D, int startY) {
        this.entityId = entityId;
        this.blockPos = blockPos;
        this.placementNonce = placementNonce;
        this.rendering3D = rendering3D;
        this.startY = startY;
    }

    public static void encode(OpenFramedMapSettingsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        // The presence flag goes first so decode knows whether a position follows. For an empty
        // Optional only false is written, and the nonce comes right after it.
        buf.writeBoolean(msg.blockPos.isPresent());
        msg.blockPos.ifPresent(buf::m_130064_);
        buf.writeLong(msg.placementNonce);
        buf.writeBoolean(msg.rendering3D);
        buf.m_130130_(msg.startY);
    }

    public static OpenFramedMapSettingsPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        // Reading the flag before the position keeps the stream aligned. True consumes a position
        // through m_130135_ and false consumes nothing, so the readLong below always lands on the
        // nonce.
        Optional<BlockPos> blockPos = buf.readBoolean() ? Optional.of(buf.m_130135_()) : Optional.empty();
        long placementNonce = buf.readLong();
        boolean rendering3D = buf.readBoolean();
        int startY = buf.m_130242_();
        return new OpenFramedMapSettingsPacket(entityId, blockPos, placementNonce, rendering3D, startY);
    }

    public static void handle(OpenFramedMapSettingsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested suppliers limit the Maps3DClient call to the client dist. setPacketHandled
        // below runs before the queued work does.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Maps3DClient.openFramedMapSettings(msg.entityId, msg.blockPos, msg.placementNonce, msg.rendering3D, msg.startY)));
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
