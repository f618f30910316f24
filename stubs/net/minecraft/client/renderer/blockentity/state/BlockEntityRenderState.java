// Stand-in for Minecraft's BlockEntityRenderState: what was extracted from one block entity for drawing.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderState {
    public BlockEntityType<?> blockEntityType;
    public BlockPos blockPos;
}
