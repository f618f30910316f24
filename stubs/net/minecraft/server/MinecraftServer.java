// Stand-in for Minecraft's MinecraftServer: levels, players and vanilla maps of one world folder, ticked by calls;
// saving writes the maps, the item frames (through their own save) and the dirty saved data into the world folder.
package net.minecraft.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    /**
     * Maps are kept in one table keyed by number and saved to a single maps.dat file; Minecraft
     * keeps each map as its own saved data file in the data folder.
     */
    private final Map<Integer, MapItemSavedData> maps = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final DimensionDataStorage dataStorage;
    private int tickCount;
    private boolean stopped;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"));
        readMaps();
    }

    private Path mapsFile() {
        return worldFolder.resolve("data").resolve("maps.dat");
    }

    private void readMaps() {
        if (!Files.isRegularFile(mapsFile())) return;
        try (DataInputStream input = new DataInputStream(Files.newInputStream(mapsFile()))) {
            for (int count = input.readInt(); count > 0; count--) {
                int id = input.readInt();
                MapItemSavedData data = new MapItemSavedData(input.readInt(), input.readInt(), input.readByte(),
                        ResourceKey.create(Identifier.parse(input.readUTF())), input.readBoolean());
                input.readFully(data.colors);
                maps.put(id, data);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read the maps of " + worldFolder, exception);
        }
    }

    private void writeMaps() {
        try {
            Files.createDirectories(mapsFile().getParent());
            try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(mapsFile()))) {
                output.writeInt(maps.size());
                for (Map.Entry<Integer, MapItemSavedData> entry : maps.entrySet()) {
                    MapItemSavedData data = entry.getValue();
                    output.writeInt(entry.getKey());
                    output.writeInt(data.centerX);
                    output.writeInt(data.centerZ);
                    output.writeByte(data.scale);
                    output.writeUTF(data.dimension.location().toString());
                    output.writeBoolean(data.locked);
                    output.write(data.colors);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot write the maps of " + worldFolder, exception);
        }
    }

    public ServerLevel addLevel(ResourceKey<Level> dimension, int minY, int height) {
        ServerLevel level = new ServerLevel(this, dimension, minY, height);
        levels.put(dimension, level);
        return level;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public int getTickCount() {
        return tickCount;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
    }

    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id.id());
    }

    /** A new filled map of the given centre, scale and dimension. */
    public ItemStack createMap(int centerX, int centerZ, int scale, ResourceKey<Level> dimension, boolean locked) {
        // The new id starts at the number of maps and counts up past any taken one, while
        // Minecraft hands out ids from a stored counter of the last one used.
        int id = maps.size();
        while (maps.containsKey(id)) id++;
        maps.put(id, new MapItemSavedData(centerX, centerZ, (byte) scale, dimension, locked));
        return mapStack(id);
    }

    /** A filled map stack of an existing map. */
    public ItemStack mapStack(int id) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        stack.set(DataComponents.MAP_ID, new MapId(id));
        return stack;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void schedule(TickTask task) {
        tasks.add(task);
    }

    /** One tick: queued work, the items players carry, then the end-of-tick event. */
    public void tick() {
        tickCount++;
        for (int pending = tasks.size(); pending > 0; pending--) {
            tasks.poll().run();
        }
        for (ServerLevel level : levels.values()) level.tickTime();
        // Only map items in equipment slots get inventoryTick here, and levels only advance their
        // time; Minecraft ticks whole levels, their entities and every inventory slot of each
        // player.
        for (ServerPlayer player : List.copyOf(players)) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = player.getItemBySlot(slot);
                if (!stack.isEmpty() && stack.getItem() instanceof MapItem map) {
                    map.inventoryTick(stack, player.level(), player, slot);
                }
            }
        }
        // Only the end-of-tick event fires here, while with Fabric a real server also fires
        // START_SERVER_TICK at the start of each tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    private Path entitiesFile() {
        return worldFolder.resolve("data").resolve("entities.dat");
    }

    /** Reads the item frames saved with the world into their levels, through the frame's own load. */
    protected void loadEntities() {
        if (!Files.isRegularFile(entitiesFile())) return;
        try (DataInputStream input = new DataInputStream(Files.newInputStream(entitiesFile()))) {
            for (int count = input.readInt(); count > 0; count--) {
                ServerLevel level = levels.get(ResourceKey.create(Identifier.parse(input.readUTF())));
                ItemFrame frame = new ItemFrame(level);
                frame.setPos(input.readDouble(), input.readDouble(), input.readDouble());
                CompoundTag tag = new CompoundTag();
                for (int keys = input.readInt(); keys > 0; keys--) {
                    String key = input.readUTF();
                    tag.put(key, new NumericTag(input.readLong()));
                }
                level.addFreshEntity(frame);
                frame.readAdditionalSaveData(new ValueInput(tag));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read the entities of " + worldFolder, exception);
        }
    }

    private void writeEntities() {
        List<ItemFrame> frames = new ArrayList<>();
        for (ServerLevel level : levels.values()) {
            level.entities().stream().filter(e -> e instanceof ItemFrame && !e.isRemoved()).forEach(e -> frames.add((ItemFrame) e));
        }
        try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(entitiesFile()))) {
            output.writeInt(frames.size());
            for (ItemFrame frame : frames) {
                output.writeUTF(frame.level().dimension().location().toString());
                output.writeDouble(frame.getX());
                output.writeDouble(frame.getY());
                output.writeDouble(frame.getZ());
                CompoundTag tag = new CompoundTag();
                frame.addAdditionalSaveData(new ValueOutput(tag));
                output.writeInt(tag.keySet().size());
                for (String key : tag.keySet()) {
                    output.writeUTF(key);
                    output.writeLong(((NumericTag) tag.get(key)).longValue());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot write the entities of " + worldFolder, exception);
        }
    }

    /**
     * Saving writes flat files in this stub's own layout, while Minecraft saves chunks, entities
     * and player data in region and NBT files.
     */
    public void saveAll() {
        writeMaps();
        writeEntities();
        dataStorage.saveAll();
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        saveAll();
        // Only SERVER_STOPPED fires here, while with Fabric a real server fires SERVER_STOPPING
        // first.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
