/*
 * Checks Map3DVolume's compressed snapshot. A volume captured from one stone block with water
 * above it must survive compressedSnapshot and fromCompressed with its placement, revision,
 * colours and per-cell flags intact. Hand-written deflated streams with a bad magic, version,
 * height, colour count or truncated colours must each be refused with an IOException whose message
 * names the reason.
 */
package com.lanravex.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The compressed volume format: a captured volume comes back whole, and broken data is refused. */
class Map3DVolumeFormatTest {
    /**
     * The first int every stream must carry; any other first int is refused as a bad magic.
     */
    private static final int MAGIC = 0x33444D50;

    @Test
    void capturedVolumeRoundTripsThroughTheCompressedFormat(@TempDir Path world) throws IOException {
        ServerLevel level = new MinecraftServer(world).addLevel(Level.OVERWORLD, -64, 384);
        // With the map centred on 0, 0 at scale 0, block x and z -64 fall in cell 0, the only one
        // marked explored.
        level.setBlock(new BlockPos(-64, 10, -64), Blocks.STONE, 3);
        level.setBlock(new BlockPos(-64, 11, -64), Blocks.WATER, 3);
        Map3DVolume volume = Map3DVolume.create(0, 0, (byte) 0, -64, 384);
        byte[] explored = new byte[128 * 128];
        explored[0] = 1;
        assertTrue(volume.beginCapturePass(explored, true));
        // Each batch gets a deadline one millisecond ahead, and the loop repeats until the pass
        // completes.
        while (!volume.captureBatch(level, System.nanoTime() + 1_000_000L).complete()) {
        }

        Map3DVolume copy = Map3DVolume.fromCompressed(volume.compressedSnapshot());

        assertTrue(copy.isReady());
        assertEquals(volume.revision(), copy.revision());
        assertTrue(copy.matches(0, 0, (byte) 0, -64, 384));
        assertArrayEquals(volume.copyColors(), copy.copyColors());
        // Indices count from min Y -64: stone at y 10 is index 74, water at y 11 is 75, and 76 is
        // empty with colour 0.
        assertTrue(copy.isOccluder(0, 0, 74));
        assertTrue(copy.isFluid(0, 0, 75));
        assertFalse(copy.isFluid(0, 0, 74));
        assertEquals(0, copy.color(0, 0, 76));
    }

    @Test
    void brokenDataIsRefused() {
        assertRefused("magic", out -> out.writeInt(0x12345678));
        assertRefused("version", out -> {
            out.writeInt(MAGIC);
            // The header helper writes version 4, which gets past this check, so 5 must be the
            // cause of the refusal.
            out.writeInt(5);
        });
        // Heights of 0 and 1025 are refused, while 16 gets past to the colour count.
        assertRefused("height", out -> header(out, 0));
        assertRefused("height", out -> header(out, 1025));
        assertRefused("color count", out -> {
            header(out, 16);
            // For height 16 the count must be 128 * 128 * 16 = 262,144, so one less is refused.
            out.writeInt(128 * 128 * 16 - 1);
        });
        assertRefused("Truncated", out -> {
            header(out, 16);
            // The count is right but only 100 colour bytes follow, so the stream ends early.
            out.writeInt(128 * 128 * 16);
            out.write(new byte[100]);
        });
    }

    /**
     * The values after the version follow the first test's create arguments (0, 0, byte 0, min Y
     * -64, a height), then a long 1.
     */
    private static void header(DataOutputStream out, int height) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(4);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(-64);
        out.writeInt(height);
        out.writeLong(1L);
    }

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private static void assertRefused(String reason, Writer writer) {
        IOException refused = assertThrows(IOException.class, () -> Map3DVolume.fromCompressed(deflate(writer)));
        // On a failure, the whole exception is shown, not just the missing reason.
        assertTrue(refused.getMessage().contains(reason), refused.toString());
    }

    private static byte[] deflate(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate, so toByteArray holds the complete compressed
        // output.
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            writer.write(out);
        }
        return bytes.toByteArray();
    }
}
