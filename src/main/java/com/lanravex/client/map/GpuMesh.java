/*
 * Holds the GPU vertex buffers for one placed map: one opaque and one water buffer for each of
 * four detail levels, baked lazily from a Map3DMesh. ensureUploaded is the single entry point. It
 * drops every level when the edge mask, start height or mesh changes, then bakes and uploads the
 * requested level once. Callers then read the package-private buffer and vertex-count arrays
 * directly, and close releases all buffers.
 */
package com.lanravex.client.map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;

public final class GpuMesh implements AutoCloseable {
    /**
     * Indexed by detail level, so callers must pass 0 to 3. A slot is null until its level is
     * uploaded, and stays null if that level has no opaque quads.
     */
    final GpuBuffer[] opaqueBuffers = new GpuBuffer[4];
    final int[] opaqueVertexCounts = new int[4];
    final GpuBuffer[] waterBuffers = new GpuBuffer[4];
    final int[] waterVertexCounts = new int[4];
    final boolean[] uploaded = new boolean[4];
    private int cachedHiddenEdges = -1;
    private int cachedStartY = Integer.MIN_VALUE;
    private Map3DMesh cachedMesh = null;

    public void ensureUploaded(int detailLevel, int hiddenEdges, int startY, Map3DMesh mesh) {
        // The mesh is compared by reference, so a newly built mesh for the same map discards every
        // uploaded level even if its contents match.
        boolean stateChanged = cachedHiddenEdges != hiddenEdges || cachedStartY != startY || cachedMesh != mesh;
        if (stateChanged) {
            closeBuffers();
            cachedHiddenEdges = hiddenEdges;
            cachedStartY = startY;
            cachedMesh = mesh;
        }
        if (!uploaded[detailLevel]) {
            // Hidden edges only affect the water geometry; opaque geometry is always baked in full.
            if (mesh.opaqueQuadCount(detailLevel, startY) > 0) {
                uploadOpaque(detailLevel, 0, startY, mesh);
            }
            if (mesh.waterQuadCount(detailLevel, startY) > 0) {
                uploadWater(detailLevel, hiddenEdges, startY, mesh);
            }
            // Set even when nothing was uploaded, so an empty level is not baked again on later
            // frames.
            uploaded[detailLevel] = true;
        }
    }

    private void uploadOpaque(int detailLevel, int hiddenEdges, int startY, Map3DMesh mesh) {
        ByteBuffer buf = mesh.bakeLocal(false, detailLevel, hiddenEdges, startY);
        if (buf != null && buf.remaining() > 0) {
            // Each vertex takes 16 bytes, so a 1,024-byte bake yields 64 vertices, or 16 quads.
            int vertexCount = buf.remaining() / 16;
            opaqueBuffers[detailLevel] = RenderSystem.getDevice().createBuffer(
                    () -> "maps3d_framed_opaque_lod" + detailLevel,
                    32,
                    buf
            );
            opaqueVertexCounts[detailLevel] = vertexCount;
        }
    }

    private void uploadWater(int detailLevel, int hiddenEdges, int startY, Map3DMesh mesh) {
        ByteBuffer buf = mesh.bakeLocal(true, detailLevel, hiddenEdges, startY);
        if (buf != null && buf.remaining() > 0) {
            int vertexCount = buf.remaining() / 16;
            waterBuffers[detailLevel] = RenderSystem.getDevice().createBuffer(
                    () -> "maps3d_framed_water_lod" + detailLevel,
                    32,
                    buf
            );
            waterVertexCounts[detailLevel] = vertexCount;
        }
    }

    private void closeBuffers() {
        for (int i = 0; i < 4; i++) {
            if (opaqueBuffers[i] != null) {
                opaqueBuffers[i].close();
                opaqueBuffers[i] = null;
            }
            opaqueVertexCounts[i] = 0;
            if (waterBuffers[i] != null) {
                waterBuffers[i].close();
                waterBuffers[i] = null;
            }
            waterVertexCounts[i] = 0;
            uploaded[i] = false;
        }
    }

    @Override
    public void close() {
        closeBuffers();
    }
}
