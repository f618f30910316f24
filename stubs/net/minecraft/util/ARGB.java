// Stand-in for Minecraft's ARGB: colour packing helpers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int toABGR(int argb) {
        return argb & 0xFF00FF00 | (argb & 0x00FF0000) >>> 16 | (argb & 0x000000FF) << 16;
    }
}
