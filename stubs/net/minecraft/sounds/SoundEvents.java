// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent ITEM_FRAME_ROTATE_ITEM =
            new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "entity.item_frame.rotate_item"));

    private SoundEvents() {
    }
}
