// Stand-in for Minecraft's ItemStack: an item with its components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    /**
     * Empty only when the item is null; no count is kept, unlike Minecraft, where a zero count is
     * also empty.
     */
    public boolean isEmpty() {
        return item == null;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (this == EMPTY) throw new IllegalStateException("The empty stack holds no components");
        if (value == null) components.remove(type); else components.put(type, value);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item);
        copy.components.putAll(components);
        return copy;
    }
}
