/*
 * Gives every item frame a set of map display settings (a 3D rendering flag, a start Y and a
 * placement nonce), stored on the entity and exposed through FramedMapSettings. When the frame's
 * item changes, the server resets the settings to defaults and draws a fresh nonce if the new item
 * is a map, and FramedMapServer.syncSettings then pushes them out. The client only clears its
 * nonce when the map leaves. Settings are written to and read from save data only while a map is
 * framed, and a zero nonce means the frame has no placement and cannot be configured.
 */
package com.lanravex.mixin;

import com.lanravex.map.FramedMapServer;
import com.lanravex.map.FramedMapSettings;
import com.lanravex.map.Map3DServerConfig;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemFrame.class)
public abstract class ItemFrameMixin implements FramedMapSettings {
    @Unique
    private static final String MAPS3D_RENDERING_3D_KEY = "maps3d:Rendering3D";
    @Unique
    private static final String MAPS3D_START_Y_KEY = "maps3d:StartY";
    @Unique
    private static final String MAPS3D_PLACEMENT_NONCE_KEY = "maps3d:PlacementNonce";

    /**
     * Starts from the server-wide default, the same value restored on an item change and on a load
     * without a saved flag.
     */
    @Unique
    private boolean maps3d$rendering3D = Map3DServerConfig.isDefault3D();
    @Unique
    private int maps3d$startY = DEFAULT_START_Y;
    /**
     * Zero is reserved to mean no map placement, and maps3d$newPlacementNonce never returns it.
     */
    @Unique
    private long maps3d$placementNonce = 0L;

    @Shadow
    private boolean fixed; // fixed frames are not configurable

    @Inject(method = "setItem(Lnet/minecraft/world/item/ItemStack;Z)V", at = @At("HEAD"))
    private void maps3d$resetSettingsForChangedItem(ItemStack stack, boolean updateNeighbours, CallbackInfo ci) {
        final ItemFrame frame = (ItemFrame) (Object) this;
        final boolean hasMap = !stack.isEmpty() && stack.has(DataComponents.MAP_ID);
        // The client never creates a nonce; it only drops it when the map leaves, so
        // maps3d$isConfigurable turns false at once.
        if (frame.level().isClientSide()) {
            if (!hasMap)
                maps3d$placementNonce = 0L;

            return;
        }

        // Runs on every server-side setItem, so even setting the same map again yields defaults
        // and a new nonce, which tells one placement apart from the next.
        maps3d$rendering3D = Map3DServerConfig.isDefault3D();
        maps3d$startY = DEFAULT_START_Y;
        maps3d$placementNonce = hasMap ? maps3d$newPlacementNonce() : 0L;
    }

    @Inject(method = "setItem(Lnet/minecraft/world/item/ItemStack;Z)V", at = @At("TAIL"))
    private void maps3d$syncOnSetItem(ItemStack stack, boolean updateNeighbours, CallbackInfo ci) {
        // Runs after the item and the HEAD reset are in place, so the synced settings match the
        // new item; there is no side check here.
        FramedMapServer.syncSettings((ItemFrame) (Object) this);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void maps3d$saveSettings(ValueOutput output, CallbackInfo ci) {
        final ItemFrame frame = (ItemFrame) (Object) this;
        // Settings are only persisted while the frame holds a map.
        if (frame.getItem().isEmpty() || !frame.getItem().has(DataComponents.MAP_ID)) return;
        output.putBoolean(MAPS3D_RENDERING_3D_KEY, maps3d$rendering3D);
        output.putInt(MAPS3D_START_Y_KEY, maps3d$getStartY());
        output.putLong(MAPS3D_PLACEMENT_NONCE_KEY, maps3d$getPlacementNonce());
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void maps3d$loadSettings(ValueInput input, CallbackInfo ci) {
        final ItemFrame frame = (ItemFrame) (Object) this;
        if (frame.getItem().isEmpty() || !frame.getItem().has(DataComponents.MAP_ID)) {
            // No map: reset to defaults.
            maps3d$setRendering3D(Map3DServerConfig.isDefault3D());
            maps3d$setStartY(DEFAULT_START_Y);
            maps3d$placementNonce = 0L;
            return;
        }

        // Restore saved settings if present, otherwise apply the defaults; the server assigns a nonce when none is saved.
        maps3d$setRendering3D(input.getBooleanOr(MAPS3D_RENDERING_3D_KEY, Map3DServerConfig.isDefault3D()));
        // Loading goes through the setters, so a saved start Y outside the allowed range is
        // clamped.
        maps3d$setStartY(input.getIntOr(MAPS3D_START_Y_KEY, DEFAULT_START_Y));
        // The fallback is the current nonce, so a frame that already had one keeps it when the key
        // is absent; only when both are zero does the server draw a new one, while the client
        // stays at zero.
        final long savedNonce = input.getLongOr(MAPS3D_PLACEMENT_NONCE_KEY, maps3d$placementNonce);
        maps3d$placementNonce = savedNonce != 0L ? savedNonce
                : (frame.level().isClientSide() ? 0L : maps3d$newPlacementNonce());
    }

    @Unique
    private static long maps3d$newPlacementNonce() {
        long nonce;
        // Draws again on zero because zero marks an unset nonce; the chance of a second draw is 1
        // in 2^64.
        while ((nonce = ThreadLocalRandom.current().nextLong()) == 0L) {
        }
        return nonce;
    }

    @Override
    public boolean maps3d$isRendering3D() {
        return maps3d$rendering3D;
    }

    @Override
    public int maps3d$getStartY() {
        return maps3d$startY;
    }

    @Override
    public long maps3d$getPlacementNonce() {
        return maps3d$placementNonce;
    }

    @Override
    public boolean maps3d$isConfigurable() {
        final ItemFrame frame = (ItemFrame) (Object) this;
        // All five conditions must hold; for example, a fixed frame holding a map with nonce 42 is
        // still not configurable.
        return !fixed && !frame.isRemoved() && !frame.getItem().isEmpty()
                && frame.getItem().has(DataComponents.MAP_ID) && maps3d$placementNonce != 0L;
    }

    @Override
    public void maps3d$setRendering3D(boolean value) {
        maps3d$rendering3D = value;
    }

    @Override
    public void maps3d$setStartY(int value) {
        // For example, a value below MIN_START_Y is stored as MIN_START_Y.
        maps3d$startY = Mth.clamp(value, MIN_START_Y, MAX_START_Y);
    }

    @Override
    public void maps3d$setPlacementNonce(long value) {
        // Unlike the HEAD reset, this stores the value as given, including zero, which makes the
        // frame unconfigurable.
        maps3d$placementNonce = value;
    }
}
