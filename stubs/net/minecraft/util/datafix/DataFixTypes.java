// Stand-in for Minecraft's DataFixTypes: the kinds of saved data a fixer would upgrade.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_MAP_DATA
}
