/*
 * Handles /head give <headName> <targetPlayer>: it checks the arguments, the sender, the name
 * format and the target, then resolves the named player's UUID and profile asynchronously through
 * MojangProfileService. On completion, the result is handed to SchedulerAdapter.runEntity for the
 * target. There, errors, unknown names and a target who has left are reported to the executor
 * before givePlayerHead builds, decorates and delivers the skull. givePlayerHead reports whether
 * the head went into the inventory or was dropped on the ground, and the sender's confirmation
 * message is chosen from that.
 */
package fr.quanevel.HeadDrop.commands;

import fr.quanevel.HeadDrop.HeadDropPlugin;
import fr.quanevel.HeadDrop.config.PluginConfig;
import fr.quanevel.HeadDrop.model.PlaceholderContext;
import fr.quanevel.HeadDrop.utils.MojangProfileService;
import fr.quanevel.HeadDrop.utils.SchedulerAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public class GiveCommand implements CommandExecutor {
    private final HeadDropPlugin plugin;

    public GiveCommand(HeadDropPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only exactly three arguments with "give" first are accepted, for example /head give
        // Notch Steve; returning false tells Bukkit the command was used wrongly.
        if (args.length != 3 || !args[0].equalsIgnoreCase("give")) {
            sender.sendMessage(ChatColor.RED + "Usage : /head give <headName> <targetPlayer>");
            return false;
        }

        String headName   = args[1];
        String targetName = args[2];

        // Console senders are rejected here because the later callbacks message the executor as a
        // Player and check executor.isOnline().
        if (!(sender instanceof Player executor)) {
            sender.sendMessage(ChatColor.RED + "This command must be executed by a player");
            return true;
        }

        // Only the head owner's name is checked against NAME_PATTERN; the target name is resolved
        // by getPlayerExact below instead.
        if (!NAME_PATTERN.matcher(headName).matches()) {
            sender.sendMessage(ChatColor.RED + "'" + headName + "' is not a valid Minecraft name (letters, digits and underscores, 1-16 characters).");
            return true;
        }

        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        if (targetPlayer == null) {
            sender.sendMessage(ChatColor.RED + "Target player is not online");
            return true;
        }

        // Cheap guard before doing any async work; the inventory can still fill up during
        // the lookup, in which case givePlayerHead drops the head at the target's feet.
        if (targetPlayer.getInventory().firstEmpty() == -1) {
            sender.sendMessage(ChatColor.RED + "Target player's inventory is full");
            return true;
        }

        // Two chained async stages: UUID lookup, then the profile for that UUID.
        MojangProfileService.fetchUuidByName(headName)
            .thenCompose(uuid -> uuid == null
                ? CompletableFuture.completedFuture(null)
                : MojangProfileService.getGameProfileAsync(uuid).thenApply(profile -> new ResolvedHead(uuid, profile)))
            .whenComplete((resolved, throwable) -> SchedulerAdapter.runEntity(plugin, targetPlayer, () -> {
                // A failure in either async stage arrives here as throwable with resolved null, so
                // it must be handled before the null check below.
                if (throwable != null) {
                    plugin.getLogger().warning("Error fetching head: " + throwable.getMessage());
                    executor.sendMessage(ChatColor.RED + "Error fetching head: " + throwable.getMessage());
                    return;
                }
                // resolved is null when fetchUuidByName completed with null, because thenCompose
                // then short-circuits to an already completed null future.
                if (resolved == null || resolved.uuid() == null) {
                    executor.sendMessage(ChatColor.RED + "Unable to retrieve the head of " + ChatColor.GOLD + headName
                        + ChatColor.RED + ". The player may not exist or the Mojang API is temporarily unavailable.");
                    return;
                }
                // The lookup can take long enough for the target to log out, and delivering then
                // would act on a stale Player.
                if (!targetPlayer.isOnline()) {
                    executor.sendMessage(ChatColor.RED + targetPlayer.getName() + " left before the head could be delivered.");
                    return;
                }
                try {
                    boolean fitted = givePlayerHead(targetPlayer, headName, resolved);
                    String delivery = fitted
                        ? " to " + targetPlayer.getName()
                        : " to " + targetPlayer.getName() + ChatColor.YELLOW + " (inventory full \u2014 dropped at their feet)";
                    executor.sendMessage(ChatColor.GREEN + "You gave the head of " + ChatColor.GOLD + "" + ChatColor.BOLD + headName + ChatColor.RESET + ChatColor.GREEN + delivery);
                } catch (Exception e) {
                    plugin.getLogger().warning("Error while giving the head: " + e.getMessage());
                    executor.sendMessage(ChatColor.RED + "Error while giving the head: " + e.getMessage());
                }
            }, () -> {
                // The target is no longer reachable: drop the delivery and tell the sender.
                plugin.getLogger().info("/head give: target " + targetName + " is no longer available.");
                // The sender may also have logged out meanwhile, so the message is only sent while
                // they are online.
                if (executor.isOnline()) {
                    executor.sendMessage(ChatColor.RED + targetName + " is no longer available; the head was not delivered.");
                }
            }));
        return true;
    }

    /**
     * Matches whole names of 1 to 16 letters, digits or underscores: "Notch_99" passes, while
     * "a-b" or a 17-character name fails.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{1,16}");

    /**
     * Pairs the looked-up UUID with the fetched profile, which may be null; givePlayerHead then
     * builds a profile from the UUID and the name instead.
     */
    private record ResolvedHead(UUID uuid, PlayerProfile profile) {}

    /** Gives the resolved head to the target. Returns {@code true} if it fit in the inventory, {@code false} if it was dropped at their feet. */
    private boolean givePlayerHead(Player target, String ownerName, ResolvedHead resolved) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) {
            return true;
        }

        PlayerProfile profile = resolved.profile() != null
            ? resolved.profile()
            : Bukkit.createPlayerProfile(resolved.uuid(), ownerName);

        meta.setOwnerProfile(profile);
        // getItemMeta returns a copy, so the owner profile has to be written back before
        // decorateHead receives the item.
        head.setItemMeta(meta);

        // Apply the plugin's head decoration with the placeholders of a given head.
        PluginConfig config = plugin.getPluginConfig();
        // Placeholder values come from the target's current location and the configured date-time
        // format and timezone.
        PlaceholderContext placeholders = PlaceholderContext.forGivenHead(
            ownerName, resolved.uuid(), target.getLocation(),
            config.getDatetimeFormat(), config.getDatetimeTimezone());
        plugin.getHeadDropHandler().decorateHead(head, placeholders);

        // addItem returns the stacks it could not store, keyed by argument index, so an empty map
        // means the head fitted.
        Map<Integer, ItemStack> leftover = target.getInventory().addItem(head);
        if (leftover.isEmpty()) {
            return true;
        }
        // The inventory filled up since the pre-check: never lose the head, drop it at the target's feet.
        for (ItemStack overflow : leftover.values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), overflow);
        }
        return false;
    }
}
