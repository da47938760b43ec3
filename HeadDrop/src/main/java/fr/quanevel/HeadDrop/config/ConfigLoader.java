package fr.quanevel.HeadDrop.config;

import fr.quanevel.HeadDrop.utils.TextFormatter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Utility for loading configuration values with fallback defaults.
 * Provides type-safe access to FileConfiguration values and detects config modifications.
 */
public class ConfigLoader {
    
    private final FileConfiguration config;
    /**
     * This is computed once, in the constructor. Later changes to the config do not update it.
     */
    private final boolean modified;
    
    /**
     * Creates a new ConfigLoader and detects if the config has been modified.
     * 
     * @param config The FileConfiguration to load from
     * @param plugin The JavaPlugin instance to load default config from
     */
    public ConfigLoader(FileConfiguration config, JavaPlugin plugin) {
        this.config = config;
        this.modified = detectConfigModifications(plugin);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return config.getBoolean(path, defaultValue);
    }

    public int getInt(String path, int defaultValue) {
        return config.getInt(path, defaultValue);
    }

    public double getDouble(String path, double defaultValue) {
        return config.getDouble(path, defaultValue);
    }

    public String getString(String path, String defaultValue) {
        return config.getString(path, defaultValue);
    }

    /**
     * Returns a string with its color codes translated by {@link TextFormatter#colorize}.
     * 
     * @param path Configuration path
     * @param defaultValue Default value if path is not set
     * @return Colored string
     */
    public String getColoredString(String path, String defaultValue) {
        // When the path is unset, the default is what gets colorized, so a null default passes
        // null to colorize.
        String value = config.getString(path, defaultValue);
        return TextFormatter.colorize(value);
    }

    /**
     * Returns a list of strings from the config.
     * 
     * @param path Configuration path
     * @return List of strings, or empty list if not found
     */
    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    /**
     * Returns a list of strings with their color codes translated.
     * 
     * @param path Configuration path
     * @return List of colored strings, or empty list if not found
     */
    public List<String> getColoredStringList(String path) {
        // A scalar value is accepted as a one-element list. An unset path or an empty string gives
        // an empty list, never null.
        if (config.isList(path)) {
            return config.getStringList(path).stream()
                    .map(TextFormatter::colorize)
                    .collect(Collectors.toList());
        } else {
            // If it's a single string, wrap it in a list
            String singleValue = config.getString(path, "");
            List<String> result = new ArrayList<>();
            if (!singleValue.isEmpty()) {
                result.add(TextFormatter.colorize(singleValue));
            }
            return result;
        }
    }

    /**
     * Returns a duration from the config.
     * Supports special value "infinite" which returns -1.
     * 
     * @param path Configuration path
     * @param defaultValue Default value
     * @return Duration, or -1 for infinite
     */
    public int getDuration(String path, int defaultValue) {
        // The default is turned into a string so that an unset path parses back to defaultValue.
        // For example, "30" gives 30, "Infinite" gives -1, and "10s" or "1.5" gives defaultValue.
        // A literal -1 is indistinguishable from "infinite".
        String value = config.getString(path, String.valueOf(defaultValue));
        if ("infinite".equalsIgnoreCase(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns whether the config has been modified from the default config.yml.
     * 
     * @return true if the config differs from default, false otherwise
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Gets a boolean from a nested section.
     * 
     * @param section Section name
     * @param key Key within the section
     * @param defaultValue Default value if not set
     * @return The boolean value
     */
    public boolean getNestedBoolean(String section, String key, boolean defaultValue) {
        // The key is joined with ".", so this relies on the configuration's default path
        // separator. For example, ("drops", "chance") reads "drops.chance".
        return config.getBoolean(section + "." + key, defaultValue);
    }

    /**
     * Gets an int from a nested section.
     * 
     * @param section Section name
     * @param key Key within the section
     * @param defaultValue Default value if not set
     * @return The int value
     */
    public int getNestedInt(String section, String key, int defaultValue) {
        return config.getInt(section + "." + key, defaultValue);
    }

    /**
     * Gets a double from a nested section.
     * 
     * @param section Section name
     * @param key Key within the section
     * @param defaultValue Default value if not set
     * @return The double value
     */
    public double getNestedDouble(String section, String key, double defaultValue) {
        return config.getDouble(section + "." + key, defaultValue);
    }

    /**
     * Gets a string from a nested section.
     * 
     * @param section Section name
     * @param key Key within the section
     * @param defaultValue Default value if not set
     * @return The string value
     */
    public String getNestedString(String section, String key, String defaultValue) {
        return config.getString(section + "." + key, defaultValue);
    }

    /**
     * Gets a colored string from a nested section.
     * 
     * @param section Section name
     * @param key Key within the section
     * @param defaultValue Default value if not set
     * @return The colored string
     */
    public String getNestedColoredString(String section, String key, String defaultValue) {
        return getColoredString(section + "." + key, defaultValue);
    }

    /**
     * Gets a colored string list from a nested section.
     * 
     * @param section Section name
     * @param key Key within the section
     * @return The colored string list
     */
    public List<String> getNestedColoredStringList(String section, String key) {
        return getColoredStringList(section + "." + key);
    }

    /**
     * Gets a duration from a nested section.
     * 
     * @param section Section name
     * @param key Key within the section
     * @param defaultValue Default value
     * @return Duration, or -1 for infinite
     */
    public int getNestedDuration(String section, String key, int defaultValue) {
        return getDuration(section + "." + key, defaultValue);
    }

    /**
     * Gets a string list from a nested section.
     * 
     * @param section Section name
     * @param key Key within the section
     * @return The string list
     */
    public List<String> getNestedStringList(String section, String key) {
        return getStringList(section + "." + key);
    }

    /**
     * Detects if the current config.yml has been modified from the default config.yml.
     * 
     * @param plugin The JavaPlugin instance to load default config from
     * @return true if the config differs from default, false otherwise
     */
    private boolean detectConfigModifications(JavaPlugin plugin) {
        // Without a plugin there is nothing to compare against, so the config is reported as
        // unmodified.
        if (plugin == null) {
            return false;
        }

        try {
            // Get the default configuration from the plugin resource
            FileConfiguration defaultConfig = loadDefaultConfig(plugin);
            if (defaultConfig == null) {
                return false;
            }

            // Compare all keys in the current config with default config
            for (String path : defaultConfig.getKeys(true)) {
                // Skip sections (we only compare leaf values)
                if (defaultConfig.isConfigurationSection(path)) {
                    continue;
                }

                // A leaf missing from the current config reads as null, so it differs from a
                // non-null default and counts as modified.
                Object currentValue = config.get(path);
                Object defaultValue = defaultConfig.get(path);

                // If values differ, config has been modified
                if (!areValuesEqual(currentValue, defaultValue)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            // If we can't compare, assume not modified
            plugin.getLogger().warning(
                    "Could not compare config.yml against bundled defaults: " + e.getMessage());
            return false;
        }
    }

    /**
     * Loads the default config from the plugin resource.
     */
    private FileConfiguration loadDefaultConfig(JavaPlugin plugin) {
        try {
            // A missing resource and any read or parse exception both yield null. The caller then
            // reports the config as unmodified.
            try (InputStream defaultConfigStream = plugin.getResource("config.yml")) {
                if (defaultConfigStream == null) {
                    return null;
                }
                try (InputStreamReader reader = new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8)) {
                    return YamlConfiguration.loadConfiguration(reader);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares two values, handling null and type differences.
     */
    private boolean areValuesEqual(Object value1, Object value2) {
        // Two nulls are equal, and exactly one null is a difference.
        if (value1 == null && value2 == null) {
            return true;
        }
        if (value1 == null || value2 == null) {
            return false;
        }
        
        // Handle lists
        if (value1 instanceof List && value2 instanceof List) {
            List<?> list1 = (List<?>) value1;
            List<?> list2 = (List<?>) value2;
            if (list1.size() != list2.size()) {
                return false;
            }
            for (int i = 0; i < list1.size(); i++) {
                if (!areValuesEqual(list1.get(i), list2.get(i))) {
                    return false;
                }
            }
            return true;
        }
        
        // Compare other types
        return value1.equals(value2);
    }
}
