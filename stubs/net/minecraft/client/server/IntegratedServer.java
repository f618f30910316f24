// Stand-in for Minecraft's IntegratedServer: the single-player server of a world folder, with an overworld
// (Y -64 to 319) and a nether (Y 0 to 255), and the entities saved with it.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder) {
        super(worldFolder);
        addLevel(Level.OVERWORLD, -64, 384);
        addLevel(Level.NETHER, 0, 256);
        loadEntities();
    }
}
