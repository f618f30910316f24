// Stand-in for Minecraft's NBT Tag: one value in a compound.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
