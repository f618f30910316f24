// Stand-in for Minecraft's Registry: values by name and names by value.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> byKey = new HashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    /**
     * Never frozen here; vanilla rejects registering into a frozen registry.
     */
    public <V extends T> V register(Identifier key, V value) {
        if (byKey.putIfAbsent(key, value) != null) throw new IllegalStateException("Already registered: " + key);
        keys.put(value, key);
        return value;
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }
}
