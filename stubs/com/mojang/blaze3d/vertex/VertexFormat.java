// Stand-in for Minecraft's VertexFormat: a named vertex layout with its byte size.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name, int vertexSize) {
}
