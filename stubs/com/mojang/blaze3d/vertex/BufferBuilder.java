// Stand-in for Minecraft's BufferBuilder: writes position, colour and light vertices into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import org.lwjgl.system.MemoryUtil;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final int vertexSize;
    private int vertices;
    private long vertexPointer = -1L;

    public BufferBuilder(ByteBufferBuilder buffer, int vertexSize) {
        this.buffer = buffer;
        this.vertexSize = vertexSize;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertexPointer = buffer.reserve(vertexSize);
        vertices++;
        MemoryUtil.memPutFloat(vertexPointer, x);
        MemoryUtil.memPutFloat(vertexPointer + 4, y);
        MemoryUtil.memPutFloat(vertexPointer + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        MemoryUtil.memPutInt(vertexPointer + 12, argb);
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        if (vertexSize >= 20) MemoryUtil.memPutInt(vertexPointer + 16, packedLight);
        return this;
    }

    public int vertices() {
        return vertices;
    }
}
