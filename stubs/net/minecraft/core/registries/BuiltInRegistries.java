// Stand-in for Minecraft's BuiltInRegistries: the registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>();

    private BuiltInRegistries() {
    }
}
