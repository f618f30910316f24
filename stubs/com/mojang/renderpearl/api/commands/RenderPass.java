// Stand-in for the renderer's RenderPass: records the pipeline, uniforms, buffers and each indexed draw.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RenderPass {
    private final List<Draw> draws = new ArrayList<>();
    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    private CompiledRenderPipeline pipeline;
    private GpuBufferSlice vertexBuffer;
    private GpuBuffer indexBuffer;
    private IndexType indexType;
    private int[] scissor;

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        vertexBuffer = slice;
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        indexBuffer = buffer;
        indexType = type;
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (pipeline == null || vertexBuffer == null || indexBuffer == null) {
            throw new IllegalStateException("Draw without pipeline, vertex buffer or index buffer");
        }
        if (vertexBuffer.buffer().isClosed() || indexBuffer.isClosed()) {
            throw new IllegalStateException("Draw from a closed buffer");
        }
        draws.add(new Draw(pipeline, uniforms.get("DynamicTransforms"), vertexBuffer, indexType, indexCount, scissor));
    }

    public List<Draw> draws() {
        return List.copyOf(draws);
    }

    public record Draw(CompiledRenderPipeline pipeline, GpuBufferSlice transform, GpuBufferSlice vertices,
                       IndexType indexType, int indexCount, int[] scissor) {
    }
}
