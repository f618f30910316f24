// Stand-in for Minecraft's Options: the client options, and the plain "caption: value" label.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    public static Component genericValueLabel(Component caption, int value) {
        // This stub builds literal text, where Minecraft uses a translatable label.
        return Component.literal(caption.getString() + ": " + value);
    }
}
