/*
 * Mod entry point shared by both sides. On load it reads the server config, then starts the 3D map
 * server, starts the framed map server and registers the common packets, in that order. `id`
 * builds identifiers in the `maps3d` namespace.
 */
package com.lanravex;

import com.lanravex.map.FramedMapServer;
import com.lanravex.map.Map3DServer;
import com.lanravex.map.Map3DServerConfig;
import com.lanravex.network.Map3DPackets;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Maps3D implements ModInitializer {
    public static final String MOD_ID = "maps3d";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        Map3DServerConfig.load();
        Map3DServer.init();
        FramedMapServer.init();
        Map3DPackets.registerCommon();
        LOGGER.info("3D Maps (Fabric 26.1) initialized.");
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
