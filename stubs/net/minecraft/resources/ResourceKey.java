// Stand-in for Minecraft's ResourceKey: a typed name, here of a level's dimension.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier location) {
    public static <T> ResourceKey<T> create(Identifier location) {
        return new ResourceKey<>(location);
    }
}
