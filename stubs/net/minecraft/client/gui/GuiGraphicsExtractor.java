// Stand-in for Minecraft's GuiGraphicsExtractor: records what a screen draws this frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    private final List<String> drawn = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        drawn.add("text " + text.getString() + " at " + x + "," + y);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        drawn.add("text " + text.getString() + " at " + x + "," + y);
    }

    public void item(ItemStack stack, int x, int y) {
        drawn.add("item " + stack.getItem().getClass().getSimpleName() + " at " + x + "," + y);
    }

    public List<String> drawn() {
        return drawn;
    }
}
