/*
 * Boots the client through Main.start in a temporary game directory, opens a world and runs one
 * tick. It then checks what the mod's startup left behind: the entry points the launcher called
 * and their order, the mixins merged into each target class, the default server config file, the
 * payload ids registered in each direction, and the key mapping.
 */
package com.lanravex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanravex.map.FramedMapSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.launch.FabricLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.MapItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** The mod starts through the Fabric Loader stand-in as the example starts it: mixins, entry points, registrations. */
class StartTest {
    @Test
    void modStartsWithItsMixinsAndEntryPoints(@TempDir Path gameDir) throws Exception {
        Minecraft minecraft = Main.start(gameDir);
        MinecraftServer server = minecraft.startWorld("start");
        minecraft.runTick();

        // List equality checks the order as well, with the main entry point called before the
        // client one.
        assertEquals(List.of("main com.lanravex.Maps3D", "client com.lanravex.client.Maps3DClient"),
                FabricLauncher.calledEntrypoints());
        // ItemFrame has no FramedMapSettings of its own, so this passes only if a mixin added the
        // interface.
        assertTrue(new ItemFrame(server.overworld()) instanceof FramedMapSettings);
        // Mixin names are relative to com.lanravex.mixin, and each is prefixed with it before the
        // lookup.
        Map<Class<?>, String> mixins = Map.of(
                ItemFrame.class, "ItemFrameMixin",
                MapItem.class, "MapItemMixin",
                ItemFrameRenderState.class, "client.ItemFrameRenderStateMixin",
                ItemFrameRenderer.class, "client.ItemFrameRendererMixin",
                BlockEntityRenderDispatcher.class, "client.BlockEntityRenderDispatcherMixin",
                FeatureRenderDispatcher.PreparedFrame.class, "client.PreparedFrameMixin",
                OptionsScreen.class, "client.OptionsScreenMixin");
        mixins.forEach((target, mixin) -> assertTrue(mergedFrom(target, "com.lanravex.mixin." + mixin),
                mixin + " is not applied to " + target.getSimpleName()));

        // Lines starting with # are dropped, so the file must hold exactly this one setting and
        // nothing else.
        assertEquals(List.of("defaultFramedMapsTo3D=true"), Files.readAllLines(
                gameDir.resolve("config/maps3d-server.properties")).stream().filter(l -> !l.startsWith("#")).toList());
        // The printed id lists are compared, so the order in which ids() yields them matters as
        // well as the set.
        assertEquals("[maps3d:request_map_3d, maps3d:rotate_framed_map, maps3d:update_framed_map_settings]",
                PayloadTypeRegistry.serverboundPlay().ids().toString());
        assertEquals("[maps3d:map_3d_data, maps3d:open_framed_map_settings, maps3d:sync_framed_map_settings]",
                PayloadTypeRegistry.clientboundPlay().ids().toString());
        assertEquals("key.maps3d.open_frame_settings", KeyMappingHelper.registered().get(0).getName());
    }

    private static boolean mergedFrom(Class<?> target, String mixin) {
        return Arrays.stream(target.getDeclaredMethods())
                .map(method -> method.getAnnotation(MixinMerged.class))
                .anyMatch(merged -> merged != null && merged.mixin().equals(mixin));
    }
}
