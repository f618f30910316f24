// Stand-in for Minecraft's client main: makes the client for a game folder, with the mods started by the
// Fabric Loader stand-in as the client comes up.
package net.minecraft.client.main;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.FabricLauncher;
import net.minecraft.client.Minecraft;

public final class Main {
    private Main() {
    }

    public static Minecraft start(Path gameDir) {
        Minecraft minecraft = new Minecraft(gameDir);
        FabricLauncher.launch(gameDir);
        return minecraft;
    }
}
