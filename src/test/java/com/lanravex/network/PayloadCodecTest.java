/*
 * Round-trips payloads through their stream codecs on an unpooled Netty buffer.
 * UpdateFramedMapSettingsPayload is checked with and without a block position and with negative
 * values. Map3DDataPayload's compressed data must not pass MAX_COMPRESSED_BYTES, whether when
 * encoding or when a decoded length claims more.
 */
package com.lanravex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The payload codecs: what they carry comes back, and volumes past the size limit are refused. */
class PayloadCodecTest {
    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void settingsPayloadsCarryAnOptionalPositionAndNegativeValues() {
        UpdateFramedMapSettingsPayload entity = new UpdateFramedMapSettingsPayload(7, Optional.empty(), -3L, false, -64);
        UpdateFramedMapSettingsPayload block = new UpdateFramedMapSettingsPayload(0, Optional.of(new BlockPos(-5, -60, 300)),
                0L, true, 256);
        for (UpdateFramedMapSettingsPayload payload : new UpdateFramedMapSettingsPayload[] {entity, block}) {
            RegistryFriendlyByteBuf buf = buffer();
            UpdateFramedMapSettingsPayload.CODEC.encode(buf, payload);
            assertEquals(payload, UpdateFramedMapSettingsPayload.CODEC.decode(buf));
            // No bytes left over shows that decode read exactly what encode wrote.
            assertEquals(0, buf.readableBytes());
        }
    }

    @Test
    void volumeDataIsLimitedTo32MiB() {
        RegistryFriendlyByteBuf buf = buffer();
        Map3DDataPayload.CODEC.encode(buf, new Map3DDataPayload(3, 9L, new byte[] {1, 2, 3}));
        Map3DDataPayload decoded = Map3DDataPayload.CODEC.decode(buf);
        assertEquals(9L, decoded.revision());
        assertArrayEquals(new byte[] {1, 2, 3}, decoded.compressedData());

        byte[] tooLarge = new byte[Map3DDataPayload.MAX_COMPRESSED_BYTES + 1];
        assertThrows(IllegalArgumentException.class,
                () -> Map3DDataPayload.CODEC.encode(buffer(), new Map3DDataPayload(3, 9L, tooLarge)));
        // The length claims one byte past the limit, but no data follows. An
        // IllegalArgumentException, rather than a read past the end, shows that the claimed length
        // is checked before any data is read.
        RegistryFriendlyByteBuf claimed = buffer();
        claimed.writeVarInt(3);
        claimed.writeVarLong(9L);
        claimed.writeVarInt(Map3DDataPayload.MAX_COMPRESSED_BYTES + 1);
        assertThrows(IllegalArgumentException.class, () -> Map3DDataPayload.CODEC.decode(claimed));
    }
}
