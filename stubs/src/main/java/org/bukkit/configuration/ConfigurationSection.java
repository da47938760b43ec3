// Stand-in for the Minecraft server API (Bukkit): a section of a configuration, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Values given by addDefault (root only); get falls back to them. */
    protected ConfigurationSection defaults;

    private Object find(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection next)) return null;
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    /**
     * An empty path looks up the key "" here; Bukkit's get returns the section itself for an empty
     * path.
     */
    public Object get(String path) {
        Object value = find(path);
        // Only a section whose defaults field is set falls back; sections nested under the root
        // have none here, whereas Bukkit's nested sections still consult the root's defaults.
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public Object get(String path, Object def) {
        Object value = get(path);
        return value != null ? value : def;
    }

    /** Sets a value; null removes it; the sections on the path are made as needed. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection();
                section.map.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        if (value == null) section.map.remove(parts[parts.length - 1]);
        else section.map.put(parts[parts.length - 1], wrap(value));
    }

    private static Object wrap(Object value) {
        if (value instanceof ConfigurationSection s) value = s.toMap();
        if (value instanceof Map<?, ?> m) {
            ConfigurationSection section = new ConfigurationSection();
            m.forEach((k, v) -> section.map.put(String.valueOf(k), v == null ? null : wrap(v)));
            section.map.values().removeIf(Objects::isNull);
            return section;
        }
        return value instanceof List<?> l ? new ArrayList<>(l) : value;
    }

    /** The section as plain nested maps (what YAML writes). */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    /** The keys of this section; deep adds the paths of every nested section and value. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return find(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** The list's non-null elements as strings; empty when the value is not a list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Every non-null element is turned into a string here, maps and lists included; Bukkit
        // keeps only strings and primitive wrappers such as numbers and booleans.
        if (get(path) instanceof List<?> l) l.stream().filter(Objects::nonNull).forEach(v -> out.add(v.toString()));
        return out;
    }
}
