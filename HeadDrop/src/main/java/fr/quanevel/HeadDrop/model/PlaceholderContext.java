/*
 * Builds, once and up front, the text values that describe one head (owner name and UUID, killer,
 * world, block coordinates, current date and time, XP, weapon, id, death cause), then substitutes
 * them into configured strings through replace. The public kill constructor, the non-kill
 * constructor and forGivenHead all end in the private constructor, which turns every input into a
 * String and fills missing killer, weapon and cause with fixed fallback words. Because each value
 * is frozen at construction, every later replace call gives the same result.
 */
package fr.quanevel.HeadDrop.model;

import fr.quanevel.HeadDrop.utils.DateFormatter;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlaceholderContext {
    private final String player;
    private final String playerUuid;
    private final String killer;
    private final String world;
    private final String coordinates;
    private final String datetime;
    private final String headXp;
    private final String weapon;
    private final String headId;
    private final String deathCause;
    
    public PlaceholderContext(Player player, Player killer, Location location, int headXp, String weapon, int headId, String dateTimeFormat, String dateTimeZone, String killerName, String deathCause) {
        // The resolved killer name wins; without one, a player killer gives their name.
        this(player.getName(), player.getUniqueId(), (killerName != null) ? killerName : (killer != null) ? killer.getName() : null,
                location, headXp, weapon, headId, dateTimeFormat, dateTimeZone, deathCause);
    }

    /**
     * Every entry point ends here, so the fallbacks are applied in one place; a null killer name
     * or weapon becomes "Environment", and a null cause becomes "UNKNOWN".
     */
    private PlaceholderContext(String playerName, UUID playerUuid, String killerName, Location location, int headXp, String weapon, int headId, String dateTimeFormat, String dateTimeZone, String deathCause) {
        this.player = playerName;
        this.playerUuid = playerUuid.toString();
        this.killer = (killerName != null) ? killerName : "Environment";
        this.world = location.getWorld().getName();
        // Block coordinates are whole numbers: a player standing at x 12.7, y 64.0, z -2.3 gives
        // "12, 64, -3".
        this.coordinates = String.format("%d, %d, %d", location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // The time is read once, now, so a context formatted later still shows when it was built.
        this.datetime = DateFormatter.formatCurrentDateTime(dateTimeFormat, dateTimeZone);
        this.headXp = String.valueOf(headXp);
        this.weapon = (weapon != null) ? weapon : "Environment";
        this.headId = String.valueOf(headId);
        this.deathCause = (deathCause != null) ? deathCause : "UNKNOWN";
    }
    
    public PlaceholderContext(Player player, Location location) {
        // Non-kill variant: no killer, weapon or cause, so those fall back to their defaults; XP
        // and id are 0, and the time uses a fixed pattern in UTC.
        this(player, null, location, 0, null, 0, "dd/MM/yyyy HH:mm:ss", "UTC", null, null);
    }

    /**
     * A head given by command: like the non-kill variant, but for any owner and in the configured
     * date format.
     */
    public static PlaceholderContext forGivenHead(String ownerName, UUID uuid, Location location, String dateTimeFormat, String dateTimeZone) {
        return new PlaceholderContext(ownerName, uuid, null, location, 0, null, 0, dateTimeFormat, dateTimeZone, null);
    }
    
    /**
     * Null or empty text comes back unchanged; otherwise every occurrence of each token is
     * replaced literally.
     */
    public String replace(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        return text
            .replace("%head_player%", player)
            .replace("%head_player_uuid%", playerUuid)
            .replace("%head_killer%", killer)
            .replace("%head_world%", world)
            .replace("%head_coordinates%", coordinates)
            .replace("%head_datetime%", datetime)
            .replace("%head_xp%", headXp)
            .replace("%head_weapon%", weapon)
            .replace("%head_id%", headId)
            .replace("%head_death_cause%", deathCause);
    }
    
    public String getPlayerName() {
        return player;
    }
    
    public String getPlayerUuid() {
        return playerUuid;
    }
    
    public String getKillerName() {
        return killer;
    }
    
    public String getWorldName() {
        return world;
    }
    
    public String getCoordinates() {
        return coordinates;
    }
    
    public String getDatetime() {
        return datetime;
    }
}
