package com.lanravex.example;

import com.lanravex.client.Maps3DClient;
import com.lanravex.client.config.Map3DClientConfig;
import com.lanravex.client.gui.FramedMapSettingsScreen;
import com.lanravex.client.map.Map3DClientCache;
import com.lanravex.client.network.Map3DClientPayloadHandler;
import com.lanravex.map.FramedMapRenderState;
import com.lanravex.map.FramedMapServer;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.map.Map3DSavedData;
import com.lanravex.map.Map3DServerConfig;
import com.lanravex.map.Map3DVolume;
import com.lanravex.network.Map3DDataPayload;
import com.lanravex.network.SyncFramedMapSettingsPayload;
import com.lanravex.network.UpdateFramedMapSettingsPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import fuzs.fastitemframes.FastItemFrames;
import fuzs.fastitemframes.world.level.block.entity.ItemFrameBlockEntity;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.launch.FabricLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Starts the stand-in game with the mod in a fresh game folder, as a player would, and plays the jobs. */
public final class Example {
    public static final String WORLD = "example";

    private Example() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        deleteTree(gameDir);
        Minecraft minecraft = Main.start(gameDir);
        MinecraftServer server = minecraft.startWorld(WORLD);
        showStart(gameDir, server);
        int mapId = showCapture(minecraft, server);
        showPersistence(minecraft, mapId);
        showDrawing(minecraft, minecraft.getSingleplayerServer());
        showFrameSettings(minecraft, gameDir);
        showBlockFrames(minecraft);
        showClientOptions(minecraft, gameDir);
        minecraft.disconnect();
    }

    private static void showClientOptions(Minecraft minecraft, Path gameDir) throws IOException {
        System.out.println("== J8 Client options");
        OptionsScreen options = new OptionsScreen(null);
        minecraft.gui.setScreen(options);
        LinearLayout row = (LinearLayout) options.layout().children().get(2);
        AbstractWidget icon = (AbstractWidget) row.children().get(0);
        AbstractWidget video = (AbstractWidget) row.children().get(1);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        icon.extractRenderState(graphics, 0, 0, 0.0F);
        System.out.println("Options screen, third row: " + icon.getClass().getSimpleName() + " " + icon.getWidth()
                + " wide (" + icon.getMessage().getString() + ", tooltip " + icon.getTooltip().message().getString()
                + ", draws " + graphics.drawn() + "), then " + video.getMessage().getString() + " " + video.getWidth()
                + " wide");
        icon.onClick();
        Screen settings = minecraft.gui.screen();
        System.out.println("the icon opens " + settings.getTitle().getString() + ": " + widgets(settings));
        minecraft.cameraPosition = new Vec3(0.5, 70.5, 4.0);
        System.out.println("framed map 7 blocks away: " + describe(minecraft.renderFrame()));
        Path config = gameDir.resolve("config/maps3d-client.properties");
        settings.widgets().get(0).onClick();
        System.out.println("rendering turned off: " + properties(config) + "; " + describe(minecraft.renderFrame()));
        settings.widgets().get(0).onClick();
        settings.widgets().get(1).onClick();
        settings.widgets().get(1).onClick();
        System.out.println("rendering on, LOD aggressiveness cycled twice: " + properties(config) + "; "
                + describe(minecraft.renderFrame()));
        button(settings, "gui.done").onClick();
        System.out.println("Done returns to the Options screen: " + (minecraft.gui.screen() == options));

        Files.writeString(config, "renderingEnabled=false\nlodAggressiveness=low\n");
        Map3DClientConfig.load();
        System.out.println("a start reading " + properties(config) + ": rendering " + Map3DClientConfig.isRenderingEnabled()
                + ", LOD aggressiveness " + Map3DClientConfig.lodAggressiveness());
        Map3DClientConfig.setLodAggressiveness(Map3DClientConfig.LodAggressiveness.NORMAL);
        Files.writeString(config, "renderingEnabled=true\nlodAggressiveness=sideways\n");
        System.out.println("a start reading an unknown LOD aggressiveness (the mod warns):");
        Map3DClientConfig.load();
        System.out.println("LOD aggressiveness kept: " + Map3DClientConfig.lodAggressiveness());
    }

    private static List<String> properties(Path file) throws IOException {
        return Files.readAllLines(file).stream().filter(line -> !line.startsWith("#")).sorted().toList();
    }

    private static void showBlockFrames(Minecraft minecraft) {
        System.out.println("== J7 Fast Item Frames");
        minecraft.disconnect();
        MinecraftServer server = minecraft.startWorld("block-frames");
        ServerLevel overworld = server.overworld();
        Landscape.build(overworld);
        ItemStack map = server.createMap(0, 0, 0, Level.OVERWORLD, false);
        int mapId = holdMap(server, map, EquipmentSlot.MAINHAND);
        tickUntil(minecraft, () -> isCaptured(server, mapId), 600);
        BlockPos pos = new BlockPos(0, 70, -3);
        ItemFrameBlockEntity block = FastItemFrames.place(overworld, pos, map.copy());
        tickFor(minecraft, 2);
        minecraft.player.setShiftKeyDown(true);
        minecraft.useBlock(pos);
        tickFor(minecraft, 1);
        Screen screen = minecraft.gui.screen();
        System.out.println("sneak-use on the block frame opens: " + widgets(screen));
        widget(screen, CycleButton.class).onClick();
        widget(screen, OptionInstance.SliderButton.class).moveTo(60);
        tickFor(minecraft, 4);
        System.out.println("2D, start Y 60: frame item's custom data " + block.getItem().get(DataComponents.CUSTOM_DATA)
                .copyTag() + ", block entity updates sent " + block.updates());
        button(screen, "maps3d.frame_settings.rotate").onClick();
        tickFor(minecraft, 2);
        System.out.println("Rotate: rotation property " + overworld.getBlockState(pos).getValue(FastItemFrames.ROTATION)
                + ", sounds " + overworld.playedSounds());
        minecraft.gui.setScreen(null);

        ServerPlayer player = server.getPlayers().get(0);
        attemptRefusedBlockChanges(player, pos);
        ItemFrameBlockEntity empty = FastItemFrames.place(overworld, pos.east(), ItemStack.EMPTY);
        FramedMapServer.handleUpdate(player, 0, Optional.of(pos.east()), 0L, true, 100);
        System.out.println("refused (waxed update and rotate, spectator, over 8 blocks away, no map): custom data "
                + block.getItem().get(DataComponents.CUSTOM_DATA).copyTag() + ", rotation "
                + overworld.getBlockState(pos).getValue(FastItemFrames.ROTATION) + ", empty frame's item data "
                + empty.getItem().get(DataComponents.CUSTOM_DATA));

        minecraft.cameraPosition = new Vec3(0.5, 70.5, -1.0);
        tickFor(minecraft, 2);
        System.out.println("drawn with its settings (2D): " + describe(minecraft.renderFrame()));
        FramedMapServer.handleUpdate(player, 0, Optional.of(pos), 0L, true, 48);
        renderUntil(minecraft, () -> Map3DClientCache.hasMesh(mapId), 20_000);
        System.out.println("set to 3D, start Y 48: " + describe(minecraft.renderFrame()));
        FramedMapServer.handleUpdate(player, 0, Optional.of(pos), 0L, true, 64);
        tickFor(minecraft, 2);
        System.out.println("start Y 64: " + describe(minecraft.renderFrame()));
    }

    private static void showFrameSettings(Minecraft minecraft, Path gameDir) throws IOException {
        System.out.println("== J5 Frame settings");
        MinecraftServer server = minecraft.startWorld("settings");
        ServerLevel overworld = server.overworld();
        BlockPos pos = new BlockPos(0, 64, -3);
        ItemFrame frame = placeFrame(overworld, pos, server.createMap(0, 0, 0, Level.OVERWORLD, false));
        tickFor(minecraft, 2);
        ItemFrame clientFrame = (ItemFrame) minecraft.level.getEntity(frame.getId());
        minecraft.player.setShiftKeyDown(true);
        minecraft.useEntity(clientFrame);
        tickFor(minecraft, 1);
        FramedMapSettingsScreen screen = (FramedMapSettingsScreen) minecraft.gui.screen();
        System.out.println("sneak-use opens " + screen.getTitle().getString() + ": " + widgets(screen));
        widget(screen, CycleButton.class).onClick();
        widget(screen, OptionInstance.SliderButton.class).moveTo(80);
        tickFor(minecraft, 1);
        System.out.println("2D and start Y 80 chosen; updates sent after 1 tick: " + updatesSent(minecraft));
        tickFor(minecraft, 3);
        System.out.println("after 4 ticks: " + updatesSent(minecraft) + "; server frame " + settings(frame)
                + ", client frame " + settings(clientFrame));
        button(screen, "maps3d.frame_settings.rotate").onClick();
        tickFor(minecraft, 2);
        System.out.println("Rotate: rotation " + frame.getRotation() + ", sounds " + overworld.playedSounds()
                + ", server frame " + settings(frame));
        button(screen, "maps3d.frame_settings.exit").onClick();
        minecraft.player.setShiftKeyDown(false);
        minecraft.useEntity(clientFrame);
        System.out.println("Exit closes the screen: " + (minecraft.gui.screen() == null)
                + "; a plain use rotates as vanilla: rotation " + frame.getRotation());

        ServerPlayer player = server.getPlayers().get(0);
        long nonce = ((FramedMapSettings) frame).maps3d$getPlacementNonce();
        FramedMapServer.handleUpdate(player, frame.getId(), Optional.empty(), nonce + 1, true, 100);
        FramedMapServer.handleUpdate(player, frame.getId(), Optional.empty(), 0L, true, 100);
        FramedMapServer.handleUpdate(player, frame.getId(), Optional.empty(), nonce, true, 257);
        player.setSpectator(true);
        FramedMapServer.handleUpdate(player, frame.getId(), Optional.empty(), nonce, true, 100);
        player.setSpectator(false);
        player.setPos(0.5, 64, 6);
        FramedMapServer.handleUpdate(player, frame.getId(), Optional.empty(), nonce, true, 100);
        player.setPos(0.5, 64, 0.5);
        frame.setFixed(true);
        FramedMapServer.handleUpdate(player, frame.getId(), Optional.empty(), nonce, true, 100);
        frame.setFixed(false);
        System.out.println("refused (wrong nonce, zero nonce, start Y 257, spectator, 9 blocks away, fixed): "
                + settings(frame));
        minecraft.player.setShiftKeyDown(true);
        minecraft.useEntity(clientFrame);
        tickFor(minecraft, 1);
        boolean opened = minecraft.gui.screen() != null;
        frame.setItem(ItemStack.EMPTY, true);
        tickFor(minecraft, 2);
        System.out.println("screen open " + opened + "; the frame loses its map: screen open "
                + (minecraft.gui.screen() != null));

        System.out.println("== J6 Settings key");
        frame.setItem(server.createMap(0, 0, 0, Level.OVERWORLD, false), true);
        tickFor(minecraft, 2);
        minecraft.hitResult = new EntityHitResult(clientFrame);
        Maps3DClient.OPEN_FRAME_SETTINGS_KEY.click();
        tickFor(minecraft, 1);
        System.out.println("looking at the frame, key pressed: " + widgets(minecraft.gui.screen()));
        minecraft.gui.setScreen(null);

        System.out.println("== J9 Server option");
        Path config = gameDir.resolve("config/maps3d-server.properties");
        for (String line : new String[] {"defaultFramedMapsTo3D=false", "default3D=false", "defaultFramedMapsTo3D=true"}) {
            Files.writeString(config, line + System.lineSeparator());
            Map3DServerConfig.load();
            ItemFrame placed = placeFrame(overworld, new BlockPos(5, 64, -3), server.createMap(0, 0, 0, Level.OVERWORLD, false));
            System.out.println(line + " -> a newly framed map: " + settings(placed));
            placed.discard();
        }

        System.out.println("== J10 Frame settings kept / J11 Sync on join and tracking");
        FramedMapServer.handleUpdate(player, frame.getId(), Optional.empty(),
                ((FramedMapSettings) frame).maps3d$getPlacementNonce(), false, 90);
        System.out.println("before leaving: " + settings(frame));
        minecraft.disconnect();
        server = minecraft.startWorld("settings");
        tickFor(minecraft, 2);
        ItemFrame loaded = frameAt(server.overworld(), pos);
        System.out.println("after the world loads again: " + settings(loaded) + "; the client's copy: "
                + settings(minecraft.level.getEntity(loaded.getId())) + " from " + minecraft.getConnection()
                .getConnection().clientbound().stream().filter(p -> p instanceof SyncFramedMapSettingsPayload).count()
                + " sync payloads (join and tracking)");
        loaded.setItem(server.createMap(0, 0, 0, Level.OVERWORLD, false), true);
        System.out.println("a new map in the frame: " + settings(loaded));
    }

    /** Updates and rotations of a block frame that the server must refuse: waxed, by a spectator, from over 8 blocks away. */
    public static void attemptRefusedBlockChanges(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        level.setBlock(pos, level.getBlockState(pos).setValue(FastItemFrames.WAXED, true), 3);
        FramedMapServer.handleUpdate(player, 0, Optional.of(pos), 0L, true, 100);
        FramedMapServer.handleRotate(player, 0, Optional.of(pos), 0L);
        level.setBlock(pos, level.getBlockState(pos).setValue(FastItemFrames.WAXED, false), 3);
        player.setSpectator(true);
        FramedMapServer.handleUpdate(player, 0, Optional.of(pos), 0L, true, 100);
        player.setSpectator(false);
        player.setPos(pos.getX() + 0.5, pos.getY() - 6, pos.getZ() + 11);
        FramedMapServer.handleUpdate(player, 0, Optional.of(pos), 0L, true, 100);
        FramedMapServer.handleRotate(player, 0, Optional.of(pos), 0L);
        player.setPos(0.5, 64, 0.5);
    }

    public static ItemFrame frameAt(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(ItemFrame.class, new AABB(pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1), frame -> true).get(0);
    }

    public static String settings(Entity frame) {
        FramedMapSettings settings = (FramedMapSettings) frame;
        return (settings.maps3d$isRendering3D() ? "3D" : "2D") + " start Y " + settings.maps3d$getStartY()
                + (settings.maps3d$getPlacementNonce() == 0 ? " no nonce" : " nonce " + Long.toHexString(
                settings.maps3d$getPlacementNonce()).substring(0, 6) + "..");
    }

    public static long updatesSent(Minecraft minecraft) {
        return minecraft.getConnection().getConnection().serverbound().stream()
                .filter(payload -> payload instanceof UpdateFramedMapSettingsPayload).count();
    }

    public static <T> T widget(Screen screen, Class<T> type) {
        return screen.widgets().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    public static AbstractWidget button(Screen screen, String key) {
        return screen.widgets().stream().filter(w -> w.getMessage().getString().equals(key)).findFirst().orElseThrow();
    }

    public static String widgets(Screen screen) {
        return screen.widgets().stream().map(w -> w instanceof CycleButton<?> cycle
                ? w.getMessage().getString() + "=" + cycle.getValueMessage().getString()
                : w.getMessage().getString()).toList().toString();
    }

    private static void showDrawing(Minecraft minecraft, MinecraftServer server) {
        System.out.println("== J3 3D data to the client");
        ServerLevel overworld = server.overworld();
        ItemStack map = server.createMap(0, 0, 0, Level.OVERWORLD, false);
        int mapId = map.get(DataComponents.MAP_ID).id();
        ItemFrame frame = placeFrame(overworld, new BlockPos(0, 70, -3), map.copy());
        minecraft.cameraPosition = new Vec3(0.5, 70.5, -1.0);
        minecraft.runTick();
        System.out.println("first frame: " + describe(minecraft.renderFrame()));
        tickFor(minecraft, 100);
        holdMap(server, map, EquipmentSlot.MAINHAND);
        tickUntil(minecraft, () -> isCaptured(server, mapId), 600);
        long millis = renderUntil(minecraft, () -> Map3DClientCache.hasMesh(mapId), 20_000);
        System.out.println("map " + mapId + " held until all its columns are captured; mesh on the client after "
                + millis + " ms");
        renderUntil(minecraft, () -> dataAnswers(mapId).size() >= 3, 20_000);
        System.out.println("server answers to the client's requests (revision, bytes): " + dataAnswers(mapId));
        RenderPass pass = minecraft.renderFrame();
        System.out.println("with the mesh: " + describe(pass));
        for (RenderPass.Draw draw : pass.draws()) {
            System.out.println("  " + draw.pipeline().pipeline() + " from " + draw.vertices().buffer().label() + ": "
                    + draw.vertices().length() / 16 + " vertices, " + draw.indexCount() + " indices");
        }

        int buffers = framedBuffers().size();
        Map3DClientPayloadHandler.handleData(new Map3DDataPayload(mapId, 0, volume(server, mapId).compressedSnapshot()));
        renderUntil(minecraft, () -> false, 300);
        System.out.println("an older revision (0) handed to the client, 300 ms of frames: 3D map GPU buffers made "
                + buffers + " before, " + framedBuffers().size() + " after (the mesh is built once)");
        System.out.println("== J4 3D framed maps drawn");
        for (double distance : new double[] {2, 7, 12, 20}) {
            minecraft.cameraPosition = new Vec3(0.5, 70.5, -3 + distance);
            System.out.println("camera " + distance + " blocks away: " + describe(minecraft.renderFrame()));
        }
        minecraft.cameraPosition = new Vec3(0.5, 70.5, 4.0);
        Map3DClientConfig.setLodAggressiveness(Map3DClientConfig.LodAggressiveness.HIGHEST);
        System.out.println("7 blocks away, LOD aggressiveness HIGHEST: " + describe(minecraft.renderFrame()));
        Map3DClientConfig.setLodAggressiveness(Map3DClientConfig.LodAggressiveness.LOWEST);
        System.out.println("7 blocks away, LOD aggressiveness LOWEST: " + describe(minecraft.renderFrame()));
        Map3DClientConfig.setLodAggressiveness(Map3DClientConfig.LodAggressiveness.NORMAL);
        minecraft.cameraPosition = new Vec3(0.5, 70.5, -1.0);
        FramedMapSettings clientFrame = (FramedMapSettings) minecraft.level.getEntity(frame.getId());
        clientFrame.maps3d$setStartY(64);
        System.out.println("start Y 64 instead of 48: " + describe(minecraft.renderFrame()));
        clientFrame.maps3d$setStartY(48);
        System.out.println("start Y 48 again: " + describe(minecraft.renderFrame()));
        placeFrame(overworld, new BlockPos(1, 70, -3), map.copy());
        tickFor(minecraft, 25);
        System.out.println("a second 3D frame beside it, same start Y (water edges they share hidden): "
                + describe(minecraft.renderFrame()));
        clientFrame.maps3d$setRendering3D(false);
        System.out.println("the first frame in 2D: " + describe(minecraft.renderFrame()));
        clientFrame.maps3d$setRendering3D(true);
        Map3DClientConfig.setRenderingEnabled(false);
        System.out.println("3D rendering off: " + describe(minecraft.renderFrame()));
        Map3DClientConfig.setRenderingEnabled(true);
        IrisApi.getInstance().setRenderingShadowPass(true);
        System.out.println("during Iris's shadow pass: " + describe(minecraft.renderFrame()));
        IrisApi.getInstance().setRenderingShadowPass(false);

        System.out.println("== J12 Disconnect");
        long open = framedBuffers().stream().filter(buffer -> !buffer.isClosed()).count();
        minecraft.disconnect();
        System.out.println("3D map GPU buffers open before leaving: " + open + ", after: "
                + framedBuffers().stream().filter(buffer -> !buffer.isClosed()).count()
                + "; mesh cached after leaving: " + Map3DClientCache.hasMesh(mapId));
    }

    public static ItemFrame placeFrame(ServerLevel level, BlockPos pos, ItemStack item) {
        ItemFrame frame = new ItemFrame(level);
        frame.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        frame.setDirection(Direction.SOUTH);
        level.addFreshEntity(frame);
        frame.setItem(item, true);
        return frame;
    }

    /** The server's answers to the client for one map in this world: revision and byte count of each. */
    public static List<String> dataAnswers(int mapId) {
        return Minecraft.getInstance().getConnection().getConnection().clientbound().stream()
                .filter(payload -> payload instanceof Map3DDataPayload data && data.mapId() == mapId)
                .map(payload -> (Map3DDataPayload) payload)
                .map(data -> data.revision() + "/" + data.compressedData().length).toList();
    }

    public static List<GpuBuffer> framedBuffers() {
        return RenderSystem.getDevice().buffers().stream()
                .filter(buffer -> buffer.label().startsWith("maps3d_framed")).toList();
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
        return draws.stream().map(draw -> draw.vertices().buffer().label().replaceAll(".*_", "")
                + " " + draw.vertices().length() / 16 + "v").toList().toString();
    }

    public static void tickFor(Minecraft minecraft, int ticks) {
        tickUntil(minecraft, () -> false, ticks);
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
                Thread.currentThread().interrupt();
                break;
            }
        }
        return System.currentTimeMillis() - start;
    }

    private static void showStart(Path gameDir, MinecraftServer server) throws IOException {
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
    }

    private static int showCapture(Minecraft minecraft, MinecraftServer server) {
        System.out.println("== J1 Capture");
        ServerLevel overworld = server.overworld();
        Landscape.build(overworld);
        overworld.setChunkLoaded(2, 2, false);
        int mapId = holdMap(server, server.createMap(0, 0, 0, Level.OVERWORLD, false), EquipmentSlot.MAINHAND);
        int ticks = tickUntil(minecraft, () -> isReady(server, mapId), 400);
        Map3DVolume volume = volume(server, mapId);
        System.out.println("map " + mapId + " ready after " + ticks + " ticks: " + volume.capturedColumnCount()
                + " of 16384 columns captured (chunk 2,2 unloaded), revision " + volume.revision());
        showVoxel(volume, "hill top", Landscape.HILL.offset(0, Landscape.HILL_HEIGHT, 0));
        showVoxel(volume, "above the hill", Landscape.HILL.offset(0, Landscape.HILL_HEIGHT + 1, 0));
        showVoxel(volume, "pond surface", Landscape.POND);
        showVoxel(volume, "pond floor", Landscape.POND.offset(0, -2, 0));
        showVoxel(volume, "tree trunk", Landscape.TREE.offset(0, 1, 0));
        showVoxel(volume, "tree leaves", Landscape.TREE.offset(1, 3, 0));
        showVoxel(volume, "air over grass", new BlockPos(-40, Landscape.GROUND_Y + 1, 40));

        overworld.setChunkLoaded(2, 2, true);
        int later = tickUntil(minecraft, () -> volume(server, mapId).capturedColumnCount() == 16384, 600);
        System.out.println("chunk 2,2 loaded: all 16384 columns captured " + later + " ticks later, revision "
                + volume.revision());

        int locked = holdMap(server, server.createMap(0, 0, 0, Level.OVERWORLD, true), EquipmentSlot.OFFHAND);
        tickUntil(minecraft, () -> false, 40);
        System.out.println("a locked map held 40 ticks: volume " + describe(volume(server, locked)));
        int nether = holdMap(server, server.createMap(0, 0, 0, Level.NETHER, false), EquipmentSlot.OFFHAND);
        tickUntil(minecraft, () -> false, 40);
        System.out.println("a nether map held in the overworld 40 ticks: volume " + describe(volume(server, nether)));
        int scaled = holdMap(server, server.createMap(0, 0, 1, Level.OVERWORLD, false), EquipmentSlot.OFFHAND);
        int scaledTicks = tickUntil(minecraft, () -> isReady(server, scaled), 400);
        System.out.println("a map of scale 1 (2 x 2 blocks a cell, 4 sample points) ready after " + scaledTicks
                + " ticks: " + describe(volume(server, scaled)));
        showVoxel(volume(server, scaled), "scaled, pond surface", Landscape.POND);
        return mapId;
    }

    private static void showPersistence(Minecraft minecraft, int mapId) throws IOException {
        System.out.println("== J2 Persistence");
        long revision = volume(minecraft.getSingleplayerServer(), mapId).revision();
        minecraft.disconnect();
        MinecraftServer server = minecraft.startWorld(WORLD);
        Map3DVolume loaded = volume(server, mapId);
        System.out.println("saved at revision " + revision + "; after a restart on the same folder: "
                + describe(loaded));
        showVoxel(loaded, "pond surface", Landscape.POND);

        minecraft.disconnect();
        Path file = server.getDataStorage().fileOf(Identifier.fromNamespaceAndPath("maps3d", Map3DSavedData.FILE_ID));
        Files.write(file, corruptVolume(Files.readAllBytes(file)));
        System.out.println("the stored volume's compressed header in " + file.getFileName()
                + " broken; restarting (the mod logs what it drops):");
        server = minecraft.startWorld(WORLD);
        System.out.println("after the restart: volume " + describe(volume(server, mapId)));
        Landscape.build(server.overworld());
        holdMap(server, server.mapStack(mapId), EquipmentSlot.MAINHAND);
        MinecraftServer restarted = server;
        int ticks = tickUntil(minecraft, () -> isReady(restarted, mapId), 400);
        System.out.println("held again: capture starts again, ready after " + ticks + " ticks: "
                + describe(volume(server, mapId)));
    }

    /** Breaks the zlib header (78 01, as Deflater.BEST_SPEED writes it) of the first volume in saved data. */
    public static byte[] corruptVolume(byte[] savedData) {
        for (int i = 0; i + 1 < savedData.length; i++) {
            if (savedData[i] == 0x78 && savedData[i + 1] == 0x01) {
                savedData[i + 1] = 0x02;
                return savedData;
            }
        }
        throw new IllegalArgumentException("No compressed volume found");
    }

    public static int holdMap(MinecraftServer server, ItemStack map, EquipmentSlot slot) {
        server.getPlayers().get(0).setItemSlot(slot, map);
        return map.get(DataComponents.MAP_ID).id();
    }

    public static Map3DVolume volume(MinecraftServer server, int mapId) {
        return server.overworld().getDataStorage().computeIfAbsent(Map3DSavedData.TYPE).get(mapId);
    }

    public static boolean isReady(MinecraftServer server, int mapId) {
        Map3DVolume volume = volume(server, mapId);
        return volume != null && volume.isReady();
    }

    /** Whether every column of the map is captured and no pass is running. */
    public static boolean isCaptured(MinecraftServer server, int mapId) {
        Map3DVolume volume = volume(server, mapId);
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

    private static String describe(Map3DVolume volume) {
        return volume == null ? "none" : "ready " + volume.isReady() + ", " + volume.capturedColumnCount()
                + " columns, revision " + volume.revision();
    }

    private static void showVoxel(Map3DVolume volume, String what, BlockPos pos) {
        int scale = 1 << volume.scale();
        int x = Math.floorDiv(pos.getX() - volume.centerX(), scale) + 64;
        int z = Math.floorDiv(pos.getZ() - volume.centerZ(), scale) + 64;
        int y = pos.getY() - volume.minY();
        System.out.printf("  %-22s %s: colour %3d, occluder %s, fluid %s%n", what, pos.toShortString(),
                volume.color(x, z, y) & 0xFF, volume.isOccluder(x, z, y), volume.isFluid(x, z, y));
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
