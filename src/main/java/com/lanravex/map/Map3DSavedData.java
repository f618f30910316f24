/*
 * Keeps the 3D volume of each map id and saves all of them as one binary blob inside a single
 * codec field. The blob starts with a magic int, a format version and an entry count, followed by
 * each map id, its compressed length and its compressed bytes. On load, a single bad entry is
 * skipped, but a bad header or broken framing discards everything. getOrCreate swaps in a fresh
 * volume whenever the stored one no longer matches the map's bounds.
 */
package com.lanravex.map;

import com.lanravex.Maps3D;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class Map3DSavedData extends SavedData {
    public static final String FILE_ID = "maps3d_volumes";

    /**
     * Magic and version are written first and checked first on load; a mismatch drops all saved
     * volumes.
     */
    private static final int MAGIC = 0x33445344;
    private static final int FORMAT_VERSION = 1;
    /**
     * Upper bound on the entry count accepted on load.
     */
    private static final int MAX_MAPS = 65_536;

    /**
     * The whole store round-trips through one byte-buffer field named "Data", using saveToBuffer
     * for encoding and loadFromBuffer for decoding.
     */
    public static final Codec<Map3DSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.BYTE_BUFFER.fieldOf("Data").forGetter(Map3DSavedData::saveToBuffer)
    ).apply(instance, Map3DSavedData::loadFromBuffer));

    /**
     * With no saved file, the no-argument constructor supplies an empty store.
     */
    public static final SavedDataType<Map3DSavedData> TYPE = new SavedDataType<>(
        Maps3D.id(FILE_ID),
        Map3DSavedData::new,
        CODEC,
        DataFixTypes.SAVED_DATA_MAP_DATA
    );

    private final Map<Integer, Map3DVolume> volumes = new HashMap<>();

    private ByteBuffer saveToBuffer() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeInt(MAGIC);
                output.writeInt(FORMAT_VERSION);
                // The count is written before the entries so the loader knows how many records to
                // read.
                output.writeInt(volumes.size());
                for (Map.Entry<Integer, Map3DVolume> entry : volumes.entrySet()) {
                    byte[] compressed = entry.getValue().compressedSnapshot();
                    output.writeInt(entry.getKey());
                    // Each entry is prefixed with its length so the reader can take exactly that
                    // many bytes.
                    output.writeInt(compressed.length);
                    output.write(compressed);
                }
            }
            return ByteBuffer.wrap(bytes.toByteArray());
        } catch (IOException exception) {
            // The codec getter cannot throw a checked exception, so an IOException becomes an
            // unchecked one.
            throw new IllegalStateException("Could not encode 3D map saved data", exception);
        }
    }

    private static Map3DSavedData loadFromBuffer(ByteBuffer buffer) {
        Map3DSavedData data = new Map3DSavedData();
        // Copies the buffer's remaining bytes, which advances its position.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (input.readInt() != MAGIC || input.readInt() != FORMAT_VERSION) {
                throw new IOException("Unsupported 3D map saved-data format");
            }
            int count = input.readInt();
            if (count < 0 || count > MAX_MAPS) {
                throw new IOException("Invalid 3D map count: " + count);
            }

            for (int index = 0; index < count; index++) {
                int mapId = input.readInt();
                int length = input.readInt();
                // Caps each entry at 32 × 1024 × 1024 = 33,554,432 bytes, so a damaged length
                // cannot force a huge allocation.
                if (length < 0 || length > 32 * 1024 * 1024) {
                    throw new IOException("Invalid compressed 3D map length: " + length);
                }
                byte[] compressed = input.readNBytes(length);
                // readNBytes returns fewer bytes at end of stream, so a short array means the data
                // is truncated.
                if (compressed.length != length) {
                    throw new IOException("Truncated 3D map saved data");
                }
                try {
                    // A corrupt volume only loses its own entry and the other entries still load;
                    // a repeated map id overwrites the earlier one.
                    data.volumes.put(mapId, Map3DVolume.fromCompressed(compressed));
                } catch (IOException exception) {
                    Maps3D.LOGGER.warn("Ignoring corrupt 3D data for map {}", mapId, exception);
                }
            }
        } catch (IOException exception) {
            Maps3D.LOGGER.error("Could not load 3D map saved data; starting with an empty cache", exception);
            // Any framing error clears the volumes already read, so a partial load never survives.
            data.volumes.clear();
        }

        return data;
    }

    public Map3DVolume get(int mapId) {
        return volumes.get(mapId);
    }

    public Map3DVolume getOrCreate(int mapId, int centerX, int centerZ, byte scale, int minY, int height) {
        Map3DVolume current = volumes.get(mapId);
        // A matching volume is reused without marking dirty; any bounds change replaces it and
        // marks the data for saving.
        if (current != null && current.matches(centerX, centerZ, scale, minY, height)) {
            return current;
        }

        Map3DVolume replacement = Map3DVolume.create(centerX, centerZ, scale, minY, height);
        volumes.put(mapId, replacement);
        setDirty();
        return replacement;
    }
}
