// Stand-in for Minecraft's CustomData: an item's free-form compound, copied on read and on update.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData current = stack.get(type);
        CompoundTag tag = current == null ? new CompoundTag() : current.copyTag();
        updater.accept(tag);
        // Always sets the component; vanilla removes it instead when the updated tag is empty.
        stack.set(type, new CustomData(tag));
    }
}
