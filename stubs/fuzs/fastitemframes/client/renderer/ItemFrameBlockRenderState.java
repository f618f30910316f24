// Stand-in for Fast Item Frames' block render state: it carries the render state of the frame entity it draws.
package fuzs.fastitemframes.client.renderer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;

public class ItemFrameBlockRenderState extends BlockEntityRenderState {
    public ItemFrameRenderState entityRenderState = new ItemFrameRenderState();
}
