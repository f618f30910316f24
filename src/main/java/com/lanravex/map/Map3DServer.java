/*
 * Schedules and runs capture of 3D map volumes on the server and answers client requests for their
 * data. Per-server state sits in three maps: a capture queue in insertion order, the next refresh
 * tick and the next retry tick for each map, all dropped when the server stops. capture and
 * handleRequest queue work through scheduleCapture, and each end of server tick tickCaptureTasks
 * runs queued maps in turn within a 4 ms budget. When a pass finishes, it sets either a refresh
 * time or a retry time for that map. Volumes for every dimension live in one Map3DSavedData held
 * in the overworld's data storage.
 */
package com.lanravex.map;

import com.lanravex.Maps3D;
import com.lanravex.network.Map3DDataPayload;
import com.lanravex.network.Map3DPackets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class Map3DServer {
    private static final double REQUEST_RANGE = 128.0;
    /**
     * 4,000,000 ns is 4 ms per server tick, shared by every queued map.
     */
    private static final long CAPTURE_BUDGET_NANOS = 4_000_000L;
    /**
     * 1,200 ticks is one minute at the normal 20 ticks per second.
     */
    private static final int REFRESH_INTERVAL_TICKS = 1_200; // periodic column scan
    /**
     * 200 ticks is ten seconds before another try for a map that is not ready yet.
     */
    private static final int INCOMPLETE_RETRY_INTERVAL_TICKS = 200;
    /**
     * The same ten-second wait for a ready map that still has uncaptured columns.
     */
    private static final int READY_MISSING_RETRY_INTERVAL_TICKS = 200;
    private static final int MAX_QUEUED_MAPS = -1;

    /**
     * The maps are keyed by server instance, and the SERVER_STOPPED handler also removes the
     * entries explicitly.
     */
    private static final Map<MinecraftServer, LinkedHashMap<Integer, CaptureTask>> CAPTURE_TASKS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<Integer, Integer>> NEXT_REFRESH_TICKS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<Integer, Integer>> NEXT_RETRY_TICKS = new WeakHashMap<>();

    private record CaptureTask(ServerLevel level, Map3DVolume volume) { }

    private Map3DServer() { }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Map3DServer::tickCaptureTasks);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            CAPTURE_TASKS.remove(server);
            NEXT_REFRESH_TICKS.remove(server);
            NEXT_RETRY_TICKS.remove(server);
        });
    }

    public static void capture(ServerLevel level, int mapId, MapItemSavedData vanillaData) {
        // Locked maps and maps of another dimension are skipped; from here a refresh pass is
        // allowed.
        if (vanillaData.locked || !level.dimension().equals(vanillaData.dimension)) return;
        Map3DVolume volume = getOrCreateVolume(level.getServer(), mapId, vanillaData);
        if (volume != null) scheduleCapture(level.getServer(), mapId, level, volume, vanillaData.colors, true);
    }

    public static void handleRequest(ServerPlayer player, int mapId, long knownRevision) {
        if (!mayView(player, mapId)) return;
        MinecraftServer server = player.level().getServer();
        if (server == null) return;

        // An unknown map id gets the not-ready reply instead of data.
        MapItemSavedData vanillaData = MapItem.getSavedData(new MapId(mapId), player.level());
        if (vanillaData == null) {
            sendNotReady(player, mapId);
            return;
        }

        // Capture reads the map's own dimension, which can differ from the player's.
        ServerLevel mapLevel = server.getLevel(vanillaData.dimension);
        Map3DVolume volume = getOrCreateVolume(server, mapId, vanillaData);
        if (mapLevel == null || volume == null) {
            sendNotReady(player, mapId);
            return;
        }

        if (!volume.isReady()) {
            // A volume that is not ready yet queues work and gets the not-ready reply; refresh is
            // allowed only for unlocked maps.
            scheduleCapture(server, mapId, mapLevel, volume, vanillaData.colors, !vanillaData.locked);
            sendNotReady(player, mapId);
            return;
        }

        // A ready map only queues a budgeted capture for missing columns; no periodic refresh is forced here.
        scheduleCapture(server, mapId, mapLevel, volume, vanillaData.colors, false);
        // When the client already has this revision, an empty payload carrying the revision is
        // sent instead of the snapshot.
        if (knownRevision == volume.revision()) {
            Map3DPackets.sendData(player, mapId, volume.revision(), new byte[0]);
            return;
        }

        byte[] compressed = volume.compressedSnapshot();
        // An oversized snapshot is only logged, and no reply is sent for that request.
        if (compressed.length > Map3DDataPayload.MAX_COMPRESSED_BYTES) {
            Maps3D.LOGGER.warn("3D data for map {} is too large to send ({} bytes)", mapId, compressed.length);
            return;
        }
        Map3DPackets.sendData(player, mapId, volume.revision(), compressed);
    }

    private static void sendNotReady(ServerPlayer player, int mapId) {
        // Revision -1 with empty data is the not-ready reply.
        Map3DPackets.sendData(player, mapId, -1L, new byte[0]);
    }

    private static boolean mayView(ServerPlayer player, int mapId) {
        return true;
    }

    private static Map3DVolume getOrCreateVolume(MinecraftServer server, int mapId, MapItemSavedData vanillaData) {
        ServerLevel level = server.getLevel(vanillaData.dimension);
        // A level that is missing, has no height, or is taller than MAX_SUPPORTED_HEIGHT yields
        // null, and callers then skip capture or reply not ready.
        if (level == null || level.getHeight() <= 0 || level.getHeight() > Map3DVolume.MAX_SUPPORTED_HEIGHT) return null;
        Map3DSavedData savedData = getSavedData(server);
        // The volume is read before getOrCreate so that a replacement can be detected by identity.
        Map3DVolume previous = savedData.get(mapId);
        Map3DVolume volume = savedData.getOrCreate(
            mapId,
            vanillaData.centerX,
            vanillaData.centerZ,
            vanillaData.scale,
            level.getMinY(),
            level.getHeight()
        );

        // If the map bounds changed, all old scheduler bookkeeping belongs to a different
        // volume and must not unlock or delay the replacement.
        if (previous != null && previous != volume) {
            LinkedHashMap<Integer, CaptureTask> tasks = CAPTURE_TASKS.get(server);
            if (tasks != null) tasks.remove(mapId);
            Map<Integer, Integer> refreshTicks = NEXT_REFRESH_TICKS.get(server);
            if (refreshTicks != null) refreshTicks.remove(mapId);
            Map<Integer, Integer> retryTicks = NEXT_RETRY_TICKS.get(server);
            if (retryTicks != null) retryTicks.remove(mapId);
        }
        return volume;
    }

    private static void scheduleCapture(MinecraftServer server, int mapId, ServerLevel level,
                                        Map3DVolume volume, byte[] vanillaColors, boolean allowRefresh) {
        LinkedHashMap<Integer, CaptureTask> tasks = CAPTURE_TASKS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        // Each map has at most one queued task at a time.
        if (tasks.containsKey(mapId)) return;

        Map<Integer, Integer> retryTicks = NEXT_RETRY_TICKS.computeIfAbsent(server, ignored -> new HashMap<>());
        // With no retry recorded, the default of Integer.MIN_VALUE never blocks.
        int nextRetry = retryTicks.getOrDefault(mapId, Integer.MIN_VALUE);
        if (server.getTickCount() < nextRetry) return;

        boolean missingColumns = volume.hasUncapturedColumns(vanillaColors);
        // A ready volume without missing columns needs no work unless a refresh is allowed.
        if (volume.isReady() && !missingColumns && !allowRefresh) return;

        Map<Integer, Integer> refreshTicks = NEXT_REFRESH_TICKS.computeIfAbsent(server, ignored -> new HashMap<>());
        int nextRefresh = refreshTicks.getOrDefault(mapId, Integer.MIN_VALUE);
        // The refresh time limits only full refreshes; a volume that is not ready, or has missing
        // columns, skips this gate.
        if (volume.isReady() && !missingColumns && server.getTickCount() < nextRefresh) return;

        // If no capture pass can start, try again after the retry interval.
        if (volume.beginCapturePass(vanillaColors, !volume.isReady() || missingColumns)) {
            tasks.put(mapId, new CaptureTask(level, volume));
        } else {
            // For example, a volume that is not ready and fails at tick 1,000 is not tried again
            // before tick 1,200.
            retryTicks.put(mapId, server.getTickCount()
                + (volume.isReady() ? READY_MISSING_RETRY_INTERVAL_TICKS : INCOMPLETE_RETRY_INTERVAL_TICKS));
        }
    }

    private static void tickCaptureTasks(MinecraftServer server) {
        LinkedHashMap<Integer, CaptureTask> tasks = CAPTURE_TASKS.get(server);
        if (tasks == null || tasks.isEmpty()) return;

        // One deadline covers the whole tick and is also passed to each captureBatch call.
        long deadline = System.nanoTime() + CAPTURE_BUDGET_NANOS;
        // Unfinished tasks go back to the end of the queue. Bound the loop by the
        // queue size so each map is visited at most once per server tick.
        int maxIterations = tasks.size();
        // For example, with three queued maps, at most three batches run this tick, and fewer if
        // the deadline passes first.
        for (int i = 0; i < maxIterations && !tasks.isEmpty() && System.nanoTime() < deadline; i++) {
            Iterator<Map.Entry<Integer, CaptureTask>> iterator = tasks.entrySet().iterator();
            Map.Entry<Integer, CaptureTask> entry = iterator.next();
            int mapId = entry.getKey();
            CaptureTask task = entry.getValue();
            // The entry is removed before it runs so that re-queuing it with put places it at the
            // end of the insertion order.
            iterator.remove();

            Map3DVolume.CaptureBatchResult result = task.volume.captureBatch(task.level, deadline);
            if (result.changed()) getSavedData(server).setDirty();
            if (result.complete()) {
                // A full capture clears any retry time and schedules the next refresh 1,200 ticks
                // later.
                if (result.targetsCaptured()) {
                    NEXT_RETRY_TICKS.computeIfAbsent(server, ignored -> new HashMap<>()).remove(mapId);
                    NEXT_REFRESH_TICKS.computeIfAbsent(server, ignored -> new HashMap<>())
                        .put(mapId, server.getTickCount() + REFRESH_INTERVAL_TICKS);
                } else {
                    NEXT_RETRY_TICKS.computeIfAbsent(server, ignored -> new HashMap<>())
                        .put(mapId, server.getTickCount() + (task.volume.isReady()
                            ? READY_MISSING_RETRY_INTERVAL_TICKS
                            : INCOMPLETE_RETRY_INTERVAL_TICKS));
                }
                Maps3D.LOGGER.debug("Completed 3D capture pass for map {}: {}/{} columns available",
                    mapId, result.totalCapturedColumns(), Map3DVolume.COLUMN_COUNT);
            } else {
                // An unfinished map goes back to the tail, so other maps get time before it
                // continues.
                tasks.put(mapId, task);
            }
        }
    }

    private static Map3DSavedData getSavedData(MinecraftServer server) {
        // Overworld storage is used for every dimension, and computeIfAbsent creates an empty
        // store through TYPE when none exists.
        return server.overworld().getDataStorage().computeIfAbsent(Map3DSavedData.TYPE);
    }
}
