// Stand-in for the Minecraft server API (Bukkit): a player account, online or not.
package org.bukkit;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.profile.PlayerProfile;

public interface OfflinePlayer extends AnimalTamer {
    boolean isOnline();

    PlayerProfile getPlayerProfile();
}
