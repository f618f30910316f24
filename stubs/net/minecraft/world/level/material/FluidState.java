// Stand-in for Minecraft's FluidState: the fluid in a block, if any, and the block it stands for.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final Supplier<BlockState> legacyBlock;

    public FluidState(Supplier<BlockState> legacyBlock) {
        this.legacyBlock = legacyBlock;
    }

    public boolean isEmpty() {
        return legacyBlock == null;
    }

    public BlockState createLegacyBlock() {
        return legacyBlock.get();
    }
}
