/*
 * Handles every /head subcommand, chosen by the lowercased first argument. All subcommands except
 * help and stats first need the head.command.use permission. give is passed on to GiveCommand,
 * stats opens a StatsMenu either for one player or as a numbered page, and reset clears a player's
 * counts through the stats manager. reload re-reads the config and, on the next server tick,
 * installs a fresh CommandManager and tab completer for the head command.
 */
package fr.quanevel.HeadDrop.commands;

import fr.quanevel.HeadDrop.Main;
import fr.quanevel.HeadDrop.managers.StatsMenu;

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

    private final Main plugin;
    /**
     * One GiveCommand is built per CommandManager, so a reload that installs a new manager also
     * builds a new GiveCommand; it is handed the full args array, with "give" still at index 0.
     */
    private final GiveCommand headGiveCommand;

    public CommandManager(Main plugin) {
        this.plugin = plugin;
        this.headGiveCommand = new GiveCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit also show the command's usage text after this message.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.RED + "Usage : /head <give|reload|help|stats|listworlds|reset>");
            return false;
        }

        // Only the subcommand is lowercased, so "RELOAD" matches reload, while names and page
        // numbers in args[1] keep their case.
        String sub = args[0].toLowerCase();

        // Unknown subcommands also go through this check, so a sender without the permission gets
        // this message instead of the false return from the default branch.
        if (!sub.equals("help") && !sub.equals("stats")) {
            if (!sender.hasPermission("head.command.use")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
        }

        switch (sub) {
            case "reload":
                return handleReload(sender);

            case "give":
                return headGiveCommand.onCommand(sender, command, label, args);

            case "help":
                // Non-player senders get no output here, yet the command still returns true.
                if (sender instanceof Player player) {
                    player.sendMessage(ChatColor.RESET.toString() + ChatColor.BOLD + "---------------------------------");
                    player.sendMessage(ChatColor.GREEN + "Need help with the plugin ?");

                    // The clickable text is attached as an extra, so only the bracketed part opens
                    // the link.
                    TextComponent discordMessage = new TextComponent(ChatColor.LIGHT_PURPLE + "Join our community on Discord : ");
                    TextComponent clickableDiscord = new TextComponent(ChatColor.LIGHT_PURPLE.toString() + ChatColor.UNDERLINE + "[Discord]");
                    clickableDiscord.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://community.example/invite"));
                    discordMessage.addExtra(clickableDiscord);
                    player.spigot().sendMessage(discordMessage);
                    player.sendMessage(ChatColor.RESET.toString() + ChatColor.BOLD + "---------------------------------");
                }
                return true;

            case "stats":
                if (!(sender instanceof Player statsViewer)) {
                    sender.sendMessage(ChatColor.RED + "Only players can use this command");
                    return true;
                }
                // Exactly two arguments means args[1] is read as a player name and a single-player
                // view opens, unless args[1] is a whole number, which is a page.
                if (args.length == 2 && !args[1].matches("-?\\d+")) {
                    OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                    // A target with no known name is reported as not found rather than opening an
                    // empty view.
                    if (target != null && target.getName() != null) {
                        StatsMenu singleStatsMenu = new StatsMenu(plugin);
                        singleStatsMenu.openSingleStats(statsViewer, target.getUniqueId());
                        return true;
                    } else {
                        sender.sendMessage(ChatColor.RED + "Player '" + args[1] + "' not found");
                        return true;
                    }
                } else {
                    // This branch also runs with three or more arguments. For example, "/head
                    // stats 2 x" opens page 2, "/head stats bob x" gets the integer error, and
                    // "/head stats 99999999999" also gets it because parseInt overflows.
                    int page = 1;
                    if (args.length > 1) {
                        try {
                            page = Integer.parseInt(args[1]);
                            // Zero and negative pages are clamped, so "-3" opens page 1.
                            if (page < 1) page = 1;
                        } catch (NumberFormatException e) {
                            sender.sendMessage(ChatColor.RED + "Page number must be a valid integer");
                            return true;
                        }
                    }
                    StatsMenu statsMenu = new StatsMenu(plugin);
                    statsMenu.open(statsViewer, page);
                    return true;
                }

            case "listworlds":
                sender.sendMessage(ChatColor.YELLOW + "Loaded worlds :");
                Bukkit.getWorlds().forEach(world ->
                        sender.sendMessage(ChatColor.GRAY + "  - " + ChatColor.GREEN + world.getName())
                );
                return true;

            case "reset":
                // Exactly one player name must follow "reset"; any extra argument shows the usage
                // line.
                if (args.length != 2) {
                    sender.sendMessage(ChatColor.RED + "Usage : /head reset <player>");
                    return true;
                }
                // getPlayerExact only finds online players whose name matches exactly, so stats of
                // offline players can't be reset here.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found or not online");
                    return true;
                }
                // The returned flag tells apart a reset from a player who had no stored stats.
                boolean reset = plugin.getStatsManager().resetPlayerStats(target.getUniqueId());
                if (reset) {
                    sender.sendMessage(ChatColor.GREEN + "Successfully reset head drop count for " + target.getName());
                } else {
                    sender.sendMessage(ChatColor.RED + "No stats found for " + target.getName());
                }
                return true;

            default:
                // Returning false for an unknown subcommand shows the command's usage text.
                return false;
        }
    }

    private boolean handleReload(CommandSender sender) {
        // Console senders are refused and get false, which also shows the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be executed by a player");
            return false;
        }

        // reloadConfig re-reads config.yml from disk, and loadConfig runs only after it.
        plugin.reloadConfig();
        plugin.loadConfig();

        // The re-registration runs as a main-thread task on a later tick, and the confirmation is
        // sent only once the new executor and tab completer are in place.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getCommand("head").setExecutor(new CommandManager(plugin));
            plugin.getCommand("head").setTabCompleter(new CommandTabCompleter());
            player.sendMessage(ChatColor.GREEN + "Configuration reloaded successfully !");
        });

        return true;
    }
}
