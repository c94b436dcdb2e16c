package com.examples;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The saved colours, name to hex as entered, in the order added. They are kept in
 * config/windowsclient-colors.json under the game's directory and written on every change.
 */
@Environment(EnvType.CLIENT)
public class ColorConfig {
    private static final Path CONFIG_FILE = Path.of("config", "windowsclient-colors.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    final Map<String, String> savedColors = new LinkedHashMap<>();

    /**
     * Never throws: no file means no colours, and a file that cannot be read or parsed is reported
     * to ErrorHandler and gives no colours.
     */
    static ColorConfig load() {
        ColorConfig config = new ColorConfig();
        if (Files.exists(CONFIG_FILE)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
                Map<String, String> colors = GSON.fromJson(reader, new TypeToken<LinkedHashMap<String, String>>() {}.getType());
                if (colors != null) {
                    config.savedColors.putAll(colors);
                }
            } catch (IOException | RuntimeException e) {
                ErrorHandler.handleError("Could not read saved colors from " + CONFIG_FILE.toAbsolutePath(), e);
            }
        }
        return config;
    }

    void addColor(String name, String hex) {
        savedColors.put(name, hex);
        save();
    }

    void removeColor(String name) {
        savedColors.remove(name);
        save();
    }

    private void save() {
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            Files.writeString(CONFIG_FILE, GSON.toJson(savedColors));
        } catch (IOException e) {
            ErrorHandler.handleError("Could not save colors to " + CONFIG_FILE.toAbsolutePath(), e);
        }
    }
}
