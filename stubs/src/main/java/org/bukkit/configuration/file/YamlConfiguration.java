// Stand-in for the Minecraft server API (Bukkit): a configuration read from and saved to YAML (block style).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults() && defaults != null) {
            for (String path : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(path) && !isSet(path)) set(path, defaults.get(path));
            }
        }
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            out.append('\n');
        }
        if (!map.isEmpty()) {
            DumperOptions dump = new DumperOptions();
            dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            dump.setIndent(2);
            dump.setSplitLines(false);
            out.append(new Yaml(dump).dump(toMap()));
        }
        return out.toString();
    }

    public void loadFromString(String text) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        map.clear();
        if (loaded == null) return;
        // Bukkit reports a malformed document with the checked InvalidConfigurationException; this
        // stub throws IllegalArgumentException instead, which loadConfiguration catches as a
        // RuntimeException.
        if (!(loaded instanceof Map<?, ?> m)) throw new IllegalArgumentException("Top level is not a map");
        m.forEach((k, v) -> set(String.valueOf(k), v));
    }

    /** The file's configuration; empty when the file is missing or cannot be read (which is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
