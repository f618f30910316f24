// Stand-in for Minecraft's NumericTag: a number in a compound (byte, int or long).
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    @Override
    public Tag copy() {
        return this;
    }
}
