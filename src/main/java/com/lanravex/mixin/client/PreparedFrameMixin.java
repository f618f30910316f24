/*
 * Ties queued map geometry in Map3DClientCache to the lifetime of a prepared feature frame,
 * drawing into the same RenderPass that the vanilla pass just used.
 */
package com.lanravex.mixin.client;

import com.lanravex.client.map.Map3DClientCache;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders queued 3D map columns after the solid and translucent passes and clears the queue when the frame closes.
 */
@Mixin(FeatureRenderDispatcher.PreparedFrame.class)
public abstract class PreparedFrameMixin {
    /**
     * At RETURN, opaque columns are drawn after every vanilla solid feature in this pass.
     */
    @Inject(method = "executeSolid", at = @At("RETURN"))
    private void maps3d$afterExecuteSolid(final RenderPass renderPass, final CallbackInfo ci) {
        Map3DClientCache.renderOpaqueQueued(renderPass);
    }

    /**
     * Water is drawn after the translucent features, into the translucent pass.
     */
    @Inject(method = "executeTranslucent", at = @At("RETURN"))
    private void maps3d$afterExecuteTranslucent(final RenderPass renderPass, final CallbackInfo ci) {
        Map3DClientCache.renderWaterQueued(renderPass);
    }

    /**
     * Clearing at close keeps queued columns from being drawn again in the next frame.
     */
    @Inject(method = "close", at = @At("RETURN"))
    private void maps3d$afterClose(final CallbackInfo ci) {
        Map3DClientCache.clearQueued();
    }
}
