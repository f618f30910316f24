/*
 * Defines the two render pipelines that draw 3D map meshes and wraps each in a RenderSetup and
 * RenderType. Both use the position-color shaders with a position-color vertex binding, quad
 * topology and no face culling. They differ only in location, blending and depth state. The
 * pipelines are registered during class initialization, and initialize passes them to the shader
 * compatibility layer.
 */
package com.lanravex.client.map;

import com.lanravex.Maps3D;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class Map3DRenderTypes {
    /**
     * Default color target and depth state, used by the opaque pass.
     */
    private static final RenderPipeline MAP_PIPELINE = register(
            RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withLocation(Maps3D.id("pipeline/map_3d"))
                    .withVertexShader("core/position_color")
                    .withFragmentShader("core/position_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withCull(false)
                    .withColorTargetState(ColorTargetState.DEFAULT)
                    .withDepthStencilState(DepthStencilState.DEFAULT)
                    .build()
    );

    /**
     * Translucent blending. Depth is tested with GREATER_THAN_OR_EQUAL but never written, so one
     * water quad cannot hide another drawn after it.
     */
    private static final RenderPipeline WATER_PIPELINE = register(
            RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withLocation(Maps3D.id("pipeline/map_3d_water"))
                    .withVertexShader("core/position_color")
                    .withFragmentShader("core/position_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build()
    );

    /**
     * Field order matters: these initializers read MAP_PIPELINE and WATER_PIPELINE, which must
     * already be assigned above or they would read null.
     */
    private static final RenderSetup MAP_SETUP = RenderSetup.builder(MAP_PIPELINE).createRenderSetup();
    private static final RenderSetup WATER_SETUP = RenderSetup.builder(WATER_PIPELINE).createRenderSetup();

    private static final RenderType MAP = RenderType.create(
            "maps3d_map",
            MAP_SETUP
    );

    private static final RenderType WATER = RenderType.create(
            "maps3d_map_water",
            WATER_SETUP
    );

    public static RenderPipeline mapPipeline() { return MAP_PIPELINE; }
    public static RenderPipeline waterPipeline() { return WATER_PIPELINE; }
    public static RenderSetup mapSetup() { return MAP_SETUP; }
    public static RenderSetup waterSetup() { return WATER_SETUP; }

    // RenderPipelines.register is not public, so it is called through reflection.
    private static RenderPipeline register(RenderPipeline pipeline) {
        try {
            // getDeclaredMethod searches only RenderPipelines itself; if no such method exists,
            // the error reaches the catch below.
            Method m = RenderPipelines.class.getDeclaredMethod(
                    "register", RenderPipeline.class
            );
            m.setAccessible(true);
            return (RenderPipeline) m.invoke(null, pipeline);
        } catch (Throwable t) {
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError, and
            // later uses of the class fail with NoClassDefFoundError.
            throw new RuntimeException("Failed to register RenderPipeline", t);
        }
    }

    private Map3DRenderTypes() {
    }

    /**
     * Must run before Iris can route these pipelines to its own programs; until then,
     * Map3DShaderCompat.isRenderingShadowPass returns false.
     */
    public static void initialize() {
        Map3DShaderCompat.initialize(MAP_PIPELINE, WATER_PIPELINE);
    }

    public static RenderType map() {
        return MAP;
    }

    public static RenderType water() {
        return WATER;
    }
}
