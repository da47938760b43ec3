// Stand-in server: a player account (name, UUID, profile) as the server knows it, online or not.
package standin;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public final class Account implements OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private final PlayerProfile profile;

    public Account(String name, UUID uuid, PlayerProfile profile) {
        this.name = name;
        this.uuid = uuid;
        this.profile = profile;
    }

    /** The owner behind a head's profile: the server's record of that UUID, else the profile's own name. */
    public static OfflinePlayer of(PlayerProfile profile) {
        if (profile == null) return null;
        if (profile.getUniqueId() == null || Bukkit.getServer() == null) return new Account(profile.getName(), profile.getUniqueId(), profile.clone());
        OfflinePlayer known = Bukkit.getOfflinePlayer(profile.getUniqueId());
        return known.getName() != null ? known : new Account(profile.getName(), profile.getUniqueId(), profile.clone());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile.clone();
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().stream().anyMatch(p -> p.getUniqueId().equals(uuid));
    }
}
