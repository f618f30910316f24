// Stand-in for Iris's IrisApi: pipeline assignments, and whether the shadow pass is drawing.
package net.irisshaders.iris.api.v0;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private final Map<RenderPipeline, IrisProgram> assigned = new HashMap<>();
    private boolean renderingShadowPass;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public void assignPipeline(RenderPipeline pipeline, IrisProgram program) {
        assigned.put(pipeline, program);
    }

    public boolean isRenderingShadowPass() {
        return renderingShadowPass;
    }

    /**
     * Iris sets this flag itself while it draws its shadow pass; in this stub it changes only when
     * a caller sets it.
     */
    public void setRenderingShadowPass(boolean renderingShadowPass) {
        this.renderingShadowPass = renderingShadowPass;
    }
}
