// Stand-in for Minecraft's HitResult: what a player looks at.
package net.minecraft.world.phys;

public abstract class HitResult {
}
