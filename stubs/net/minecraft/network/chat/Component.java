// Stand-in for Minecraft's Component: a translatable or literal text.
package net.minecraft.network.chat;

/**
 * getString gives the key itself; Minecraft translates translatable text.
 */
public record Component(String key, boolean translatable) {
    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public String getString() {
        return key;
    }
}
