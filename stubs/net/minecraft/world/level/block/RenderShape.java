// Stand-in for Minecraft's RenderShape: whether a block draws anything.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
