// Stand-in for Fabric Loader's mod metadata: each fabric.mod.json on the class path, its entry points and mixin configs.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public record ModMetadata(String id, Map<String, List<String>> entrypoints, List<String> mixinConfigs) {
    public static List<ModMetadata> readAll() {
        List<ModMetadata> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(parse(JsonParser.parseReader(reader).getAsJsonObject()));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return mods;
    }

    private static ModMetadata parse(JsonObject json) {
        Map<String, List<String>> entrypoints = new TreeMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                entrypoints.put(entry.getKey(), strings(entry.getValue().getAsJsonArray()));
            }
        }
        List<String> mixins = json.has("mixins") ? strings(json.getAsJsonArray("mixins")) : List.of();
        return new ModMetadata(json.get("id").getAsString(), entrypoints, mixins);
    }

    /**
     * Each element must be a string here; fabric.mod.json also allows object forms for entry
     * points and mixin configs, which getAsString rejects.
     */
    private static List<String> strings(JsonArray array) {
        List<String> values = new ArrayList<>();
        array.forEach(element -> values.add(element.getAsString()));
        return values;
    }
}
