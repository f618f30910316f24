// Stand-in for Minecraft's RenderSetup: what a render type draws with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public record RenderSetup(RenderPipeline pipeline) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public record Builder(RenderPipeline pipeline) {
        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline);
        }
    }
}
