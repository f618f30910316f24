// Stand-in for Minecraft's FeatureRenderDispatcher: a frame's submitted features, run by its PreparedFrame in the
// solid pass; nothing submitted here is translucent.
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FeatureRenderDispatcher {
    private final List<Consumer<RenderPass>> solid = new ArrayList<>();

    public void submitSolid(Consumer<RenderPass> feature) {
        solid.add(feature);
    }

    public PreparedFrame prepare() {
        PreparedFrame frame = new PreparedFrame(List.copyOf(solid));
        solid.clear();
        return frame;
    }

    public static class PreparedFrame {
        private final List<Consumer<RenderPass>> solid;
        PreparedFrame(List<Consumer<RenderPass>> solid) {
            this.solid = solid;
        }

        public void executeSolid(RenderPass renderPass) {
            for (Consumer<RenderPass> feature : solid) feature.accept(renderPass);
        }

        public void executeTranslucent(RenderPass renderPass) {
        }

        public void close() {
        }
    }
}
