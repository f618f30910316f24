// Stand-in for the renderer's IndexType.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT, INT
}
