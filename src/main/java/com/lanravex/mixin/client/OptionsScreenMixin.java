/*
 * Puts a 3D map settings button in the options screen grid. It intercepts one addChild call in
 * init and adds, in its place, a horizontal row made of the settings button followed by the
 * original element. The original element is narrowed so the row keeps its width.
 */
package com.lanravex.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lanravex.client.gui.Map3DSettingsScreen;
import com.lanravex.client.gui.MapItemIconButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(OptionsScreen.class)
public abstract class OptionsScreenMixin {

    /**
     * Ordinal 2 targets the third addChild call in init; if that call order changes, the button
     * lands beside a different element.
     */
    @WrapOperation(method = "init()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/layouts/GridLayout$RowHelper;addChild(Lnet/minecraft/client/gui/layouts/LayoutElement;)Lnet/minecraft/client/gui/layouts/LayoutElement;", ordinal = 2))
    private LayoutElement maps3d$placeSettingsButtonBeforeVideo(final GridLayout.RowHelper rows, final LayoutElement videoButton,
            final Operation<LayoutElement> original) {
        final MapItemIconButton settingsBtn = new MapItemIconButton(
                Component.translatable("maps3d.options.button"),
                b -> {
                    final Screen screen = (Screen) (Object) this;
                    Minecraft.getInstance().gui.setScreen(new Map3DSettingsScreen(screen));
                });
        final LinearLayout videoControls = LinearLayout.horizontal().spacing(4);
        videoControls.addChild(settingsBtn);
        // Shrinks by the settings button width plus the 4-pixel spacing; for example, a 150-wide
        // button next to a 20-wide icon becomes 126, so the row is still 150 wide. Elements that
        // are not widgets keep their width.
        if (videoButton instanceof final AbstractWidget widget)
            widget.setWidth(widget.getWidth() - settingsBtn.getWidth() - 4);

        videoControls.addChild(videoButton);
        // The row goes into the grid instead of the original element, so that cell holds one child
        // containing both buttons.
        return original.call(rows, videoControls);
    }
}
