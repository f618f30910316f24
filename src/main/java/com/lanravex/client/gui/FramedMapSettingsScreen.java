/*
 * Non-pausing screen for editing one framed map's render mode and start Y, and for asking the
 * server to rotate it. Changes mark the settings dirty and are sent after a short quiet period.
 * Pending changes are also flushed before a rotate and when the screen closes or is removed. Each
 * tick checks the targeted frame still exists and is the same placement, and closes the screen
 * otherwise.
 */
package com.lanravex.client.gui;

import com.lanravex.compat.FastItemFramesCompat;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.network.Map3DPackets;

import java.util.Optional;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;

public final class FramedMapSettingsScreen extends Screen {
    private static final int CONTROL_WIDTH = 310;
    /**
     * A burst of edits, such as dragging the slider, resets this countdown each time, so only the
     * final value is sent once edits pause.
     */
    private static final int SETTINGS_SEND_DELAY_TICKS = 2;
    private static final Component TITLE = Component.translatable("maps3d.frame_settings.title");
    private static final Component MODE = Component.translatable("maps3d.frame_settings.mode");
    private static final Component MODE_2D = Component.translatable("maps3d.frame_settings.mode.2d");
    private static final Component MODE_3D = Component.translatable("maps3d.frame_settings.mode.3d");
    private static final Component ROTATE = Component.translatable("maps3d.frame_settings.rotate");
    private static final Component EXIT = Component.translatable("maps3d.frame_settings.exit");

    private final int entityId;
    /**
     * Present only for block-based frames; when present, the entity id and nonce are not used to
     * find the target on the client.
     */
    private final Optional<BlockPos> blockPos;
    /**
     * Identifies one placement of a map in an entity frame; a different nonce means the frame was
     * refilled, so the screen no longer applies.
     */
    private final long placementNonce;
    private boolean rendering3D;
    private int startY;
    private boolean settingsDirty;
    private int settingsSendDelay;

    public FramedMapSettingsScreen(int entityId, Optional<BlockPos> blockPos, long placementNonce,
                                   boolean rendering3D, int startY) {
        super(TITLE);
        this.entityId = entityId;
        this.blockPos = blockPos;
        this.placementNonce = placementNonce;
        this.rendering3D = rendering3D;
        // Values outside the allowed range are pulled to the nearest bound so the slider never
        // starts out of range.
        this.startY = Mth.clamp(startY, FramedMapSettings.MIN_START_Y, FramedMapSettings.MAX_START_Y);
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int startYPos = this.height / 4 + 10;
        this.addRenderableWidget(CycleButton.booleanBuilder(MODE_3D, MODE_2D, this.rendering3D)
                .create(centerX - CONTROL_WIDTH / 2, startYPos, CONTROL_WIDTH, 20, MODE, (button, value) -> {
                    if (this.rendering3D != value) {
                        this.rendering3D = value;
                        this.markSettingsDirty();
                    }
                }));

        OptionInstance<Integer> startYOption = new OptionInstance<>(
                "maps3d.frame_settings.start_y",
                OptionInstance.noTooltip(),
                Options::genericValueLabel,
                new OptionInstance.IntRange(FramedMapSettings.MIN_START_Y, FramedMapSettings.MAX_START_Y),
                this.startY,
                newValue -> {
                    if (this.startY != newValue) {
                        this.startY = newValue;
                        this.markSettingsDirty();
                    }
                });
        this.addRenderableWidget(startYOption.createButton(this.minecraft.options, centerX - CONTROL_WIDTH / 2, startYPos + 26, CONTROL_WIDTH));

        this.addRenderableWidget(Button.builder(ROTATE, button -> this.rotate())
                .bounds(centerX - CONTROL_WIDTH / 2, startYPos + 60, 150, 20)
                .build());
        this.addRenderableWidget(Button.builder(EXIT, button -> this.onClose())
                .bounds(centerX + CONTROL_WIDTH / 2 - 150, startYPos + 60, 150, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        if (!this.stillTargetsPlacement()) {
            if (this.minecraft != null) {
                this.minecraft.gui.setScreen(null);
            }
            return;
        }
        // The post-decrement means the send happens on the third tick after the last change. With
        // a delay of 2: tick 1 sees 2, tick 2 sees 1, tick 3 sees 0 and sends.
        if (this.settingsDirty && this.settingsSendDelay-- <= 0) {
            this.sendSettingsIfChanged();
        }
    }

    @Override
    public void onClose() {
        // `onClose` and `removed` may both run; the first flush clears the dirty flag, so the
        // second sends nothing.
        this.sendSettingsIfChanged();
        super.onClose();
    }

    @Override
    public void removed() {
        this.sendSettingsIfChanged();
        super.removed();
    }

    private void markSettingsDirty() {
        this.settingsDirty = true;
        this.settingsSendDelay = SETTINGS_SEND_DELAY_TICKS;
    }

    /**
     * In the entity case, the frame must still hold an item and carry the same placement nonce.
     * Otherwise a frame that was emptied, or refilled with another map, would receive these
     * settings.
     */
    private boolean stillTargetsPlacement() {
        if (this.minecraft == null || this.minecraft.level == null) {
            return false;
        }
        if (this.blockPos.isPresent()) {
            return FastItemFramesCompat.hasConfigurableFramedMap(this.minecraft.level, this.blockPos.get());
        }
        Entity entity = this.minecraft.level.getEntity(this.entityId);
        return entity instanceof ItemFrame frame
                && frame instanceof FramedMapSettings settings
                && !frame.getItem().isEmpty()
                && settings.maps3d$getPlacementNonce() == this.placementNonce;
    }

    private void rotate() {
        // Pending settings are sent before the rotate packet, so the server receives them in the
        // order the player made them.
        this.sendSettingsIfChanged();
        Map3DPackets.sendRotate(this.entityId, this.blockPos, this.placementNonce);
    }

    private void sendSettingsIfChanged() {
        if (!this.settingsDirty) {
            return;
        }
        // The flag is cleared before sending, so repeated calls (tick, close, remove) send at most
        // once per change.
        this.settingsDirty = false;
        Map3DPackets.sendUpdateSettings(this.entityId, this.blockPos, this.placementNonce, this.rendering3D, this.startY);
    }
}
