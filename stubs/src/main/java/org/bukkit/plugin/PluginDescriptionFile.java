// Stand-in for the Minecraft server API (Bukkit): a plug-in's plugin.yml (name, version, main, commands, permissions).
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Keeps the parsed plugin.yml map and reads each field from it on every call.
 */
public final class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        // Bukkit throws InvalidDescriptionException for a bad plugin.yml. This stub throws
        // IllegalArgumentException and only checks that name, version and main are present.
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        yaml = map;
        for (String key : new String[] {"name", "version", "main"}) {
            if (yaml.get(key) == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        }
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    /** command name to its keys (usage, description, aliases, permission). */
    public Map<String, Map<String, Object>> getCommands() {
        return sections("commands");
    }

    /** permission name to its keys (default, description). */
    public Map<String, Map<String, Object>> getPermissions() {
        // Bukkit returns a list of Permission objects here. This stub gives each permission's raw
        // keys instead.
        return sections("permissions");
    }

    private Map<String, Map<String, Object>> sections(String key) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> all) {
            all.forEach((name, value) -> {
                Map<String, Object> section = new LinkedHashMap<>();
                if (value instanceof Map<?, ?> m) m.forEach((k, v) -> section.put(String.valueOf(k), v));
                result.put(String.valueOf(name), section);
            });
        }
        return result;
    }
}
