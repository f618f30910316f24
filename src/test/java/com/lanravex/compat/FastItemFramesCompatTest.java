/*
 * Checks how FastItemFramesCompat stores a frame's 3D mode and start Y in an item's custom data.
 * When no usable start Y is stored, readSettings returns the caller's default mode and a start Y
 * of 48. writeSettings keeps keys unrelated to these settings.
 */
package com.lanravex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

/** A block frame's settings in its item's custom data: defaults, what is read back, and what is passed over. */
class FastItemFramesCompatTest {
    private static ItemStack withData(CompoundTag tag) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        if (tag != null) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Test
    void settingsWithoutAStartYFallBackToTheDefaults() {
        assertEquals(new FastItemFramesCompat.BlockSettings(false, 48), FastItemFramesCompat.readSettings(withData(null), false));
        CompoundTag onlyMode = new CompoundTag();
        onlyMode.putBoolean("maps3d:rendering3d", false);
        // A stored mode without a start Y is passed over: the stored false gives way to the
        // default true.
        assertEquals(new FastItemFramesCompat.BlockSettings(true, 48), FastItemFramesCompat.readSettings(withData(onlyMode), true));
        CompoundTag notNumbers = new CompoundTag();
        // Keys holding compound tags instead of a number and a flag read as if absent.
        notNumbers.put("maps3d:start_y", new CompoundTag());
        notNumbers.put("maps3d:rendering3d", new CompoundTag());
        assertEquals(new FastItemFramesCompat.BlockSettings(true, 48), FastItemFramesCompat.readSettings(withData(notNumbers), true));
    }

    @Test
    void writtenSettingsAreReadBackAndOtherDataIsKept() {
        CompoundTag other = new CompoundTag();
        other.putInt("owner", 7);
        ItemStack stack = withData(other);
        FastItemFramesCompat.writeSettings(stack, false, -20);
        // Once both values are written, the default argument true no longer matters, and false and
        // -20 come back.
        assertEquals(new FastItemFramesCompat.BlockSettings(false, -20), FastItemFramesCompat.readSettings(stack, true));
        // The unrelated owner key survives the write.
        assertTrue(stack.get(DataComponents.CUSTOM_DATA).copyTag().contains("owner"));
        FastItemFramesCompat.writeSettings(stack, true, 100);
        assertEquals(new FastItemFramesCompat.BlockSettings(true, 100), FastItemFramesCompat.readSettings(stack, false));
        // A null block entity gives false rather than an exception.
        assertFalse(FastItemFramesCompat.isFastItemFramesBlockEntity(null));
    }
}
