// Stand-in for the renderer's compiled pipeline: the pipeline a pass draws with.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {
}
