// Stand-in for Minecraft's MapColor: the 64 map colour ids, each with a base RGB, and the four brightnesses.
package net.minecraft.world.level.material;

public final class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];

    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);

    static {
        // Ids without a named colour get a grey of their own, so every id stays distinct.
        for (int id = 0; id < MATERIAL_COLORS.length; id++) {
            if (MATERIAL_COLORS[id] == null) {
                // Minecraft gives these ids their own non-grey colours, so such map pixels show
                // differently here.
                new MapColor(id, id * 0x030303);
            }
        }
    }

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    public static MapColor byId(int id) {
        return MATERIAL_COLORS[id];
    }

    /** The ARGB colour of a packed map colour (colour id * 4 + brightness id). */
    public static int getColorFromPackedId(int packedId) {
        int packed = packedId & 0xFF;
        return byId(packed >> 2).calculateARGBColor(Brightness.byId(packed & 3));
    }

    public int calculateARGBColor(Brightness brightness) {
        if (this == NONE) {
            return 0;
        }
        int r = (col >> 16 & 0xFF) * brightness.modifier / 255;
        int g = (col >> 8 & 0xFF) * brightness.modifier / 255;
        int b = (col & 0xFF) * brightness.modifier / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }

        public static Brightness byId(int id) {
            return values()[id];
        }
    }
}
