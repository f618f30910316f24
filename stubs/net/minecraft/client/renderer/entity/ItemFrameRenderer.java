// Stand-in for Minecraft's ItemFrameRenderer: extracts a frame's render state, then submits it, drawing a held
// map flat through the MapRenderer in the frame's pose.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.Vec3;

public class ItemFrameRenderer {
    private final MapRenderer mapRenderer = new MapRenderer();

    public void extractRenderState(ItemFrame frame, ItemFrameRenderState state, float partialTick) {
        Vec3 camera = Minecraft.getInstance().cameraPosition;
        state.x = frame.getX() - camera.x();
        state.y = frame.getY() - camera.y();
        state.z = frame.getZ() - camera.z();
        state.distanceToCameraSq = frame.position().distanceToSqr(camera);
        // Light is fixed at full brightness here, while Minecraft's renderer takes it from the
        // frame's surroundings.
        state.lightCoords = 0xF000F0;
        state.direction = frame.getDirection();
        state.rotation = frame.getRotation();
        state.mapId = frame.getItem().get(DataComponents.MAP_ID);
    }

    public void submit(ItemFrameRenderState state, PoseStack poseStack, FeatureRenderDispatcher features) {
        poseStack.pushPose();
        poseStack.translate(state.x, state.y, state.z);
        if (state.direction.getAxis().isHorizontal()) {
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.direction.toYRot()));
        } else {
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F * state.direction.getAxisDirection().getStep()));
        }
        // Only held maps are drawn here, while Minecraft also draws the frame itself and any other
        // held item.
        if (state.mapId != null) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(state.rotation % 4 * 90.0F));
            poseStack.scale(1.0F / 128.0F, 1.0F / 128.0F, 1.0F / 128.0F);
            poseStack.translate(-64.0F, -64.0F, -1.0F);
            mapRenderer.render(state.mapId, poseStack, features, state.lightCoords);
        }
        poseStack.popPose();
    }
}
