// Stand-in for the Minecraft server API (Bukkit): an online player; what it sees prints as "[Name] message".
package org.bukkit.entity;

import java.util.UUID;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.profile.PlayerProfile;

/**
 * Sends nothing to a client: messages, component messages and sounds become server print lines
 * prefixed with the player's name, with colour codes stripped.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final PlayerProfile profile;
    private final Spigot spigot = new Spigot();
    private int level;
    private float exp;
    private int totalExperience;

    public Player(Server server, String name, UUID uuid, PlayerProfile profile, Location location) {
        super(EntityType.PLAYER, uuid, location);
        this.server = server;
        this.name = name;
        this.profile = profile.clone();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) server.print("[" + name + "] " + ChatColor.stripColor(line));
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(isOp(), permission);
    }

    @Override
    public boolean isOnline() {
        return server.getPlayerExact(name) == this;
    }

    @Override
    public boolean isValid() {
        return isOnline() && super.isValid();
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile.clone();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int total) {
        totalExperience = total;
    }

    /** Experience needed to go from this level to the next. */
    public int getExpToLevel() {
        return level <= 15 ? 2 * level + 7 : level <= 30 ? 5 * level - 38 : 9 * level - 158;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.getKey().getKey(), volume, pitch);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        // Plays nothing; location, volume and pitch are ignored and only the sound key is printed.
        server.print("[" + name + "] sound " + sound);
    }

    public Spigot spigot() {
        return spigot;
    }

    public class Spigot {
        /** Prints the plain text, then "(click: action value)" for each part that has a click event. */
        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder("[" + name + "] " + ChatColor.stripColor(BaseComponent.toPlainText(components)));
            for (BaseComponent c : components) appendClicks(c, line);
            server.print(line.toString());
        }

        private void appendClicks(BaseComponent c, StringBuilder line) {
            if (c.getClickEvent() != null) {
                line.append(" (click: ").append(c.getClickEvent().getAction().name().toLowerCase()).append(' ').append(c.getClickEvent().getValue()).append(')');
            }
            if (c.getExtra() != null) c.getExtra().forEach(e -> appendClicks(e, line));
        }
    }
}
