// Stand-in for Minecraft's DefaultVertexFormat: position (3 floats) and colour (4 bytes) = 16 bytes a vertex.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);

    private DefaultVertexFormat() {
    }
}
