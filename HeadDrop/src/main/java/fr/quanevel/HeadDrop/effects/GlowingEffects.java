package fr.quanevel.HeadDrop.effects;

import fr.quanevel.HeadDrop.utils.SchedulerAdapter;
import fr.quanevel.HeadDrop.utils.TextFormatter;

import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Item;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Handles glowing effects for dropped heads.
 */
public class GlowingEffects {

    private static final String TEAM_NAME = "glowingHead";

    private final JavaPlugin plugin;
    private final boolean glowingEnabled;
    private final long glowingTicks;
    private final Team glowingTeam;

    public GlowingEffects(JavaPlugin plugin, boolean glowingEnabled, String glowingColor, int glowingDurationSeconds) {
        this.plugin = plugin;
        this.glowingEnabled = glowingEnabled;
        // Seconds become server ticks at 20 per second, so 10 s gives 200 ticks. Zero or a
        // negative duration gives -1, meaning the glow is never stopped on a timer.
        this.glowingTicks = glowingDurationSeconds > 0 ? glowingDurationSeconds * 20L : -1L;
        // Scoreboard teams are unavailable on some platforms (e.g. Folia); keep the effect
        // degraded (heads still glow, just without the intended color) rather than failing to
        // enable the whole plugin.
        this.glowingTeam = glowingEnabled ? setupTeam(parseColor(plugin, glowingColor)) : null;
    }

    /**
     * Resolves the configured glow color, accepting both named colors and hex codes. Vanilla
     * glowing outlines are fixed to the 16 team colors, so a hex value can only be rounded to
     * the nearest of those — the user is told when that rounding happens. An unparseable value
     * falls back to white.
     */
    private static ChatColor parseColor(JavaPlugin plugin, String glowingColor) {
        ChatColor resolved = TextFormatter.toChatColor(glowingColor, ChatColor.WHITE);
        if (TextFormatter.isHex(glowingColor)) {
            plugin.getLogger().info("effects.glowing.color '" + glowingColor
                + "' is a hex value; glowing outlines only support the 16 team colors, so it was matched to "
                + resolved.name().toLowerCase(Locale.ROOT) + ".");
        }
        return resolved;
    }

    private Team setupTeam(ChatColor glowingColor) {
        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = scoreboard.getTeam(TEAM_NAME);
            if (team == null) {
                team = scoreboard.registerNewTeam(TEAM_NAME);
            }
            // Remove any entries left over from a previous run before taking ownership.
            for (String stale : new HashSet<>(team.getEntries())) {
                // Removal walks a copy, so the set being iterated never changes under the loop.
                team.removeEntry(stale);
            }
            team.setColor(glowingColor);
            // Members of this team are dropped items; name tags and collision are turned off for
            // them so the team only affects the outline color.
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
            team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
            return team;
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().info("This server does not support scoreboard teams (e.g. Folia); "
                + "dropped heads will glow white instead of " + glowingColor.name().toLowerCase() + ".");
            return null;
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not set up the glowing-head scoreboard team: "
                + e.getMessage() + ". Heads will glow white.");
            return null;
        }
    }

    /**
     * Looks up the team by name only, without creating or configuring it. Any failure, including
     * an Error, yields null.
     */
    private Team findExistingTeam() {
        try {
            return Bukkit.getScoreboardManager().getMainScoreboard().getTeam(TEAM_NAME);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Starts glowing effect for a dropped head.
     */
    public void startGlowing(Item droppedHead) {
        if (!glowingEnabled || droppedHead == null) return;

        UUID itemId = droppedHead.getUniqueId();
        if (glowingTeam != null) {
            // Non-player entities join a team under their UUID string. Without a team the glow
            // keeps the default white outline.
            glowingTeam.addEntry(itemId.toString());
        }
        droppedHead.setGlowing(true);

        // Schedule automatic stop after duration
        if (glowingTicks > 0) {
            // The second callback runs instead when the head no longer exists at that point, so
            // only the team entry can be removed.
            SchedulerAdapter.runEntityDelayed(plugin, droppedHead,
                () -> stopGlowing(droppedHead),
                () -> removeTeamEntry(itemId),
                glowingTicks);
        }
    }

    /**
     * Stops glowing effect for a dropped head.
     */
    public void stopGlowing(Item droppedHead) {
        if (droppedHead == null) return;

        UUID itemId = droppedHead.getUniqueId();
        removeTeamEntry(itemId);

        if (droppedHead.isGlowing()) {
            droppedHead.setGlowing(false);
        }
    }

    /** Removes the head's entry from the glowing team, regardless of which team instance owns it. */
    public void removeTeamEntry(UUID itemId) {
        if (itemId == null) return;
        Team team = glowingTeam;
        if (team == null) {
            // No managed team (Folia, or setup failed); still clean up a team left by this plugin.
            if (SchedulerAdapter.isFolia()) return;
            team = findExistingTeam();
            if (team == null) return;
        }
        try {
            String entry = itemId.toString();
            if (team.hasEntry(entry)) {
                team.removeEntry(entry);
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.FINE, "Could not remove glow team entry: " + t.getMessage());
        }
    }
}
