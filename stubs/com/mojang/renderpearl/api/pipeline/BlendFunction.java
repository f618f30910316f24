// Stand-in for the renderer's BlendFunction.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    TRANSLUCENT
}
