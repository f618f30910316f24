/*
 * Keeps one server-wide boolean, whether framed maps default to 3D, in a properties file in the
 * Fabric config directory. isDefault3D loads the file lazily on first use, and load writes the
 * defaults when no file exists. Otherwise it reads the current key, falling back to an older one.
 * setDefault3D persists only real changes, and save writes a temporary file and then moves it over
 * the real one. Every method synchronizes on the class, so the two flags are read and written
 * under one lock.
 */
package com.lanravex.map;

import com.lanravex.Maps3D;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class Map3DServerConfig {
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("maps3d-server.properties");
    private static final String DEFAULT_FRAMED_MAPS_TO_3D_KEY = "defaultFramedMapsTo3D";
    private static final String DEFAULT_3D_KEY = "default3D";

    private static boolean defaultFramedMapsTo3D = true;
    private static boolean loaded = false;

    private Map3DServerConfig() {
    }

    public static synchronized void load() {
        // This is set before any I/O, so a failed or missing read is not retried on every
        // isDefault3D call and the in-memory default stays in effect.
        loaded = true;
        if (!Files.isRegularFile(CONFIG_PATH)) {
            save();
            return;
        }

        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException exception) {
            Maps3D.LOGGER.warn("Could not load 3D Maps server settings.", exception);
            // On a read error the current value is kept and nothing is written back, so a damaged
            // file is left as it is.
            return;
        }

        // Fall back to the older key when the current one is absent.
        String value = properties.getProperty(DEFAULT_FRAMED_MAPS_TO_3D_KEY);
        if (value == null) {
            value = properties.getProperty(DEFAULT_3D_KEY);
        }
        if (value != null) {
            // Any value other than a case-insensitive "true" parses as false.
            defaultFramedMapsTo3D = Boolean.parseBoolean(value);
        }
    }

    public static synchronized boolean isDefault3D() {
        if (!loaded) {
            load();
        }
        return defaultFramedMapsTo3D;
    }

    public static synchronized void setDefault3D(boolean value) {
        if (defaultFramedMapsTo3D == value) {
            return;
        }
        defaultFramedMapsTo3D = value;
        save();
    }

    private static synchronized void save() {
        Properties properties = new Properties();
        // Only the current key is written, so a file that held just the older key is migrated on
        // the next save.
        properties.setProperty(DEFAULT_FRAMED_MAPS_TO_3D_KEY, Boolean.toString(defaultFramedMapsTo3D));
        Path temporaryPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(temporaryPath, StandardCharsets.UTF_8)) {
                properties.store(writer, "3D Maps server settings");
            }
            try {
                Files.move(temporaryPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // When the file system rejects atomic moves, a plain replace still saves, but
                // without the all-or-nothing guarantee.
                Files.move(temporaryPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Failures are logged rather than thrown, so callers carry on with the in-memory value
            // even if it was not persisted.
            Maps3D.LOGGER.warn("Could not save 3D Maps server settings.", exception);
        }
    }
}
