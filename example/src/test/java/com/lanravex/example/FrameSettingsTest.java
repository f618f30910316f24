/*
 * Tests per-frame settings on entity item frames. It covers sneak-use and key opening of the
 * settings screen, the checks in handleUpdate and handleRotate, the server option that picks a new
 * frame's mode, and keeping and syncing the settings. framedMap stores the server's frame in the
 * shared field and returns the client's copy, so the two views can be compared through the
 * settings() text. update carries the frame's own id and current nonce, so tests vary only
 * rendering and start Y.
 */
package com.lanravex.example;

import static com.lanravex.example.Example.placeFrame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanravex.client.gui.FramedMapSettingsScreen;
import com.lanravex.map.FramedMapServer;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.map.Map3DServerConfig;

import java.nio.file.Files;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.Test;

/** Per-frame settings, set from the screen, checked and applied by the server, kept and synced. */
class FrameSettingsTest extends GameTest {
    private static final BlockPos POS = new BlockPos(0, 64, -3);
    private MinecraftServer server;
    private ItemFrame frame;

    private ItemFrame framedMap(String world) {
        server = world(world);
        frame = placeFrame(server.overworld(), POS, map());
        tickFor(minecraft, 2);
        // Two ticks let the client receive the frame before its copy is looked up by the same id.
        return (ItemFrame) minecraft.level.getEntity(frame.getId());
    }

    private ItemStack map() {
        return server.createMap(0, 0, 0, Level.OVERWORLD, false);
    }

    private long nonce() {
        return ((FramedMapSettings) frame).maps3d$getPlacementNonce();
    }

    private void update(boolean rendering3D, int startY) {
        FramedMapServer.handleUpdate(server.getPlayers().get(0), frame.getId(), Optional.empty(), nonce(), rendering3D, startY);
    }

    @Test
    void sneakUseOpensTheScreenAndTheServerAppliesAndSyncs() {
        ItemFrame clientFrame = framedMap("screen");
        long nonce = nonce();
        minecraft.player.setShiftKeyDown(true);
        minecraft.useEntity(clientFrame);
        tickFor(minecraft, 1);
        FramedMapSettingsScreen screen = (FramedMapSettingsScreen) minecraft.gui.screen();
        // A new frame starts in 3D at start Y 48.
        assertEquals(Boolean.TRUE, widget(screen, CycleButton.class).getValue());
        assertEquals(48, widget(screen, OptionInstance.SliderButton.class).option().get());
        assertEquals(0, frame.getRotation(), "sneak-use does not rotate");

        // Both changes made in the same tick are sent as one update: none after one tick, one
        // after four.
        widget(screen, CycleButton.class).onClick();
        widget(screen, OptionInstance.SliderButton.class).moveTo(80);
        tickFor(minecraft, 1);
        assertEquals(0, updatesSent(minecraft), "sent after a short delay");
        tickFor(minecraft, 3);
        assertEquals(1, updatesSent(minecraft), "one update for both changes");
        // The first 13 characters keep the mode and start Y and drop the nonce text.
        assertEquals("2D start Y 80", settings(frame).substring(0, 13));
        assertEquals(settings(frame), settings(clientFrame));

        // Rotating from the screen turns the frame and plays the rotate sound, while the nonce and
        // settings stay as they were.
        button(screen, "maps3d.frame_settings.rotate").onClick();
        tickFor(minecraft, 2);
        assertEquals(1, frame.getRotation());
        assertTrue(server.overworld().playedSounds().contains(SoundEvents.ITEM_FRAME_ROTATE_ITEM));
        assertEquals(nonce, nonce());
        assertEquals("2D start Y 80", settings(frame).substring(0, 13));

        // Without sneaking, use rotates from 1 to 2.
        minecraft.player.setShiftKeyDown(false);
        minecraft.useEntity(clientFrame);
        assertEquals(2, frame.getRotation(), "a plain use rotates as vanilla");
        frame.setItem(ItemStack.EMPTY, true);
        tickFor(minecraft, 2);
        assertNull(minecraft.gui.screen(), "the screen closes when its frame loses the map");
    }

    @Test
    void serverRefusesUpdatesThatFailItsChecks() {
        framedMap("refusals");
        ServerPlayer player = server.getPlayers().get(0);
        String before = settings(frame);
        // Each request up to the rotate is refused: a wrong nonce, a zero nonce, start Y -65 and
        // 257 outside -64 to 256, a spectator, a player over 8 blocks away (Z 5.6 against the
        // frame at Z -3), and a fixed frame for both update and rotate.
        FramedMapServer.handleUpdate(player, frame.getId(), Optional.empty(), nonce() + 1, false, 100);
        FramedMapServer.handleUpdate(player, frame.getId(), Optional.empty(), 0L, false, 100);
        update(false, -65);
        update(false, 257);
        player.setSpectator(true);
        update(false, 100);
        player.setSpectator(false);
        player.setPos(0.5, 64, 5.6);
        update(false, 100);
        player.setPos(0.5, 64, 0.5);
        frame.setFixed(true);
        update(false, 100);
        FramedMapServer.handleRotate(player, frame.getId(), Optional.empty(), nonce());
        frame.setFixed(false);
        assertEquals(before, settings(frame));
        assertEquals(0, frame.getRotation());
        // The range ends -64 and 256 themselves are accepted.
        update(false, -64);
        assertEquals("2D start Y -64", settings(frame).substring(0, 14));
        update(true, 256);
        assertEquals("3D start Y 256", settings(frame).substring(0, 14));
    }

    @Test
    void keyOpensTheScreenFromTheClientsCopy() {
        ItemFrame clientFrame = framedMap("key");
        // The server sets 2D at 70 and one tick syncs it, so the screen opened by key shows the
        // client's copy with those values.
        update(false, 70);
        tickFor(minecraft, 1);
        minecraft.hitResult = new EntityHitResult(clientFrame);
        KeyMapping.click(81); // GLFW's Q, the key's default binding
        tickFor(minecraft, 1);
        FramedMapSettingsScreen screen = (FramedMapSettingsScreen) minecraft.gui.screen();
        assertEquals(Boolean.FALSE, widget(screen, CycleButton.class).getValue());
        assertEquals(70, widget(screen, OptionInstance.SliderButton.class).option().get());
    }

    @Test
    void serverOptionSetsTheModeOfNewlyFramedMapsUnderEitherKey() throws Exception {
        framedMap("option");
        var config = gameDir.resolve("config/maps3d-server.properties");
        // Each case writes only its own lines, loads them and places a new frame: either key alone
        // sets 2D, and with both given defaultFramedMapsTo3D decides.
        String[][] cases = {{"defaultFramedMapsTo3D=false", "2D"}, {"default3D=false", "2D"},
                {"defaultFramedMapsTo3D=true\ndefault3D=false", "3D"}};
        for (String[] expected : cases) {
            Files.writeString(config, expected[0] + "\n");
            Map3DServerConfig.load();
            assertEquals(expected[1], settings(placeFrame(server.overworld(), new BlockPos(4, 64, -3), map())).substring(0, 2),
                    expected[0]);
        }
    }

    @Test
    void settingsAndNonceAreKeptWithTheWorldAndANewMapResetsThem() {
        framedMap("kept");
        update(false, 90);
        String kept = settings(frame);
        ItemFrame empty = placeFrame(server.overworld(), new BlockPos(3, 64, -3), ItemStack.EMPTY);
        // A frame placed empty has no nonce.
        assertTrue(settings(empty).endsWith("no nonce"));
        minecraft.disconnect();

        // Loading the world again by name restores the saved settings and nonces.
        server = world("kept");
        frame = frameAt(server.overworld(), POS);
        assertEquals(kept, settings(frame));
        assertTrue(settings(frameAt(server.overworld(), new BlockPos(3, 64, -3))).endsWith("no nonce"));
        long nonce = nonce();
        // Putting a new map in the frame gives a new nonce and resets it to 3D at start Y 48.
        frame.setItem(map(), true);
        assertNotEquals(nonce, nonce());
        assertEquals("3D start Y 48", settings(frame).substring(0, 13));
    }

    @Test
    void clientReceivesSettingsOnJoinAndWhenItStartsTracking() {
        framedMap("sync");
        // After rejoining, the client's copy matches on join; a frame placed and changed later
        // matches once the client tracks it.
        update(false, 75);
        minecraft.disconnect();
        server = world("sync");
        frame = frameAt(server.overworld(), POS);
        tickFor(minecraft, 2);
        assertEquals(settings(frame), settings(minecraft.level.getEntity(frame.getId())), "on join");

        frame = placeFrame(server.overworld(), new BlockPos(6, 64, -3), map());
        update(false, 66);
        tickFor(minecraft, 2);
        assertEquals(settings(frame), settings(minecraft.level.getEntity(frame.getId())), "when tracking starts");
    }
}
