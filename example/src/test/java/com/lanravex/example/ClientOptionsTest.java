/*
 * Starts its own game after writing a client settings file, so the first test can check that the
 * values were read at start. Tests run in method-name order because they share this game and its
 * file: the second test rewrites and deletes the file that the first one saved to. saved() reads
 * the file back without comment lines and sorted, so line order does not matter.
 */
package com.lanravex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanravex.client.config.Map3DClientConfig;
import com.lanravex.client.config.Map3DClientConfig.LodAggressiveness;
import com.lanravex.client.gui.Map3DSettingsScreen;
import com.lanravex.client.gui.MapItemIconButton;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The Options screen's 3D Maps button, its settings screen, and the client settings file read at start. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ClientOptionsTest {
    @TempDir
    static Path gameDir;
    static Minecraft minecraft;
    static Path config;

    @BeforeAll
    static void startWithSavedSettings() throws Exception {
        config = gameDir.resolve("config/maps3d-client.properties");
        Files.createDirectories(config.getParent());
        // Rendering off and LOD aggressiveness in lower case, both expected as loaded by the first
        // test.
        Files.writeString(config, "renderingEnabled=false\nlodAggressiveness=high\n");
        minecraft = Main.start(gameDir);
    }

    private static List<String> saved() throws Exception {
        return Files.readAllLines(config).stream().filter(line -> !line.startsWith("#")).sorted().toList();
    }

    @Test
    void optionsButtonOpensTheSettingsScreenWhoseChangesAreSaved() throws Exception {
        assertFalse(Map3DClientConfig.isRenderingEnabled(), "read at start");
        assertEquals(LodAggressiveness.HIGH, Map3DClientConfig.lodAggressiveness());
        OptionsScreen options = new OptionsScreen(null);
        minecraft.gui.setScreen(options);
        // The third child of the options layout is the row holding the map icon button and the
        // video settings button.
        LinearLayout row = (LinearLayout) options.layout().children().get(2);
        AbstractWidget icon = (AbstractWidget) row.children().get(0);
        assertTrue(icon instanceof MapItemIconButton);
        assertEquals(20, icon.getWidth());
        assertEquals("options.video", ((AbstractWidget) row.children().get(1)).getMessage().getString());
        // The video button shrinks to 150 - 20 - 4 = 126 pixels, leaving room for the 20-pixel
        // icon and a 4-pixel gap.
        assertEquals(150 - 20 - 4, row.children().get(1).getWidth());

        icon.onClick();
        Screen settings = minecraft.gui.screen();
        assertTrue(settings instanceof Map3DSettingsScreen);
        // The first two widgets step LOD aggressiveness from HIGH to HIGHEST and turn rendering
        // back on, and the file already holds both before Done is pressed.
        settings.widgets().get(0).onClick();
        settings.widgets().get(1).onClick();
        assertEquals(List.of("lodAggressiveness=HIGHEST", "renderingEnabled=true"), saved());
        // Done returns to the options screen that opened the settings.
        GameTest.button(settings, "gui.done").onClick();
        assertSame(options, minecraft.gui.screen());
    }

    @Test
    void settingsLoadReadsKnownValuesAndKeepsTheRest() throws Exception {
        // NORMAL is set first so that the MAXIMUM read from the file, written in mixed case, is a
        // real change.
        Map3DClientConfig.setLodAggressiveness(LodAggressiveness.NORMAL);
        Files.writeString(config, "lodAggressiveness=Maximum\n");
        Map3DClientConfig.load();
        assertEquals(LodAggressiveness.MAXIMUM, Map3DClientConfig.lodAggressiveness(), "case does not matter");
        boolean rendering = Map3DClientConfig.isRenderingEnabled();
        // Flipping rendering while giving an unknown LOD value shows that a bad line does not stop
        // the valid one from being read.
        Files.writeString(config, "renderingEnabled=" + !rendering + "\nlodAggressiveness=sideways\n");
        Map3DClientConfig.load();
        assertEquals(LodAggressiveness.MAXIMUM, Map3DClientConfig.lodAggressiveness(), "an unknown value is ignored");
        assertEquals(!rendering, Map3DClientConfig.isRenderingEnabled());
        // With the file deleted, load keeps the values in memory, and setting the value already
        // held writes no file.
        Files.delete(config);
        Map3DClientConfig.load();
        assertEquals(!rendering, Map3DClientConfig.isRenderingEnabled(), "no file changes nothing");
        Map3DClientConfig.setRenderingEnabled(!rendering);
        assertFalse(Files.exists(config), "an unchanged value is not saved");
    }
}
