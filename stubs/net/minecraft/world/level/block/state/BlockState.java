// Stand-in for Minecraft's BlockState: a block's map colour, render shape, solidity, fluid and property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final String name;
    private final MapColor mapColor;
    private final RenderShape renderShape;
    private final boolean solidRender;
    private final FluidState fluidState;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(String name, MapColor mapColor, RenderShape renderShape, boolean solidRender,
                      FluidState fluidState, Map<Property<?>, Comparable<?>> values) {
        this.name = name;
        this.mapColor = mapColor;
        this.renderShape = renderShape;
        this.solidRender = solidRender;
        this.fluidState = fluidState;
        this.values = new LinkedHashMap<>(values);
    }

    public String getName() {
        return name;
    }

    public boolean isAir() {
        // Minecraft takes air from the block itself; here any state with no colour, an invisible
        // shape and no fluid counts as air.
        return mapColor == MapColor.NONE && renderShape == RenderShape.INVISIBLE && fluidState.isEmpty();
    }

    public MapColor getMapColor(Level level, BlockPos pos) {
        return mapColor;
    }

    public RenderShape getRenderShape() {
        return renderShape;
    }

    public boolean isSolidRender() {
        return solidRender;
    }

    public FluidState getFluidState() {
        return fluidState;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " on " + name);
        return (T) value;
    }

    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " on " + name);
        // The value is not checked against the property's possible values; Minecraft rejects a
        // value that is not allowed.
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        // A new object each time and no equals, so equal states are not ==; Minecraft returns the
        // one shared state.
        return new BlockState(name, mapColor, renderShape, solidRender, fluidState, changed);
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int next = (possible.indexOf(getValue(property)) + 1) % possible.size();
        return setValue(property, possible.get(next));
    }

    @Override
    public String toString() {
        return name + values;
    }
}
