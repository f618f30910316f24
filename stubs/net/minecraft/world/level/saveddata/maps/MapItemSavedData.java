// Stand-in for Minecraft's MapItemSavedData: a vanilla map's centre, scale, dimension, lock and 128 x 128 colours.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Not a SavedData subclass here, unlike vanilla, so no dirty flag.
 */
public class MapItemSavedData {
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    public final ResourceKey<Level> dimension;
    public final boolean locked;
    public final byte[] colors = new byte[128 * 128];

    public MapItemSavedData(int centerX, int centerZ, byte scale, ResourceKey<Level> dimension, boolean locked) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.dimension = dimension;
        this.locked = locked;
    }
}
