// Stand-in for the renderer's CompareOp.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL
}
