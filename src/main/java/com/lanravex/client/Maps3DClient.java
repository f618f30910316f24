/*
 * Client entry point. It loads the client settings and render types, registers client packets and
 * the frame settings key, and clears the map cache on disconnect. Each client tick it turns key
 * presses into a settings screen for whichever framed map the player is looking at. The static
 * `accept`/`open`/`sync` methods wrap raw values into payload records and pass them to
 * `Map3DClientPayloadHandler`, so non-network callers share the packet path.
 */
package com.lanravex.client;

import com.lanravex.client.config.Map3DClientConfig;
import com.lanravex.client.gui.FramedMapSettingsScreen;
import com.lanravex.client.map.Map3DClientCache;
import com.lanravex.client.map.Map3DRenderTypes;
import com.lanravex.client.network.Map3DClientPackets;
import com.lanravex.client.network.Map3DClientPayloadHandler;
import com.lanravex.compat.FastItemFramesCompat;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.map.Map3DServerConfig;
import com.lanravex.network.Map3DDataPayload;
import com.lanravex.network.OpenFramedMapSettingsPayload;
import com.lanravex.network.SyncFramedMapSettingsPayload;

import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class Maps3DClient implements ClientModInitializer {
    /**
     * Default binding is key code 81; players can rebind it in the controls menu because it is
     * registered at client init.
     */
    public static final KeyMapping OPEN_FRAME_SETTINGS_KEY = new KeyMapping(
            "key.maps3d.open_frame_settings",
            81, // GLFW's Q
            KeyMapping.Category.MISC);

    @Override
    public void onInitializeClient() {
        Map3DClientConfig.load();
        Map3DRenderTypes.initialize();
        Map3DClientPackets.registerClient();
        KeyMappingHelper.registerKeyMapping(OPEN_FRAME_SETTINGS_KEY);

        // Cached map data from one server must not leak into the next connection, so the cache is
        // dropped on every disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> Map3DClientCache.clear());
        ClientTickEvents.END_CLIENT_TICK.register(client -> handleKeyInput());
    }

    /**
     * Same effect as receiving a `Map3DDataPayload` from the network: the values are packed into
     * one and handled identically.
     */
    public static void acceptMap3DData(int mapId, long revision, byte[] compressedData) {
        Map3DClientPayloadHandler.handleData(new Map3DDataPayload(mapId, revision, compressedData));
    }

    public static void openFramedMapSettings(int entityId, Optional<BlockPos> blockPos, long placementNonce,
                                             boolean rendering3D, int startY) {
        Map3DClientPayloadHandler.handleOpenSettings(
                new OpenFramedMapSettingsPayload(entityId, blockPos, placementNonce, rendering3D, startY));
    }

    public static void syncFramedMapSettings(int entityId, long placementNonce, boolean rendering3D, int startY) {
        Map3DClientPayloadHandler.handleSyncSettings(
                new SyncFramedMapSettingsPayload(entityId, placementNonce, rendering3D, startY));
    }

    /**
     * Handles two kinds of target: entity item frames, identified by entity id and placement
     * nonce, and block-based frames from the fast item frames compat, identified by block position
     * only.
     */
    public static void handleKeyInput() {
        // Loops until `consumeClick` returns false, so every queued press is used up. A press made
        // while a screen is open is discarded rather than kept for later.
        while (OPEN_FRAME_SETTINGS_KEY.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.gui.screen() != null || minecraft.player == null || minecraft.level == null) {
                continue;
            }
            if (minecraft.hitResult instanceof EntityHitResult hitResult
                    && hitResult.getEntity() instanceof ItemFrame frame) {
                // Only frames that report themselves as configurable open the screen; the screen
                // is seeded from the frame's current nonce, mode and start Y.
                if (frame instanceof FramedMapSettings settings && settings.maps3d$isConfigurable()) {
                    minecraft.gui.setScreen(new FramedMapSettingsScreen(
                            frame.getId(),
                            Optional.empty(),
                            settings.maps3d$getPlacementNonce(),
                            settings.maps3d$isRendering3D(),
                            settings.maps3d$getStartY()));
                }
            } else if (minecraft.hitResult instanceof BlockHitResult hitResult) {
                BlockPos pos = hitResult.getBlockPos();
                if (FastItemFramesCompat.hasConfigurableFramedMap(minecraft.level, pos)) {
                    // Settings are read from the frame's item, with the server's default 3D flag
                    // as the fallback mode.
                    FastItemFramesCompat.BlockSettings settings = FastItemFramesCompat.readSettings(
                            FastItemFramesCompat.getFrameItem(minecraft.level, pos),
                            Map3DServerConfig.isDefault3D());
                    // Entity id 0 and nonce 0 are placeholders here; the present `blockPos` is
                    // what tells the screen and server this is a block frame.
                    minecraft.gui.setScreen(new FramedMapSettingsScreen(
                            0,
                            Optional.of(pos.immutable()),
                            0L,
                            settings.rendering3D(),
                            settings.startY()));
                }
            }
        }
    }
}
