/*
 * A compact icon button that is drawn only as the map item.
 */
package com.lanravex.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A square button that shows the filled map item; its message is the narration and the tooltip. */
public final class MapItemIconButton extends Button {
    private static final int SIZE = 20;
    private static final ItemStack ICON = new ItemStack(Items.FILLED_MAP);

    public MapItemIconButton(Component message, OnPress onPress) {
        super(0, 0, SIZE, SIZE, message, onPress);
        this.setTooltip(Tooltip.create(message));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the item is drawn, 2 pixels in from the corner, which centres a 16-pixel item in
        // the 20-pixel square; no background or label is drawn.
        graphics.item(ICON, this.getX() + 2, this.getY() + 2);
    }
}
