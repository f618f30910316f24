/*
 * Exercises frames placed as blocks through Fast Item Frames, where a frame's settings are kept as
 * custom data on the framed map item rather than on an entity. Each test first calls blockFrame,
 * which fills the shared server, level and block fields that data() and the test bodies read
 * afterwards. The first test drives the settings screen, the rotate button and rendering, and the
 * second sends requests the server must refuse and checks that nothing changed.
 */
package com.lanravex.example;

import static com.lanravex.example.Example.describe;
import static com.lanravex.example.Example.draws;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanravex.client.gui.FramedMapSettingsScreen;
import com.lanravex.client.map.Map3DClientCache;
import com.lanravex.map.FramedMapServer;

import fuzs.fastitemframes.FastItemFrames;
import fuzs.fastitemframes.world.level.block.entity.ItemFrameBlockEntity;

import java.util.Optional;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Fast Item Frames block frames are configured, rotated and drawn with the settings in their item. */
class BlockFrameTest extends GameTest {
    /**
     * Block position of the frame; the camera placed at Z -1.0 in the first test looks at it from
     * just south.
     */
    private static final BlockPos POS = new BlockPos(0, 70, -3);
    private MinecraftServer server;
    private ServerLevel level;
    private ItemFrameBlockEntity block;

    /**
     * Starts the named world and places the frame with a copy of a fresh unlocked overworld map.
     * It ticks twice so the client sees the block entity, and returns the original stack so a test
     * can hold the same map.
     */
    private ItemStack blockFrame(String world) {
        server = world(world);
        level = server.overworld();
        ItemStack map = server.createMap(0, 0, 0, Level.OVERWORLD, false);
        block = FastItemFrames.place(level, POS, map.copy());
        tickFor(minecraft, 2);
        return map;
    }

    /**
     * The custom data of the framed item as text, or the string "null" when the item has none,
     * which the refusal test compares against.
     */
    private String data() {
        return String.valueOf(block.getItem().get(DataComponents.CUSTOM_DATA) == null ? null
                : block.getItem().get(DataComponents.CUSTOM_DATA).copyTag());
    }

    @Test
    void blockFrameIsConfiguredRotatedAndDrawnWithItsSettings() {
        ItemStack map = blockFrame("blocks");
        Landscape.build(level);
        // Holding the map and waiting up to 600 ticks for its capture gives the 3D steps below a
        // volume to mesh.
        int mapId = holdMap(server, map, EquipmentSlot.MAINHAND);
        Example.tickUntil(minecraft, () -> Example.isCaptured(server, mapId), 600);
        // Sneak-use on the block opens the frame settings screen instead of rotating.
        minecraft.player.setShiftKeyDown(true);
        minecraft.useBlock(POS);
        tickFor(minecraft, 1);
        FramedMapSettingsScreen screen = (FramedMapSettingsScreen) minecraft.gui.screen();
        // Toggling the cycle button turns 3D off and the slider sets start Y 60; the four ticks
        // let the delayed update reach the server.
        widget(screen, CycleButton.class).onClick();
        widget(screen, OptionInstance.SliderButton.class).moveTo(60);
        tickFor(minecraft, 4);
        // Both changes land in the item's custom data, with the rendering flag as 0, and one block
        // update covers them.
        assertEquals("{maps3d:rendering3d=NumericTag[value=0], maps3d:start_y=NumericTag[value=60]}", data());
        assertEquals(1, block.updates());
        button(screen, "maps3d.frame_settings.rotate").onClick();
        tickFor(minecraft, 2);
        // Here rotation is a block state property, advanced from 0 to 1.
        assertEquals(1, level.getBlockState(POS).getValue(FastItemFrames.ROTATION));
        assertTrue(level.playedSounds().contains(SoundEvents.ITEM_FRAME_ROTATE_ITEM));
        minecraft.gui.setScreen(null);

        minecraft.cameraPosition = new Vec3(0.5, 70.5, -1.0);
        // With 3D switched off, the frame draws its flat map texture once.
        assertEquals(1, draws(minecraft.renderFrame(), "pipeline/map_texture").size(), "2D from its item");
        // Turns 3D back on with start Y 48 on the server; the block frame is addressed by its
        // position, so the entity id and nonce are given as 0.
        FramedMapServer.handleUpdate(server.getPlayers().get(0), 0, Optional.of(POS), 0L, true, 48);
        Example.renderUntil(minecraft, () -> Map3DClientCache.hasMesh(mapId), 20_000);
        int whole = draws(minecraft.renderFrame(), "pipeline/map_3d").get(0).vertices().length();
        // Raising start Y from 48 to 64 must leave fewer 3D vertices than the whole mesh; the
        // frame description becomes the failure message.
        FramedMapServer.handleUpdate(server.getPlayers().get(0), 0, Optional.of(POS), 0L, true, 64);
        tickFor(minecraft, 2);
        String cut = describe(minecraft.renderFrame());
        assertTrue(draws(minecraft.renderFrame(), "pipeline/map_3d").get(0).vertices().length() < whole, cut);
    }

    @Test
    void waxedEmptyFarAndSpectatorBlockFramesAreRefused() {
        blockFrame("block-refusals");
        ServerPlayer player = server.getPlayers().get(0);
        // Each refused attempt must leave the item without custom data and the rotation at 0.
        attemptRefusedBlockChanges(player, POS);
        assertEquals("null", data());
        assertEquals(0, level.getBlockState(POS).getValue(FastItemFrames.ROTATION));
        // The neighbouring block frame holds an empty stack, so an update must add no data and
        // sneak-use must open no screen.
        ItemFrameBlockEntity empty = FastItemFrames.place(level, POS.east(), ItemStack.EMPTY);
        FramedMapServer.handleUpdate(player, 0, Optional.of(POS.east()), 0L, false, 100);
        assertNull(empty.getItem().get(DataComponents.CUSTOM_DATA));
        minecraft.player.setShiftKeyDown(true);
        tickFor(minecraft, 1);
        minecraft.useBlock(POS.east());
        tickFor(minecraft, 1);
        assertNull(minecraft.gui.screen(), "no screen for a frame without a map");
    }
}
