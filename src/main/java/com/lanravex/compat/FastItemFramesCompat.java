/*
 * Works with block entities whose class name starts with a fixed package prefix, using reflection
 * to read or set the held item, to find the item frame entity behind the block and to force a
 * resync. Per-class method lookups are kept in ConcurrentHashMaps, where an empty Optional records
 * a failed lookup so it is not retried. Block state helpers find properties by name. 3D settings
 * live in the held map item's custom data under two keys. resolveFrameBlockPos maps a render pose
 * back to the block that holds a frame.
 */
package com.lanravex.compat;

import com.lanravex.map.FramedMapSettings;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class FastItemFramesCompat {
    /**
     * Matched against the class name with startsWith, so any class in that package or its
     * subpackages counts without a compile-time dependency.
     */
    private static final String FAST_ITEM_FRAMES_PACKAGE = "fuzs.fastitemframes.";
    private static final String SETTINGS_RENDERING_3D_KEY = "maps3d:rendering3d";
    private static final String SETTINGS_START_Y_KEY = "maps3d:start_y";

    private FastItemFramesCompat() {
    }

    /**
     * The rendering flag and start height read from an item's custom data, or the defaults.
     */
    public record BlockSettings(boolean rendering3D, int startY) {
    }

    public static boolean isFastItemFramesBlockEntity(BlockEntity blockEntity) {
        return blockEntity != null && blockEntity.getClass().getName().startsWith(FAST_ITEM_FRAMES_PACKAGE);
    }

    private static BlockEntity fastItemFramesBlockEntityAt(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Returns null both for an empty position and for any other kind of block entity, so
        // callers need only one check.
        return isFastItemFramesBlockEntity(blockEntity) ? blockEntity : null;
    }

    private static final Map<Class<?>, Optional<Method>> GET_ITEM_METHOD_CACHE = new ConcurrentHashMap<>();

    public static ItemStack getFrameItem(Level level, BlockPos pos) {
        BlockEntity blockEntity = fastItemFramesBlockEntityAt(level, pos);
        if (blockEntity == null) {
            return ItemStack.EMPTY;
        }

        // getMethod only sees public methods, inherited ones included; any lookup error is cached
        // as empty.
        Method method = GET_ITEM_METHOD_CACHE.computeIfAbsent(blockEntity.getClass(), clazz -> {
            try {
                return Optional.of(clazz.getMethod("getItem"));
            } catch (ReflectiveOperationException | RuntimeException e) {
                return Optional.empty();
            }
        }).orElse(null);

        if (method == null) {
            return ItemStack.EMPTY;
        }

        try {
            Object result = method.invoke(blockEntity);
            // A null or non-ItemStack result is treated as an empty frame.
            return result instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    private static final Map<Class<?>, Optional<Method>> FRAME_METHOD_CACHE = new ConcurrentHashMap<>();

    public static ItemFrame resolveFramedMapFrame(Level level, BlockPos pos) {
        BlockEntity blockEntity = fastItemFramesBlockEntityAt(level, pos);
        if (blockEntity == null) {
            return null;
        }

        // The block entity keeps the item frame entity that stands behind the block; find its getter by type.
        Method method = FRAME_METHOD_CACHE.computeIfAbsent(blockEntity.getClass(), clazz -> {
            // Picks the first public no-argument method whose return type is ItemFrame or a
            // subtype.
            for (Method candidate : clazz.getMethods()) {
                if (candidate.getParameterCount() == 0 && ItemFrame.class.isAssignableFrom(candidate.getReturnType())) {
                    return Optional.of(candidate);
                }
            }
            return Optional.empty();
        }).orElse(null);

        if (method == null) {
            return null;
        }

        try {
            Object result = method.invoke(blockEntity);
            return result instanceof ItemFrame frame ? frame : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static void setFrameItem(Level level, BlockPos pos, ItemStack stack) {
        BlockEntity blockEntity = fastItemFramesBlockEntityAt(level, pos);
        if (blockEntity == null) {
            return;
        }

        try {
            // Looked up on every call; slot 0 is replaced, and any failure leaves the block entity
            // unchanged and is swallowed.
            var setItemMethod = blockEntity.getClass().getMethod("setItem", int.class, ItemStack.class);
            setItemMethod.invoke(blockEntity, 0, stack);
            // Marked dirty only after the reflective call succeeded.
            blockEntity.setChanged();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    public static void markUpdated(Level level, BlockPos pos) {
        BlockEntity blockEntity = fastItemFramesBlockEntityAt(level, pos);
        if (blockEntity == null) {
            return;
        }

        // Only overloads taking nothing or a parameter the level is an instance of are tried;
        // others are skipped with continue.
        for (var method : blockEntity.getClass().getMethods()) {
            if (method.getName().equals("markUpdated")) {
                try {
                    if (method.getParameterCount() == 0) {
                        method.invoke(blockEntity);
                    } else if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(level)) {
                        method.invoke(blockEntity, level);
                    } else {
                        continue;
                    }
                    // After one invoke, whether it succeeded or threw, the method returns without
                    // the fallback below.
                    return;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    return;
                }
            }
        }

        // Fallback when no usable markUpdated exists: mark dirty and resend the unchanged state
        // with flag 3, the combined neighbor-update and client-sync bits.
        blockEntity.setChanged();
        level.sendBlockUpdated(pos, blockEntity.getBlockState(), blockEntity.getBlockState(), 3);
    }

    private static Property<?> findProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            // Properties are matched by name, so any block that defines one with that name
            // qualifies.
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public static boolean isWaxed(BlockState state) {
        Property<?> property = findProperty(state, "waxed");
        // False when the property is absent or its value is anything but TRUE.
        return property != null && state.getValue(property).equals(Boolean.TRUE);
    }

    public static boolean cycleRotation(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Property<?> property = findProperty(state, "rotation");
        if (property != null) {
            // cycle moves to the next allowed value and wraps after the last; returns whatever
            // setBlock reports.
            return level.setBlock(pos, cycleValue(state, property), 3);
        }
        return false;
    }

    /**
     * Binds the wildcard to a concrete T so the typed cycle call compiles.
     */
    private static <T extends Comparable<T>> BlockState cycleValue(final BlockState blockState, final Property<T> property) {
        return blockState.cycle(property);
    }

    public static boolean hasConfigurableFramedMap(Level level, BlockPos pos) {
        BlockEntity blockEntity = fastItemFramesBlockEntityAt(level, pos);
        // Waxed blocks are never configurable, whatever item they hold.
        if (blockEntity == null || isWaxed(blockEntity.getBlockState())) {
            return false;
        }

        ItemStack stack = getFrameItem(level, pos);
        return !stack.isEmpty() && stack.has(DataComponents.MAP_ID);
    }

    public static BlockSettings readSettings(ItemStack stack, boolean defaultRendering3D) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return new BlockSettings(defaultRendering3D, FramedMapSettings.DEFAULT_START_Y);
        }

        // copyTag returns a copy, so reading cannot change the stack.
        CompoundTag tag = customData.copyTag();
        // The start-Y key marks that settings were written; without it both values fall back to
        // defaults even if a rendering key exists.
        if (!tag.contains(SETTINGS_START_Y_KEY)) {
            return new BlockSettings(defaultRendering3D, FramedMapSettings.DEFAULT_START_Y);
        }

        boolean rendering3D = defaultRendering3D;
        Tag persistedRendering3D = tag.get(SETTINGS_RENDERING_3D_KEY);
        // Any numeric tag is accepted, nonzero meaning true; {rendering3d:1b, start_y:64} gives
        // (true, 64), while a non-numeric value keeps the default.
        if (persistedRendering3D instanceof NumericTag numericTag) {
            rendering3D = numericTag.intValue() != 0;
        }

        int startY = FramedMapSettings.DEFAULT_START_Y;
        Tag persistedStartY = tag.get(SETTINGS_START_Y_KEY);
        if (persistedStartY instanceof NumericTag numericTag) {
            startY = numericTag.intValue();
        }
        return new BlockSettings(rendering3D, startY);
    }

    public static void writeSettings(ItemStack stack, boolean rendering3D, int startY) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // putBoolean stores a byte tag, which readSettings reads back through NumericTag.
            tag.putBoolean(SETTINGS_RENDERING_3D_KEY, rendering3D);
            tag.putInt(SETTINGS_START_Y_KEY, startY);
        });
    }

    public static BlockPos resolveFrameBlockPos(Level level, PoseStack poseStack, Vec3 cameraPosition) {
        // The pose's translation column is the render origin relative to the camera; adding the
        // camera position gives world coordinates, which containing floors to a block.
        Matrix4f pose = poseStack.last().pose();
        BlockPos base = BlockPos.containing(
            pose.m30() + cameraPosition.x(),
            pose.m31() + cameraPosition.y(),
            pose.m32() + cameraPosition.z()
        );

        if (fastItemFramesBlockEntityAt(level, base) != null) {
            return base;
        }

        // Neighbors are checked in Direction.values() order (down, up, north, south, west, east)
        // and the first match wins; null if none of the seven positions holds a matching block
        // entity.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = base.relative(direction);
            if (fastItemFramesBlockEntityAt(level, neighbor) != null) {
                return neighbor;
            }
        }

        return null;
    }
}
