// Stand-in for the renderer's RenderPipeline: a named pipeline made by a builder from shaders, a vertex format and
// fixed state.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;

    private RenderPipeline(Identifier location) {
        this.location = location;
    }

    /**
     * Snippets are ignored in this stub, and the bind group layout, topology, cull, colour target
     * and depth stencil setters keep nothing, so a built pipeline carries only its location.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    public record Snippet(java.util.List<String> bindGroupLayouts) {
    }

    public static final class Builder {
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private VertexFormat vertexFormat;

        public Builder withBindGroupLayout(String layout) {
            return this;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public RenderPipeline build() {
            if (location == null || vertexShader == null || fragmentShader == null || vertexFormat == null) {
                throw new IllegalStateException("Pipeline needs a location, shaders and a vertex format");
            }
            return new RenderPipeline(location);
        }
    }
}
