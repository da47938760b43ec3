/*
 * Reads the world allow-list once from the configuration and answers whether a world may be used;
 * with use_enabled_worlds false or missing, every world is allowed.
 */
package fr.quanevel.HeadDrop.config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

public class WorldConfig {
    private final boolean useEnabledWorlds;
    private final Set<String> enabledWorlds;

    public WorldConfig(FileConfiguration config) {
        this.useEnabledWorlds = config.getBoolean("use_enabled_worlds", false);
        this.enabledWorlds = new HashSet<>();

        List<String> worldNames = config.getStringList("enabled_worlds");
        for (String name : worldNames) {
            // Names are resolved at construction, so a world not loaded yet is warned about and
            // stays disabled until a new WorldConfig is built.
            World world = Bukkit.getWorld(name);
            if (world != null) {
                enabledWorlds.add(world.getName());
            } else {
                Bukkit.getLogger().warning("[HeadDrop] World not found : '" + name + "' Check if it's loaded");
            }
        }
    }

    public boolean isWorldEnabled(World world) {
        if (!useEnabledWorlds) {
            return true;
        }
        // With the flag on and an empty list, no world is enabled.
        return enabledWorlds.contains(world.getName());
    }

}
