/*
 * Converts a Map3DVolume's per-voxel map colors into colored quads at four detail levels and
 * writes them out for rendering. build copies the volume into VoxelData. It meshes the full level
 * in three parallel tasks, plus two downsampled voxel levels and a heightmap-style surface level,
 * then concatenates each level's quads into an opaque part and a water part. Quads live in a local
 * space whose first two axes are map x and z and whose third axis is a depth derived from block
 * height. At render time callers pick a level with detailLevel and detailLevelForStartY. The emit
 * and bake methods then filter quads by border edges and a startY cut, and write vertices either
 * straight into a buffer builder's memory or through the VertexConsumer API.
 */
package com.lanravex.client.map;

import com.lanravex.Maps3D;
import com.lanravex.map.Map3DVolume;
import com.lanravex.mixin.client.BufferBuilderAccessor;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.ARGB;
import net.minecraft.world.level.material.MapColor;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Instances are created only by build; after construction no method here writes into the stored
 * mesh arrays.
 */
public final class Map3DMesh {
    /**
     * Bit flags that boundaryEdge assigns to quads lying flat on one border plane of the volume;
     * callers OR them into cutEdges to drop those quads.
     */
    public static final int EDGE_X_MIN = 1;
    public static final int EDGE_X_MAX = 2;
    public static final int EDGE_Z_MIN = 4;
    public static final int EDGE_Z_MAX = 8;

    /**
     * Indices into levels, ordered from most to least detail; detailLevel returns them and the
     * emit, bake and count methods index with them directly, so any other value throws.
     */
    private static final int FULL_DETAIL = 0;
    private static final int HALF_VOLUME_DETAIL = 1;
    private static final int THIRD_VOLUME_DETAIL = 2;
    private static final int SURFACE_DETAIL = 3;
    /**
     * Number of cells in one horizontal layer; the layer arrays place a cell at y * PLANE_SIZE + z
     * * WIDTH + x.
     */
    private static final int PLANE_SIZE = Map3DVolume.COLUMN_COUNT;
    /**
     * Alpha given to every fluid face; because it is below 0xFF, LayeredBuilder routes such faces
     * to the water part.
     */
    private static final int WATER_ALPHA = 168;
    /**
     * Depth of the y = 0 plane; each block of height moves depth by a further -1 / mapScale, so
     * higher blocks get more negative depth.
     */
    private static final float BASE_DEPTH = -0.05f;
    /**
     * Per-face shading tables indexed by the encoded color byte. Tops keep full brightness, x
     * sides get 0.78 of it, z sides 0.68 and bottoms 0.55, and entry 0 stays 0 to mean empty.
     */
    private static final int[] TOP_COLORS = createColorLut(1.0f);
    private static final int[] BOTTOM_COLORS = createColorLut(0.55f);
    private static final int[] X_SIDE_COLORS = createColorLut(0.78f);
    private static final int[] Z_SIDE_COLORS = createColorLut(0.68f);

    /**
     * Holds the four MeshLevels in the order of the *_DETAIL constants.
     */
    private final MeshLevel[] levels;
    /**
     * Volume bounds used to turn an absolute startY into a local height, both for the clipping
     * cutoff and for the early returns above the volume.
     */
    private final int volumeMinY;
    private final int volumeHeight;
    /**
     * Equals 1 << volume scale; each block of height changes depth by 1 / mapScale.
     */
    private final int mapScale;

    private Map3DMesh(int volumeMinY, int volumeHeight, int mapScale,
                      MeshLevel full, MeshLevel halfVolume, MeshLevel thirdVolume, MeshLevel surface) {
        this.volumeMinY = volumeMinY;
        this.volumeHeight = volumeHeight;
        this.mapScale = mapScale;
        // The array order must match the *_DETAIL constants, since getLevel and the count methods
        // index it with them.
        this.levels = new MeshLevel[]{full, halfVolume, thirdVolume, surface};
    }

    /**
     * Runs six independent meshing tasks on the common fork-join pool, each writing only its own
     * builder or level, so the shared VoxelData is only read. The full level is split by face
     * direction into three tasks and stitched back together by combine. join blocks until each
     * task ends and rethrows any task failure wrapped in a CompletionException.
     */
    public static Map3DMesh build(Map3DVolume volume) {
        VoxelData voxels = VoxelData.from(volume);
        // Example: scale 2 gives mapScale 4, so one block of height is a quarter unit of depth.
        int mapScale = 1 << volume.scale();

        CompletableFuture<LayeredBuilder> full = CompletableFuture.supplyAsync(() -> {
            LayeredBuilder builder = new LayeredBuilder(mapScale);
            meshTopAndBottom(voxels, builder);
            return builder;
        });
        CompletableFuture<LayeredBuilder> sides = CompletableFuture.supplyAsync(() -> {
            LayeredBuilder builder = new LayeredBuilder(mapScale);
            meshWestAndEast(voxels, builder);
            return builder;
        });
        CompletableFuture<LayeredBuilder> ends = CompletableFuture.supplyAsync(() -> {
            LayeredBuilder builder = new LayeredBuilder(mapScale);
            meshNorthAndSouth(voxels, builder);
            return builder;
        });

        // The coarser levels are built straight from the voxels, each in its own task.
        CompletableFuture<MeshLevel> halfVolume = CompletableFuture.supplyAsync(
                () -> buildVoxelLevel(voxels, mapScale, 2));
        CompletableFuture<MeshLevel> thirdVolume = CompletableFuture.supplyAsync(
                () -> buildVoxelLevel(voxels, mapScale, 3));
        // The surface level works on a heightmap derived from the voxels and is downsampled with
        // the same stride 3 as the third-volume level.
        CompletableFuture<MeshLevel> surface = CompletableFuture.supplyAsync(
                () -> buildSurfaceLevel(SurfaceColumns.from(voxels), mapScale, 3));

        // The argument order full, sides, ends sets the quad order in each part; boundary edges
        // are recomputed from positions, so this order does not affect edge culling.
        MeshLevel fullLevel = combine(full.join(), sides.join(), ends.join());
        return new Map3DMesh(volume.minY(), volume.height(), mapScale, fullLevel,
                halfVolume.join(), thirdVolume.join(), surface.join());
    }

    /**
     * Picks a level from the squared camera distance, so no square root is needed. The thresholds
     * 5, 10 and 16, shifted by distanceOffset and floored at 0, are squared and checked from
     * coarsest down. Example: offset 0 and distance 12 give 144, which is at least 100 but below
     * 256, so THIRD_VOLUME_DETAIL. An offset of -16 or lower makes every threshold 0, so every
     * non-negative distance yields SURFACE_DETAIL.
     */
    public static int detailLevel(double distanceToCameraSq, int distanceOffset) {
        double halfVolumeDistance = Math.max(0.0, 5.0 + distanceOffset);
        double thirdVolumeDistance = Math.max(0.0, 10.0 + distanceOffset);
        double surfaceDistance = Math.max(0.0, 16.0 + distanceOffset);
        if (distanceToCameraSq >= surfaceDistance * surfaceDistance) {
            return SURFACE_DETAIL;
        }
        if (distanceToCameraSq >= thirdVolumeDistance * thirdVolumeDistance) {
            return THIRD_VOLUME_DETAIL;
        }
        if (distanceToCameraSq >= halfVolumeDistance * halfVolumeDistance) {
            return HALF_VOLUME_DETAIL;
        }
        return FULL_DETAIL;
    }

    /**
     * Lowers a voxel level when the cut height would fall inside a coarse cell. The stride-2 and
     * stride-3 grids place vertical boundaries at multiples of their stride, so a level is kept
     * only when the local startY is such a multiple. Example: local 9 with THIRD keeps THIRD,
     * local 4 drops to HALF and local 5 drops to FULL. At or below the volume bottom, or at or
     * above its top, the request is returned unchanged; SURFACE is never changed, and FULL or any
     * unknown value gives FULL.
     */
    public int detailLevelForStartY(int requestedDetailLevel, int startY) {
        // Computed in long so subtracting a very negative volumeMinY cannot overflow int.
        long localStartY = (long) startY - volumeMinY;
        if (localStartY <= 0 || localStartY >= volumeHeight) {
            return requestedDetailLevel;
        }
        return switch (requestedDetailLevel) {
            case HALF_VOLUME_DETAIL -> localStartY % 2 == 0 ? HALF_VOLUME_DETAIL : FULL_DETAIL;
            case THIRD_VOLUME_DETAIL -> {
                if (localStartY % 3 == 0) {
                    yield THIRD_VOLUME_DETAIL;
                }
                yield localStartY % 2 == 0 ? HALF_VOLUME_DETAIL : FULL_DETAIL;
            }
            case SURFACE_DETAIL -> SURFACE_DETAIL;
            default -> FULL_DETAIL;
        };
    }

    /**
     * Downsamples the voxels by stride into a VoxelGrid and meshes all six face directions of it
     * into a single builder. The grid's boundary helpers scale cell coordinates back to block
     * units, so every level shares the same local space.
     */
    private static MeshLevel buildVoxelLevel(VoxelData voxels, int mapScale, int stride) {
        VoxelGrid grid = VoxelGrid.from(voxels, stride);
        LayeredBuilder builder = new LayeredBuilder(mapScale);
        meshVoxelTopAndBottom(grid, builder);
        meshVoxelWestAndEast(grid, builder);
        meshVoxelNorthAndSouth(grid, builder);
        return combine(builder);
    }

    /**
     * For each layer, builds a width × width mask of visible top faces and merges it with greedy,
     * then does the same for bottom faces. Mask index i is z * width + x, so greedy's row
     * coordinate is grid z. A cell shows a top face when it is colored and either sits in the top
     * layer or its neighbor above does not occlude it per neighborOccludes.
     */
    private static void meshVoxelTopAndBottom(VoxelGrid grid, LayeredBuilder builder) {
        int layerSize = grid.width * grid.width;
        int[] mask = new int[layerSize];
        for (int y = 0; y < grid.height; y++) {
            int base = y * layerSize;
            Arrays.fill(mask, 0);
            for (int i = 0; i < layerSize; i++) {
                int index = base + i;
                // & 0xFF reads the signed byte as 0 to 255 so it can index the 256-entry color
                // tables; 0 means an empty cell.
                int color = grid.colors[index] & 0xFF;
                boolean fluid = isSet(grid.fluids, index);
                if (color != 0 && (y + 1 >= grid.height || !neighborOccludes(grid.colors, grid.occluders,
                        grid.fluids, index + layerSize, fluid))) {
                    mask[i] = faceColor(TOP_COLORS[color], fluid);
                }
            }
            // A top face lies at the upper boundary of layer y; verticalBoundary converts cells to
            // blocks and clamps the last partial layer to the source height.
            int top = grid.verticalBoundary(y + 1);
            greedy(mask, grid.width, grid.width, (x, z, width, height, color) ->
                    builder.addHorizontal(grid.horizontalBoundary(x), grid.horizontalBoundary(z),
                            grid.horizontalBoundary(x + width), grid.horizontalBoundary(z + height), top, color));

            Arrays.fill(mask, 0);
            for (int i = 0; i < layerSize; i++) {
                int index = base + i;
                int color = grid.colors[index] & 0xFF;
                boolean fluid = isSet(grid.fluids, index);
                if (color != 0 && (y == 0 || !neighborOccludes(grid.colors, grid.occluders,
                        grid.fluids, index - layerSize, fluid))) {
                    mask[i] = faceColor(BOTTOM_COLORS[color], fluid);
                }
            }
            int bottom = grid.verticalBoundary(y);
            greedy(mask, grid.width, grid.width, (x, z, width, height, color) ->
                    builder.addHorizontal(grid.horizontalBoundary(x), grid.horizontalBoundary(z),
                            grid.horizontalBoundary(x + width), grid.horizontalBoundary(z + height), bottom, color));
        }
    }

    /**
     * Slices the grid at each x and builds a mask over (z, y) of faces looking toward -x, then one
     * toward +x. In the grid layout x is the lowest-order index, so index - 1 and index + 1 are
     * the x neighbors within the same row. The checks x == 0 and x + 1 >= width stop them from
     * wrapping into the adjacent row.
     */
    private static void meshVoxelWestAndEast(VoxelGrid grid, LayeredBuilder builder) {
        int layerSize = grid.width * grid.width;
        int[] mask = new int[grid.width * grid.height];
        for (int x = 0; x < grid.width; x++) {
            Arrays.fill(mask, 0);
            for (int y = 0; y < grid.height; y++) {
                int base = y * layerSize;
                for (int z = 0; z < grid.width; z++) {
                    int index = base + z * grid.width + x;
                    int color = grid.colors[index] & 0xFF;
                    boolean fluid = isSet(grid.fluids, index);
                    if (color != 0 && (x == 0 || !neighborOccludes(grid.colors, grid.occluders,
                            grid.fluids, index - 1, fluid))) {
                        mask[y * grid.width + z] = faceColor(X_SIDE_COLORS[color], fluid);
                    }
                }
            }
            int boundary = grid.horizontalBoundary(x);
            // The callback's x is grid z and its y is the grid layer, so each rectangle spans z by
            // height on the fixed boundary plane; false selects the winding for faces looking
            // toward -x.
            greedy(mask, grid.width, grid.height, (z, y, width, height, color) ->
                    builder.addXSide(boundary, grid.horizontalBoundary(z),
                            grid.horizontalBoundary(z + width), grid.verticalBoundary(y),
                            grid.verticalBoundary(y + height), color, false));

            Arrays.fill(mask, 0);
            for (int y = 0; y < grid.height; y++) {
                int base = y * layerSize;
                for (int z = 0; z < grid.width; z++) {
                    int index = base + z * grid.width + x;
                    int color = grid.colors[index] & 0xFF;
                    boolean fluid = isSet(grid.fluids, index);
                    if (color != 0 && (x + 1 >= grid.width || !neighborOccludes(grid.colors,
                            grid.occluders, grid.fluids, index + 1, fluid))) {
                        mask[y * grid.width + z] = faceColor(X_SIDE_COLORS[color], fluid);
                    }
                }
            }
            int boundary2 = grid.horizontalBoundary(x + 1);
            greedy(mask, grid.width, grid.height, (z, y, width, height, color) ->
                    builder.addXSide(boundary2, grid.horizontalBoundary(z),
                            grid.horizontalBoundary(z + width), grid.verticalBoundary(y),
                            grid.verticalBoundary(y + height), color, true));
        }
    }

    /**
     * Same as the x sides with x and z swapped. The z neighbors are one row away, at index ±
     * width, and the z == 0 and z + 1 >= width checks keep them inside the same layer.
     */
    private static void meshVoxelNorthAndSouth(VoxelGrid grid, LayeredBuilder builder) {
        int layerSize = grid.width * grid.width;
        int[] mask = new int[grid.width * grid.height];
        for (int z = 0; z < grid.width; z++) {
            Arrays.fill(mask, 0);
            for (int y = 0; y < grid.height; y++) {
                int base = y * layerSize + z * grid.width;
                for (int x = 0; x < grid.width; x++) {
                    int index = base + x;
                    int color = grid.colors[index] & 0xFF;
                    boolean fluid = isSet(grid.fluids, index);
                    if (color != 0 && (z == 0 || !neighborOccludes(grid.colors, grid.occluders,
                            grid.fluids, index - grid.width, fluid))) {
                        mask[y * grid.width + x] = faceColor(Z_SIDE_COLORS[color], fluid);
                    }
                }
            }
            int boundary = grid.horizontalBoundary(z);
            greedy(mask, grid.width, grid.height, (x, y, width, height, color) ->
                    builder.addZSide(grid.horizontalBoundary(x), grid.horizontalBoundary(x + width),
                            boundary, grid.verticalBoundary(y), grid.verticalBoundary(y + height), color, false));

            Arrays.fill(mask, 0);
            for (int y = 0; y < grid.height; y++) {
                int base = y * layerSize + z * grid.width;
                for (int x = 0; x < grid.width; x++) {
                    int index = base + x;
                    int color = grid.colors[index] & 0xFF;
                    boolean fluid = isSet(grid.fluids, index);
                    if (color != 0 && (z + 1 >= grid.width || !neighborOccludes(grid.colors,
                            grid.occluders, grid.fluids, index + grid.width, fluid))) {
                        mask[y * grid.width + x] = faceColor(Z_SIDE_COLORS[color], fluid);
                    }
                }
            }
            int boundary2 = grid.horizontalBoundary(z + 1);
            greedy(mask, grid.width, grid.height, (x, y, width, height, color) ->
                    builder.addZSide(grid.horizontalBoundary(x), grid.horizontalBoundary(x + width),
                            boundary2, grid.verticalBoundary(y), grid.verticalBoundary(y + height), color, true));
        }
    }

    /**
     * Full-detail version of meshVoxelTopAndBottom that works on the layer-major arrays in block
     * units, so coordinates need no boundary scaling. Neighbors above and below are exactly
     * PLANE_SIZE apart, and index + PLANE_SIZE is read only when y + 1 < height, so it stays
     * inside the arrays.
     */
    private static void meshTopAndBottom(VoxelData voxels, LayeredBuilder builder) {
        int[] mask = new int[PLANE_SIZE];
        for (int y = 0; y < voxels.height; y++) {
            int base = y * PLANE_SIZE;
            Arrays.fill(mask, 0);
            for (int i = 0; i < PLANE_SIZE; i++) {
                int index = base + i;
                int color = voxels.layerColors[index] & 0xFF;
                boolean fluid = isSet(voxels.layerFluids, index);
                if (color != 0 && (y + 1 >= voxels.height || !neighborOccludes(voxels.layerColors,
                        voxels.layerOccluders, voxels.layerFluids, index + PLANE_SIZE, fluid))) {
                    mask[i] = faceColor(TOP_COLORS[color], fluid);
                }
            }
            // Example: a block in layer 63 gets its top face at height 64 and its bottom face at
            // 63; the builder turns both into depths.
            int top = y + 1;
            greedy(mask, Map3DVolume.WIDTH, Map3DVolume.WIDTH, (x, z, width, height, color) ->
                    builder.addHorizontal(x, z, x + width, z + height, top, color));

            Arrays.fill(mask, 0);
            for (int i = 0; i < PLANE_SIZE; i++) {
                int index = base + i;
                int color = voxels.layerColors[index] & 0xFF;
                boolean fluid = isSet(voxels.layerFluids, index);
                if (color != 0 && (y == 0 || !neighborOccludes(voxels.layerColors,
                        voxels.layerOccluders, voxels.layerFluids, index - PLANE_SIZE, fluid))) {
                    mask[i] = faceColor(BOTTOM_COLORS[color], fluid);
                }
            }
            int bottom = y;
            greedy(mask, Map3DVolume.WIDTH, Map3DVolume.WIDTH, (x, z, width, height, color) ->
                    builder.addHorizontal(x, z, x + width, z + height, bottom, color));
        }
    }

    /**
     * Uses the column-major arrays, where a column's cells are contiguous, so the inner loop walks
     * y along memory. The x neighbor of a cell is a whole column away, at index ± height. The mask
     * is indexed y * WIDTH + z, so greedy merges along z first and then up through y.
     */
    private static void meshWestAndEast(VoxelData voxels, LayeredBuilder builder) {
        int[] mask = new int[Map3DVolume.WIDTH * voxels.height];
        for (int x = 0; x < Map3DVolume.WIDTH; x++) {
            Arrays.fill(mask, 0);
            for (int z = 0; z < Map3DVolume.WIDTH; z++) {
                // The column number z * WIDTH + x times height gives the start of that column's
                // run of height cells.
                int columnBase = (z * Map3DVolume.WIDTH + x) * voxels.height;
                for (int y = 0; y < voxels.height; y++) {
                    int index = columnBase + y;
                    int color = voxels.columnColors[index] & 0xFF;
                    boolean fluid = isSet(voxels.columnFluids, index);
                    if (color != 0 && (x == 0 || !neighborOccludes(voxels.columnColors,
                            voxels.columnOccluders, voxels.columnFluids, index - voxels.height, fluid))) {
                        mask[y * Map3DVolume.WIDTH + z] = faceColor(X_SIDE_COLORS[color], fluid);
                    }
                }
            }
            int boundary = x;
            greedy(mask, Map3DVolume.WIDTH, voxels.height, (z, y, width, height, color) ->
                    builder.addXSide(boundary, z, z + width, y, y + height, color, false));

            Arrays.fill(mask, 0);
            for (int z = 0; z < Map3DVolume.WIDTH; z++) {
                int columnBase = (z * Map3DVolume.WIDTH + x) * voxels.height;
                for (int y = 0; y < voxels.height; y++) {
                    int index = columnBase + y;
                    int color = voxels.columnColors[index] & 0xFF;
                    boolean fluid = isSet(voxels.columnFluids, index);
                    if (color != 0 && (x + 1 >= Map3DVolume.WIDTH || !neighborOccludes(voxels.columnColors,
                            voxels.columnOccluders, voxels.columnFluids, index + voxels.height, fluid))) {
                        mask[y * Map3DVolume.WIDTH + z] = faceColor(X_SIDE_COLORS[color], fluid);
                    }
                }
            }
            int boundary2 = x + 1;
            greedy(mask, Map3DVolume.WIDTH, voxels.height, (z, y, width, height, color) ->
                    builder.addXSide(boundary2, z, z + width, y, y + height, color, true));
        }
    }

    /**
     * Uses the layer-major arrays, where a row of x is contiguous. The z neighbor is one row of
     * WIDTH cells away, and the border checks keep index ± WIDTH inside the current layer.
     */
    private static void meshNorthAndSouth(VoxelData voxels, LayeredBuilder builder) {
        int[] mask = new int[Map3DVolume.WIDTH * voxels.height];
        for (int z = 0; z < Map3DVolume.WIDTH; z++) {
            Arrays.fill(mask, 0);
            for (int y = 0; y < voxels.height; y++) {
                int base = y * PLANE_SIZE + z * Map3DVolume.WIDTH;
                for (int x = 0; x < Map3DVolume.WIDTH; x++) {
                    int index = base + x;
                    int color = voxels.layerColors[index] & 0xFF;
                    boolean fluid = isSet(voxels.layerFluids, index);
                    if (color != 0 && (z == 0 || !neighborOccludes(voxels.layerColors,
                            voxels.layerOccluders, voxels.layerFluids, index - Map3DVolume.WIDTH, fluid))) {
                        mask[y * Map3DVolume.WIDTH + x] = faceColor(Z_SIDE_COLORS[color], fluid);
                    }
                }
            }
            int boundary = z;
            greedy(mask, Map3DVolume.WIDTH, voxels.height, (x, y, width, height, color) ->
                    builder.addZSide(x, x + width, boundary, y, y + height, color, false));

            Arrays.fill(mask, 0);
            for (int y = 0; y < voxels.height; y++) {
                int base = y * PLANE_SIZE + z * Map3DVolume.WIDTH;
                for (int x = 0; x < Map3DVolume.WIDTH; x++) {
                    int index = base + x;
                    int color = voxels.layerColors[index] & 0xFF;
                    boolean fluid = isSet(voxels.layerFluids, index);
                    if (color != 0 && (z + 1 >= Map3DVolume.WIDTH || !neighborOccludes(voxels.layerColors,
                            voxels.layerOccluders, voxels.layerFluids, index + Map3DVolume.WIDTH, fluid))) {
                        mask[y * Map3DVolume.WIDTH + x] = faceColor(Z_SIDE_COLORS[color], fluid);
                    }
                }
            }
            int boundary2 = z + 1;
            greedy(mask, Map3DVolume.WIDTH, voxels.height, (x, y, width, height, color) ->
                    builder.addZSide(x, x + width, boundary2, y, y + height, color, true));
        }
    }

    /**
     * Meshes the surface as raised columns rather than voxels: each coarse cell gets a terrain top
     * and an optional water top, plus side walls only where it stands higher than its neighbor.
     */
    private static MeshLevel buildSurfaceLevel(SurfaceColumns columns, int mapScale, int stride) {
        SurfaceGrid surface = SurfaceGrid.from(columns, stride);
        LayeredBuilder builder = new LayeredBuilder(mapScale);
        meshSurfaceTops(surface, builder);
        meshSurfaceXSides(surface, builder);
        meshSurfaceZSides(surface, builder);
        return combine(builder);
    }

    /**
     * Terrain tops and water tops are merged in two separate greedy passes because one cell can
     * hold both. Each mask entry packs height and color with surfaceKey, so only cells at the same
     * height with the same color merge; value >>> 8 decodes the height back.
     */
    private static void meshSurfaceTops(SurfaceGrid surface, LayeredBuilder builder) {
        int[] mask = new int[surface.width * surface.width];
        for (int i = 0; i < mask.length; i++) {
            int y = surface.terrainY[i];
            if (y >= 0) {
                // The top face of block y is at y + 1, which also keeps the key nonzero when y is
                // 0, since 0 marks an empty mask cell. Example: y = 63 and color 12 give (64 << 8)
                // | 12 = 16396.
                mask[i] = surfaceKey(y + 1, surface.terrainColors[i] & 0xFF);
            }
        }
        greedy(mask, surface.width, surface.width, (x, z, width, height, value) -> {
            int color = value & 0xFF;
            builder.addHorizontal(surface.horizontalBoundary(x), surface.horizontalBoundary(z),
                    surface.horizontalBoundary(x + width), surface.horizontalBoundary(z + height),
                    value >>> 8, TOP_COLORS[color]);
        });

        Arrays.fill(mask, 0);
        for (int i = 0; i < mask.length; i++) {
            int y = surface.waterTop[i];
            if (y >= 0) {
                mask[i] = surfaceKey(y + 1, surface.waterColors[i] & 0xFF);
            }
        }
        // Water tops go through faceColor with fluid set, so they get WATER_ALPHA and land in the
        // water part.
        greedy(mask, surface.width, surface.width, (x, z, width, height, value) -> {
            int color = value & 0xFF;
            builder.addHorizontal(surface.horizontalBoundary(x), surface.horizontalBoundary(z),
                    surface.horizontalBoundary(x + width), surface.horizontalBoundary(z + height),
                    value >>> 8, faceColor(TOP_COLORS[color], true));
        });
    }

    /**
     * Adds one wall quad per cell side, without greedy merging, covering the height difference to
     * the neighbor column. A neighbor beyond the grid border counts as -1, so the wall then runs
     * from height 0 up to the top.
     */
    private static void meshSurfaceXSides(SurfaceGrid surface, LayeredBuilder builder) {
        for (int z = 0; z < surface.width; z++) {
            for (int x = 0; x < surface.width; x++) {
                int index = z * surface.width + x;
                int z0 = surface.horizontalBoundary(z);
                int z1 = surface.horizontalBoundary(z + 1);

                int terrainY = surface.terrainY[index];
                if (terrainY >= 0) {
                    int neighbor = x == 0 ? -1 : surface.terrainY[index - 1];
                    // Example: terrainY 70 next to a neighbor at 64 gives a wall from 65 up to 71,
                    // the span exposed above the neighbor's top face; cells that are equal or
                    // lower add nothing.
                    if (terrainY > neighbor) {
                        builder.addXSide(surface.horizontalBoundary(x), z0, z1, neighbor + 1, terrainY + 1,
                                X_SIDE_COLORS[surface.terrainColors[index] & 0xFF], false);
                    }
                    neighbor = x + 1 == surface.width ? -1 : surface.terrainY[index + 1];
                    if (terrainY > neighbor) {
                        builder.addXSide(surface.horizontalBoundary(x + 1), z0, z1, neighbor + 1, terrainY + 1,
                                X_SIDE_COLORS[surface.terrainColors[index] & 0xFF], true);
                    }
                }

                int waterTop = surface.waterTop[index];
                if (waterTop >= 0) {
                    // Water walls are checked separately against both neighbors because they also
                    // compare against the neighbor's water.
                    addSurfaceWaterXSide(surface, builder, index, x - 1, z0, z1, x, false);
                    addSurfaceWaterXSide(surface, builder, index, x + 1, z0, z1, x + 1, true);
                }
            }
        }
    }

    /**
     * Draws the water wall only where this cell's water top stands above the higher of the
     * neighbor's terrain and water; a neighbor outside the grid counts as -1. The wall spans from
     * the water bottom, or from just above the neighbor if that is higher, up to one above the
     * water top. Example: water from 60 to 64 beside terrain at 61 gives a wall from 62 to 65.
     */
    private static void addSurfaceWaterXSide(SurfaceGrid surface, LayeredBuilder builder,
                                             int index, int neighborGridX, int z0, int z1,
                                             int boundaryX, boolean outward) {
        int neighbor = -1;
        if (neighborGridX >= 0 && neighborGridX < surface.width) {
            // index / width * width is the start of this cell's row, so adding neighborGridX picks
            // the neighbor in the same z row.
            int neighborIndex = index / surface.width * surface.width + neighborGridX;
            neighbor = Math.max(surface.terrainY[neighborIndex], surface.waterTop[neighborIndex]);
        }
        int top = surface.waterTop[index];
        if (top <= neighbor) {
            return;
        }
        int bottom = neighbor < 0 ? surface.waterBottom[index] : Math.max(surface.waterBottom[index], neighbor + 1);
        builder.addXSide(surface.horizontalBoundary(boundaryX), z0, z1, bottom, top + 1,
                faceColor(X_SIDE_COLORS[surface.waterColors[index] & 0xFF], true), outward);
    }

    /**
     * Z counterpart of meshSurfaceXSides; the terrain neighbors lie a whole row away, at index ±
     * width.
     */
    private static void meshSurfaceZSides(SurfaceGrid surface, LayeredBuilder builder) {
        for (int z = 0; z < surface.width; z++) {
            for (int x = 0; x < surface.width; x++) {
                int index = z * surface.width + x;
                int x0 = surface.horizontalBoundary(x);
                int x1 = surface.horizontalBoundary(x + 1);

                int terrainY = surface.terrainY[index];
                if (terrainY >= 0) {
                    int neighbor = z == 0 ? -1 : surface.terrainY[index - surface.width];
                    if (terrainY > neighbor) {
                        builder.addZSide(x0, x1, surface.horizontalBoundary(z), neighbor + 1, terrainY + 1,
                                Z_SIDE_COLORS[surface.terrainColors[index] & 0xFF], false);
                    }
                    neighbor = z + 1 == surface.width ? -1 : surface.terrainY[index + surface.width];
                    if (terrainY > neighbor) {
                        builder.addZSide(x0, x1, surface.horizontalBoundary(z + 1), neighbor + 1, terrainY + 1,
                                Z_SIDE_COLORS[surface.terrainColors[index] & 0xFF], true);
                    }
                }

                int waterTop = surface.waterTop[index];
                if (waterTop >= 0) {
                    addSurfaceWaterZSide(surface, builder, index, z - 1, x0, x1, z, false);
                    addSurfaceWaterZSide(surface, builder, index, z + 1, x0, x1, z + 1, true);
                }
            }
        }
    }

    /**
     * Z counterpart of addSurfaceWaterXSide; index % width recovers this cell's x, so the neighbor
     * is found in the same x column one row up or down.
     */
    private static void addSurfaceWaterZSide(SurfaceGrid surface, LayeredBuilder builder,
                                             int index, int neighborGridZ, int x0, int x1,
                                             int boundaryZ, boolean outward) {
        int neighbor = -1;
        if (neighborGridZ >= 0 && neighborGridZ < surface.width) {
            int neighborIndex = neighborGridZ * surface.width + index % surface.width;
            neighbor = Math.max(surface.terrainY[neighborIndex], surface.waterTop[neighborIndex]);
        }
        int top = surface.waterTop[index];
        if (top <= neighbor) {
            return;
        }
        int bottom = neighbor < 0 ? surface.waterBottom[index] : Math.max(surface.waterBottom[index], neighbor + 1);
        builder.addZSide(x0, x1, surface.horizontalBoundary(boundaryZ), bottom, top + 1,
                faceColor(Z_SIDE_COLORS[surface.waterColors[index] & 0xFF], true), outward);
    }

    /**
     * Packs a height above a color byte; color must be 0 to 255 to fit the low 8 bits.
     */
    private static int surfaceKey(int y, int color) {
        return (y << 8) | color;
    }

    /**
     * Builds a 256-entry table where entry e holds the MapColor packed id e - 1 scaled by factor,
     * so the encoded byte 0 can mean empty and keep the value 0.
     */
    private static int[] createColorLut(float factor) {
        int[] colors = new int[256];
        for (int encoded = 1; encoded < colors.length; encoded++) {
            int argb = MapColor.getColorFromPackedId(encoded - 1);
            colors[encoded] = shade(argb, factor);
        }
        return colors;
    }

    /**
     * Scales each RGB channel by factor with rounding and a 255 clamp, and keeps alpha. Example:
     * red 200 with factor 0.55 becomes 110.
     */
    private static int shade(int argb, float factor) {
        int r = Math.min(255, Math.round(((argb >>> 16) & 0xFF) * factor));
        int g = Math.min(255, Math.round(((argb >>> 8) & 0xFF) * factor));
        int b = Math.min(255, Math.round((argb & 0xFF) * factor));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces the alpha of a fluid face with WATER_ALPHA and leaves solid faces untouched;
     * LayeredBuilder later uses this alpha to choose the opaque or the water layer.
     */
    private static int faceColor(int color, boolean fluid) {
        return fluid ? (color & 0x00FFFFFF) | (WATER_ALPHA << 24) : color;
    }

    /**
     * Decides whether a neighbor hides a face. A fluid face is hidden by any colored neighbor,
     * solid or fluid, so water shows no faces inside itself or against terrain. A solid face is
     * hidden only by a non-fluid occluder, so terrain under water keeps its faces to show through.
     * Callers must keep neighborIndex inside the arrays, which their border checks do.
     */
    private static boolean neighborOccludes(byte[] colors, long[] occluders, long[] fluids,
                                            int neighborIndex, boolean fluid) {
        return fluid ? colors[neighborIndex] != 0 : isSet(occluders, neighborIndex) && !isSet(fluids, neighborIndex);
    }

    /**
     * Covers every nonzero mask cell with rectangles of one value. Scanning row by row, it grows a
     * run to the right while values match, then grows it down while the whole run matches on the
     * next row. Covered cells are zeroed so they are not emitted again, which leaves the mask all
     * zero on return. Example: rows [A A B] and [A A B] yield (0,0,2,2,A), then (2,0,1,2,B).
     */
    private static void greedy(int[] mask, int width, int height, RectangleConsumer consumer) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = mask[y * width + x];
                if (color == 0) {
                    continue;
                }

                int quadWidth = 1;
                while (x + quadWidth < width && mask[y * width + x + quadWidth] == color) {
                    quadWidth++;
                }

                int quadHeight = 1;
                // The labeled break leaves both loops as soon as one cell in the next row differs,
                // which fixes the height.
                outer:
                while (y + quadHeight < height) {
                    int rowBase = (y + quadHeight) * width + x;
                    for (int dx = 0; dx < quadWidth; dx++) {
                        if (mask[rowBase + dx] != color) {
                            break outer;
                        }
                    }
                    quadHeight++;
                }

                for (int dy = 0; dy < quadHeight; dy++) {
                    Arrays.fill(mask, (y + dy) * width + x, (y + dy) * width + x + quadWidth, 0);
                }
                consumer.accept(x, y, quadWidth, quadHeight, color);
            }
        }
    }

    /**
     * Gathers the opaque builders and the water builders of all inputs and concatenates each group
     * into one MeshPart, in argument order.
     */
    private static MeshLevel combine(LayeredBuilder ... builders) {
        Builder[] opaque = new Builder[builders.length];
        Builder[] water = new Builder[builders.length];
        for (int i = 0; i < builders.length; i++) {
            opaque[i] = builders[i].opaque;
            water[i] = builders[i].water;
        }
        return new MeshLevel(combineParts(opaque), combineParts(water));
    }

    /**
     * Copies the builders' used quads into exact-size arrays and tags each quad with its border
     * edge. It also pre-bakes a direct little-endian buffer of 64 bytes per quad: four vertices of
     * three floats and one color int each. flip sets the limit to the written bytes and moves the
     * position back to 0.
     */
    private static MeshPart combineParts(Builder ... builders) {
        int quadCount = 0;
        for (Builder builder : builders) {
            quadCount += builder.size;
        }
        float[] positions = new float[quadCount * 12];
        int[] colors = new int[quadCount];
        int quad = 0;
        for (Builder builder : builders) {
            // Only the first size quads of each builder are copied; the rest of its arrays is
            // spare capacity.
            System.arraycopy(builder.positions, 0, positions, quad * 12, builder.size * 12);
            System.arraycopy(builder.colors, 0, colors, quad, builder.size);
            quad += builder.size;
        }
        byte[] boundaryEdges = new byte[quadCount];
        for (int i = 0; i < quadCount; i++) {
            boundaryEdges[i] = boundaryEdge(positions, i * 12);
        }

        ByteBuffer bakedBuffer = ByteBuffer.allocateDirect(quadCount * 64).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < quadCount; i++) {
            int pos = i * 12;
            // Colors are stored as ARGB and converted to ABGR, so a little-endian int write puts
            // the bytes in memory as R, G, B, A.
            int abgr = ARGB.toABGR(colors[i]);
            for (int v = 0; v < 4; v++) {
                bakedBuffer.putFloat(positions[pos + v * 3]);
                bakedBuffer.putFloat(positions[pos + v * 3 + 1]);
                bakedBuffer.putFloat(positions[pos + v * 3 + 2]);
                bakedBuffer.putInt(abgr);
            }
        }
        bakedBuffer.flip();

        return new MeshPart(positions, colors, boundaryEdges, bakedBuffer);
    }

    /**
     * Flags a quad whose four vertices all lie on one border plane: first axis 0 or WIDTH, or
     * second axis 0 or WIDTH. Only side walls on the volume border can match, the first match
     * wins, and other quads get 0. Exact float comparison works here because those coordinates
     * come from ints.
     */
    private static byte boundaryEdge(float[] positions, int start) {
        if (allVerticesEqual(positions, start, 0, 0.0f)) {
            return EDGE_X_MIN;
        }
        if (allVerticesEqual(positions, start, 0, Map3DVolume.WIDTH)) {
            return EDGE_X_MAX;
        }
        if (allVerticesEqual(positions, start, 1, 0.0f)) {
            return EDGE_Z_MIN;
        }
        if (allVerticesEqual(positions, start, 1, Map3DVolume.WIDTH)) {
            return EDGE_Z_MAX;
        }
        return 0;
    }

    private static boolean allVerticesEqual(float[] positions, int start, int axis, float value) {
        for (int vertex = 0; vertex < 4; vertex++) {
            if (positions[start + vertex * 3 + axis] != value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads one bit of a packed bitset, 64 bits per long. An index past the array, including a
     * negative one that >>> turns into a huge word number, reads as unset.
     */
    private static boolean isSet(long[] words, int index) {
        int word = index >>> 6;
        return word < words.length && (words[word] & (1L << (index & 63))) != 0;
    }

    /**
     * Sets one bit; unlike isSet it does no range check, so an index past the array throws.
     */
    private static void set(long[] words, int index) {
        words[index >>> 6] |= 1L << (index & 63);
    }

    /**
     * Chooses the level by index alone; startY does not affect the choice, and an index outside 0
     * to 3 throws.
     */
    public MeshLevel getLevel(int detailLevel, int startY) {
        return levels[detailLevel];
    }

    /**
     * Result of bakeSliced: clipped local positions with 12 floats per quad and one ARGB color per
     * quad.
     */
    public record SlicedPart(float[] positions, int[] colors, int quadCount) {}

    /**
     * Filters one part of a level by cutEdges and by the startY cut in two passes; the first pass
     * counts the quads that survive so the output arrays get their exact size. The result stays in
     * local space, and emitSliced transforms it later.
     */
    public SlicedPart bakeSliced(boolean waterPart, int detailLevel, int cutEdges, int startY) {
        MeshLevel level = getLevel(detailLevel, startY);
        MeshPart part = waterPart ? level.water : level.opaque;
        int quads = part.colors.length;
        // Nothing is left when startY is at or above the volume top; the long addition keeps minY
        // + height from overflowing int.
        if (quads == 0 || startY >= (long) volumeMinY + volumeHeight) {
            return new SlicedPart(new float[0], new int[0], 0);
        }

        // Clipping applies only when startY is above the volume bottom. cutoff is the depth of the
        // startY plane, and depthOffset shifts that plane back to BASE_DEPTH. Example: mapScale 1,
        // minY 0 and startY 64 give cutoff -64.05 and offset 64, so a top face at height 70 moves
        // from -70.05 to -6.05.
        boolean clip = startY > volumeMinY;
        float cutoff = clip ? depth(startY - volumeMinY) : 0.0f;
        float depthOffset = clip ? BASE_DEPTH - cutoff : 0.0f;

        float[] positions = part.positions;
        int[] colors = part.colors;
        byte[] edges = part.boundaryEdges;

        int visibleQuads = 0;
        for (int index = 0; index < quads; index++) {
            // cutEdges 0 skips the edge test; otherwise any shared bit drops the quad.
            if (cutEdges != 0 && (edges[index] & cutEdges) != 0) {
                continue;
            }
            if (clip && isBelowCutoff(positions, index * 12, cutoff)) {
                continue;
            }
            visibleQuads++;
        }
        if (visibleQuads == 0) {
            return new SlicedPart(new float[0], new int[0], 0);
        }

        float[] outPositions = new float[visibleQuads * 12];
        int[] outColors = new int[visibleQuads];
        int writePos = 0;
        int writeColor = 0;

        for (int index = 0; index < quads; index++) {
            if (cutEdges != 0 && (edges[index] & cutEdges) != 0) {
                continue;
            }
            int pos = index * 12;
            if (clip && isBelowCutoff(positions, pos, cutoff)) {
                continue;
            }
            outColors[writeColor++] = colors[index];
            for (int vertex = 0; vertex < 4; vertex++) {
                outPositions[writePos++] = positions[pos + vertex * 3];
                outPositions[writePos++] = positions[pos + vertex * 3 + 1];
                float z = positions[pos + vertex * 3 + 2];
                // Depths below the cut, which are larger numbers, are clamped to the cut, so walls
                // crossing it are shortened before the whole slice is shifted.
                outPositions[writePos++] = clip ? Math.min(z, cutoff) + depthOffset : z;
            }
        }

        return new SlicedPart(outPositions, outColors, visibleQuads);
    }

    /**
     * Transforms sliced positions by the pose matrix and writes them out. JOML names matrix
     * entries by column, then row, so m30, m31 and m32 are the translation, and the projective row
     * is not used. With the accessor, it reserves 20 bytes per vertex and writes position, ABGR
     * color and packedLight straight to memory, advancing the builder's vertex count by hand
     * because addVertex is skipped. Any other consumer gets the same data through addVertex,
     * setColor and setLight.
     */
    public static void emitSliced(SlicedPart sliced, PoseStack.Pose pose, VertexConsumer consumer, int packedLight) {
        if (sliced == null || sliced.quadCount == 0) {
            return;
        }
        Matrix4f matrix = pose.pose();
        float m00 = matrix.m00();
        float m10 = matrix.m10();
        float m20 = matrix.m20();
        float m30 = matrix.m30();
        float m01 = matrix.m01();
        float m11 = matrix.m11();
        float m21 = matrix.m21();
        float m31 = matrix.m31();
        float m02 = matrix.m02();
        float m12 = matrix.m12();
        float m22 = matrix.m22();
        float m32 = matrix.m32();

        float[] positions = sliced.positions;
        int[] colors = sliced.colors;
        int quads = sliced.quadCount;
        int vertices = quads * 4;

        if (consumer instanceof BufferBuilderAccessor acc) {
            ByteBufferBuilder byteBuilder = acc.maps3d$getBuffer();
            // reserve returns the native address of the new space, and MemoryUtil writes the
            // vertices there directly.
            long dst = byteBuilder.reserve(vertices * 20);
            acc.maps3d$setVertices(acc.maps3d$getVertices() + vertices);
            acc.maps3d$setVertexPointer(-1);

            int pos = 0;
            for (int quad = 0; quad < quads; quad++) {
                int abgr = ARGB.toABGR(colors[quad]);
                for (int v = 0; v < 4; v++) {
                    float x = positions[pos++];
                    float y = positions[pos++];
                    float z = positions[pos++];
                    MemoryUtil.memPutFloat(dst, m00 * x + m10 * y + m20 * z + m30);
                    MemoryUtil.memPutFloat(dst + 4, m01 * x + m11 * y + m21 * z + m31);
                    MemoryUtil.memPutFloat(dst + 8, m02 * x + m12 * y + m22 * z + m32);
                    MemoryUtil.memPutInt(dst + 12, abgr);
                    MemoryUtil.memPutInt(dst + 16, packedLight);
                    dst += 20;
                }
            }
            return;
        }
        int pos = 0;
        for (int quad = 0; quad < quads; quad++) {
            int argb = colors[quad];
            for (int v = 0; v < 4; v++) {
                float x = positions[pos++];
                float y = positions[pos++];
                float z = positions[pos++];
                consumer.addVertex(
                        m00 * x + m10 * y + m20 * z + m30,
                        m01 * x + m11 * y + m21 * z + m31,
                        m02 * x + m12 * y + m22 * z + m32)
                        .setColor(argb)
                        .setLight(packedLight);
            }
        }
    }

    /**
     * Applies the same edge and startY filtering as bakeSliced, but writes untransformed vertices
     * into a new direct buffer in native byte order. Each vertex takes 16 bytes, position plus
     * ABGR color, with no light. Returns null rather than an empty buffer when nothing survives;
     * the returned buffer spans exactly the written vertices.
     */
    public ByteBuffer bakeLocal(boolean waterPart, int detailLevel, int cutEdges, int startY) {
        MeshLevel level = getLevel(detailLevel, startY);
        MeshPart part = waterPart ? level.water : level.opaque;
        int quads = part.colors.length;
        if (quads == 0 || startY >= (long) volumeMinY + volumeHeight) {
            return null;
        }

        boolean clip = startY > volumeMinY;
        float cutoff = clip ? depth(startY - volumeMinY) : 0.0f;
        float depthOffset = clip ? BASE_DEPTH - cutoff : 0.0f;

        float[] positions = part.positions;
        int[] colors = part.colors;
        byte[] edges = part.boundaryEdges;

        int visibleQuads = 0;
        for (int index = 0; index < quads; index++) {
            if (cutEdges != 0 && (edges[index] & cutEdges) != 0) {
                continue;
            }
            if (clip && isBelowCutoff(positions, index * 12, cutoff)) {
                continue;
            }
            visibleQuads++;
        }
        if (visibleQuads == 0) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(visibleQuads * 4 * 16).order(ByteOrder.nativeOrder());
        long dst = MemoryUtil.memAddress(buffer);
        for (int index = 0; index < quads; index++) {
            if (cutEdges != 0 && (edges[index] & cutEdges) != 0) {
                continue;
            }
            int pos = index * 12;
            if (clip && isBelowCutoff(positions, pos, cutoff)) {
                continue;
            }
            int abgr = ARGB.toABGR(colors[index]);
            for (int vertex = 0; vertex < 4; vertex++) {
                float x = positions[pos + vertex * 3];
                float y = positions[pos + vertex * 3 + 1];
                float z = positions[pos + vertex * 3 + 2];
                z = clip ? Math.min(z, cutoff) + depthOffset : z;
                MemoryUtil.memPutFloat(dst, x);
                MemoryUtil.memPutFloat(dst + 4, y);
                MemoryUtil.memPutFloat(dst + 8, z);
                MemoryUtil.memPutInt(dst + 12, abgr);
                dst += 16;
            }
        }
        buffer.position(0);
        buffer.limit(visibleQuads * 4 * 16);
        return buffer;
    }

    /**
     * Passes cutEdges 0, so opaque quads are never dropped for lying on a border.
     */
    public void emitOpaque(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int detailLevel, int startY) {
        emit(getLevel(detailLevel, startY).opaque, pose, consumer, packedLight, 0, startY);
    }

    public void emitWater(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int cutEdges, int detailLevel, int startY) {
        emit(getLevel(detailLevel, startY).water, pose, consumer, packedLight, cutEdges, startY);
    }

    /**
     * Shared writer for emitOpaque and emitWater: it applies the same filtering and depth shift as
     * bakeSliced and the pose transform of emitSliced. The accessor path first counts the visible
     * quads, so it can reserve one exact block and advance the vertex count once. It uses the
     * builder's own vertex size as stride and writes light only when the stride has room for it at
     * offset 16.
     */
    private void emit(MeshPart part, PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int cutEdges, int startY) {
        if (startY >= (long) volumeMinY + volumeHeight) {
            return;
        }
        Matrix4f matrix = pose.pose();
        float m00 = matrix.m00();
        float m10 = matrix.m10();
        float m20 = matrix.m20();
        float m30 = matrix.m30();
        float m01 = matrix.m01();
        float m11 = matrix.m11();
        float m21 = matrix.m21();
        float m31 = matrix.m31();
        float m02 = matrix.m02();
        float m12 = matrix.m12();
        float m22 = matrix.m22();
        float m32 = matrix.m32();

        float[] positions = part.positions;
        int[] colors = part.colors;
        byte[] edges = part.boundaryEdges;
        int quads = colors.length;

        boolean clip = startY > volumeMinY;
        float cutoff = clip ? depth(startY - volumeMinY) : 0.0f;
        float depthOffset = clip ? BASE_DEPTH - cutoff : 0.0f;

        long emitStartNanos = System.nanoTime();
        // The consumer's class is logged only on the first call, guarded by the static
        // loggedConsumerClass flag, which is set before logging.
        if (!loggedConsumerClass) {
            loggedConsumerClass = true;
            Maps3D.LOGGER.warn("maps3d: Runtime VertexConsumer class is: {} (instanceof BufferBuilderAccessor: {})",
                    consumer.getClass().getName(), consumer instanceof BufferBuilderAccessor);
        }

        if (consumer instanceof BufferBuilderAccessor acc) {
            int visibleQuads = 0;
            for (int index = 0; index < quads; index++) {
                if (cutEdges != 0 && (edges[index] & cutEdges) != 0) {
                    continue;
                }
                if (clip && isBelowCutoff(positions, index * 12, cutoff)) {
                    continue;
                }
                visibleQuads++;
            }
            if (visibleQuads == 0) {
                return;
            }

            // stride is the builder's vertex size in bytes; position and color fill the first 16.
            int stride = acc.maps3d$getVertexSize();
            ByteBufferBuilder byteBuilder = acc.maps3d$getBuffer();
            int vertices = visibleQuads * 4;
            long dst = byteBuilder.reserve(vertices * stride);
            acc.maps3d$setVertices(acc.maps3d$getVertices() + vertices);
            acc.maps3d$setVertexPointer(-1);

            for (int index = 0; index < quads; index++) {
                if (cutEdges != 0 && (edges[index] & cutEdges) != 0) {
                    continue;
                }
                int pos = index * 12;
                if (clip && isBelowCutoff(positions, pos, cutoff)) {
                    continue;
                }
                int abgr = ARGB.toABGR(colors[index]);
                for (int vertex = 0; vertex < 4; vertex++) {
                    float x = positions[pos + vertex * 3];
                    float y = positions[pos + vertex * 3 + 1];
                    float z = positions[pos + vertex * 3 + 2];
                    z = clip ? Math.min(z, cutoff) + depthOffset : z;
                    MemoryUtil.memPutFloat(dst, m00 * x + m10 * y + m20 * z + m30);
                    MemoryUtil.memPutFloat(dst + 4, m01 * x + m11 * y + m21 * z + m31);
                    MemoryUtil.memPutFloat(dst + 8, m02 * x + m12 * y + m22 * z + m32);
                    MemoryUtil.memPutInt(dst + 12, abgr);
                    if (stride >= 20) {
                        MemoryUtil.memPutInt(dst + 16, packedLight);
                    }
                    dst += stride;
                }
            }
            long elapsedNanos = System.nanoTime() - emitStartNanos;
            long elapsedMicros = elapsedNanos / 1000L;
            // Calls slower than 500 microseconds are logged together with the visible and total
            // quad counts and the clip state.
            if (elapsedMicros > 500L) {
                Maps3D.LOGGER.warn("maps3d: emit took {} us for {}/{} quads (clipping={}, startY={})",
                        elapsedMicros, visibleQuads, quads, clip, startY);
            }
            return;
        }

        for (int index = 0; index < quads; index++) {
            if (cutEdges != 0 && (edges[index] & cutEdges) != 0) {
                continue;
            }
            int pos = index * 12;
            if (clip && isBelowCutoff(positions, pos, cutoff)) {
                continue;
            }
            int color = colors[index];
            for (int vertex = 0; vertex < 4; vertex++) {
                float x = positions[pos + vertex * 3];
                float y = positions[pos + vertex * 3 + 1];
                float z = positions[pos + vertex * 3 + 2];
                z = clip ? Math.min(z, cutoff) + depthOffset : z;
                VertexConsumer vc = consumer.addVertex(
                        m00 * x + m10 * y + m20 * z + m30,
                        m01 * x + m11 * y + m21 * z + m31,
                        m02 * x + m12 * y + m22 * z + m32
                ).setColor(color);
                // On this path a packedLight of 0 skips setLight.
                if (packedLight != 0) {
                    vc.setLight(packedLight);
                }
            }
        }
    }

    /**
     * Decides whether the startY cut drops a quad; a larger depth means a lower height. A flat
     * quad, such as a top or bottom face, is dropped only when it lies strictly below the cut, so
     * a face exactly at startY is kept; both depth methods use the same formula, so that equality
     * test is exact. A wall is dropped when even its highest vertex, the one with the smallest
     * depth, is at or below the cut, since clamping would flatten it.
     */
    private static boolean isBelowCutoff(float[] positions, int start, float cutoff) {
        float first = positions[start + 2];
        boolean planar = positions[start + 5] == first
                && positions[start + 8] == first
                && positions[start + 11] == first;
        if (planar) {
            return first > cutoff;
        }

        float minimum = first;
        for (int vertex = 1; vertex < 4; vertex++) {
            minimum = Math.min(minimum, positions[start + vertex * 3 + 2]);
        }
        return minimum >= cutoff;
    }

    /**
     * Same formula as Builder.depth, so the cutoffs match the depths stored in the quads.
     */
    private float depth(int y) {
        return BASE_DEPTH - y * (1.0f / mapScale);
    }

    /**
     * Each total adds a level's opaque and water quads, counted as colors since every quad has one
     * color.
     */
    public int fullQuadCount() {
        return levels[FULL_DETAIL].opaque.colors.length + levels[FULL_DETAIL].water.colors.length;
    }

    public int halfVolumeQuadCount() {
        return levels[HALF_VOLUME_DETAIL].opaque.colors.length + levels[HALF_VOLUME_DETAIL].water.colors.length;
    }

    public int thirdVolumeQuadCount() {
        return levels[THIRD_VOLUME_DETAIL].opaque.colors.length + levels[THIRD_VOLUME_DETAIL].water.colors.length;
    }

    public int surfaceQuadCount() {
        return levels[SURFACE_DETAIL].opaque.colors.length + levels[SURFACE_DETAIL].water.colors.length;
    }

    /**
     * These index levels directly, while the startY overloads below go through getLevel, which
     * returns the same level.
     */
    public int opaqueQuadCount(int detailLevel) {
        return levels[detailLevel].opaque.colors.length;
    }

    public int waterQuadCount(int detailLevel) {
        return levels[detailLevel].water.colors.length;
    }

    public int opaqueQuadCount(int detailLevel, int startY) {
        return getLevel(detailLevel, startY).opaque.colors.length;
    }

    public int waterQuadCount(int detailLevel, int startY) {
        return getLevel(detailLevel, startY).water.colors.length;
    }

    /**
     * Receives one merged rectangle from greedy, in mask coordinates, together with its mask
     * value.
     */
    private interface RectangleConsumer {
        void accept(int x, int y, int width, int height, int color);
    }

    /**
     * Opaque and water quads of one detail level, kept apart so they can be drawn separately.
     */
    public record MeshLevel(MeshPart opaque, MeshPart water) {
    }

    /**
     * positions holds 12 floats per quad, and colors and boundaryEdges hold one entry per quad,
     * all in the same order; bakedBuffer holds the same quads pre-written at 64 bytes each.
     */
    public record MeshPart(float[] positions, int[] colors, byte[] boundaryEdges, ByteBuffer bakedBuffer) {
    }

    /**
     * Holds the volume twice: column-major, where a cell is at column * height + y, and
     * layer-major, where it is at y * PLANE_SIZE + column. Each layout has a color byte array plus
     * occluder and fluid bitsets. The meshing passes pick whichever layout keeps their inner loop
     * sequential.
     */
    private record VoxelData(
            int height,
            byte[] columnColors,
            long[] columnOccluders,
            long[] columnFluids,
            byte[] layerColors,
            long[] layerOccluders,
            long[] layerFluids) {
        private static VoxelData from(Map3DVolume volume) {
            int height = volume.height();
            byte[] columnColors = volume.copyColors();
            long[] columnOccluders = volume.copyOccluderWords();
            long[] columnFluids = volume.copyFluidWords();
            byte[] layerColors = new byte[columnColors.length];
            // (n + 63) >>> 6 rounds up to whole 64-bit words.
            long[] layerOccluders = new long[(columnColors.length + 63) >>> 6];
            long[] layerFluids = new long[(columnColors.length + 63) >>> 6];
            // Transposes each column into the layer arrays; only set bits need copying because the
            // new bitsets start at 0.
            for (int column = 0; column < PLANE_SIZE; column++) {
                int columnBase = column * height;
                for (int y = 0; y < height; y++) {
                    int source = columnBase + y;
                    int target = y * PLANE_SIZE + column;
                    layerColors[target] = columnColors[source];
                    if (isSet(columnOccluders, source)) {
                        set(layerOccluders, target);
                    }
                    if (isSet(columnFluids, source)) {
                        set(layerFluids, target);
                    }
                }
            }
            return new VoxelData(height, columnColors, columnOccluders, columnFluids,
                    layerColors, layerOccluders, layerFluids);
        }
    }

    /**
     * Downsampled copy of the voxels in cells of stride × stride × stride blocks, indexed (y *
     * width + z) * width + x. sourceHeight keeps the height in blocks so the last partial layer
     * can be clamped.
     */
    private record VoxelGrid(
            int width,
            int height,
            int sourceHeight,
            int stride,
            byte[] colors,
            long[] occluders,
            long[] fluids) {
        /**
         * Each cell takes a majority vote of its non-empty blocks, counted per color and
         * separately for solid and fluid. Example: 27 blocks with 10 solid, 12 fluid and 5 empty
         * give a fluid cell, since 12 ≥ 10. Within one kind, a tie goes to the color whose count
         * reached the best value last, because the test is >=.
         */
        private static VoxelGrid from(VoxelData source, int stride) {
            // Ceiling division, so a partial last cell still covers the remaining blocks. Example:
            // height 100 and stride 3 give 34 layers, the last holding block 99 alone.
            int width = (Map3DVolume.WIDTH + stride - 1) / stride;
            int height = (source.height + stride - 1) / stride;
            int cells = width * width * height;
            byte[] colors = new byte[cells];
            long[] occluders = new long[(cells + 63) >>> 6];
            long[] fluids = new long[(cells + 63) >>> 6];
            // 512 counters: keys 0 to 255 count solid colors and 256 to 511 count fluid colors.
            int[] counts = new int[512];
            // Records each key the first time it is counted in a cell, so only those counters are
            // reset afterwards instead of all 512. A cell holds at most stride³ blocks, so this
            // array cannot overflow.
            int[] touched = new int[stride * stride * stride];
            for (int y = 0; y < height; y++) {
                int startY = y * stride;
                int endY = Math.min(startY + stride, source.height);
                for (int z = 0; z < width; z++) {
                    int startZ = z * stride;
                    int endZ = Math.min(startZ + stride, Map3DVolume.WIDTH);
                    for (int x = 0; x < width; x++) {
                        int startX = x * stride;
                        int endX = Math.min(startX + stride, Map3DVolume.WIDTH);
                        int solidVotes = 0;
                        int fluidVotes = 0;
                        int bestSolidVotes = 0;
                        int bestFluidVotes = 0;
                        int solidColor = 0;
                        int fluidColor = 0;
                        int touchedCount = 0;
                        for (int sourceY = startY; sourceY < endY; sourceY++) {
                            int sourceLayer = sourceY * PLANE_SIZE;
                            for (int sourceZ = startZ; sourceZ < endZ; sourceZ++) {
                                int sourceRow = sourceLayer + sourceZ * Map3DVolume.WIDTH;
                                for (int sourceX = startX; sourceX < endX; sourceX++) {
                                    int sourceIndex = sourceRow + sourceX;
                                    int color = source.layerColors[sourceIndex] & 0xFF;
                                    if (color == 0) {
                                        continue;
                                    }
                                    boolean fluid = isSet(source.layerFluids, sourceIndex);
                                    // Fluid and solid votes for the same color are counted separately.
                                    int key = color + (fluid ? 256 : 0);
                                    counts[key]++;
                                    int count = counts[key];
                                    if (count == 1) {
                                        touched[touchedCount++] = key;
                                    }
                                    if (fluid) {
                                        fluidVotes++;
                                        if (count >= bestFluidVotes) {
                                            bestFluidVotes = count;
                                            fluidColor = color;
                                        }
                                    } else {
                                        solidVotes++;
                                        if (count >= bestSolidVotes) {
                                            bestSolidVotes = count;
                                            solidColor = color;
                                        }
                                    }
                                }
                            }
                        }
                        int target = (y * width + z) * width + x;
                        // Fluid wins ties with solid; a fluid cell is also marked as occluder, and
                        // a cell with no votes stays empty with color 0.
                        if (fluidVotes > 0 && fluidVotes >= solidVotes) {
                            colors[target] = (byte) fluidColor;
                            set(fluids, target);
                            set(occluders, target);
                        } else if (solidVotes > 0) {
                            colors[target] = (byte) solidColor;
                            set(occluders, target);
                        }
                        for (int i = 0; i < touchedCount; i++) {
                            counts[touched[i]] = 0;
                        }
                    }
                }
            }
            return new VoxelGrid(width, height, source.height, stride, colors, occluders, fluids);
        }

        /**
         * Converts a cell coordinate to blocks, clamped to WIDTH so the last partial cell ends on
         * the volume edge.
         */
        private int horizontalBoundary(int cell) {
            return Math.min(cell * stride, Map3DVolume.WIDTH);
        }

        /**
         * Converts a layer to blocks, clamped to the source height. Example: stride 3,
         * sourceHeight 100 and cell 34 give 100, not 102.
         */
        private int verticalBoundary(int cell) {
            return Math.min(cell * stride, sourceHeight);
        }
    }

    /**
     * Pair of Builders that routes each quad by the alpha of its color: exactly 0xFF goes to
     * opaque, anything lower goes to water.
     */
    private static final class LayeredBuilder {
        private final Builder opaque;
        private final Builder water;

        private LayeredBuilder(int mapScale) {
            this.opaque = new Builder(mapScale);
            this.water = new Builder(mapScale);
        }

        private Builder layer(int color) {
            return color >>> 24 == 0xFF ? opaque : water;
        }

        private void addHorizontal(float x0, float z0, float x1, float z1, int y, int color) {
            layer(color).addHorizontal(x0, z0, x1, z1, y, color);
        }

        private void addXSide(float x, float z0, float z1, int y0, int y1, int color, boolean positive) {
            layer(color).addXSide(x, z0, z1, y0, y1, color, positive);
        }

        private void addZSide(float x0, float x1, float z, int y0, int y1, int color, boolean positive) {
            layer(color).addZSide(x0, x1, z, y0, y1, color, positive);
        }
    }

    /**
     * Growable store of quads: 12 floats per quad, three per vertex as first axis, second axis and
     * depth, plus one color per quad. size counts the used quads, and array space beyond it is
     * spare.
     */
    private static final class Builder {
        private final float depthPerBlock;
        /**
         * Starts with room for 4096 quads.
         */
        private float[] positions = new float[4096 * 12];
        private int[] colors = new int[4096];
        private int size;

        private Builder(int mapScale) {
            this.depthPerBlock = 1.0f / mapScale;
        }

        /**
         * A horizontal face lies at one depth, with corners in the order (x0,z0), (x0,z1),
         * (x1,z1), (x1,z0).
         */
        private void addHorizontal(float x0, float z0, float x1, float z1, int y, int color) {
            float z = depth(y);
            addQuad(x0, z0, z, x0, z1, z, x1, z1, z, x1, z0, z, color);
        }

        /**
         * Vertical wall at a fixed first coordinate, running from depth(y0) to depth(y1). The two
         * branches list the same corners in opposite order, so positive flips the winding; the
         * meshers pass true for faces looking toward +x.
         */
        private void addXSide(float x, float z0, float z1, int y0, int y1, int color, boolean positive) {
            float front = depth(y0);
            float back = depth(y1);
            if (positive) {
                addQuad(x, z1, front, x, z0, front, x, z0, back, x, z1, back, color);
            } else {
                addQuad(x, z0, front, x, z1, front, x, z1, back, x, z0, back, color);
            }
        }

        /**
         * Same as addXSide for walls at a fixed second coordinate; the meshers pass true for faces
         * looking toward +z.
         */
        private void addZSide(float x0, float x1, float z, int y0, int y1, int color, boolean positive) {
            float front = depth(y0);
            float back = depth(y1);
            if (positive) {
                addQuad(x0, z, front, x1, z, front, x1, z, back, x0, z, back, color);
            } else {
                addQuad(x1, z, front, x0, z, front, x0, z, back, x1, z, back, color);
            }
        }

        private float depth(int y) {
            return BASE_DEPTH - y * depthPerBlock;
        }

        private void addQuad(float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3, int color) {
            ensureCapacity(size + 1);
            int start = size * 12;
            positions[start] = x0;
            positions[start + 1] = y0;
            positions[start + 2] = z0;
            positions[start + 3] = x1;
            positions[start + 4] = y1;
            positions[start + 5] = z1;
            positions[start + 6] = x2;
            positions[start + 7] = y2;
            positions[start + 8] = z2;
            positions[start + 9] = x3;
            positions[start + 10] = y3;
            positions[start + 11] = z3;
            colors[size] = color;
            size++;
        }

        /**
         * Grows both arrays together to at least wanted quads, at least doubling each time, so
         * appends take amortized constant time and positions stays 12 times the length of colors.
         */
        private void ensureCapacity(int wanted) {
            if (wanted <= colors.length) {
                return;
            }
            int newCapacity = Math.max(wanted, colors.length * 2);
            colors = Arrays.copyOf(colors, newCapacity);
            positions = Arrays.copyOf(positions, newCapacity * 12);
        }
    }

    /**
     * Per-column heightmap over the full-resolution plane. It records the highest solid block with
     * its color, and the topmost run of fluid as top, bottom and color; -1 marks a column with no
     * such block.
     */
    private record SurfaceColumns(
            int[] terrainY,
            byte[] terrainColors,
            int[] waterBottom,
            int[] waterTop,
            byte[] waterColors) {
        private static SurfaceColumns from(VoxelData voxels) {
            int[] terrainY = new int[PLANE_SIZE];
            byte[] terrainColors = new byte[PLANE_SIZE];
            int[] waterBottom = new int[PLANE_SIZE];
            int[] waterTop = new int[PLANE_SIZE];
            byte[] waterColors = new byte[PLANE_SIZE];
            Arrays.fill(terrainY, -1);
            Arrays.fill(waterBottom, -1);
            Arrays.fill(waterTop, -1);

            // Scans each column from the top down. Terrain is the first colored non-fluid block. A
            // water run starts at the first fluid block and extends its bottom while fluid
            // continues, ending at the first non-fluid block. The scan stops once terrain is found
            // and a water run has ended, so a column without water is scanned down to y 0. Fluid
            // below the terrain is still recorded when no water lies above it; SurfaceGrid
            // discards water that is not above the terrain.
            for (int column = 0; column < PLANE_SIZE; column++) {
                int columnBase = column * voxels.height;
                boolean trackingTopWater = false;
                boolean passedTopWater = false;
                for (int y = voxels.height - 1; y >= 0; y--) {
                    int index = columnBase + y;
                    int color = voxels.columnColors[index] & 0xFF;
                    boolean fluid = isSet(voxels.columnFluids, index);
                    if (terrainY[column] < 0 && color != 0 && !fluid) {
                        terrainY[column] = y;
                        terrainColors[column] = (byte) color;
                    }
                    // Only the topmost contiguous run of fluid is recorded.
                    if (!passedTopWater && fluid) {
                        if (!trackingTopWater) {
                            waterTop[column] = y;
                            waterColors[column] = (byte) color;
                            trackingTopWater = true;
                        }
                        waterBottom[column] = y;
                    } else if (trackingTopWater) {
                        trackingTopWater = false;
                        passedTopWater = true;
                    }
                    if (terrainY[column] >= 0 && passedTopWater) {
                        break;
                    }
                }
            }
            return new SurfaceColumns(terrainY, terrainColors, waterBottom, waterTop, waterColors);
        }
    }

    /**
     * Downsampled heightmap with cells indexed z * width + x and the same -1 convention as
     * SurfaceColumns.
     */
    private record SurfaceGrid(
            int width,
            int stride,
            int[] terrainY,
            byte[] terrainColors,
            int[] waterBottom,
            int[] waterTop,
            byte[] waterColors) {
        /**
         * Merges stride × stride columns into one cell. Terrain takes the highest column and its
         * color; water takes the highest top and the lowest bottom among the columns that hold
         * water.
         */
        private static SurfaceGrid from(SurfaceColumns columns, int stride) {
            int width = (Map3DVolume.WIDTH + stride - 1) / stride;
            int cells = width * width;
            int[] terrainY = new int[cells];
            byte[] terrainColors = new byte[cells];
            int[] waterBottom = new int[cells];
            int[] waterTop = new int[cells];
            byte[] waterColors = new byte[cells];
            Arrays.fill(terrainY, -1);
            Arrays.fill(waterBottom, -1);
            Arrays.fill(waterTop, -1);

            for (int z = 0; z < width; z++) {
                for (int x = 0; x < width; x++) {
                    int target = z * width + x;
                    int fluidColumns = 0;
                    int minBottom = Integer.MAX_VALUE;
                    int startZ = z * stride;
                    int endZ = Math.min(startZ + stride, Map3DVolume.WIDTH);
                    int startX = x * stride;
                    int endX = Math.min(startX + stride, Map3DVolume.WIDTH);
                    int samples = (endZ - startZ) * (endX - startX);
                    // Half the samples, rounded up. Example: a full 3 × 3 cell has 9 samples and
                    // needs 5 water columns, so with 4 the water is dropped; a 2 × 3 edge cell
                    // would need 3.
                    int minimumSupport = (samples + 1) / 2;
                    for (int sourceZ = startZ; sourceZ < endZ; sourceZ++) {
                        for (int sourceX = startX; sourceX < endX; sourceX++) {
                            int source = sourceZ * Map3DVolume.WIDTH + sourceX;
                            // terrainY starts at -1, so the first column with terrain always
                            // replaces it.
                            if (columns.terrainY[source] > terrainY[target]) {
                                terrainY[target] = columns.terrainY[source];
                                terrainColors[target] = columns.terrainColors[source];
                            }
                            if (columns.waterTop[source] >= 0) {
                                fluidColumns++;
                                minBottom = Math.min(minBottom, columns.waterBottom[source]);
                                if (columns.waterTop[source] > waterTop[target]) {
                                    waterTop[target] = columns.waterTop[source];
                                    waterColors[target] = columns.waterColors[source];
                                }
                            }
                        }
                    }
                    // Water is kept only when at least half the columns hold it and it lies above the terrain.
                    if (fluidColumns < minimumSupport || waterTop[target] <= terrainY[target]) {
                        waterTop[target] = -1;
                        waterColors[target] = 0;
                    } else {
                        // waterBottom stays -1 when the water is dropped; the side walls read it
                        // only when waterTop is non-negative.
                        waterBottom[target] = minBottom;
                    }
                }
            }
            return new SurfaceGrid(width, stride, terrainY, terrainColors, waterBottom, waterTop, waterColors);
        }

        /**
         * Converts a cell coordinate to blocks, clamped to WIDTH.
         */
        private int horizontalBoundary(int cell) {
            return Math.min(cell * stride, Map3DVolume.WIDTH);
        }
    }

    /**
     * Returns the pre-baked little-endian buffer that combineParts built for the whole level, with
     * no edge culling or clipping; each call returns the same instance.
     */
    public ByteBuffer getOpaqueBuffer(int detailLevel) {
        return levels[detailLevel].opaque.bakedBuffer();
    }

    public ByteBuffer getWaterBuffer(int detailLevel) {
        return levels[detailLevel].water.bakedBuffer();
    }

    /**
     * Static and volatile, so the once-only class log in emit is shared by all instances and its
     * write is seen by other threads.
     */
    private static volatile boolean loggedConsumerClass = false;
}
