// Stand-in for Fabric Loader's launch: points the config directory into the game folder and calls every
// "main" entry point, then every "client" one, as the loader does when the client starts.
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.ModMetadata;

public final class FabricLauncher {
    private static final List<String> CALLED = new ArrayList<>();

    private FabricLauncher() {
    }

    /** "kind class" for each entry point called. */
    public static synchronized List<String> calledEntrypoints() {
        return List.copyOf(CALLED);
    }

    /** Calls the entry points, once per JVM. */
    public static synchronized void launch(Path gameDir) {
        if (!CALLED.isEmpty()) {
            throw new IllegalStateException("The mods were already started in this JVM");
        }
        FabricLoader.getInstance().setGameDir(gameDir);
        List<ModMetadata> mods = ModMetadata.readAll();
        for (ModMetadata mod : mods) {
            for (String name : mod.entrypoints().getOrDefault("main", List.of())) {
                ((ModInitializer) instantiate(name)).onInitialize();
                CALLED.add("main " + name);
            }
        }
        for (ModMetadata mod : mods) {
            for (String name : mod.entrypoints().getOrDefault("client", List.of())) {
                ((ClientModInitializer) instantiate(name)).onInitializeClient();
                CALLED.add("client " + name);
            }
        }
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create entry point " + className, exception);
        }
    }
}
