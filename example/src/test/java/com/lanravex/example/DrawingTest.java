/*
 * Follows a framed map from capture to the client's mesh and draw calls, asserting on recorded
 * render passes grouped by pipeline name. frameMap sets the shared server, map, mapId and frame
 * fields and places the camera in front of the frame. meshed adds holding the map, waiting for
 * capture and waiting for the client mesh, which three of the four tests need first. lod reads the
 * detail level from the buffer label of the first opaque 3D draw.
 */
package com.lanravex.example;

import static com.lanravex.example.Example.draws;
import static com.lanravex.example.Example.placeFrame;
import static com.lanravex.example.Example.renderUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanravex.client.config.Map3DClientConfig;
import com.lanravex.client.map.Map3DClientCache;
import com.lanravex.client.network.Map3DClientPayloadHandler;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.network.Map3DDataPayload;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.List;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The client fetches a framed map's volume, builds its mesh, draws it, and lets it go on leaving. */
class DrawingTest extends GameTest {
    private MinecraftServer server;
    private ItemStack map;
    private int mapId;
    private ItemFrame frame;

    private void frameMap(String world) {
        server = world(world);
        Landscape.build(server.overworld());
        map = server.createMap(0, 0, 0, Level.OVERWORLD, false);
        mapId = map.get(DataComponents.MAP_ID).id();
        frame = placeFrame(server.overworld(), new BlockPos(0, 70, -3), map.copy());
        minecraft.cameraPosition = new Vec3(0.5, 70.5, -1.0);
        // One tick lets the client receive the frame before the first render.
        minecraft.runTick();
    }

    private void meshed(String world) {
        frameMap(world);
        holdMap(server, map, EquipmentSlot.MAINHAND);
        Example.tickUntil(minecraft, () -> Example.isCaptured(server, mapId), 600);
        renderUntil(minecraft, () -> Map3DClientCache.hasMesh(mapId), 20_000);
        assertTrue(Map3DClientCache.hasMesh(mapId));
    }

    /**
     * Draws of the opaque 3D pipeline; water goes through its own pipeline.
     */
    private static List<RenderPass.Draw> opaque(RenderPass pass) {
        return draws(pass, "pipeline/map_3d");
    }

    private static String lod(RenderPass pass) {
        return opaque(pass).get(0).vertices().buffer().label();
    }

    @Test
    void clientRequestsTheVolumeAndBuildsItsMesh() {
        frameMap("data");
        RenderPass before = minecraft.renderFrame();
        // Before any capture, the frame draws its flat texture and no 3D mesh.
        assertEquals(1, draws(before, "pipeline/map_texture").size());
        assertTrue(opaque(before).isEmpty());
        tickFor(minecraft, 2);
        // Each answer reads revision/byte count; the first request is answered with revision -1
        // and no data.
        assertEquals("-1/0", dataAnswers(mapId).get(0), "not ready before the map is explored");

        holdMap(server, map, EquipmentSlot.MAINHAND);
        Example.tickUntil(minecraft, () -> Example.isCaptured(server, mapId), 600);
        // The expected answers are -1/0 until capture, then one with the volume's revision and its
        // data, then revision/0 once the client asks while holding that revision. volume is the
        // index just before the first unchanged answer.
        String unchanged = Example.volume(server, mapId).revision() + "/0";
        renderUntil(minecraft, () -> dataAnswers(mapId).contains(unchanged) && Map3DClientCache.hasMesh(mapId), 20_000);
        List<String> answers = dataAnswers(mapId);
        int volume = answers.indexOf(unchanged) - 1;
        assertTrue(answers.subList(0, volume).stream().allMatch("-1/0"::equals), answers.toString());
        assertTrue(answers.get(volume).startsWith(unchanged.replace("/0", "/")) && !answers.get(volume).equals(unchanged),
                answers.toString());
        assertEquals(unchanged, answers.get(volume + 1), "unchanged for the revision the client holds");
        assertTrue(Map3DClientCache.hasMesh(mapId));
    }

    @Test
    void framedMapIsDrawnIn3DByDistanceStartYAndNeighbours() {
        meshed("draw");
        RenderPass pass = minecraft.renderFrame();
        assertTrue(draws(pass, "pipeline/map_texture").isEmpty(), "the flat texture is suppressed");
        RenderPass.Draw water = draws(pass, "pipeline/map_3d_water").get(0);
        for (RenderPass.Draw draw : List.of(opaque(pass).get(0), water)) {
            // Index count must equal quads × 6 with quads = length / 16 / 4; a length of 640, for
            // example, gives 10 quads and 60 indices.
            assertEquals(draw.vertices().length() / 16 / 4 * 6, draw.indexCount());
        }
        assertEquals("maps3d_framed_opaque_lod0", lod(pass));
        // The camera's distance picks the LOD: lod0 at Z -1.0, lod3 at Z 17.0 and lod1 at Z 4.0.
        // HIGHEST aggressiveness pushes the Z 4.0 case to lod3, and NORMAL is set back before
        // later steps.
        minecraft.cameraPosition = new Vec3(0.5, 70.5, 17.0);
        assertEquals("maps3d_framed_opaque_lod3", lod(minecraft.renderFrame()));
        minecraft.cameraPosition = new Vec3(0.5, 70.5, 4.0);
        assertEquals("maps3d_framed_opaque_lod1", lod(minecraft.renderFrame()));
        Map3DClientConfig.setLodAggressiveness(Map3DClientConfig.LodAggressiveness.HIGHEST);
        assertEquals("maps3d_framed_opaque_lod3", lod(minecraft.renderFrame()));
        Map3DClientConfig.setLodAggressiveness(Map3DClientConfig.LodAggressiveness.NORMAL);
        minecraft.cameraPosition = new Vec3(0.5, 70.5, -1.0);

        // The settings are changed on the client's copy of the frame, and the next render reflects
        // them.
        FramedMapSettings settings = (FramedMapSettings) minecraft.level.getEntity(frame.getId());
        settings.maps3d$setStartY(64);
        int cut = opaque(minecraft.renderFrame()).get(0).vertices().length();
        settings.maps3d$setStartY(48);
        assertTrue(cut < opaque(minecraft.renderFrame()).get(0).vertices().length(), "a higher start Y cuts");

        // A second frame with the same map one block east is a neighbour; 25 ticks later the water
        // draw is smaller than the single frame's water draw.
        placeFrame(server.overworld(), new BlockPos(1, 70, -3), map.copy());
        tickFor(minecraft, 25);
        RenderPass pair = minecraft.renderFrame();
        assertTrue(draws(pair, "pipeline/map_3d_water").get(0).vertices().length() < water.vertices().length(),
                "the water edge shared with the neighbour is hidden");

        // Each toggle is set back right after its render, so the next step starts from 3D on with
        // rendering enabled. With rendering off, both frames fall back to two flat texture draws,
        // and an Iris shadow pass draws no opaque 3D mesh.
        settings.maps3d$setRendering3D(false);
        assertEquals(1, draws(minecraft.renderFrame(), "pipeline/map_texture").size(), "a 2D frame draws flat");
        settings.maps3d$setRendering3D(true);
        Map3DClientConfig.setRenderingEnabled(false);
        RenderPass off = minecraft.renderFrame();
        Map3DClientConfig.setRenderingEnabled(true);
        assertTrue(opaque(off).isEmpty());
        assertEquals(2, draws(off, "pipeline/map_texture").size());
        IrisApi.getInstance().setRenderingShadowPass(true);
        RenderPass shadow = minecraft.renderFrame();
        IrisApi.getInstance().setRenderingShadowPass(false);
        assertTrue(opaque(shadow).isEmpty());
    }

    @Test
    void olderRevisionsAreIgnoredAndNewerOnesReplaceTheMesh() {
        meshed("revisions");
        // The first revision's snapshot is kept so it can be sent again later as a stale payload.
        byte[] first = Example.volume(server, mapId).compressedSnapshot();
        int vertices = opaque(minecraft.renderFrame()).get(0).vertices().length();
        // Ten stone blocks at Y 66 change the terrain, so a refresh captures a newer revision and
        // the client remeshes.
        for (int x = -30; x < -20; x++) {
            server.overworld().setBlock(new BlockPos(x, 66, 30), Blocks.STONE, 3);
        }
        renderUntil(minecraft, () -> opaque(minecraft.renderFrame()).get(0).vertices().length() != vertices, 20_000);
        int changed = opaque(minecraft.renderFrame()).get(0).vertices().length();
        assertTrue(changed != vertices, "a refreshed capture reaches the client as a newer revision");

        // After a stale revision 1 and a revision 99 with no bytes, 300 frames later the vertex
        // count is still the changed one, so neither payload replaced the mesh.
        Map3DClientPayloadHandler.handleData(new Map3DDataPayload(mapId, 1, first));
        Map3DClientPayloadHandler.handleData(new Map3DDataPayload(mapId, 99, new byte[0]));
        renderUntil(minecraft, () -> false, 300);
        assertEquals(changed, opaque(minecraft.renderFrame()).get(0).vertices().length());
    }

    @Test
    void aGoneFrameAndLeavingCloseTheBuffersAndLeavingClearsTheCache() {
        meshed("leave");
        placeFrame(server.overworld(), new BlockPos(4, 70, -3), map.copy());
        tickFor(minecraft, 1);
        minecraft.renderFrame();
        // Two frames of one map give 4 open framed buffers, 2 per frame; discarding one frame
        // closes its 2 at the next render.
        assertEquals(4, framedBuffers().stream().filter(buffer -> !buffer.isClosed()).count());
        frame.discard();
        tickFor(minecraft, 1);
        minecraft.renderFrame();
        assertEquals(2, framedBuffers().stream().filter(buffer -> !buffer.isClosed()).count(), "the gone frame's are closed");
        // Disconnecting closes every framed buffer and drops the client's mesh for the map.
        minecraft.disconnect();
        assertTrue(framedBuffers().stream().allMatch(buffer -> buffer.isClosed()));
        assertFalse(Map3DClientCache.hasMesh(mapId));
    }
}
