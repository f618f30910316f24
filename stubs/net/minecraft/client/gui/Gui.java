// Stand-in for Minecraft's Gui: holds the open screen; opening one removes the last and inits the new one.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;

    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        Screen previous = screen;
        screen = next;
        if (previous != null) {
            previous.removed();
        }
        if (next != null && screen == next) {
            // This stub always inits at 854 by 480; Minecraft uses the window's scaled GUI size.
            next.init(minecraft, WIDTH, HEIGHT);
        }
    }
}
