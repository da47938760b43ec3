package fr.quanevel.HeadDrop.managers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Immutable snapshot of one head drop's values, all pre-formatted as strings, including the
 * date-time taken when the object is built.
 */
public class Placeholder {
    private final String player;
    private final String playerUuid;
    private final String killer;
    private final String world;
    private final String coordinates;
    private final String datetime;
    private final String headXp;
    private final String weapon;
    private final String headId;
    
    public Placeholder(Player player, Player killer, Location location, int headXp, String weapon, int headId, String dateTimeFormat, String dateTimeZone) {
        this.player = player.getName();
        this.playerUuid = player.getUniqueId().toString();
        // A null killer and a null weapon both render as "Environment".
        this.killer = (killer != null) ? killer.getName() : "Environment";
        this.world = location.getWorld().getName();
        // Block coordinates, so a location at x=12.7, y=64.0, z=-3.2 gives "12, 64, -4".
        this.coordinates = String.format("%d, %d, %d", location.getBlockX(), location.getBlockY(), location.getBlockZ());
        this.datetime = formatDateTime(dateTimeFormat, dateTimeZone);
        this.headXp = String.valueOf(headXp);
        this.weapon = (weapon != null) ? weapon : "Environment";
        this.headId = String.valueOf(headId);
    }
    
    public Placeholder(Player player, Location location) {
        // Non-kill variant: no killer, 0 XP, weapon "Environment", id 0, and a fixed pattern in
        // UTC.
        this(player, null, location, 0, null, 0, "dd/MM/yyyy HH:mm:ss", "UTC");
    }
    
    private String formatDateTime(String format, String timeZone) {
        try {
            // A null or empty pattern uses the default. An invalid pattern throws
            // IllegalArgumentException, which the outer catch turns into the default pattern in
            // UTC.
            SimpleDateFormat sdf = new SimpleDateFormat(format != null && !format.isEmpty() ? format : "dd/MM/yyyy HH:mm:ss");
            
            // "server" in any case, null or blank means the JVM's default zone.
            if (timeZone != null && !timeZone.isEmpty() && !timeZone.equalsIgnoreCase("server")) {
                try {
                    sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
                } catch (Exception e) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
            } else {
                sdf.setTimeZone(TimeZone.getDefault());
            }
            
            return sdf.format(new Date());
        } catch (IllegalArgumentException e) {
            SimpleDateFormat fallback = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            fallback.setTimeZone(TimeZone.getTimeZone("UTC"));
            return fallback.format(new Date());
        }
    }
    
    public String replace(String text) {
        // Null or empty text is returned as is.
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
            .replace("%head_id%", headId);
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
