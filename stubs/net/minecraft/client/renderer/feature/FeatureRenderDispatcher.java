// Stand-in for Minecraft's FeatureRenderDispatcher: a frame's submitted features, run in solid and
// translucent passes by its PreparedFrame.
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FeatureRenderDispatcher {
    private final List<Consumer<RenderPass>> solid = new ArrayList<>();
    private final List<Consumer<RenderPass>> translucent = new ArrayList<>();

    public void submitSolid(Consumer<RenderPass> feature) {
        solid.add(feature);
    }

    public void submitTranslucent(Consumer<RenderPass> feature) {
        translucent.add(feature);
    }

    public PreparedFrame prepare() {
        PreparedFrame frame = new PreparedFrame(List.copyOf(solid), List.copyOf(translucent));
        solid.clear();
        translucent.clear();
        return frame;
    }

    public static class PreparedFrame {
        private final List<Consumer<RenderPass>> solid;
        private final List<Consumer<RenderPass>> translucent;

        PreparedFrame(List<Consumer<RenderPass>> solid, List<Consumer<RenderPass>> translucent) {
            this.solid = solid;
            this.translucent = translucent;
        }

        public void executeSolid(RenderPass renderPass) {
            for (Consumer<RenderPass> feature : solid) feature.accept(renderPass);
        }

        public void executeTranslucent(RenderPass renderPass) {
            for (Consumer<RenderPass> feature : translucent) feature.accept(renderPass);
        }

        public void close() {
        }
    }
}
