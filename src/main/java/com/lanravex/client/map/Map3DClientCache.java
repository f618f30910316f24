/*
 * Runs the client side of 3D maps: it requests map data from the server, decodes and meshes it on
 * a background thread, and draws queued map placements. Per-map state lives in Entry objects keyed
 * by map id. GPU buffers are kept per frame id in GpuMesh objects, because each placement bakes
 * with its own hidden water edges and start height. The builder thread never touches these maps
 * directly; it posts results back through client.execute. Each frame, queueRender collects
 * placements, then renderOpaqueQueued and renderWaterQueued draw them, and clearQueued releases
 * buffers of placements that are gone.
 */
package com.lanravex.client.map;

import com.lanravex.Maps3D;
import com.lanravex.client.config.Map3DClientConfig;
import com.lanravex.map.Map3DVolume;
import com.lanravex.network.Map3DPackets;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class Map3DClientCache {
    /**
     * While a map has no mesh it is re-requested every 500 ms; once a mesh exists the interval
     * widens to 5 s. Because lastRequest starts at 0, the first queueRender for a map sends a
     * request at once.
     */
    private static final long LOADING_REQUEST_INTERVAL_MILLIS = 500L;
    private static final long READY_REQUEST_INTERVAL_MILLIS = 5000L;
    /**
     * A single daemon thread, so decode-and-mesh jobs run one at a time and do not keep the JVM
     * alive on exit.
     */
    private static final ExecutorService MESH_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "3d-maps-mesh-builder");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    private static final Map<Integer, GpuMesh> FRAMED_GPU_MESHES = new HashMap<>();
    /**
     * Frame ids queued since the last clearQueued; clearQueued uses it to keep the GPU meshes of
     * frames that were just drawn.
     */
    private static final Set<Integer> DRAWN_FRAMES = new HashSet<>();

    private static final List<QueuedFrame> QUEUED_FRAMES = new ArrayList<>();

    private record QueuedFrame(int frameId, int mapId, Matrix4f modelView, int packedLight,
                               int hiddenEdges, int detailLevel, int startY) {}

    /**
     * Bumped by clear. Build results carry the value seen when the payload was accepted and are
     * dropped if it has moved on.
     */
    private static long generation;
    private static boolean suppressingVanillaTexture;

    private Map3DClientCache() {
    }

    public static void queueRender(ItemFrame frame, Integer mapId,
                                   Matrix4f modelView, int packedLight,
                                   int hiddenWaterEdges, double distanceToCameraSq,
                                   int startY) {
        if (mapId == null || Map3DShaderCompat.isRenderingShadowPass()) {
            return;
        }
        // An entry is created and a request sent even when rendering is disabled, so data keeps
        // arriving; only the queuing below depends on the config and a built mesh.
        Entry entry = ENTRIES.get(mapId);
        if (entry == null) {
            entry = new Entry();
            ENTRIES.put(mapId, entry);
        }
        requestIfNeeded(mapId, entry);
        if (!Map3DClientConfig.isRenderingEnabled() || entry.mesh == null) {
            return;
        }
        // Maps rendered without an item frame get a negative id so they never clash with entity ids.
        int frameId = frame != null ? frame.getId() : -mapId - 1;
        // The distance picks a level, shifted by the configured LOD offset, and the mesh then
        // adjusts it for startY. The result indexes the four-slot GpuMesh arrays. Map 5 without an
        // item frame is queued under frame id -6, and map 0 under -1.
        int detailLevel = entry.mesh.detailLevelForStartY(
                Map3DMesh.detailLevel(distanceToCameraSq,
                        Map3DClientConfig.lodAggressiveness().distanceOffset()),
                startY);
        QUEUED_FRAMES.add(new QueuedFrame(frameId, mapId, modelView, packedLight, hiddenWaterEdges, detailLevel, startY));
        DRAWN_FRAMES.add(frameId);
    }

    private record DrawCall(
            GpuBufferSlice transformSlice,
            GpuBufferSlice vertexSlice,
            GpuBuffer indexBuffer,
            IndexType indexType,
            int indexCount
    ) {}

    /**
     * A first loop bakes any missing level, writes its transform and gathers draw calls; a second
     * loop binds the map pipeline once and issues them. Placements whose map has no mesh, or whose
     * level has no opaque quads, are skipped. When none remain, the pass is left untouched. The
     * queue is kept for the water pass.
     */
    public static void renderOpaqueQueued(RenderPass pass) {
        if (QUEUED_FRAMES.isEmpty()) return;

        List<DrawCall> draws = new ArrayList<>(QUEUED_FRAMES.size());
        RenderSystem.AutoStorageIndexBuffer autoIndices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        DynamicGpuData dynUniforms = RenderSystem.getDynamicUniforms();

        for (QueuedFrame q : QUEUED_FRAMES) {
            Entry entry = ENTRIES.get(q.mapId);
            if (entry == null || entry.mesh == null) continue;
            // Keyed by frame id, so two frames showing one map each own separate buffers.
            // ensureUploaded rebuilds them when edges, start height or mesh change.
            GpuMesh gpuMesh = FRAMED_GPU_MESHES.computeIfAbsent(q.frameId, ignored -> new GpuMesh());
            gpuMesh.ensureUploaded(q.detailLevel, q.hiddenEdges, q.startY, entry.mesh);
            GpuBuffer buf = gpuMesh.opaqueBuffers[q.detailLevel];
            int vertexCount = gpuMesh.opaqueVertexCounts[q.detailLevel];
            if (buf == null || vertexCount <= 0) continue;

            // Each quad is drawn as two triangles from the shared sequential index buffer: 64
            // vertices make 16 quads and 96 indices.
            int indexCount = (vertexCount / 4) * 6;
            GpuBuffer indexBuffer = autoIndices.getBuffer(indexCount);
            IndexType indexType = autoIndices.type();
            GpuBufferSlice transformSlice = dynUniforms.writeTransform(
                    q.modelView,
                    new Vector4f(1.0f, 1.0f, 1.0f, 1.0f),
                    new Vector3f(),
                    new Matrix4f()
            );
            draws.add(new DrawCall(transformSlice, buf.slice(), indexBuffer, indexType, indexCount));
        }

        if (draws.isEmpty()) return;

        // Uses the same scissor rectangle as ordinary render-type draws, so maps are clipped like
        // them.
        ScissorState scissor = RenderSystem.getScissorStateForRenderTypeDraws();
        pass.setPipeline(RenderSystem.getCompiledPipeline(Map3DRenderTypes.mapPipeline()));
        if (scissor.enabled()) {
            pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
        }
        RenderSystem.bindDefaultUniforms(pass);

        for (DrawCall dc : draws) {
            pass.setUniform("DynamicTransforms", dc.transformSlice);
            pass.setVertexBuffer(0, dc.vertexSlice);
            pass.setIndexBuffer(dc.indexBuffer, dc.indexType);
            pass.drawIndexed(dc.indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Works like renderOpaqueQueued, but with the water buffers and the translucent pipeline.
     * ensureUploaded does nothing here for levels the opaque pass already baked with the same
     * inputs, and bakes them if that pass skipped the placement.
     */
    public static void renderWaterQueued(RenderPass pass) {
        if (QUEUED_FRAMES.isEmpty()) return;

        List<DrawCall> draws = new ArrayList<>(QUEUED_FRAMES.size());
        RenderSystem.AutoStorageIndexBuffer autoIndices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        DynamicGpuData dynUniforms = RenderSystem.getDynamicUniforms();

        for (QueuedFrame q : QUEUED_FRAMES) {
            Entry entry = ENTRIES.get(q.mapId);
            if (entry == null || entry.mesh == null) continue;
            GpuMesh gpuMesh = FRAMED_GPU_MESHES.computeIfAbsent(q.frameId, ignored -> new GpuMesh());
            gpuMesh.ensureUploaded(q.detailLevel, q.hiddenEdges, q.startY, entry.mesh);
            GpuBuffer buf = gpuMesh.waterBuffers[q.detailLevel];
            int vertexCount = gpuMesh.waterVertexCounts[q.detailLevel];
            if (buf == null || vertexCount <= 0) continue;

            int indexCount = (vertexCount / 4) * 6;
            GpuBuffer indexBuffer = autoIndices.getBuffer(indexCount);
            IndexType indexType = autoIndices.type();
            GpuBufferSlice transformSlice = dynUniforms.writeTransform(
                    q.modelView,
                    new Vector4f(1.0f, 1.0f, 1.0f, 1.0f),
                    new Vector3f(),
                    new Matrix4f()
            );
            draws.add(new DrawCall(transformSlice, buf.slice(), indexBuffer, indexType, indexCount));
        }

        // The water pass runs last, so the queue is consumed here.
        QUEUED_FRAMES.clear();
        if (draws.isEmpty()) return;

        ScissorState scissor = RenderSystem.getScissorStateForRenderTypeDraws();
        pass.setPipeline(RenderSystem.getCompiledPipeline(Map3DRenderTypes.waterPipeline()));
        if (scissor.enabled()) {
            pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
        }
        RenderSystem.bindDefaultUniforms(pass);

        for (DrawCall dc : draws) {
            pass.setUniform("DynamicTransforms", dc.transformSlice);
            pass.setVertexBuffer(0, dc.vertexSlice);
            pass.setIndexBuffer(dc.indexBuffer, dc.indexType);
            pass.drawIndexed(dc.indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * The level lookup runs only for frames missing from DRAWN_FRAMES, so Minecraft's level must
     * be non-null whenever such a mesh remains. DRAWN_FRAMES is emptied last, so each call judges
     * only the frames queued since the previous one.
     */
    public static void clearQueued() {
        QUEUED_FRAMES.clear();
        // A frame neither drawn nor in the level (destroyed, unloaded, or a block frame) closes its GPU buffers.
        FRAMED_GPU_MESHES.entrySet().removeIf(framed -> {
            boolean gone = !DRAWN_FRAMES.contains(framed.getKey())
                    && Minecraft.getInstance().level.getEntity(framed.getKey()) == null;
            if (gone) framed.getValue().close();
            return gone;
        });
        DRAWN_FRAMES.clear();
    }

    /**
     * True only once a build for this map has been applied on the client thread; a map still
     * loading, or whose builds all failed, returns false.
     */
    public static boolean hasMesh(Integer mapId) {
        if (mapId == null) {
            return false;
        }
        Entry entry = ENTRIES.get(mapId);
        return entry != null && entry.mesh != null;
    }

    public static void setSuppressingVanillaTexture(boolean suppress) {
        suppressingVanillaTexture = suppress;
    }

    public static boolean isSuppressingVanillaTexture() {
        return suppressingVanillaTexture;
    }

    private static void requestIfNeeded(int mapId, Entry entry) {
        long now = System.currentTimeMillis();
        long interval = entry.mesh == null ? LOADING_REQUEST_INTERVAL_MILLIS : READY_REQUEST_INTERVAL_MILLIS;
        if (now - entry.lastRequest < interval) return;
        entry.lastRequest = now;
        Map3DPackets.sendRequest(mapId, entry.latestKnownRevision());
    }

    /**
     * Ignores empty payloads and any revision not newer than one already applied, building or
     * pending. While a build runs, only the newest payload waits: with revision 3 building, 4
     * becomes pending and a later 5 replaces it.
     */
    public static void accept(int mapId, long revision, byte[] compressedData) {
        Entry entry = ENTRIES.computeIfAbsent(mapId, ignored -> new Entry());
        if (compressedData.length == 0 || revision <= entry.latestKnownRevision()) {
            return;
        }

        // Copied so later changes to the caller's array cannot reach the builder thread.
        byte[] compressed = compressedData.clone();
        if (entry.building) {
            entry.pendingRevision = revision;
            entry.pendingCompressed = compressed;
            return;
        }
        startBuild(mapId, revision, compressed, Minecraft.getInstance(), entry, generation);
    }

    /**
     * Marks the entry as building before submitting, so accept queues further payloads instead of
     * starting a second build. The worker decodes and meshes off the client thread, then posts the
     * result back. The mesh is applied only if its revision is newer than the current one, and
     * either way any pending payload is started next.
     */
    private static void startBuild(int mapId, long revision, byte[] compressed, Minecraft client,
                                   Entry entry, long acceptedGeneration) {
        entry.building = true;
        entry.buildingRevision = revision;
        long startedNanos = System.nanoTime();
        MESH_EXECUTOR.execute(() -> {
            try {
                Map3DVolume volume = Map3DVolume.fromCompressed(compressed);
                // An incomplete capture is treated as a decode failure and goes to the catch
                // below.
                if (!volume.isReady()) {
                    throw new IOException("Server sent an incomplete 3D map capture");
                }
                Map3DMesh mesh = Map3DMesh.build(volume);
                client.execute(() -> {
                    // Results from before the last clear() are discarded.
                    if (acceptedGeneration != generation) {
                        return;
                    }
                    entry.building = false;
                    entry.buildingRevision = -1L;
                    if (revision > entry.revision) {
                        entry.revision = revision;
                        entry.mesh = mesh;
                    }
                    Maps3D.LOGGER.debug("Built 3D mesh for map {} in {} ms", mapId,
                            (System.nanoTime() - startedNanos) / 1_000_000L);
                    buildPending(mapId, client, entry, acceptedGeneration);
                });
            } catch (IOException | RuntimeException exception) {
                Maps3D.LOGGER.warn("Failed to decode 3D map data for map {}", mapId, exception);
                // On failure the previous mesh stays in use; the entry only leaves the building
                // state and moves on to any pending payload.
                client.execute(() -> {
                    if (acceptedGeneration != generation) {
                        return;
                    }
                    entry.building = false;
                    entry.buildingRevision = -1L;
                    buildPending(mapId, client, entry, acceptedGeneration);
                });
            }
        });
    }

    /**
     * A pending payload is built only if it is still newer than the applied revision; otherwise it
     * is dropped. Both branches reset the pending fields.
     */
    private static void buildPending(int mapId, Minecraft client, Entry entry, long acceptedGeneration) {
        if (entry.pendingCompressed != null && entry.pendingRevision > entry.revision) {
            byte[] compressed = entry.pendingCompressed;
            long revision = entry.pendingRevision;
            entry.pendingCompressed = null;
            entry.pendingRevision = -1L;
            startBuild(mapId, revision, compressed, client, entry, acceptedGeneration);
        } else {
            entry.pendingCompressed = null;
            entry.pendingRevision = -1L;
        }
    }

    /**
     * Bumping generation makes every in-flight build result return early. The next queueRender or
     * accept creates fresh entries, which request data again from scratch.
     */
    public static void clear() {
        generation++;
        suppressingVanillaTexture = false;
        for (GpuMesh m : FRAMED_GPU_MESHES.values()) {
            m.close();
        }
        FRAMED_GPU_MESHES.clear();
        QUEUED_FRAMES.clear();
        ENTRIES.clear();
        WaterEdgeCache.clear();
    }

    /**
     * Per-map state; -1 in a revision field means none.
     */
    private static final class Entry {
        private long revision = -1L;
        private long buildingRevision = -1L;
        private long pendingRevision = -1L;
        private long lastRequest;
        private boolean building;
        private byte[] pendingCompressed;
        private Map3DMesh mesh;

        /**
         * With revision 2 applied, 3 building and nothing pending, this returns 3, so accept
         * ignores a repeated 3.
         */
        private long latestKnownRevision() {
            return Math.max(revision, Math.max(buildingRevision, pendingRevision));
        }
    }
}
