/*
 * Global client options screen for the 3D maps. It has toggles for rendering and LOD
 * aggressiveness and a Done button that returns to the screen that opened it. Each control writes
 * straight through to `Map3DClientConfig` setters, so changes are saved as they happen rather than
 * on Done.
 */
package com.lanravex.client.gui;

import com.lanravex.client.config.Map3DClientConfig;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class Map3DSettingsScreen extends Screen {
    private static final int CONTROL_WIDTH = 310;
    private static final Component TITLE = Component.translatable("maps3d.options.title");
    private static final Component RENDERING = Component.translatable("maps3d.options.rendering");
    private static final Component LOD_AGGRESSIVENESS = Component.translatable("maps3d.options.lod_aggressiveness");

    /**
     * Screen to return to on close; it may be null, in which case closing leaves no screen open.
     */
    private final Screen lastScreen;

    public Map3DSettingsScreen(Screen lastScreen) {
        super(TITLE);
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int startY = this.height / 4 + 10;
        // Initial values are read from the config each time `init` runs, so reopening or resizing
        // shows the saved state.
        this.addRenderableWidget(CycleButton.onOffBuilder(Map3DClientConfig.isRenderingEnabled())
                .withTooltip(value -> Tooltip.create(Component.translatable("maps3d.options.rendering.tooltip")))
                .create(centerX - CONTROL_WIDTH / 2, startY, CONTROL_WIDTH, 20, RENDERING, (button, enabled) -> Map3DClientConfig.setRenderingEnabled(enabled)));
        // Cycles through every level in declaration order (LOWEST to MAXIMUM) and shows each
        // level's own tooltip.
        this.addRenderableWidget(CycleButton.builder(Map3DClientConfig.LodAggressiveness::displayName, Map3DClientConfig.lodAggressiveness())
                .withValues(Arrays.asList(Map3DClientConfig.LodAggressiveness.values()))
                .withTooltip(value -> Tooltip.create(value.tooltip()))
                .create(centerX - CONTROL_WIDTH / 2, startY + 26, CONTROL_WIDTH, 20, LOD_AGGRESSIVENESS,
                        (button, aggressiveness) -> Map3DClientConfig.setLodAggressiveness(aggressiveness)));
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                .bounds(centerX - 100, startY + 70, 200, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Overridden to go back to the previous screen instead of closing to the game.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(this.lastScreen);
        }
    }
}
