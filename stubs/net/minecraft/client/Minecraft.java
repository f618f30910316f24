// Stand-in for Minecraft's client: its level (a copy of the entities and block entities the server shows it), player, camera, what it
// looks at, screens, options, queued work, and the frame render.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public Vec3 cameraPosition = new Vec3(0, 0, 0);
    private final ItemFrameRenderer itemFrameRenderer = new ItemFrameRenderer();
    private final Map<Entity, ItemStack> mirroredItems = new WeakHashMap<>();
    private final Path gameDirectory;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    /** Starts the integrated server of a world folder under saves/ and joins it with one player. */
    public IntegratedServer startWorld(String name) {
        singleplayerServer = new IntegratedServer(gameDirectory.resolve("saves").resolve(name));
        ServerPlayer serverPlayer = new ServerPlayer(singleplayerServer.overworld());
        serverPlayer.setPos(0.5, 64, 0.5);
        Connection link = new Connection(serverPlayer);
        serverPlayer.connection = new ServerGamePacketListenerImpl(link);
        singleplayerServer.addPlayer(serverPlayer);

        Level serverLevel = singleplayerServer.overworld();
        level = new ClientLevel(serverLevel.dimension(), serverLevel.getMinY(), serverLevel.getHeight());
        player = new LocalPlayer(level);
        player.setId(serverPlayer.getId());
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        level.addFreshEntity(player);
        connection = new ClientPacketListener(link);
        ClientboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(serverPlayer.connection,
                payload -> ServerPlayNetworking.send(serverPlayer, payload), singleplayerServer,
                java.util.List.copyOf(ClientPlayNetworking.receivers()));
        return singleplayerServer;
    }

    /** Leaves the world: the disconnect event, then the server saves and stops. */
    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection.getConnection().disconnect();
        singleplayerServer.stop();
        connection = null;
        singleplayerServer = null;
        level = null;
        player = null;
        hitResult = null;
        gui.setScreen(null);
    }

    /** One game tick: the integrated server, the client's copy of the entities it tracks, then the client. */
    public void runTick() {
        if (singleplayerServer != null) {
            // The integrated server ticks on the calling thread inside this call; in the game it
            // runs on its own thread.
            singleplayerServer.tick();
            mirrorServerEntities();
        }
        tick();
    }

    /**
     * Only block entities and item frames reach the client level, copied straight from the server
     * objects, whereas the game's client gets entities and block entities through packets.
     */
    private void mirrorServerEntities() {
        ServerPlayer serverPlayer = connection.getConnection().player();
        level.setGameTime(serverPlayer.level().getGameTime());
        for (BlockEntity source : serverPlayer.level().blockEntities()) {
            BlockPos pos = source.getBlockPos();
            level.setBlock(pos, serverPlayer.level().getBlockState(pos), 3);
            if (level.getBlockEntity(pos) == null) {
                level.setBlockEntity(source.getType().create(pos, source.getBlockState()));
            }
            level.getBlockEntity(pos).loadFrom(source);
        }
        for (Entity entity : List.copyOf(serverPlayer.level().entities())) {
            if (!(entity instanceof ItemFrame frame)) continue;
            Entity mirror = level.getEntity(frame.getId());
            if (frame.isRemoved()) {
                if (mirror != null) {
                    mirror.discard();
                    level.removeEntity(mirror);
                }
                continue;
            }
            ItemFrame copy = mirror instanceof ItemFrame known ? known : new ItemFrame(level);
            copy.setPos(frame.getX(), frame.getY(), frame.getZ());
            copy.setDirection(frame.getDirection());
            copy.setRotation(frame.getRotation());
            copy.setFixed(frame.isFixed());
            if (mirroredItems.get(copy) != frame.getItem()) {
                mirroredItems.put(copy, frame.getItem());
                copy.setItem(frame.getItem(), false);
            }
            if (mirror == null) {
                copy.setId(frame.getId());
                level.addFreshEntity(copy);
                EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(frame, serverPlayer);
            }
        }
    }

    /** Draws one frame from the camera: extracts and submits each item frame, then runs the prepared frame. */
    public RenderPass renderFrame() {
        // The pose stack is fresh with no camera transform pushed, the partial tick is always 0,
        // and only item frames and block entities are submitted; the game's level renderer also
        // draws terrain and other entities.
        FeatureRenderDispatcher features = new FeatureRenderDispatcher();
        PoseStack poseStack = new PoseStack();
        for (Entity entity : level.entities()) {
            if (entity instanceof ItemFrame frame && !frame.isRemoved()) {
                ItemFrameRenderState state = new ItemFrameRenderState();
                itemFrameRenderer.extractRenderState(frame, state, 0.0F);
                itemFrameRenderer.submit(state, poseStack, features);
            }
        }
        for (BlockEntity blockEntity : level.blockEntities()) {
            BlockEntityRenderState state = BlockEntityRenderDispatcher.tryExtractRenderState(blockEntity, 0.0F);
            if (state != null) {
                BlockEntityRenderDispatcher.submit(state, poseStack, features);
            }
        }
        RenderPass pass = new RenderPass();
        FeatureRenderDispatcher.PreparedFrame frame = features.prepare();
        frame.executeSolid(pass);
        frame.executeTranslucent(pass);
        frame.close();
        return pass;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Queues work for the next client tick; any thread may call it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: the work queued before it, the open screen's tick, then the end-of-tick event. */
    public void tick() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            tasks.poll().run();
        }
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        // Only the end-of-tick event fires; Fabric API's START_CLIENT_TICK is never invoked here.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** The server's player, sneaking and spectating as the client's player does. */
    private ServerPlayer actingServerPlayer() {
        ServerPlayer serverPlayer = connection.getConnection().player();
        serverPlayer.setShiftKeyDown(player.isShiftKeyDown());
        serverPlayer.setSpectator(player.isSpectator());
        return serverPlayer;
    }

    /** The player uses an entity with the main hand: the client's use callback, then the server's use. */
    public InteractionResult useEntity(Entity target) {
        ServerPlayer serverPlayer = actingServerPlayer();
        UseEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, target,
                new EntityHitResult(target));
        return serverPlayer.interactOn(serverPlayer.level().getEntity(target.getId()), InteractionHand.MAIN_HAND);
    }

    /** The player uses a block with the main hand: the client's use callback, then the server's. */
    public InteractionResult useBlock(BlockPos pos) {
        ServerPlayer serverPlayer = actingServerPlayer();
        BlockHitResult hit = new BlockHitResult(pos);
        UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        // The server side runs only the use-block callback and returns its result; no vanilla
        // block or item use follows, unlike in the game.
        return UseBlockCallback.EVENT.invoker().interact(serverPlayer, serverPlayer.level(), InteractionHand.MAIN_HAND, hit);
    }
}
