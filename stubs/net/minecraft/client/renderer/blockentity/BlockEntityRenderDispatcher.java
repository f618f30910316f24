// Stand-in for Minecraft's BlockEntityRenderDispatcher: extracts a block entity's render state with the
// extractor registered for its type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private static final Map<BlockEntityType<?>, Function<BlockEntity, BlockEntityRenderState>> EXTRACTORS = new HashMap<>();

    public static void register(BlockEntityType<?> type, Function<BlockEntity, BlockEntityRenderState> extractor) {
        EXTRACTORS.put(type, extractor);
    }

    public static BlockEntityRenderState tryExtractRenderState(BlockEntity blockEntity, float partialTick) {
        Function<BlockEntity, BlockEntityRenderState> extractor = EXTRACTORS.get(blockEntity.getType());
        if (extractor == null) {
            return null;
        }
        BlockEntityRenderState state = extractor.apply(blockEntity);
        state.blockEntityType = blockEntity.getType();
        state.blockPos = blockEntity.getBlockPos();
        return state;
    }
}
