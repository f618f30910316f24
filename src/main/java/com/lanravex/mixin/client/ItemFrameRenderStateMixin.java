/*
 * Adds 3D map fields to the item frame render state so values gathered during extraction reach the
 * renderer: the 3D flag, the start Y, the hidden edges value, the source frame and its block
 * position. Each accessor is a plain field read or write with no checks.
 */
package com.lanravex.mixin.client;

import com.lanravex.map.FramedMapRenderState;
import com.lanravex.map.FramedMapSettings;

import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ItemFrameRenderState.class)
public abstract class ItemFrameRenderStateMixin implements FramedMapRenderState {
    @Unique
    private boolean maps3d$rendering3D;
    /**
     * Starts at the server default so an unset state matches a fresh frame; unlike the server-side
     * setter, maps3d$setStartY here does not clamp.
     */
    @Unique
    private int maps3d$startY = FramedMapSettings.DEFAULT_START_Y;
    @Unique
    private int maps3d$hiddenEdges;
    /**
     * Null until its setter runs, as is the block position below, so readers must handle null.
     */
    @Unique
    private ItemFrame maps3d$frame;
    @Unique
    private BlockPos maps3d$frameBlockPos;

    @Override
    public boolean maps3d$isRendering3D() {
        return maps3d$rendering3D;
    }

    @Override
    public void maps3d$setRendering3D(boolean value) {
        maps3d$rendering3D = value;
    }

    @Override
    public int maps3d$getStartY() {
        return maps3d$startY;
    }

    @Override
    public void maps3d$setStartY(int value) {
        maps3d$startY = value;
    }

    @Override
    public int maps3d$getHiddenEdges() {
        return maps3d$hiddenEdges;
    }

    @Override
    public void maps3d$setHiddenEdges(int value) {
        maps3d$hiddenEdges = value;
    }

    @Override
    public ItemFrame maps3d$getFrame() {
        return maps3d$frame;
    }

    @Override
    public void maps3d$setFrame(ItemFrame frame) {
        maps3d$frame = frame;
    }

    @Override
    public BlockPos maps3d$getFrameBlockPos() {
        return maps3d$frameBlockPos;
    }

    @Override
    public void maps3d$setFrameBlockPos(BlockPos pos) {
        maps3d$frameBlockPos = pos;
    }
}
