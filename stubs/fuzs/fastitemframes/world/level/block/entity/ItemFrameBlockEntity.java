// Stand-in for Fast Item Frames' block entity: the frame block's item, and the item frame entity behind the block
// (not in the level) that shows it, turned by the block's rotation.
package fuzs.fastitemframes.world.level.block.entity;

import fuzs.fastitemframes.FastItemFrames;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ItemFrameBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;
    private ItemFrame itemFrame;
    private int updates;

    public ItemFrameBlockEntity(BlockPos pos, BlockState state) {
        super(FastItemFrames.BLOCK_ENTITY_TYPE, pos, state);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(int slot, ItemStack stack) {
        item = stack.copy();
        if (itemFrame != null) itemFrame.setItem(item, false);
    }

    /** Sends the block entity to the clients that see it. */
    public void markUpdated() {
        updates++;
        setChanged();
    }

    public int updates() {
        return updates;
    }

    public ItemFrame getItemFrame() {
        if (itemFrame == null) {
            BlockPos pos = getBlockPos();
            itemFrame = new ItemFrame(getLevel());
            itemFrame.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            itemFrame.setDirection(Direction.SOUTH);
            itemFrame.setItem(item, false);
        }
        itemFrame.setRotation(getBlockState().getValue(FastItemFrames.ROTATION));
        return itemFrame;
    }

    @Override
    public void loadFrom(BlockEntity source) {
        ItemStack sent = ((ItemFrameBlockEntity) source).item;
        if (sent != item) {
            item = sent;
            if (itemFrame != null) itemFrame.setItem(item, false);
        }
    }
}
