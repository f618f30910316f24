/*
 * Client-only settings stored in `maps3d-client.properties` in the loader config dir: whether 3D
 * map rendering is on, and how aggressive LOD distances are. `load` reads the file once into
 * static fields. Each setter updates a field and rewrites the whole file only when the value
 * actually changed. `LodAggressiveness` supplies a distance offset plus translated name and
 * tooltip for each level.
 */
package com.lanravex.client.config;

import com.lanravex.Maps3D;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

public final class Map3DClientConfig {
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("maps3d-client.properties");
    private static final String RENDERING_ENABLED_KEY = "renderingEnabled";
    private static final String LOD_AGGRESSIVENESS_KEY = "lodAggressiveness";

    /**
     * Defaults used when the file is missing, unreadable, or lacks a key.
     */
    private static boolean renderingEnabled = true;
    private static LodAggressiveness lodAggressiveness = LodAggressiveness.NORMAL;

    private Map3DClientConfig() {
    }

    /**
     * A missing file or a read error leaves every setting at its current value. Keys are applied
     * independently, so a bad LOD value does not undo a valid rendering value.
     */
    public static void load() {
        if (!Files.isRegularFile(CONFIG_PATH)) {
            return;
        }

        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException exception) {
            Maps3D.LOGGER.warn("Could not load 3D Maps client settings.", exception);
            return;
        }

        String renderingValue = properties.getProperty(RENDERING_ENABLED_KEY);
        if (renderingValue != null) {
            // `parseBoolean` gives true only for "true" in any case; any other text, such as
            // "yes", turns rendering off.
            renderingEnabled = Boolean.parseBoolean(renderingValue);
        }

        String lodValue = properties.getProperty(LOD_AGGRESSIVENESS_KEY);
        if (lodValue != null) {
            try {
                // Upper-casing makes matching case-insensitive, e.g. "high" or "High" both map to
                // HIGH. An unknown name logs a warning and keeps the previous level.
                lodAggressiveness = LodAggressiveness.valueOf(lodValue.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                Maps3D.LOGGER.warn("Ignoring unknown 3D Maps LOD aggressiveness setting '{}'.", lodValue);
            }
        }
    }

    public static boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    /**
     * Comparing first avoids a disk write when a UI control re-reports the same value.
     */
    public static void setRenderingEnabled(boolean enabled) {
        if (renderingEnabled != enabled) {
            renderingEnabled = enabled;
            save();
        }
    }

    public static LodAggressiveness lodAggressiveness() {
        return lodAggressiveness;
    }

    public static void setLodAggressiveness(LodAggressiveness aggressiveness) {
        if (lodAggressiveness != aggressiveness) {
            lodAggressiveness = aggressiveness;
            save();
        }
    }

    /**
     * Writes both keys every time, storing the enum's `name()` so `load`'s `valueOf` can read it
     * back.
     */
    private static void save() {
        Properties properties = new Properties();
        properties.setProperty(RENDERING_ENABLED_KEY, Boolean.toString(renderingEnabled));
        properties.setProperty(LOD_AGGRESSIVENESS_KEY, lodAggressiveness.name());

        // The file is written to a sibling `.tmp` and then moved over the real one, so a crash
        // mid-write leaves the old file intact. If the filesystem cannot move atomically, a plain
        // replacing move is used instead.
        Path temporaryPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(temporaryPath, StandardCharsets.UTF_8)) {
                properties.store(writer, "3D Maps client settings");
            }
            try {
                Files.move(temporaryPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporaryPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            Maps3D.LOGGER.warn("Could not save 3D Maps client settings.", exception);
        }
    }

    /**
     * Levels in order from least to most aggressive; the offset goes from +10 for LOWEST down to
     * -16 for MAXIMUM. Translation keys are built from the suffix, e.g. HIGH's tooltip is
     * `maps3d.options.lod_aggressiveness.high.tooltip`.
     */
    public enum LodAggressiveness {
        LOWEST(10, "lowest"),
        LOW(5, "low"),
        NORMAL(0, "normal"),
        HIGH(-5, "high"),
        HIGHEST(-10, "highest"),
        MAXIMUM(-16, "maximum");

        private final int distanceOffset;
        private final String translationSuffix;

        LodAggressiveness(int distanceOffset, String translationSuffix) {
            this.distanceOffset = distanceOffset;
            this.translationSuffix = translationSuffix;
        }

        public int distanceOffset() {
            return distanceOffset;
        }

        public Component displayName() {
            return Component.translatable("maps3d.options.lod_aggressiveness." + translationSuffix);
        }

        public Component tooltip() {
            return Component.translatable("maps3d.options.lod_aggressiveness." + translationSuffix + ".tooltip");
        }
    }
}
