/*
 * Copies a baked map mesh into GPU vertex buffers at construction, one opaque and one water buffer
 * for each of four detail levels. Getters expose each buffer with its vertex count, and close()
 * frees the buffers. A level with no quads, or with a null or empty source buffer, keeps a null
 * buffer and a count of zero.
 */
package com.lanravex.client.map;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

/**
 * One map's geometry, uploaded to the GPU as vertex buffers, one opaque and one water
 * buffer per detail level.
 */
public final class GpuMapMesh implements AutoCloseable {

    // Per detail level
    private final GpuBuffer[] opaqueBuffers = new GpuBuffer[4];
    private final int[] opaqueVertexCounts = new int[4];
    private final GpuBuffer[] waterBuffers = new GpuBuffer[4];
    private final int[] waterVertexCounts = new int[4];

    private boolean closed = false;

    public GpuMapMesh(int mapId, Map3DMesh mesh) {
        for (int lod = 0; lod < 4; lod++) {
            int opaqueQuads = mesh.opaqueQuadCount(lod);
            if (opaqueQuads > 0) {
                ByteBuffer buf = mesh.getOpaqueBuffer(lod);
                if (buf != null && buf.remaining() > 0) {
                    // The label lambda needs an effectively final copy of the loop variable, and
                    // the string is built only when the supplier is called.
                    int finalLod = lod;
                    // duplicate() gives the upload its own position and limit over the same bytes,
                    // so the mesh's buffer position is not moved.
                    opaqueBuffers[lod] = RenderSystem.getDevice().createBuffer(
                        () -> "3d_map_" + mapId + "_opaque_lod" + finalLod,
                        32,
                        buf.duplicate());
                    // Four vertices per quad, so 150 quads give 600 vertices.
                    opaqueVertexCounts[lod] = opaqueQuads * 4;
                }
            }
            int waterQuads = mesh.waterQuadCount(lod);
            if (waterQuads > 0) {
                ByteBuffer buf = mesh.getWaterBuffer(lod);
                if (buf != null && buf.remaining() > 0) {
                    int finalLod = lod;
                    waterBuffers[lod] = RenderSystem.getDevice().createBuffer(
                        () -> "3d_map_" + mapId + "_water_lod" + finalLod,
                        32,
                        buf.duplicate());
                    waterVertexCounts[lod] = waterQuads * 4;
                }
            }
        }
    }

    /**
     * Returns null for a level that was never uploaded and after close(), while the vertex counts
     * keep their values.
     */
    public GpuBuffer getOpaqueBuffer(int detailLevel) { return opaqueBuffers[detailLevel]; }
    public int getOpaqueVertexCount(int detailLevel) { return opaqueVertexCounts[detailLevel]; }
    public GpuBuffer getWaterBuffer(int detailLevel) { return waterBuffers[detailLevel]; }
    public int getWaterVertexCount(int detailLevel) { return waterVertexCounts[detailLevel]; }

    /** True once close() ran. */
    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        // Repeated close() calls return here, so each buffer is closed at most once.
        if (closed) return;
        closed = true;
        for (int i = 0; i < 4; i++) {
            if (opaqueBuffers[i] != null) {
                opaqueBuffers[i].close();
                opaqueBuffers[i] = null;
            }
            if (waterBuffers[i] != null) {
                waterBuffers[i].close();
                waterBuffers[i] = null;
            }
        }
    }
}
