/*
 * Runs the mod end to end and prints what it sees at each step. main wipes the game folder, starts
 * the client, opens a world and builds the Landscape, then hands the player a map and ticks until
 * its 3D volume is fully captured. After that it frames the map in front of the camera, renders
 * until the client cache has a mesh, and disconnects. tickUntil and renderUntil are the shared
 * wait loops, and describe sorts a render pass's draws by pipeline path for printing.
 */
package com.lanravex.example;

import com.lanravex.client.map.Map3DClientCache;
import com.lanravex.map.Map3DSavedData;
import com.lanravex.map.Map3DVolume;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.launch.FabricLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Starts the stand-in game with the mod in a fresh game folder and plays the host's part: a world, a held map captured
 * as the server ticks, the map framed in front of the camera and drawn in 3D as frames render, then leaving.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        // The folder is made absolute once, so the same path is wiped and then handed to the game;
        // with no argument it is run under the working directory.
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        // Starts from an empty folder, so nothing written by an earlier run is read back.
        deleteTree(gameDir);
        Minecraft minecraft = Main.start(gameDir);
        System.out.println("entry points called: " + FabricLauncher.calledEntrypoints());
        MinecraftServer server = minecraft.startWorld("example");
        Landscape.build(server.overworld());

        ItemStack map = server.createMap(0, 0, 0, Level.OVERWORLD, false);
        int mapId = map.get(DataComponents.MAP_ID).id();
        server.getPlayers().get(0).setItemSlot(EquipmentSlot.MAINHAND, map);
        // tickUntil tests the condition before each tick, so 0 means the map was already captured
        // and 600 means the limit ran out.
        int ticks = tickUntil(minecraft, () -> isCaptured(server, mapId), 600);
        Map3DVolume volume = volume(server, mapId);
        System.out.println("map " + mapId + " held " + ticks + " ticks: " + volume.capturedColumnCount()
                + " columns captured, revision " + volume.revision());

        // The frame sits at the centre of block 0, 70, -3, which is Z -2.5, and faces south; the
        // camera set next is at Z -1.0, 1.5 blocks south at the same height. The frame gets a
        // copy, so it does not share the stack the player holds.
        placeFrame(server.overworld(), new BlockPos(0, 70, -3), map.copy());
        minecraft.cameraPosition = new Vec3(0.5, 70.5, -1.0);
        // One tick lets the client copy the new frame from the server before the first render.
        minecraft.runTick();
        System.out.println("framed, before the mesh: " + describe(minecraft.renderFrame()));
        long millis = renderUntil(minecraft, () -> Map3DClientCache.hasMesh(mapId), 20_000);
        System.out.println("mesh after " + millis + " ms: " + describe(minecraft.renderFrame()));
        minecraft.disconnect();
    }

    public static ItemFrame placeFrame(ServerLevel level, BlockPos pos, ItemStack item) {
        ItemFrame frame = new ItemFrame(level);
        frame.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        frame.setDirection(Direction.SOUTH);
        level.addFreshEntity(frame);
        frame.setItem(item, true);
        return frame;
    }

    /**
     * isCaptured allows for a null answer here, before any volume exists for the id.
     */
    public static Map3DVolume volume(MinecraftServer server, int mapId) {
        return server.overworld().getDataStorage().computeIfAbsent(Map3DSavedData.TYPE).get(mapId);
    }

    /** Whether every column of the map is captured and no pass is running. */
    public static boolean isCaptured(MinecraftServer server, int mapId) {
        Map3DVolume volume = volume(server, mapId);
        // 16384 is 128 × 128, the columns Landscape builds from -64 to 63 on each axis; a pass
        // that is still running counts as not captured.
        return volume != null && volume.capturedColumnCount() == 16384 && !volume.isCaptureInProgress();
    }

    /** Runs game ticks until the condition holds or the limit is reached; answers the ticks run. */
    public static int tickUntil(Minecraft minecraft, BooleanSupplier condition, int limit) {
        int ticks = 0;
        while (!condition.getAsBoolean() && ticks < limit) {
            minecraft.runTick();
            ticks++;
        }
        return ticks;
    }

    /** Ticks and renders frames, 5 ms apart, until the condition holds; answers the milliseconds it took. */
    public static long renderUntil(Minecraft minecraft, BooleanSupplier condition, long limitMillis) {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean() && System.currentTimeMillis() - start < limitMillis) {
            minecraft.runTick();
            minecraft.renderFrame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag for the caller and stops waiting; the elapsed time
                // is still returned.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return System.currentTimeMillis() - start;
    }

    /** The draws of a pass with a pipeline of the given path. */
    public static List<RenderPass.Draw> draws(RenderPass pass, String pipelinePath) {
        return pass.draws().stream()
                .filter(draw -> draw.pipeline().pipeline().getLocation().getPath().equals(pipelinePath)).toList();
    }

    public static String describe(RenderPass pass) {
        return "3D opaque " + summary(draws(pass, "pipeline/map_3d")) + ", 3D water "
                + summary(draws(pass, "pipeline/map_3d_water")) + ", flat map textures "
                + draws(pass, "pipeline/map_texture").size();
    }

    private static String summary(List<RenderPass.Draw> draws) {
        // The greedy pattern drops everything up to the last underscore, so a label a_b_c prints
        // as c, followed by the vertex slice length divided by 16.
        return draws.stream().map(draw -> draw.vertices().buffer().label().replaceAll(".*_", "")
                + " " + draw.vertices().length() / 16 + "v").toList().toString();
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            // Files.walk lists a folder before what it contains; reverse order puts the deepest
            // paths first, so every folder is already empty when its turn comes.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
