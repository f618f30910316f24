/*
 * Base for the game tests: one game per test class, started in a temporary directory before all
 * tests, and a disconnect after each test. Static helpers set up refusal cases and read state from
 * the running game, such as a frame's settings as text, packets recorded in each direction, screen
 * widgets, framed GPU buffers and map volumes.
 */
package com.lanravex.example;

import static com.lanravex.example.Example.tickUntil;
import static com.lanravex.example.Example.volume;

import com.lanravex.map.FramedMapServer;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.map.Map3DVolume;
import com.lanravex.network.Map3DDataPayload;
import com.lanravex.network.UpdateFramedMapSettingsPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import fuzs.fastitemframes.FastItemFrames;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the game with the mod once for a test class, as the example does; each test plays in its own world. Holds the
 * helpers that the game tests share.
 */
abstract class GameTest {
    @TempDir
    static Path gameDir;
    static Minecraft minecraft;

    @BeforeAll
    static void startGame() {
        minecraft = Main.start(gameDir);
    }

    @AfterEach
    void leaveWorld() {
        // Ending the world lets the next test start its own; a name used again later reloads that
        // saved world, which FrameSettingsTest relies on.
        minecraft.disconnect();
    }

    static MinecraftServer world(String name) {
        return minecraft.startWorld(name);
    }

    /** Updates and rotations of a block frame that the server must refuse: waxed, by a spectator, from over 8 blocks away. */
    static void attemptRefusedBlockChanges(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // Waxing applies to the first two attempts only and is cleared before the next, so each
        // later refusal has a single cause.
        level.setBlock(pos, level.getBlockState(pos).setValue(FastItemFrames.WAXED, true), 3);
        FramedMapServer.handleUpdate(player, 0, Optional.of(pos), 0L, true, 100);
        FramedMapServer.handleRotate(player, 0, Optional.of(pos), 0L);
        level.setBlock(pos, level.getBlockState(pos).setValue(FastItemFrames.WAXED, false), 3);
        player.setSpectator(true);
        FramedMapServer.handleUpdate(player, 0, Optional.of(pos), 0L, true, 100);
        player.setSpectator(false);
        // Places the player 6.5 blocks below and 10.5 south of the block centre, about 12.3 blocks
        // away, before the last line moves them back.
        player.setPos(pos.getX() + 0.5, pos.getY() - 6, pos.getZ() + 11);
        FramedMapServer.handleUpdate(player, 0, Optional.of(pos), 0L, true, 100);
        FramedMapServer.handleRotate(player, 0, Optional.of(pos), 0L);
        player.setPos(0.5, 64, 0.5);
    }

    static ItemFrame frameAt(ServerLevel level, BlockPos pos) {
        // The first item frame inside the one-block box at pos; get(0) throws if there is none.
        return level.getEntitiesOfClass(ItemFrame.class, new AABB(pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1), frame -> true).get(0);
    }

    static String settings(Entity frame) {
        FramedMapSettings settings = (FramedMapSettings) frame;
        // Text of the mode, start Y and the nonce's first six hex digits, or "no nonce" when it is
        // 0; tests compare this text or its prefix.
        return (settings.maps3d$isRendering3D() ? "3D" : "2D") + " start Y " + settings.maps3d$getStartY()
                + (settings.maps3d$getPlacementNonce() == 0 ? " no nonce" : " nonce " + Long.toHexString(
                settings.maps3d$getPlacementNonce()).substring(0, 6) + "..");
    }

    static long updatesSent(Minecraft minecraft) {
        // Counts the settings updates the client has sent on this connection.
        return minecraft.getConnection().getConnection().serverbound().stream()
                .filter(payload -> payload instanceof UpdateFramedMapSettingsPayload).count();
    }

    static <T> T widget(Screen screen, Class<T> type) {
        // The first widget of the given type; throws if there is none.
        return screen.widgets().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    static AbstractWidget button(Screen screen, String key) {
        // Buttons are found by message text, which in this game reads as the translation key.
        return screen.widgets().stream().filter(w -> w.getMessage().getString().equals(key)).findFirst().orElseThrow();
    }

    /** The server's answers to the client for one map in this world: revision and byte count of each. */
    static List<String> dataAnswers(int mapId) {
        return Minecraft.getInstance().getConnection().getConnection().clientbound().stream()
                .filter(payload -> payload instanceof Map3DDataPayload data && data.mapId() == mapId)
                .map(payload -> (Map3DDataPayload) payload)
                .map(data -> data.revision() + "/" + data.compressedData().length).toList();
    }

    static List<GpuBuffer> framedBuffers() {
        // Buffers the mod labels with the maps3d_framed prefix, open or closed.
        return RenderSystem.getDevice().buffers().stream()
                .filter(buffer -> buffer.label().startsWith("maps3d_framed")).toList();
    }

    static int holdMap(MinecraftServer server, ItemStack map, EquipmentSlot slot) {
        // Puts the map in the first player's slot and returns its id for volume lookups.
        server.getPlayers().get(0).setItemSlot(slot, map);
        return map.get(DataComponents.MAP_ID).id();
    }

    static void tickFor(Minecraft minecraft, int ticks) {
        // Ticks the full count, as the condition never holds.
        tickUntil(minecraft, () -> false, ticks);
    }

    static boolean isReady(MinecraftServer server, int mapId) {
        // volume gives null while the server has no volume for the map.
        Map3DVolume volume = volume(server, mapId);
        return volume != null && volume.isReady();
    }

    /** Breaks the zlib header (78 01, as Deflater.BEST_SPEED writes it) of the first volume in saved data. */
    static byte[] corruptVolume(byte[] savedData) {
        // Changes the second byte of the first 78 01 pair to 02, so that the zlib header check,
        // which needs the two bytes to form a multiple of 31, fails.
        for (int i = 0; i + 1 < savedData.length; i++) {
            if (savedData[i] == 0x78 && savedData[i + 1] == 0x01) {
                savedData[i + 1] = 0x02;
                return savedData;
            }
        }
        throw new IllegalArgumentException("No compressed volume found");
    }
}
