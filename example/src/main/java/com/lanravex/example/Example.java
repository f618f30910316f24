package com.lanravex.example;

import com.lanravex.client.Maps3DClient;
import com.lanravex.map.FramedMapRenderState;
import com.lanravex.map.FramedMapSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.launch.FabricLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.decoration.ItemFrame;

/** Starts the stand-in game with the mod in a fresh game folder, as a player would, and shows what happens. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        deleteTree(gameDir);
        Minecraft minecraft = Main.start(gameDir);
        MinecraftServer server = minecraft.startWorld("example");
        for (int tick = 0; tick < 20; tick++) {
            minecraft.runTick();
        }

        System.out.println("== The mod starts");
        System.out.println("entry points called: " + FabricLauncher.calledEntrypoints());
        System.out.println("mixins applied: a new ItemFrame is a FramedMapSettings: "
                + (new ItemFrame(server.overworld()) instanceof FramedMapSettings)
                + "; an ItemFrameRenderState is a FramedMapRenderState: "
                + (new ItemFrameRenderState() instanceof FramedMapRenderState));
        Path serverConfig = gameDir.resolve("config/maps3d-server.properties");
        System.out.println("written: " + gameDir.relativize(serverConfig) + " -> "
                + Files.readAllLines(serverConfig).stream().filter(line -> !line.startsWith("#")).toList());
        System.out.println("payload types to the server: " + PayloadTypeRegistry.serverboundPlay().ids());
        System.out.println("payload types to the client: " + PayloadTypeRegistry.clientboundPlay().ids());
        System.out.println("key mappings: " + KeyMappingHelper.registered().stream().map(key -> key.getName()).toList()
                + " (the mod's: " + Maps3DClient.OPEN_FRAME_SETTINGS_KEY.getName() + ")");
        System.out.println("server ticks run: " + server.getTickCount());

        minecraft.disconnect();
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
