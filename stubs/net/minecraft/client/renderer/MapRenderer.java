// Stand-in for Minecraft's MapRenderer: submits the flat map texture, one textured quad, to the solid pass.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.maps.MapId;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class MapRenderer {
    public static final RenderPipeline MAP_TEXTURE = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/map_texture"))
            .withVertexShader("core/position_tex").withFragmentShader("core/position_tex")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();

    /**
     * packedLight is ignored and no map texture or colours are bound, so this draws a plain quad;
     * Minecraft's MapRenderer draws the map's own texture at the given light.
     */
    public void render(MapId mapId, PoseStack poseStack, FeatureRenderDispatcher features, int packedLight) {
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        features.submitSolid(pass -> {
            ByteBuffer quad = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
            for (int corner = 0; corner < 4; corner++) {
                quad.putFloat(corner == 1 || corner == 2 ? 128 : 0).putFloat(corner >= 2 ? 128 : 0).putFloat(0).putInt(-1);
            }
            GpuBuffer vertices = RenderSystem.getDevice().createBuffer(() -> "map " + mapId.id(), 32, quad.flip());
            RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            pass.setPipeline(RenderSystem.getCompiledPipeline(MAP_TEXTURE));
            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                    .writeTransform(pose, new Vector4f(1, 1, 1, 1), new Vector3f(), new Matrix4f()));
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices.getBuffer(6), indices.type());
            pass.drawIndexed(6, 1, 0, 0, 0);
            vertices.close();
        });
    }
}
