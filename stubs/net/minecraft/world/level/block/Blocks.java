// Stand-in for Minecraft's Blocks: a few block states to build worlds from.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Each field is a BlockState, whereas Minecraft's Blocks fields are Block objects whose states
 * come from defaultBlockState().
 */
public final class Blocks {
    public static final BlockState AIR = simple("air", MapColor.NONE, RenderShape.INVISIBLE, false);
    public static final BlockState STONE = simple("stone", MapColor.STONE, RenderShape.MODEL, true);
    public static final BlockState DIRT = simple("dirt", MapColor.DIRT, RenderShape.MODEL, true);
    public static final BlockState GRASS_BLOCK = simple("grass_block", MapColor.GRASS, RenderShape.MODEL, true);
    public static final BlockState SAND = simple("sand", MapColor.SAND, RenderShape.MODEL, true);
    public static final BlockState OAK_LOG = simple("oak_log", MapColor.WOOD, RenderShape.MODEL, true);
    public static final BlockState OAK_LEAVES = simple("oak_leaves", MapColor.PLANT, RenderShape.MODEL, false);
    public static final BlockState WATER = new BlockState("water", MapColor.WATER, RenderShape.INVISIBLE, false,
            new FluidState(() -> Blocks.WATER), Map.of());

    private Blocks() {
    }

    private static BlockState simple(String name, MapColor color, RenderShape shape, boolean solid) {
        return new BlockState(name, color, shape, solid, FluidState.EMPTY, Map.of());
    }

    /** A block with the given properties, each at its first value. */
    public static BlockState withProperties(String name, MapColor color, List<Property<?>> properties) {
        Map<Property<?>, Comparable<?>> values = new java.util.LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().get(0));
        }
        return new BlockState(name, color, RenderShape.MODEL, false, FluidState.EMPTY, values);
    }
}
