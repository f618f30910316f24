// Stand-in for Minecraft's DimensionDataStorage: saved data read through its codec from the world's data
// folder, or made new, and written back through the codec when it is dirty.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private static final int BYTES = 1;
    private static final int MAP = 2;

    private final Path dataFolder;
    private final Map<Identifier, SavedData> loaded = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public Path fileOf(Identifier id) {
        return dataFolder.resolve(id.getNamespace() + "_" + id.getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) loaded.get(type.id());
        if (data == null) {
            data = read(type);
            if (data == null) {
                data = type.constructor().get();
            }
            loaded.put(type.id(), data);
            types.put(type.id(), type);
        }
        return data;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = fileOf(type.id());
        if (!Files.isRegularFile(file)) return null;
        try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
            return type.codec().decode(readTree(input));
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not load saved data {}", type.id(), exception);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public void saveAll() {
        for (Map.Entry<Identifier, SavedData> entry : loaded.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            SavedDataType<SavedData> type = (SavedDataType<SavedData>) types.get(entry.getKey());
            try {
                Files.createDirectories(dataFolder);
                try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(fileOf(entry.getKey())))) {
                    writeTree(output, type.codec().encode(entry.getValue()));
                }
                entry.getValue().setDirty(false);
            } catch (IOException exception) {
                LOGGER.error("Could not save data {}", entry.getKey(), exception);
            }
        }
    }

    /**
     * Writes its own format of byte blobs and string-keyed maps, not the compressed NBT file
     * Minecraft writes, so neither can read the other's files.
     */
    private static void writeTree(DataOutputStream output, Object tree) throws IOException {
        if (tree instanceof ByteBuffer buffer) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            output.writeByte(BYTES);
            output.writeInt(bytes.length);
            output.write(bytes);
        } else if (tree instanceof Map<?, ?> map) {
            output.writeByte(MAP);
            output.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                output.writeUTF((String) entry.getKey());
                writeTree(output, entry.getValue());
            }
        } else {
            throw new IOException("Cannot write " + tree);
        }
    }

    private static Object readTree(DataInputStream input) throws IOException {
        int kind = input.readByte();
        int size = input.readInt();
        if (size < 0) throw new IOException("Negative size " + size);
        if (kind == BYTES) {
            byte[] bytes = input.readNBytes(size);
            if (bytes.length != size) throw new IOException("Truncated saved data");
            return ByteBuffer.wrap(bytes);
        }
        if (kind != MAP) throw new IOException("Unknown tree kind " + kind);
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(input.readUTF(), readTree(input));
        }
        return map;
    }
}
