// Stand-in for Minecraft's ItemFrame: an entity on a block face holding one item, rotated in eight steps when used;
// it saves its map, rotation, facing and fixed flag.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private Direction direction = Direction.SOUTH;
    private int rotation;
    private boolean fixed;

    public ItemFrame(Level level) {
        super(level);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack, boolean updateNeighbours) {
        // The updateNeighbours argument is ignored; Minecraft's frame also plays the add sound and
        // updates the block behind it.
        this.item = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = Math.floorMod(rotation, 8);
    }

    public SoundEvent getRotateItemSound() {
        return SoundEvents.ITEM_FRAME_ROTATE_ITEM;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public AABB getBoundingBox() {
        // A unit cube around the position; Minecraft's frame box is a thin plate against its block
        // face, set by its direction.
        return new AABB(getX() - 0.5, getY() - 0.5, getZ() - 0.5, getX() + 0.5, getY() + 0.5, getZ() + 0.5);
    }

    /** Using a frame that holds an item turns the item one step, with the rotate sound. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // An empty frame gives PASS here; Minecraft's frame instead takes the item from the
        // player's hand.
        if (fixed || item.isEmpty()) return InteractionResult.PASS;
        playSound(getRotateItemSound(), 1.0F, 1.0F);
        setRotation(rotation + 1);
        gameEvent(GameEvent.BLOCK_CHANGE, player);
        return InteractionResult.SUCCESS;
    }

    public void addAdditionalSaveData(ValueOutput output) {
        MapId mapId = item.get(DataComponents.MAP_ID);
        if (mapId != null) output.putInt("ItemMapId", mapId.id());
        output.putInt("ItemRotation", rotation);
        output.putInt("Facing", direction.ordinal());
        output.putBoolean("Fixed", fixed);
    }

    public void readAdditionalSaveData(ValueInput input) {
        // Only a filled map is rebuilt from its id; Minecraft saves and reads the whole item.
        int mapId = input.getIntOr("ItemMapId", -1);
        ItemStack stack = ItemStack.EMPTY;
        if (mapId >= 0) {
            stack = new ItemStack(Items.FILLED_MAP);
            stack.set(DataComponents.MAP_ID, new MapId(mapId));
        }
        setItem(stack, false);
        rotation = input.getIntOr("ItemRotation", 0);
        direction = Direction.values()[input.getIntOr("Facing", Direction.SOUTH.ordinal())];
        fixed = input.getBooleanOr("Fixed", false);
    }
}
