/*
 * Takes a snapshot of a player's death or drop: the player's name and UUID, the killer, the world,
 * the block coordinates and the current time, all fixed when the object is built. replace then
 * puts these values into text through %head_...% tokens.
 */
package fr.quanevel.HeadDrop.managers;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlaceholderManager {

    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    private final String playerName;
    private final String playerUuid;
    private final String killerName;
    private final String worldName;
    private final String coordinates;
    private final String datetime;

    public PlaceholderManager(Player player, Player killer, Location location) {
        this.playerName = player.getName();
        this.playerUuid = player.getUniqueId().toString();

        // With no killer, %head_killer% becomes "Environment".
        this.killerName = (killer != null) ? killer.getName() : "Environment";
        this.worldName = location.getWorld().getName();
        // Block coordinates are whole numbers, giving for example "12, 64, -30".
        this.coordinates = String.format("%d, %d, %d",
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
        );
        // The time is taken once, at construction, so every later replace shows the same value.
        this.datetime = DATE_TIME_FORMAT.format(new Date());
    }

    public PlaceholderManager(Player player, Location location) {
        this(player, null, location);
    }

    public String replace(String text) {
        // Null and empty text are returned unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Every occurrence of each token is replaced, and tokens not listed here are left in the
        // text.
        return text.replace("%head_player%", this.playerName)
                .replace("%head_player_uuid%", this.playerUuid)
                .replace("%head_killer%", this.killerName)
                .replace("%head_world%", this.worldName)
                .replace("%head_coordinates%", this.coordinates)
                .replace("%head_datetime%", this.datetime);
    }

    public String getPlayerName() { return playerName; }
    public String getPlayerUuid() { return playerUuid; }
    public String getKillerName() { return killerName; }
    public String getWorldName() { return worldName; }
    public String getCoordinates() { return coordinates; }
    public String getDatetime() { return datetime; }
}
