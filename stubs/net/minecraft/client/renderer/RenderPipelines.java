// Stand-in for Minecraft's RenderPipelines: the registered pipelines; register stays private, as in the game.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = new RenderPipeline.Snippet(List.of(BindGroupLayouts.GLOBALS));
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();

    private RenderPipelines() {
    }

    private static RenderPipeline register(RenderPipeline pipeline) {
        for (RenderPipeline existing : REGISTERED) {
            if (existing.getLocation().equals(pipeline.getLocation())) {
                throw new IllegalArgumentException("Pipeline already registered: " + pipeline.getLocation());
            }
        }
        REGISTERED.add(pipeline);
        return pipeline;
    }
}
