package com.lanravex.example;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts the game with the mod once for a test class, as the example does; each test plays in its own world. */
abstract class GameTest {
    @TempDir
    static Path gameDir;
    static Minecraft minecraft;

    @BeforeAll
    static void startGame() {
        minecraft = Main.start(gameDir);
    }

    @AfterEach
    void leaveWorld() {
        minecraft.disconnect();
    }

    static MinecraftServer world(String name) {
        return minecraft.startWorld(name);
    }
}
