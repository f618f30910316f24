// Stand-in for Minecraft's DynamicGpuData: per-draw uniforms written into device buffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class DynamicGpuData {
    private final Matrix4f projection = new Matrix4f();

    public GpuBufferSlice writeTransform(Matrix4f modelView, Vector4f colorModulator, Vector3f modelOffset,
                                         Matrix4f textureMatrix) {
        ByteBuffer bytes = ByteBuffer.allocateDirect(160).order(ByteOrder.LITTLE_ENDIAN);
        modelView.get(0, bytes);
        colorModulator.get(64, bytes);
        modelOffset.get(80, bytes);
        textureMatrix.get(96, bytes);
        return RenderSystem.getDevice().createBuffer(() -> "DynamicTransforms", 128, bytes).slice();
    }

    public GpuBufferSlice projection() {
        ByteBuffer bytes = ByteBuffer.allocateDirect(64).order(ByteOrder.LITTLE_ENDIAN);
        projection.get(0, bytes);
        return RenderSystem.getDevice().createBuffer(() -> "Projection", 128, bytes).slice();
    }
}
