/*
 * Suggests /head subcommands and, for give, online player names, filtering by a case-insensitive
 * prefix of what was typed. Senders that are op or hold head.command.use also see the admin
 * subcommands.
 */
package fr.quanevel.HeadDrop.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandTabCompleter implements TabCompleter {

    private static final List<String> ADMIN_COMMANDS = Arrays.asList(
            "give", "reload", "reset", "listworlds"
    );

    private static final List<String> PUBLIC_COMMANDS = Arrays.asList(
            "help", "stats"
    );

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> suggestions = new ArrayList<>();

        // Returns an empty list, not null, for any other command, so nothing is suggested.
        if (!command.getName().equalsIgnoreCase("head")) {
            return suggestions;
        }

        if (args.length == 1) {
            // Ajouter les commandes publiques accessibles à tous
            for (String cmd : PUBLIC_COMMANDS) {
                // With the permission, typing "r" yields reload then reset, after any matching
                // public entries; an empty first argument matches every entry.
                if (cmd.startsWith(args[0].toLowerCase())) {
                    suggestions.add(cmd);
                }
            }

            // Ajouter les commandes admin si permission
            if (sender.isOp() || sender.hasPermission("head.command.use")) {
                for (String cmd : ADMIN_COMMANDS) {
                    if (cmd.startsWith(args[0].toLowerCase())) {
                        suggestions.add(cmd);
                    }
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("give") &&
                (sender.isOp() || sender.hasPermission("head.command.use"))) {
            // Only the third argument of give is completed, with the names of players currently
            // online; other positions get an empty list.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[2].toLowerCase())) {
                    suggestions.add(player.getName());
                }
            }
        }

        return suggestions;
    }
}
