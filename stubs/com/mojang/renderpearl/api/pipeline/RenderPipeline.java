// Stand-in for the renderer's RenderPipeline: shaders, vertex format and fixed state, made by a builder.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final String vertexShader;
    private final String fragmentShader;
    private final List<String> bindGroupLayouts;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;
    private final boolean cull;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.vertexFormat = builder.vertexFormat;
        this.topology = builder.topology;
        this.cull = builder.cull;
        this.colorTargetState = builder.colorTargetState;
        this.depthStencilState = builder.depthStencilState;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.bindGroupLayouts.addAll(snippet.bindGroupLayouts());
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public List<String> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return topology;
    }

    public boolean isCull() {
        return cull;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    public record Snippet(List<String> bindGroupLayouts) {
    }

    public static final class Builder {
        private final List<String> bindGroupLayouts = new ArrayList<>();
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;

        public Builder withBindGroupLayout(String layout) {
            bindGroupLayouts.add(layout);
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
            this.topology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public RenderPipeline build() {
            if (location == null || vertexShader == null || fragmentShader == null || vertexFormat == null) {
                throw new IllegalStateException("Pipeline needs a location, shaders and a vertex format");
            }
            return new RenderPipeline(this);
        }
    }
}
