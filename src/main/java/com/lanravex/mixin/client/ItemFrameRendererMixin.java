/*
 * Hooks the item frame renderer at two points. At the end of extracting a frame's render state, it
 * copies the frame's 3D flag, its start Y and the frame itself into the state, and looks up the
 * frame's hidden water edges. When submit reaches the flat map draw, it may refresh those settings
 * from a block frame's item, queue the map in Map3DClientCache, and skip the flat draw. A static
 * flag in Map3DClientCache carries the skip and is set and cleared within one wrapped call.
 */
package com.lanravex.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.lanravex.client.config.Map3DClientConfig;
import com.lanravex.client.map.Map3DClientCache;
import com.lanravex.client.map.WaterEdgeCache;
import com.lanravex.compat.FastItemFramesCompat;
import com.lanravex.map.FramedMapRenderState;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.map.Map3DServerConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.saveddata.maps.MapId;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Copies a frame's 3D settings into its render state (a block frame's from its item), and queues a map framed in 3D
 * for the 3D passes in place of the flat map texture once its mesh is there.
 */
@Mixin(ItemFrameRenderer.class)
public abstract class ItemFrameRendererMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void maps3d$extractFramedMapSettings(final ItemFrame frame, final ItemFrameRenderState state,
                                                 final float partialTick, final CallbackInfo ci) {
        // Both objects must carry the added interfaces; any other state or frame is left as
        // extracted.
        if (state instanceof FramedMapRenderState framedState && frame instanceof FramedMapSettings settings) {
            framedState.maps3d$setRendering3D(settings.maps3d$isRendering3D());
            framedState.maps3d$setStartY(settings.maps3d$getStartY());
            framedState.maps3d$setFrame(frame);
            framedState.maps3d$setHiddenEdges(WaterEdgeCache.getOrCompute(frame, settings.maps3d$getStartY()));
        }
    }

    @WrapOperation(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MapRenderer;render(Lnet/minecraft/world/level/saveddata/maps/MapId;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher;I)V"))
    private void maps3d$renderMapIn3D(final MapRenderer mapRenderer, final MapId mapId, final PoseStack poseStack,
                                      final FeatureRenderDispatcher features, final int light,
                                      final Operation<Void> original,
                                      @Local(argsOnly = true) final ItemFrameRenderState state) {
        // A non-null block position marks a block frame; its settings are read from the frame item
        // at each submit, with the server's default for 3D passed in.
        if (state instanceof FramedMapRenderState framedState && framedState.maps3d$getFrameBlockPos() != null) {
            // A Fast Item Frames block frame keeps its settings in the frame item's custom data.
            FastItemFramesCompat.BlockSettings settings = FastItemFramesCompat.readSettings(FastItemFramesCompat.getFrameItem(
                    Minecraft.getInstance().level, framedState.maps3d$getFrameBlockPos()), Map3DServerConfig.isDefault3D());
            framedState.maps3d$setRendering3D(settings.rendering3D());
            framedState.maps3d$setStartY(settings.startY());
        }
        if (state instanceof FramedMapRenderState framedState && framedState.maps3d$isRendering3D()) {
            // The queue keeps the matrix past this call, so it gets its own copy of the current
            // pose.
            Map3DClientCache.queueRender(framedState.maps3d$getFrame(), mapId.id(), new Matrix4f(poseStack.last().pose()),
                    light, framedState.maps3d$getHiddenEdges(), state.distanceToCameraSq, framedState.maps3d$getStartY());
            // The flat texture stays until a mesh exists, so the map still shows while its mesh is
            // built; the flat texture is also drawn whenever 3D rendering is turned off.
            Map3DClientCache.setSuppressingVanillaTexture(
                    Map3DClientConfig.isRenderingEnabled() && Map3DClientCache.hasMesh(mapId.id()));
        }
        if (!Map3DClientCache.isSuppressingVanillaTexture()) {
            original.call(mapRenderer, mapId, poseStack, features, light);
        }
        // Cleared after every map, so the next frame starts with the flat draw allowed.
        Map3DClientCache.setSuppressingVanillaTexture(false);
    }
}
