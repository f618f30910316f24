// Stand-in for the Fast Item Frames mod: item frames placed as blocks, with "rotation" and "waxed" block state
// properties, a block entity type in the fastitemframes namespace, and a renderer that draws the frame entity
// behind each block through the item frame renderer.
package fuzs.fastitemframes;

import fuzs.fastitemframes.client.renderer.ItemFrameBlockRenderState;
import fuzs.fastitemframes.world.level.block.entity.ItemFrameBlockEntity;

import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public final class FastItemFrames {
    public static final Property<Integer> ROTATION = new Property<>("rotation", List.of(0, 1, 2, 3, 4, 5, 6, 7));
    public static final Property<Boolean> WAXED = new Property<>("waxed", List.of(false, true));
    public static final BlockState ITEM_FRAME = Blocks.withProperties("fastitemframes:item_frame", MapColor.WOOD,
            List.of(ROTATION, WAXED));
    public static final BlockEntityType<ItemFrameBlockEntity> BLOCK_ENTITY_TYPE = BuiltInRegistries.BLOCK_ENTITY_TYPE
            .register(Identifier.fromNamespaceAndPath("fastitemframes", "item_frame"),
                    new BlockEntityType<>(ItemFrameBlockEntity::new));
    private static final ItemFrameRenderer RENDERER = new ItemFrameRenderer();

    static {
        BlockEntityRenderDispatcher.register(BLOCK_ENTITY_TYPE, blockEntity -> {
            ItemFrameBlockRenderState state = new ItemFrameBlockRenderState();
            RENDERER.extractRenderState(((ItemFrameBlockEntity) blockEntity).getItemFrame(), state.entityRenderState, 0.0F);
            return state;
        }, (state, poseStack, features) ->
                RENDERER.submit(((ItemFrameBlockRenderState) state).entityRenderState, poseStack, features));
    }

    private FastItemFrames() {
    }

    /** Places a block frame holding the item. */
    public static ItemFrameBlockEntity place(Level level, BlockPos pos, ItemStack item) {
        level.setBlock(pos, ITEM_FRAME, 3);
        ItemFrameBlockEntity blockEntity = BLOCK_ENTITY_TYPE.create(pos, ITEM_FRAME);
        level.setBlockEntity(blockEntity);
        blockEntity.setItem(0, item);
        return blockEntity;
    }
}
