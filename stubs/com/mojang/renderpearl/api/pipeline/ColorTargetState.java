// Stand-in for the renderer's ColorTargetState: blending of a colour target (none by default).
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
