/*
 * Builds and holds a 3D color volume for a 128-by-128-column map area, with one map color byte
 * plus an occluder bit and a fluid bit per column and height step, all in flat arrays indexed by
 * (z * 128 + x) * height + y. A caller starts a pass with beginCapturePass, passing per-column
 * bytes in which nonzero marks a column to capture. It then calls captureBatch repeatedly with a
 * time budget until the batch reports completion. Each column is sampled from chunks that are
 * already loaded and written either to the live arrays or to staged copies. Completed changes bump
 * revision, which keys the cached deflated snapshot that compressedSnapshot writes and
 * fromCompressed reads back.
 */
package com.lanravex.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class Map3DVolume {
    public static final int WIDTH = 128;
    /**
     * This caps height so the color array, COLUMN_COUNT * height, stays at most 16,777,216 bytes;
     * both the constructor and fromCompressed reject larger heights.
     */
    public static final int MAX_SUPPORTED_HEIGHT = 1024;

    private static final int MAGIC = 0x33444D50;
    private static final int FORMAT_VERSION = 4;
    public static final int COLUMN_COUNT = WIDTH * WIDTH;
    /**
     * Each batch attempts at least this many columns even after its deadline has passed, so every
     * call makes progress.
     */
    private static final int MIN_COLUMNS_PER_BATCH = 16;
    /**
     * Maps a map color id from 0 to 63 to the stored color byte; sampleState rejects ids outside
     * this range.
     */
    private static final int[] NORMAL_MAP_COLORS = createNormalMapColors();

    private final int centerX;
    private final int centerZ;
    private final byte scale;
    private final int minY;
    private final int height;
    private final byte[] colors;
    private final BitSet occluders;
    private final BitSet fluids;
    /**
     * One bit per column, set once the column has been sampled, which tells a captured empty
     * column apart from one never sampled, since both hold zero colors.
     */
    private final BitSet scannedColumns;
    private long revision;
    private boolean initialScanComplete;
    /**
     * The next column index a batch searches from; COLUMN_COUNT marks the end of the pass.
     */
    private int scanCursor;
    private boolean captureInProgress;
    private boolean captureMissingOnly;
    private boolean captureStaged;
    private boolean passChanged;
    /**
     * The capture fields from here on matter only while a pass runs, and clearCaptureState resets
     * them; captureColors and the other capture arrays point either at the live arrays or at
     * staged copies.
     */
    private final BitSet captureTargets = new BitSet(COLUMN_COUNT);
    private byte[] captureVanillaColors;
    private byte[] captureColors;
    private BitSet captureOccluders;
    private BitSet captureFluids;
    private BitSet captureScannedColumns;
    /**
     * The revision the cached compressed bytes were built for; Long.MIN_VALUE means there is no
     * valid cache.
     */
    private long cachedRevision = Long.MIN_VALUE;
    private byte[] cachedCompressed;

    private Map3DVolume(int centerX, int centerZ, byte scale, int minY, int height) {
        if (height <= 0 || height > MAX_SUPPORTED_HEIGHT) {
            throw new IllegalArgumentException("Unsupported map height: " + height);
        }

        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.minY = minY;
        this.height = height;
        // multiplyExact guards the product; for example, height 384 gives 16384 * 384 = 6,291,456
        // color bytes.
        this.colors = new byte[Math.multiplyExact(COLUMN_COUNT, height)];
        this.occluders = new BitSet(this.colors.length);
        this.fluids = new BitSet(this.colors.length);
        this.scannedColumns = new BitSet(COLUMN_COUNT);
    }

    /**
     * Adopts the given arrays without copying or re-validating them, so it depends on
     * fromCompressed for the length checks.
     */
    private Map3DVolume(
            int centerX,
            int centerZ,
            byte scale,
            int minY,
            int height,
            long revision,
            byte[] colors,
            BitSet occluders,
            BitSet fluids,
            BitSet scannedColumns,
            boolean initialScanComplete
    ) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.minY = minY;
        this.height = height;
        this.revision = revision;
        this.colors = colors;
        this.occluders = occluders;
        this.fluids = fluids;
        this.scannedColumns = scannedColumns;
        this.initialScanComplete = initialScanComplete;
    }

    public static Map3DVolume create(int centerX, int centerZ, byte scale, int minY, int height) {
        return new Map3DVolume(centerX, centerZ, scale, minY, height);
    }

    /**
     * A volume is reusable only when origin, scale and vertical range all match, since any
     * difference changes how columns map to world blocks.
     */
    public boolean matches(int centerX, int centerZ, byte scale, int minY, int height) {
        return this.centerX == centerX
                && this.centerZ == centerZ
                && this.scale == scale
                && this.minY == minY
                && this.height == height;
    }

    /**
     * Returns false when a pass is already running or when no column is marked in vanillaColors.
     * Until the first full scan has finished, every pass is forced to missing-only, so a later
     * call resumes from the uncaptured columns instead of resampling them. The array reference is
     * kept, not copied, and is read again at the end of the pass to pick up newly nonzero columns.
     */
    public boolean beginCapturePass(byte[] vanillaColors, boolean missingOnly) {
        if (captureInProgress) {
            return false;
        }

        scanCursor = 0;
        captureMissingOnly = missingOnly || !initialScanComplete;
        passChanged = false;
        captureTargets.clear();
        captureVanillaColors = vanillaColors;
        includeNewCaptureTargets();
        if (captureTargets.isEmpty()) {
            clearCaptureState();
            return false;
        }

        // Refresh passes write into copies so the published data stays consistent until the pass completes.
        captureStaged = initialScanComplete;
        if (captureStaged) {
            captureColors = colors.clone();
            captureOccluders = (BitSet) occluders.clone();
            captureFluids = (BitSet) fluids.clone();
            captureScannedColumns = (BitSet) scannedColumns.clone();
        } else {
            // During the first scan the pass writes straight into the live arrays, so readers see
            // columns appear as they are sampled.
            captureColors = colors;
            captureOccluders = occluders;
            captureFluids = fluids;
            captureScannedColumns = scannedColumns;
        }
        captureInProgress = true;
        return true;
    }

    /**
     * Samples target columns from the cursor onward until targets run out, or until at least 16
     * have been attempted and System.nanoTime has passed the deadline. A column whose chunk is not
     * loaded counts as attempted but not captured, and it is not retried in this pass; its scanned
     * bit stays clear, so a later missing-only pass picks it up.
     */
    public CaptureBatchResult captureBatch(ServerLevel level, long deadlineNanos) {
        if (!captureInProgress) {
            throw new IllegalStateException("No 3D map capture pass is active");
        }

        // Blocks per map pixel along each axis; for example, scale 2 gives 4.
        int scaleFactor = 1 << scale;
        int captured = 0;
        int attempted = 0;
        boolean batchChanged = false;
        while (attempted < MIN_COLUMNS_PER_BATCH || System.nanoTime() < deadlineNanos) {
            int column;
            // A full refresh revisits every target, while any other pass visits only targets whose
            // scanned bit is clear.
            if (initialScanComplete && !captureMissingOnly) {
                column = captureTargets.nextSetBit(scanCursor);
                if (column < 0) {
                    scanCursor = COLUMN_COUNT;
                    break;
                }
                scanCursor = column + 1;
            } else {
                column = nextMissingTarget(scanCursor);
                if (column < 0) {
                    scanCursor = COLUMN_COUNT;
                    break;
                }
                scanCursor = column + 1;
            }

            attempted++;
            int mapX = column % WIDTH;
            int mapZ = column / WIDTH;
            ColumnSample sample = sampleColumn(level, mapX, mapZ, scaleFactor);
            if (sample == null) {
                continue;
            }

            captured++;
            batchChanged |= applyColumn(mapX, mapZ, sample);
        }
        passChanged |= batchChanged;

        int firstNewTarget;
        // Once the cursor has passed the end, targets that became nonzero in the caller's array
        // are added and the cursor rewinds to the first of them, so the pass completes only when
        // no new targets appear.
        if (scanCursor >= COLUMN_COUNT && (firstNewTarget = includeNewCaptureTargets()) >= 0) {
            scanCursor = firstNewTarget;
        }

        boolean complete = scanCursor >= COLUMN_COUNT;
        boolean changed = false;
        int totalCapturedColumns = captureScannedColumns.cardinality();
        boolean targetsCaptured = targetsAreCaptured();
        if (complete) {
            boolean refreshPass = initialScanComplete;
            // The first scan counts as finished when there were targets and either all were
            // captured or at least one was. For example, 10 of 200 targets captured, with the rest
            // in unloaded chunks, still marks the volume ready.
            boolean becameReady = !refreshPass && !captureTargets.isEmpty() && (targetsCaptured || totalCapturedColumns > 0);
            if (passChanged) {
                // Staged copies are copied into the live arrays and bitsets in place, so existing
                // references to them stay valid.
                if (captureStaged) {
                    System.arraycopy(captureColors, 0, colors, 0, colors.length);
                    occluders.clear();
                    occluders.or(captureOccluders);
                    fluids.clear();
                    fluids.or(captureFluids);
                    scannedColumns.clear();
                    scannedColumns.or(captureScannedColumns);
                }
                invalidateCompressedSnapshot();
            }
            initialScanComplete |= becameReady;
            // Revision, which the snapshot cache compares against, moves only when a refresh
            // altered data or the first scan has just finished.
            if (refreshPass && passChanged || becameReady) {
                revision++;
                changed = true;
                invalidateCompressedSnapshot();
            }
            clearCaptureState();
        }

        // changed can be true only on the completing batch; intermediate batches report false even
        // when they rewrote columns.
        return new CaptureBatchResult(complete && (passChanged || changed), complete, attempted, captured, totalCapturedColumns, targetsCaptured);
    }

    /**
     * Marks each column with a nonzero vanilla color that is not yet a target and returns the
     * lowest such column, or -1 if there is none; entries past COLUMN_COUNT are ignored.
     */
    private int includeNewCaptureTargets() {
        int firstNewTarget = -1;
        int targetCount = Math.min(COLUMN_COUNT, captureVanillaColors.length);
        for (int column = 0; column < targetCount; column++) {
            if (captureVanillaColors[column] != 0 && !captureTargets.get(column)) {
                captureTargets.set(column);
                if (firstNewTarget < 0) {
                    firstNewTarget = column;
                }
            }
        }
        return firstNewTarget;
    }

    private void clearCaptureState() {
        captureInProgress = false;
        captureMissingOnly = false;
        captureStaged = false;
        captureVanillaColors = null;
        captureColors = null;
        captureOccluders = null;
        captureFluids = null;
        captureScannedColumns = null;
    }

    /**
     * Returns the next target at or after fromColumn whose scanned bit is clear in the pass's
     * view, or -1.
     */
    private int nextMissingTarget(int fromColumn) {
        int column = captureTargets.nextSetBit(fromColumn);
        while (column >= 0 && captureScannedColumns.get(column)) {
            column = captureTargets.nextSetBit(column + 1);
        }
        return column;
    }

    /**
     * True when every target has its scanned bit set in the pass's view, and also true for an
     * empty target set.
     */
    private boolean targetsAreCaptured() {
        for (int column = captureTargets.nextSetBit(0); column >= 0; column = captureTargets.nextSetBit(column + 1)) {
            if (!captureScannedColumns.get(column)) {
                return false;
            }
        }
        return true;
    }

    private ColumnSample sampleColumn(ServerLevel level, int mapX, int mapZ, int scaleFactor) {
        // This gives the north-west block of the map pixel: the center is snapped to the scale
        // grid and pixel 64 sits on it. For example, centerX 100 with scale 1 (factor 2) and mapX
        // 0 gives (50 + 0 - 64) * 2 = -28.
        int cellX = (Math.floorDiv(centerX, scaleFactor) + mapX - 64) * scaleFactor;
        int cellZ = (Math.floorDiv(centerZ, scaleFactor) + mapZ - 64) * scaleFactor;
        if (scaleFactor == 1) {
            // getChunkNow does not load or generate chunks, so a missing chunk yields null and the
            // column stays uncaptured.
            LevelChunk chunk = level.getChunkSource().getChunkNow(cellX >> 4, cellZ >> 4);
            return chunk == null ? null : sampleSingleColumn(level, cellX, cellZ, chunk);
        }
        // Four sample points sit at the quarter and three-quarter offsets inside the cell; factor
        // 16 gives offsets 4 and 12 on each axis, and factor 2 gives 0 and 1.
        int[] offsets = {scaleFactor / 4, scaleFactor * 3 / 4};
        SamplePoint[] points = new SamplePoint[offsets.length * offsets.length];
        int pointCount = 0;
        for (int xOffset : offsets) {
            for (int zOffset : offsets) {
                int x = cellX + xOffset;
                int z = cellZ + zOffset;
                LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                // Points in unloaded chunks are dropped; the column is still sampled from the
                // points that remain and fails only when all four are missing.
                if (chunk == null) {
                    continue;
                }

                points[pointCount++] = new SamplePoint(
                        x,
                        z,
                        x & 15,
                        z & 15,
                        chunk.getSections(),
                        new BlockPos.MutableBlockPos()
                );
            }
        }
        if (pointCount == 0) {
            return null;
        }

        byte[] sampledColors = new byte[height];
        BitSet sampledOccluders = new BitSet(height);
        BitSet sampledFluids = new BitSet(height);
        // Reused at every height; only the first sampleCount entries are valid for the current
        // level.
        int[] samples = new int[points.length];
        for (int yIndex = 0; yIndex < height; yIndex++) {
            int y = minY + yIndex;
            int sampleCount = 0;
            int dominantColor = -1;
            int dominantCount = 0;
            int dominantOccluders = 0;
            int dominantFluids = 0;
            for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
                SamplePoint point = points[pointIndex];
                BlockState state = point.stateAt(yIndex);
                int sample;
                if (state != null
                        && (sample = sampleState(level, point.pos.set(point.x, y, point.z), state)) >= 0) {
                    samples[sampleCount++] = sample;
                }
            }
            // Pick the most frequent color among the sample points at this height.
            for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
                int color = samples[sampleIndex] & 0xFF;
                int count = 0;
                int occluderCount = 0;
                int fluidCount = 0;
                for (int compareIndex = 0; compareIndex < sampleCount; compareIndex++) {
                    if ((samples[compareIndex] & 0xFF) == color) {
                        count++;
                        if ((samples[compareIndex] & 0x100) != 0) {
                            occluderCount++;
                        }
                        if ((samples[compareIndex] & 0x200) != 0) {
                            fluidCount++;
                        }
                    }
                }
                // The strict comparison keeps the first color to reach the top count, so ties go
                // to the earliest point in offset order. For example, samples of stone, stone,
                // water and grass give stone with count 2.
                if (count > dominantCount) {
                    dominantColor = color;
                    dominantCount = count;
                    dominantOccluders = occluderCount;
                    dominantFluids = fluidCount;
                }
            }
            // With no drawable sample, the byte stays 0 and both bits stay clear.
            if (dominantColor >= 0) {
                sampledColors[yIndex] = (byte) NORMAL_MAP_COLORS[dominantColor];
                // The occluder and fluid bits follow a majority of the dominant color's samples,
                // ties included: 1 of 2 sets the bit, while 1 of 3 does not.
                if (dominantOccluders * 2 >= dominantCount) {
                    sampledOccluders.set(yIndex);
                }
                if (dominantFluids * 2 >= dominantCount) {
                    sampledFluids.set(yIndex);
                }
            }
        }
        return new ColumnSample(sampledColors, sampledOccluders, sampledFluids);
    }

    /**
     * Reads the chunk sections directly, taking section i to cover height indices 16*i to 16*i+15
     * counted from minY; all-air sections are skipped and leave zero colors.
     */
    private ColumnSample sampleSingleColumn(ServerLevel level, int x, int z, LevelChunk chunk) {
        byte[] sampledColors = new byte[height];
        BitSet sampledOccluders = new BitSet(height);
        BitSet sampledFluids = new BitSet(height);
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int localX = x & 15;
        int localZ = z & 15;
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            int firstYIndex = sectionIndex << 4;
            if (firstYIndex >= height) {
                break;
            }

            LevelChunkSection section = sections[sectionIndex];
            if (section.hasOnlyAir()) {
                continue;
            }

            // The last section may be cut short; for example, height 100 keeps only 4 levels of
            // section 6.
            int sectionHeight = Math.min(16, height - firstYIndex);
            for (int localY = 0; localY < sectionHeight; localY++) {
                int yIndex = firstYIndex + localY;
                BlockState state = section.getBlockState(localX, localY, localZ);
                int sample = sampleState(level, pos.set(x, minY + yIndex, z), state);
                if (sample < 0) {
                    continue;
                }

                sampledColors[yIndex] = (byte) NORMAL_MAP_COLORS[sample & 0xFF];
                if ((sample & 0x100) != 0) {
                    sampledOccluders.set(yIndex);
                }
                if ((sample & 0x200) != 0) {
                    sampledFluids.set(yIndex);
                }
            }
        }
        return new ColumnSample(sampledColors, sampledOccluders, sampledFluids);
    }

    // Returns the map color id in the low byte, 0x100 for occluders and 0x200 for fluids, or -1 when nothing is drawn.
    private static int sampleState(ServerLevel level, BlockPos.MutableBlockPos pos, BlockState state) {
        FluidState fluidState = state.getFluidState();
        boolean hasFluid = !fluidState.isEmpty();
        // A block that holds a fluid is never skipped here, even if its own render shape is
        // invisible.
        if (!hasFluid && (state.isAir() || state.getRenderShape() == RenderShape.INVISIBLE)) {
            return -1;
        }

        // Fluid-bearing blocks take the map color of the fluid's legacy block instead of their
        // own.
        BlockState colorState = hasFluid ? fluidState.createLegacyBlock() : state;
        MapColor mapColor = colorState.getMapColor(level, pos);
        if (mapColor == MapColor.NONE || mapColor.id < 0 || mapColor.id >= NORMAL_MAP_COLORS.length) {
            return -1;
        }

        // Every fluid sample also counts as an occluder, while other blocks occlude only when
        // isSolidRender is true.
        return mapColor.id
                | (hasFluid || state.isSolidRender() ? 0x100 : 0)
                | (hasFluid ? 0x200 : 0);
    }

    /**
     * A first capture counts as a change even when every value equals the zero defaults, so
     * setting the scanned bit alone can trigger publication and a revision bump.
     */
    private boolean applyColumn(int mapX, int mapZ, ColumnSample sample) {
        int column = columnIndex(mapX, mapZ);
        int start = column * height;
        boolean changed = !captureScannedColumns.get(column);
        for (int y = 0; y < height; y++) {
            int index = start + y;
            byte newColor = sample.colors[y];
            boolean newOccluder = sample.occluders.get(y);
            boolean newFluid = sample.fluids.get(y);
            if (captureColors[index] == newColor
                    && captureOccluders.get(index) == newOccluder
                    && captureFluids.get(index) == newFluid) {
                continue;
            }

            captureColors[index] = newColor;
            captureOccluders.set(index, newOccluder);
            captureFluids.set(index, newFluid);
            changed = true;
        }
        captureScannedColumns.set(column);
        return changed;
    }

    private void invalidateCompressedSnapshot() {
        cachedRevision = Long.MIN_VALUE;
        cachedCompressed = null;
    }

    private static int[] createNormalMapColors() {
        int[] result = new int[64];
        for (int color = 0; color < result.length; color++) {
            MapColor mc = MapColor.byId(color);
            // Because + binds tighter than &, this is ((id * 4 + NORMAL id) & 255) + 1; the later
            // cast to byte wraps values above 127.
            result[color] = (mc.id * 4 + MapColor.Brightness.NORMAL.id & 255) + 1;
        }
        return result;
    }

    /**
     * Returns the cached array while revision is unchanged, so callers share one array and must
     * not modify it. Inside the deflate stream come magic, version, center, scale, minY, height,
     * revision, then the color count and bytes, then three length-prefixed bitset byte arrays
     * (occluders, fluids, scanned columns) and finally the initial-scan flag.
     */
    public synchronized byte[] compressedSnapshot() {
        if (cachedCompressed != null && cachedRevision == revision) {
            return cachedCompressed;
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(bytes, deflater))) {
                output.writeInt(MAGIC);
                output.writeInt(FORMAT_VERSION);
                output.writeInt(centerX);
                output.writeInt(centerZ);
                output.writeByte(scale);
                output.writeInt(minY);
                output.writeInt(height);
                output.writeLong(revision);
                output.writeInt(colors.length);
                output.write(colors);
                writeByteArray(output, occluders.toByteArray());
                writeByteArray(output, fluids.toByteArray());
                writeByteArray(output, scannedColumns.toByteArray());
                output.writeBoolean(initialScanComplete);
            } finally {
                // Closing the stream does not end a Deflater that was passed in explicitly, so its
                // native memory is released here.
                deflater.end();
            }
            cachedCompressed = bytes.toByteArray();
            cachedRevision = revision;
            return cachedCompressed;
        } catch (IOException exception) {
            // In-memory streams are not expected to fail, so any IOException is rethrown as an
            // unchecked error.
            throw new IllegalStateException("Could not compress 3D map data", exception);
        }
    }

    /**
     * Reads the layout written by compressedSnapshot as well as versions 1 to 3: version 1 has no
     * initial-scan flag, and versions below 4 have no fluid bitset.
     */
    public static Map3DVolume fromCompressed(byte[] compressed) throws IOException {
        try (DataInputStream input = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(compressed)))) {
            if (input.readInt() != MAGIC) {
                throw new IOException("Invalid 3D map data magic");
            }
            int formatVersion = input.readInt();
            if (formatVersion < 1 || formatVersion > FORMAT_VERSION) {
                throw new IOException("Unsupported 3D map data version");
            }

            int centerX = input.readInt();
            int centerZ = input.readInt();
            byte scale = input.readByte();
            int minY = input.readInt();
            int height = input.readInt();
            long revision = input.readLong();
            if (height <= 0 || height > MAX_SUPPORTED_HEIGHT) {
                throw new IOException("Invalid 3D map height: " + height);
            }

            int expectedColors = Math.multiplyExact(COLUMN_COUNT, height);
            int colorLength = input.readInt();
            if (colorLength != expectedColors) {
                throw new IOException("Invalid 3D map color count: " + colorLength);
            }

            byte[] colors = input.readNBytes(colorLength);
            if (colors.length != colorLength) {
                throw new IOException("Truncated 3D map colors");
            }

            // Bitset arrays may be shorter than full size because BitSet.toByteArray drops
            // trailing zero bytes; the cap is ceil(bits / 8), for example 524,288 bytes for height
            // 256.
            byte[] occluderBytes = readByteArray(input, (expectedColors + 7) / 8);
            byte[] fluidBytes = formatVersion >= 4
                    ? readByteArray(input, (expectedColors + 7) / 8)
                    : new byte[0];
            byte[] scannedBytes = readByteArray(input, COLUMN_COUNT / 8);
            // For version 1 the && short-circuits, so no byte is read for the flag.
            boolean initialScanComplete = formatVersion >= 2 && input.readBoolean();
            BitSet scannedColumns = BitSet.valueOf(scannedBytes);
            // Older formats lack fluid data, so their columns must be captured again.
            if (formatVersion < 4) {
                scannedColumns.clear();
                initialScanComplete = false;
            }

            return new Map3DVolume(
                    centerX,
                    centerZ,
                    scale,
                    minY,
                    height,
                    revision,
                    colors,
                    BitSet.valueOf(occluderBytes),
                    BitSet.valueOf(fluidBytes),
                    scannedColumns,
                    initialScanComplete
            );
        } catch (ArithmeticException exception) {
            // Overflow from multiplyExact is reported as malformed input rather than as a runtime
            // error.
            throw new IOException("3D map data is too large", exception);
        }
    }

    private static void writeByteArray(DataOutputStream output, byte[] bytes) throws IOException {
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * Rejects a negative or oversized length before allocating, and treats a short read as
     * truncation.
     */
    private static byte[] readByteArray(DataInputStream input, int maximumLength) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > maximumLength) {
            throw new IOException("Invalid 3D map bitset length: " + length);
        }

        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new IOException("Truncated 3D map bitset");
        }
        return bytes;
    }

    /**
     * x and z are map columns and y is a height index counted from minY; out-of-range queries
     * return 0, like an empty cell.
     */
    public byte color(int x, int z, int y) {
        if (!contains(x, z, y)) {
            return 0;
        }
        return colors[index(x, z, y)];
    }

    public boolean isOccluder(int x, int z, int y) {
        return contains(x, z, y) && occluders.get(index(x, z, y));
    }

    public boolean isFluid(int x, int z, int y) {
        return contains(x, z, y) && fluids.get(index(x, z, y));
    }

    private boolean contains(int x, int z, int y) {
        return x >= 0 && x < WIDTH && z >= 0 && z < WIDTH && y >= 0 && y < height;
    }

    private int index(int x, int z, int y) {
        return columnIndex(x, z) * height + y;
    }

    private static int columnIndex(int x, int z) {
        return z * WIDTH + x;
    }

    public int centerX() {
        return centerX;
    }

    public int centerZ() {
        return centerZ;
    }

    public byte scale() {
        return scale;
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }

    public long revision() {
        return revision;
    }

    public boolean hasCapturedColumns() {
        return !scannedColumns.isEmpty();
    }

    /**
     * Needs both a finished first scan and at least one captured column, so data restored from a
     * format before version 4 is not ready until it is captured again.
     */
    public boolean isReady() {
        return initialScanComplete && hasCapturedColumns();
    }

    public boolean isCaptureInProgress() {
        return captureInProgress;
    }

    public int capturedColumnCount() {
        return scannedColumns.cardinality();
    }

    /**
     * Uses the same nonzero rule as capture targets but checks the published scanned bits, so a
     * caller can tell whether a missing-only pass has work to do.
     */
    public boolean hasUncapturedColumns(byte[] vanillaColors) {
        int targetCount = Math.min(COLUMN_COUNT, vanillaColors.length);
        for (int column = 0; column < targetCount; column++) {
            if (vanillaColors[column] != 0 && !scannedColumns.get(column)) {
                return true;
            }
        }
        return false;
    }

    public byte[] copyColors() {
        return colors.clone();
    }

    /**
     * BitSet.toLongArray returns a new array that drops trailing zero words, so it may be shorter
     * than the bit count.
     */
    public long[] copyOccluderWords() {
        return occluders.toLongArray();
    }

    public long[] copyFluidWords() {
        return fluids.toLongArray();
    }

    /**
     * attemptedColumns and capturedColumns count this batch only, while totalCapturedColumns and
     * targetsCaptured describe the pass's view of all columns.
     */
    public record CaptureBatchResult(
            boolean changed,
            boolean complete,
            int attemptedColumns,
            int capturedColumns,
            int totalCapturedColumns,
            boolean targetsCaptured
    ) {
    }

    public record ColumnSample(byte[] colors, BitSet occluders, BitSet fluids) {
    }

    private record SamplePoint(
            int x,
            int z,
            int localX,
            int localZ,
            LevelChunkSection[] sections,
            BlockPos.MutableBlockPos pos
    ) {
        /**
         * Returns null when there is nothing to draw at this height, either because it lies above
         * the chunk's sections or because its section is all air.
         */
        private BlockState stateAt(int yIndex) {
            int sectionIndex = yIndex >> 4;
            if (sectionIndex >= sections.length || sections[sectionIndex].hasOnlyAir()) {
                return null;
            }
            return sections[sectionIndex].getBlockState(localX, yIndex & 15, localZ);
        }
    }
}
