/*
 * Drives a running game through a save, a restart and a damaged save file, then checks the
 * saved-data codec directly against byte-level damage. The first test captures a volume for a held
 * map, reopens the same world name and compares revision, readiness and colours. It then rewrites
 * the saved file with one volume damaged, and checks that the volume is gone yet is captured again
 * once the map is held. The second test encodes two volumes to the raw Data bytes, damages one
 * copy per case through assertEmpty, and decodes each copy.
 */
package com.lanravex.example;

import static com.lanravex.example.Example.tickUntil;
import static com.lanravex.example.Example.volume;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanravex.map.Map3DSavedData;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Volumes are saved with the world and come back; corrupt data is logged and dropped. */
class PersistenceTest extends GameTest {
    @Test
    void volumeComesBackAfterRestartAndCorruptDataIsDropped() throws Exception {
        MinecraftServer server = world("persist");
        Landscape.build(server.overworld());
        int mapId = holdMap(server, server.createMap(0, 0, 0, Level.OVERWORLD, false), EquipmentSlot.MAINHAND);
        // The result is ignored here; the last call of the test compares its result with the same
        // 400 limit to prove readiness came in time.
        tickUntil(minecraft, () -> isReady(server, mapId), 400);
        // Colours and revision are taken before disconnecting, so the reopened world has something
        // to be compared against.
        byte[] colors = volume(server, mapId).copyColors();
        long revision = volume(server, mapId).revision();
        minecraft.disconnect();

        MinecraftServer restarted = world("persist");
        // These checks run right after the world is reopened, with no tickUntil call first.
        assertEquals(revision, volume(restarted, mapId).revision());
        assertTrue(volume(restarted, mapId).isReady());
        assertTrue(java.util.Arrays.equals(colors, volume(restarted, mapId).copyColors()));
        minecraft.disconnect();

        // The file is found by the maps3d namespace and Map3DSavedData.FILE_ID.
        Path file = restarted.getDataStorage().fileOf(Identifier.fromNamespaceAndPath("maps3d", Map3DSavedData.FILE_ID));
        Files.write(file, corruptVolume(Files.readAllBytes(file)));
        MinecraftServer afterCorruption = world("persist");
        // The damaged entry is dropped and the world still loads, so the map has no volume.
        assertNull(volume(afterCorruption, mapId));
        Landscape.build(afterCorruption.overworld());
        // mapStack(mapId) hands out the same map id again, so readiness below refers to a fresh
        // capture of that id.
        holdMap(afterCorruption, afterCorruption.mapStack(mapId), EquipmentSlot.MAINHAND);
        assertTrue(tickUntil(minecraft, () -> isReady(afterCorruption, mapId), 400) < 400);
    }

    @Test
    void savedDataRefusesBrokenContainersAndDropsOnlyCorruptVolumes() {
        Map3DSavedData data = new Map3DSavedData();
        // Two volumes, ids 1 and 2, so the last check can tell a partial decode from an
        // all-or-nothing one.
        data.getOrCreate(1, 0, 0, (byte) 0, 0, 16);
        data.getOrCreate(2, 128, 0, (byte) 0, 0, 16);
        byte[] good = bytes(data);
        assertNotNull(decode(good).get(1));

        // Each case must lose both volumes, so the whole container is refused. The cases are a
        // flipped bit, a changed byte, ints of -1, ints one past 65,536 and one past 32 MiB, and
        // data one byte short.
        assertEmpty(good, b -> b[0] ^= 1);
        assertEmpty(good, b -> b[7] = 2);
        assertEmpty(good, b -> putInt(b, 8, -1));
        assertEmpty(good, b -> putInt(b, 8, 65_537));
        assertEmpty(good, b -> putInt(b, 16, -1));
        assertEmpty(good, b -> putInt(b, 16, 32 * 1024 * 1024 + 1));
        assertEmpty(java.util.Arrays.copyOf(good, good.length - 1), b -> { });

        // Damage confined to one volume leaves the container readable, and exactly one of the two
        // ids survives.
        Map3DSavedData partial = decode(corruptVolume(good.clone()));
        assertEquals(1, (partial.get(1) == null ? 0 : 1) + (partial.get(2) == null ? 0 : 1));
    }

    /**
     * Works on a clone, so the good bytes stay intact for the next case.
     */
    private static void assertEmpty(byte[] good, Consumer<byte[]> damage) {
        byte[] broken = good.clone();
        damage.accept(broken);
        Map3DSavedData decoded = decode(broken);
        assertNull(decoded.get(1));
        assertNull(decoded.get(2));
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        ByteBuffer.wrap(bytes).putInt(offset, value);
    }

    @SuppressWarnings("unchecked")
    private static byte[] bytes(Map3DSavedData data) {
        // The codec encodes to a map whose "Data" entry is a ByteBuffer, and its remaining bytes
        // are copied out.
        ByteBuffer buffer = (ByteBuffer) ((Map<String, Object>) Map3DSavedData.CODEC.encode(data)).get("Data");
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private static Map3DSavedData decode(byte[] bytes) {
        // Wraps the bytes back into the same one-key map shape that the codec produced.
        return Map3DSavedData.CODEC.decode(Map.of("Data", ByteBuffer.wrap(bytes)));
    }
}
