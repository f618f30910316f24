// Stand-in for Minecraft's ScissorState: the clip rectangle, if enabled.
package com.mojang.blaze3d.systems;

public record ScissorState(boolean enabled, int x, int y, int width, int height) {
}
