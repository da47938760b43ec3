// Stand-in for the Minecraft server API (Bukkit): a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String description, String usage, List<String> aliases, String permission, Plugin plugin) {
        super(name, description, usage, aliases);
        this.permission = permission;
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; when it returns false the sender gets the usage, with {@code <command>} replaced by the label. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "': plugin " + plugin.getName() + " is disabled.");
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // Bukkit defaults the executor to the owning plugin; here a missing executor just fails.
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        // Only a completer set here is asked; Bukkit also tries an executor that is a
        // TabCompleter, then falls back to online player names.
        if (!plugin.isEnabled() || completer == null) return null;
        return completer.onTabComplete(sender, this, label, args);
    }
}
