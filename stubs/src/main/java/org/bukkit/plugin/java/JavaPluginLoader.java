// Stand-in for the Minecraft server API (Bukkit): makes a plug-in from its plugin.yml, enables and disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Works through static methods on a given ClassLoader, where Bukkit's loader is an instance that
 * reads a jar file. It also registers the commands from plugin.yml when the plug-in is loaded.
 */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** Reads plugin.yml from the loader, makes the main class, registers its commands and calls onLoad. */
    public static JavaPlugin load(Server server, ClassLoader loader, File pluginsFolder) throws Exception {
        URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (url == null) throw new IllegalArgumentException("No plugin.yml found by " + loader);
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        Class<?> main = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(main)) throw new IllegalArgumentException(main + " does not extend JavaPlugin");
        JavaPlugin plugin;
        JavaPlugin.STAGED.set(new JavaPlugin.Init(server, description, new File(pluginsFolder, description.getName()), loader));
        try {
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            JavaPlugin.STAGED.remove();
        }
        description.getCommands().forEach((name, c) -> server.registerCommand(new PluginCommand(name,
                String.valueOf(c.getOrDefault("description", "")), String.valueOf(c.getOrDefault("usage", "")),
                c.get("aliases") instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                        : c.get("aliases") == null ? List.of() : List.of(String.valueOf(c.get("aliases"))),
                c.get("permission") == null ? null : String.valueOf(c.get("permission")), plugin)));
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    /** Calls onEnable; if it fails, the error is logged and the plug-in disabled, as a server does. */
    public static void enable(JavaPlugin plugin) {
        if (plugin.enabled) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        plugin.enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            Bukkit.getPluginManager().disablePlugin(plugin);
        }
    }

    public static void disable(JavaPlugin plugin) {
        if (!plugin.enabled) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        plugin.enabled = false;
    }
}
