// Stand-in for Minecraft's InteractionResult: what a use answers; PASS lets the next handler act.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS
}
