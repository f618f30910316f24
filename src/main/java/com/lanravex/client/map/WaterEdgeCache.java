/*
 * Keeps a per-frame bitmask of Map3DMesh edge flags, one flag for each side where a matching
 * neighbor frame sits. getOrCompute returns the stored mask unless facing, rotation or start Y
 * changed or the entry is stale, and then calls computeHiddenEdges. That method turns facing and
 * rotation into the four world positions beside the frame and ORs a flag for each matching frame
 * found there. Keys are weak, so entries can drop once a frame is no longer referenced elsewhere.
 */
package com.lanravex.client.map;

import com.lanravex.map.FramedMapSettings;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.joml.Matrix4f;

public final class WaterEdgeCache {
    private static final Map<ItemFrame, CachedEntry> CACHE = new WeakHashMap<>();

    /**
     * Last inputs and result for one frame; the initial values do not match a real lookup, so the
     * first call computes.
     */
    private static final class CachedEntry {
        long lastTick = -100L;
        int lastStartY = Integer.MIN_VALUE;
        int lastRotation = -1;
        Direction lastFacing = null;
        int cachedEdges = 0;
    }

    private WaterEdgeCache() {
    }

    public static int getOrCompute(ItemFrame frame, int startY) {
        CachedEntry entry = CACHE.computeIfAbsent(frame, k -> new CachedEntry());
        long tick = frame.level().getGameTime();
        int rot = frame.getRotation() % 4;
        // Reuse needs all three inputs equal and a tick delta of 0 to 19, e.g. stored tick 100
        // serves ticks 100 to 119; a negative delta, from game time going backwards, also
        // recomputes.
        Direction facing = frame.getDirection();
        // Only recompute if geometry changed or every ~20 ticks
        if (entry.lastFacing == facing && entry.lastRotation == rot && entry.lastStartY == startY
            && tick - entry.lastTick >= 0 && tick - entry.lastTick < 20) {
            return entry.cachedEdges;
        }
        int edges = computeHiddenEdges(frame, startY);
        entry.lastTick = tick;
        entry.lastStartY = startY;
        entry.lastRotation = rot;
        entry.lastFacing = facing;
        entry.cachedEdges = edges;
        return edges;
    }

    public static void clear() {
        CACHE.clear();
    }

    private static int computeHiddenEdges(ItemFrame frame, int startY) {
        var facing = frame.getDirection();
        Matrix4f transform;
        // Horizontal frames turn about Y by 180 minus their yaw; floor and ceiling frames tilt 90°
        // about X, with the sign taken from the axis direction.
        if (facing.getAxis().isHorizontal()) {
            transform = new Matrix4f().rotate(Axis.XP.rotationDegrees(0.0F));
            transform.rotate(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        } else {
            transform = new Matrix4f().rotate(Axis.XP.rotationDegrees(-90.0F * facing.getAxisDirection().getStep()));
            transform.rotate(Axis.YP.rotationDegrees(180.0F));
        }

        // Quarter turns from the frame rotation, then a fixed half turn; for a north-facing frame
        // at rotation 0, the Y turn is 180 - 180 = 0 and the Z turns total 180°, so EAST maps to
        // WEST and UP to DOWN.
        transform.rotate(Axis.ZP.rotationDegrees(frame.getRotation() % 4 * 90.0F));
        transform.rotate(Axis.ZP.rotationDegrees(180.0F));
        var frameRightDirection = Direction.rotate(transform, Direction.EAST);
        var frameDownDirection = Direction.rotate(transform, Direction.UP);
        var framePos = frame.blockPosition();
        var frameLeftPos = framePos.relative(frameRightDirection.getOpposite());
        var frameRightPos = framePos.relative(frameRightDirection);
        var frameUpPos = framePos.relative(frameDownDirection.getOpposite());
        var frameDownPos = framePos.relative(frameDownDirection);
        // Both loops below OR bits in, so a frame found by both adds nothing extra.
        int hiddenEdges = 0;

        // Nearby frame entities in the level
        List<ItemFrame> loadedNeighbors = frame.level().getEntitiesOfClass(ItemFrame.class,
            frame.getBoundingBox().inflate(1.25),
            c -> isMatchingNeighbor(frame, c, facing, startY));
        // The 1.25-block inflation reaches the adjacent positions; a candidate on none of the four
        // positions adds 0.
        for (ItemFrame other : loadedNeighbors) {
            hiddenEdges |= edgeBitForNeighbor(other.blockPosition(), frameLeftPos, frameRightPos, frameUpPos, frameDownPos);
        }

        // Frames already known to the cache
        for (ItemFrame other : CACHE.keySet()) {
            // Cached frames count only when a block entity exists at their own position.
            if (isMatchingNeighbor(frame, other, facing, startY) && other.level().getBlockEntity(other.blockPosition()) != null) {
                hiddenEdges |= edgeBitForNeighbor(other.blockPosition(), frameLeftPos, frameRightPos, frameUpPos, frameDownPos);
            }
        }

        return hiddenEdges;
    }

    /**
     * A match is another live frame in the same level with the same facing, holds a map-id item,
     * and reports 3D rendering with the same start Y.
     */
    private static boolean isMatchingNeighbor(ItemFrame frame, ItemFrame candidate, Direction facing, int startY) {
        return candidate != null
            && candidate != frame
            && candidate.level() == frame.level()
            && !candidate.isRemoved()
            && candidate.getDirection() == facing
            && !candidate.getItem().isEmpty()
            && candidate.getItem().get(DataComponents.MAP_ID) != null
            && candidate instanceof FramedMapSettings s && s.maps3d$isRendering3D() && s.maps3d$getStartY() == startY;
    }

    /**
     * Returns the flag of the first position equal to the candidate, or 0 if none is.
     */
    private static int edgeBitForNeighbor(BlockPos candidatePosition, BlockPos frameLeftPos, BlockPos frameRightPos, BlockPos frameUpPos, BlockPos frameDownPos) {
        if (candidatePosition.equals(frameLeftPos)) {
            return Map3DMesh.EDGE_X_MIN; // left
        }
        if (candidatePosition.equals(frameRightPos)) {
            return Map3DMesh.EDGE_X_MAX; // right
        }
        if (candidatePosition.equals(frameUpPos)) {
            return Map3DMesh.EDGE_Z_MIN; // top
        }
        if (candidatePosition.equals(frameDownPos)) {
            return Map3DMesh.EDGE_Z_MAX; // bottom
        }
        return 0;
    }
}
