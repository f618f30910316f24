/*
 * Links item-frame render states to the block position of their frame for block entities whose
 * type is registered under the "fastitemframes" namespace. After the dispatcher extracts a block
 * entity render state, the hook looks up the type's registry id and reflectively reads a public
 * entityRenderState field from the state. If that nested state is a FramedMapRenderState, it is
 * given the block entity state's blockPos. The original state is returned unchanged in every case.
 */
package com.lanravex.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.lanravex.Maps3D;
import com.lanravex.map.FramedMapRenderState;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherMixin {

    // Per render-state class, the public "entityRenderState" field if it has one
    private static final Map<Class<?>, Optional<Field>> ENTITY_RENDER_STATE_FIELDS = new ConcurrentHashMap<>();
    /**
     * Set on the first matching extraction so the debug line below is written once rather than
     * every frame.
     */
    private static boolean maps3d$loggedFirstExtraction;

    @ModifyReturnValue(method = "tryExtractRenderState", at = @At("RETURN"))
    private static BlockEntityRenderState maps3d$tagFastItemFrameRenderState(BlockEntityRenderState state) {
        if (state == null || state.blockEntityType == null) {
            return state;
        }

        Identifier typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(state.blockEntityType);
        // Block entities from any other namespace pass through untouched.
        if (typeId == null || !"fastitemframes".equals(typeId.getNamespace())) {
            return state;
        }

        ItemFrameRenderState entityRenderState = readEntityRenderState(state);
        if (!maps3d$loggedFirstExtraction) {
            maps3d$loggedFirstExtraction = true;
            Maps3D.LOGGER.info("[fif-debug] first FIF block entity extraction: type={} entityRenderState={} stateClass={}", typeId, entityRenderState != null, state.getClass().getName());
        }
        // The instanceof test also handles a null result from the reflective read.
        if (entityRenderState instanceof FramedMapRenderState framedRenderState) {
            framedRenderState.maps3d$setFrameBlockPos(state.blockPos);
        }
        return state;
    }

    private static ItemFrameRenderState readEntityRenderState(BlockEntityRenderState state) {
        // computeIfAbsent caches Optional.empty for classes lacking the field, so a failed lookup
        // is not repeated per frame. getField only finds public fields, inherited ones included.
        Field field = ENTITY_RENDER_STATE_FIELDS.computeIfAbsent(state.getClass(), clazz -> {
            try {
                return Optional.of(clazz.getField("entityRenderState"));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Optional.empty();
            }
        }).orElse(null);
        if (field == null) {
            return null;
        }
        try {
            Object value = field.get(state);
            // A value of any other type, or null, yields null.
            return value instanceof ItemFrameRenderState itemFrameRenderState ? itemFrameRenderState : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
