// Stand-in for Minecraft's ValueInput: where an entity reads its saved values, with defaults for missing ones.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;

public final class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.get(key) instanceof NumericTag number ? number.intValue() != 0 : fallback;
    }

    public int getIntOr(String key, int fallback) {
        return tag.get(key) instanceof NumericTag number ? number.intValue() : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return tag.get(key) instanceof NumericTag number ? number.longValue() : fallback;
    }
}
