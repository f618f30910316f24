// Stand-in for Minecraft's KeyMapping: a named key bound to a GLFW key code, whose presses are counted until consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int key;
    private int clickCount;

    /**
     * The category argument is ignored in this stub; Minecraft's KeyMapping keeps it.
     */
    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.key = defaultKey;
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    /** A press of a key: each mapping bound to that GLFW key code counts a click. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public enum Category {
        MOVEMENT, GAMEPLAY, MISC
    }
}
