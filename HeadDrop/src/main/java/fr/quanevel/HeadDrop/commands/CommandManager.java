/*
 * Dispatches the /head subcommands by their first argument. help and stats skip the permission
 * check, while every other subcommand needs head.command.use. give is handed to a GiveCommand,
 * stats opens a paged menu or one player's stats, and reset clears an online player's stats
 * through the stats manager. reload re-reads the configuration and then registers a fresh executor
 * and tab completer in a scheduled task.
 */
package fr.quanevel.HeadDrop.commands;

import fr.quanevel.HeadDrop.HeadDropPlugin;
import fr.quanevel.HeadDrop.utils.SchedulerAdapter;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandManager implements CommandExecutor {

    private final HeadDropPlugin plugin;
    /**
     * Created once per CommandManager; reload replaces the whole manager, so it also gets a new
     * GiveCommand.
     */
    private final GiveCommand headGiveCommand;

    public CommandManager(HeadDropPlugin plugin) {
        this.plugin = plugin;
        this.headGiveCommand = new GiveCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false here also makes Bukkit print the usage text registered for the command.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.RED + "Usage : /head <give|reload|help|stats|listworlds|reset>");
            return false;
        }

        // Only the lookup key is lowercased, so "/head RELOAD" matches reload; args itself is
        // passed on unchanged.
        String sub = args[0].toLowerCase();

        // Les commandes "help" et "stats" sont accessibles à tous
        if (!sub.equals("help") && !sub.equals("stats") && !sender.hasPermission("head.command.use")) {
            // Unknown subcommands also land here for senders without the permission, so they get
            // this message rather than the usage text.
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        switch (sub) {
            case "reload":
                return handleReload(sender);
            case "give":
                // The full args array is passed on, so GiveCommand sees "give" at index 0.
                return headGiveCommand.onCommand(sender, command, label, args);

            case "help":
                // Non-player senders get no output but still return true, so no usage text is
                // shown.
                if (sender instanceof Player player) {
                    player.sendMessage(ChatColor.RESET.toString() + ChatColor.BOLD + "---------------------------------");
                    player.sendMessage(ChatColor.GREEN + "Need help with the plugin?");
                    player.sendMessage(ChatColor.YELLOW + "Use /head stats to view your stats!");

                    TextComponent discordMessage = new TextComponent(ChatColor.LIGHT_PURPLE + "Join our community on Discord : ");
                    TextComponent clickableDiscord = new TextComponent(ChatColor.LIGHT_PURPLE.toString() + ChatColor.UNDERLINE + "[Discord]");

                    clickableDiscord.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://chat.example/invite"));

                    discordMessage.addExtra(clickableDiscord);
                    player.spigot().sendMessage(discordMessage);

                    player.sendMessage(ChatColor.RESET.toString() + ChatColor.BOLD + "---------------------------------");
                }

                return true;

            case "stats":
                // The config switch is checked before the sender type, so the console sees the
                // disabled message when both apply.
                if (!plugin.getPluginConfig().isStatsCommandEnabled()) {
                    sender.sendMessage(ChatColor.RED + "The stats command is disabled.");
                    return true;
                }
                if (!(sender instanceof Player statsViewer)) {
                    sender.sendMessage(ChatColor.RED + "Only players can use this command");
                    return true;
                }

                // Stats d'un joueur précis : /head stats <player>
                if (args.length == 2 && !args[1].matches("-?\\d+")) {
                    // One extra argument is read as a player name unless it is a whole number,
                    // so "/head stats 2" opens page 2.
                    OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                    // A null name covers names the server cannot resolve to a known player.
                    if (target == null || target.getName() == null) {
                        sender.sendMessage(ChatColor.RED + "Player '" + args[1] + "' not found");
                        return true;
                    }
                    // Ouvrir directement le menu de stats du joueur cible
                    plugin.getStatsMenu().openSingleStats(statsViewer, target.getUniqueId());
                    return true;
                }

                // Mode normal : /head stats [page]
                int page = 1;
                // Only a numeric second argument, or a call with three or more arguments, gets
                // here. "/head stats 0" or "-4" gives page 1. "/head stats 99999999999" passes the
                // digit pattern but overflows int and reports an invalid page. "/head stats bob 2"
                // fails to parse.
                if (args.length > 1) {
                    try {
                        page = Integer.parseInt(args[1]);
                        if (page < 1) page = 1;
                    } catch (NumberFormatException e) {
                        sender.sendMessage(ChatColor.RED + "Page number must be a valid integer");
                        return true;
                    }
                }

                plugin.getStatsMenu().open(statsViewer, page);
                return true;

            case "listworlds":
                sender.sendMessage(ChatColor.YELLOW + "Loaded worlds :");
                Bukkit.getWorlds().forEach(world -> sender.sendMessage(ChatColor.GRAY + "  - " + ChatColor.GREEN + world.getName()));
                return true;

            case "reset":
                if (args.length != 2) {
                    sender.sendMessage(ChatColor.RED + "Usage : /head reset <player>");
                    return true;
                }

                // Unlike stats, reset only accepts a player who is online and named in full, since
                // getPlayerExact does not match prefixes.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found or not online");
                    return true;
                }

                // A false result is reported as no stored stats for that player.
                boolean reset = plugin.getStatsManager().resetPlayerStats(target.getUniqueId());
                if (reset) {
                    sender.sendMessage(ChatColor.GREEN + "Successfully reset head drop count for " + target.getName());
                } else {
                    sender.sendMessage(ChatColor.RED + "No stats found for " + target.getName());
                }
                return true;

            default:
                // Unrecognised subcommands return false so Bukkit shows the usage text.
                return false;
        }
    }

    private boolean handleReload(CommandSender sender) {
        // Only players can reload; the console gets an error and, through false, the usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be executed by a player");
            return false;
        }

        Player player = (Player) sender;

        // reloadConfig refreshes the in-memory FileConfiguration from disk; it runs first so the
        // following loadConfig call works on the file's current contents.
        plugin.reloadConfig();
        plugin.loadConfig();

        // The executor and tab completer are replaced inside a global scheduler task, and the
        // success message is sent only when that task runs; the method itself returns true at
        // once.
        SchedulerAdapter.runGlobal(plugin, () -> {
            plugin.getCommand("head").setExecutor(new CommandManager(plugin));
            plugin.getCommand("head").setTabCompleter(new CommandTabCompleter());
            player.sendMessage(ChatColor.GREEN + "Configuration reloaded successfully !");
        });

        return true;
    }
}
