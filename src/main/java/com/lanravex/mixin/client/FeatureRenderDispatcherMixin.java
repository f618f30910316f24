/*
 * Runs the map cache's queued draws right after the feature dispatcher finishes each pass. Queued
 * opaque geometry is drawn after the solid features, and queued water geometry is drawn after the
 * translucent ones.
 */
package com.lanravex.mixin.client;

import com.lanravex.client.map.Map3DClientCache;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FeatureRenderDispatcher.class)
public abstract class FeatureRenderDispatcherMixin {

    @Inject(method = "renderSolidFeatures", at = @At("RETURN"))
    private void maps3d$afterRenderSolid(CallbackInfo ci) {
        Map3DClientCache.renderOpaqueQueued();
    }

    @Inject(method = "renderTranslucentFeatures", at = @At("RETURN"))
    private void maps3d$afterRenderTranslucent(CallbackInfo ci) {
        Map3DClientCache.renderWaterQueued();
    }
}
