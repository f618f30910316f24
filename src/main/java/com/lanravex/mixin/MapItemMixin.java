/*
 * Feeds hand-held maps on the server into the 3D capture: after the vanilla inventory tick for a
 * map item, the map's id and its saved data are passed to Map3DServer.capture.
 */
package com.lanravex.mixin;

import com.lanravex.map.Map3DServer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MapItem.class)
public abstract class MapItemMixin {
    @Inject(method = "inventoryTick", at = @At("TAIL"))
    private void maps3d$captureVolume(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot,
                                      CallbackInfo ci) {
        // Only hand slots capture; a null slot, an armor slot or a body slot returns early.
        if (slot == null || slot.getType() != EquipmentSlot.Type.HAND) return;
        final MapId mapId = stack.get(DataComponents.MAP_ID);
        final MapItemSavedData vanillaData = MapItem.getSavedData(stack, level);
        // Stacks without a map id, or whose saved data cannot be found, are skipped, so capture
        // always gets both values.
        if (mapId == null || vanillaData == null) return;
        Map3DServer.capture(level, mapId.id(), vanillaData);
    }
}
