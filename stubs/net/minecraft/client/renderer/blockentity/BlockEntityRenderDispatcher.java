// Stand-in for Minecraft's BlockEntityRenderDispatcher: extracts a block entity's render state with the
// extractor registered for its type, and submits it with that type's renderer.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private static final Map<BlockEntityType<?>, Function<BlockEntity, BlockEntityRenderState>> EXTRACTORS = new HashMap<>();
    private static final Map<BlockEntityType<?>, Submitter> SUBMITTERS = new HashMap<>();

    public static void register(BlockEntityType<?> type, Function<BlockEntity, BlockEntityRenderState> extractor,
                                Submitter submitter) {
        EXTRACTORS.put(type, extractor);
        SUBMITTERS.put(type, submitter);
    }

    public static void submit(BlockEntityRenderState state, PoseStack poseStack, FeatureRenderDispatcher features) {
        SUBMITTERS.get(state.blockEntityType).submit(state, poseStack, features);
    }

    @FunctionalInterface
    public interface Submitter {
        void submit(BlockEntityRenderState state, PoseStack poseStack, FeatureRenderDispatcher features);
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
