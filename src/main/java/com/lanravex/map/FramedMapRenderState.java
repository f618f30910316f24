/*
 * Declares getter and setter pairs through which code reads and changes the 3D flag, start Y,
 * hidden-edges value, and the owning ItemFrame and its BlockPos for one frame.
 */
package com.lanravex.map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ItemFrame;

/** Mutable per-item-frame render state. */
public interface FramedMapRenderState {
    boolean maps3d$isRendering3D();

    void maps3d$setRendering3D(boolean rendering3D);

    int maps3d$getStartY();

    void maps3d$setStartY(int startY);

    int maps3d$getHiddenEdges();

    void maps3d$setHiddenEdges(int hiddenEdges);

    ItemFrame maps3d$getFrame();

    void maps3d$setFrame(ItemFrame frame);

    BlockPos maps3d$getFrameBlockPos();

    void maps3d$setFrameBlockPos(BlockPos frameBlockPos);
}
