// Stand-in for Minecraft's MapItem: a filled map; while carried in its dimension it explores the loaded
// columns around its holder, colouring each by its top block, one sixteenth of the columns a tick, as the plain
// vanilla map does.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public static MapItemSavedData getSavedData(MapId id, Level level) {
        return id == null ? null : level.getMapData(id);
    }

    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        return getSavedData(stack.get(DataComponents.MAP_ID), level);
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        MapItemSavedData data = getSavedData(stack, level);
        // Explores from any inventory slot and for any holder; Minecraft explores only when the
        // map is held in a hand.
        if (data != null && !data.locked && level.dimension().equals(data.dimension)) {
            explore(level, entity, data);
        }
    }

    private static void explore(ServerLevel level, Entity holder, MapItemSavedData data) {
        int scale = 1 << data.scale;
        int holderX = (int) Math.floor((holder.getX() - data.centerX) / scale) + 64;
        int holderZ = (int) Math.floor((holder.getZ() - data.centerZ) / scale) + 64;
        int radius = 128 / scale;
        for (int mapX = Math.max(0, holderX - radius); mapX < Math.min(128, holderX + radius); mapX++) {
            if ((mapX & 15) != (level.getGameTime() & 15)) continue;
            for (int mapZ = Math.max(0, holderZ - radius); mapZ < Math.min(128, holderZ + radius); mapZ++) {
                int dx = mapX - holderX;
                int dz = mapZ - holderZ;
                if (dx * dx + dz * dz > radius * radius) continue;
                int x = (Math.floorDiv(data.centerX, scale) + mapX - 64) * scale;
                int z = (Math.floorDiv(data.centerZ, scale) + mapZ - 64) * scale;
                if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue;
                // Every column gets normal brightness; Minecraft shades by the height change from
                // the north neighbour and by water depth.
                data.colors[mapX + mapZ * 128] = (byte) (topColor(level, x, z).id * 4 + MapColor.Brightness.NORMAL.id);
            }
        }
    }

    private static MapColor topColor(ServerLevel level, int x, int z) {
        LevelChunkSection[] sections = level.getChunkSource().getChunkNow(x >> 4, z >> 4).getSections();
        for (int section = sections.length - 1; section >= 0; section--) {
            if (sections[section].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--) {
                BlockPos pos = new BlockPos(x, level.getMinY() + section * 16 + y, z);
                MapColor color = sections[section].getBlockState(x & 15, y, z & 15).getMapColor(level, pos);
                if (color != MapColor.NONE) return color;
            }
        }
        return MapColor.NONE;
    }
}
