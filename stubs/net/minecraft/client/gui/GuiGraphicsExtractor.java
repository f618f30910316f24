// Stand-in for Minecraft's GuiGraphicsExtractor: what a screen draws to; this host shows no screen, so it keeps nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public void centeredText(Font font, Component text, int x, int y, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
    }
}
