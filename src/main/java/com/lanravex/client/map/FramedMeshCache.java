/*
 * Hands out sliced mesh parts for detail levels 0 to 3, baking each on its first request and
 * keeping it until the inputs change. getOpaque and getWater share the cached start slice and
 * mesh. A change seen by getOpaque drops both opaque and water parts. getWater drops only water
 * parts, and also does so when the hidden-edge mask differs. The mesh is compared by reference, so
 * a new mesh object counts as a change.
 */
package com.lanravex.client.map;

import com.lanravex.Maps3D;
import com.lanravex.client.map.Map3DMesh.SlicedPart;

/**
 * Lazily bakes and caches sliced opaque and water parts per detail level. Opaque parts are
 * rebuilt when the start slice or the source mesh changes; water parts also when the set of
 * hidden water edges changes.
 */
public final class FramedMeshCache {
    /**
     * -1 marks that no mask has been recorded yet; invalidate() sets it back so the next getWater
     * stores its mask afresh.
     */
    private int cachedHiddenEdges = -1;
    private int cachedStartY = Integer.MIN_VALUE;
    private Map3DMesh cachedMesh = null;
    /**
     * Indexed by detail level, so a detailLevel outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException; null slots are baked on demand.
     */
    private final SlicedPart[] opaqueParts = new SlicedPart[4];
    private final SlicedPart[] waterParts = new SlicedPart[4];

    public SlicedPart getOpaque(int detailLevel, int startY, Map3DMesh mesh) {
        if (cachedStartY != startY || cachedMesh != mesh) {
            invalidate();
            cachedStartY = startY;
            cachedMesh = mesh;
        }

        if (opaqueParts[detailLevel] == null) {
            long t0 = System.nanoTime();
            opaqueParts[detailLevel] = mesh.bakeSliced(false, detailLevel, 0, startY);
            // Whole microseconds, truncated: 2,345,678 ns gives 2345 us.
            long us = (System.nanoTime() - t0) / 1_000L;
            Maps3D.LOGGER.warn("maps3d: Baked SLICED opaque lod{} ({} quads) in {} us (startY={})",
                    detailLevel, opaqueParts[detailLevel].quadCount(), us, startY);
        }
        return opaqueParts[detailLevel];
    }

    public SlicedPart getWater(int detailLevel, int hiddenEdges, int startY, Map3DMesh mesh) {
        if (cachedStartY != startY || cachedMesh != mesh || cachedHiddenEdges != hiddenEdges) {
            for (int i = 0; i < 4; i++) {
                waterParts[i] = null;
            }
            cachedHiddenEdges = hiddenEdges;
            cachedStartY = startY;
            cachedMesh = mesh;
        }

        if (waterParts[detailLevel] == null) {
            long t0 = System.nanoTime();
            waterParts[detailLevel] = mesh.bakeSliced(true, detailLevel, hiddenEdges, startY);
            long us = (System.nanoTime() - t0) / 1_000L;
            Maps3D.LOGGER.warn("maps3d: Baked SLICED water lod{} ({} quads) in {} us (startY={})",
                    detailLevel, waterParts[detailLevel].quadCount(), us, startY);
        }
        return waterParts[detailLevel];
    }

    private void invalidate() {
        for (int i = 0; i < 4; i++) {
            opaqueParts[i] = null;
            waterParts[i] = null;
        }
        cachedHiddenEdges = -1;
    }
}
