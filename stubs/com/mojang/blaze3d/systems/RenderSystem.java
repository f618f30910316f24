// Stand-in for Minecraft's RenderSystem: the device, the sequential quad index buffer, dynamic uniforms,
// scissor state and compiled pipelines.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.DynamicGpuData;

public final class RenderSystem {
    private static GpuDevice device = new GpuDevice();
    private static final DynamicGpuData DYNAMIC_UNIFORMS = new DynamicGpuData();
    private static final ScissorState SCISSOR = new ScissorState(false, 0, 0, 0, 0);
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new HashMap<>();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new HashMap<>();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return device;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    public static DynamicGpuData getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static ScissorState getScissorStateForRenderTypeDraws() {
        return SCISSOR;
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }

    /**
     * Binds only Projection; the game's method also binds its other default uniforms, such as fog,
     * globals and lighting.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", DYNAMIC_UNIFORMS.projection());
    }

    /** Index buffer for quads drawn as two triangles: 0 1 2 2 3 0 for each four vertices. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private int indexCount;

        private AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int neededIndices) {
            if (buffer == null || neededIndices > indexCount) {
                int count = Math.max(neededIndices, 6);
                ByteBuffer indices = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < count; i++) {
                    int quad = i / 6;
                    int corner = new int[] {0, 1, 2, 2, 3, 0}[i % 6];
                    indices.putInt(topology == PrimitiveTopology.QUADS ? quad * 4 + corner : i);
                }
                indices.flip();
                if (buffer != null) buffer.close();
                buffer = device.createBuffer(() -> "sequential " + topology, 64, indices);
                indexCount = count;
            }
            return buffer;
        }

        /**
         * Always INT here, whereas the game's buffer uses short indices until the index count
         * needs int.
         */
        public IndexType type() {
            return IndexType.INT;
        }
    }
}
