// Stand-in for the Minecraft server API (Bukkit): item meta of a player head (its owner profile).
package org.bukkit.inventory.meta;

import java.util.Objects;
import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;
import standin.Account;

/**
 * Holds the owner as a profile that is copied on each get and set. getOwningPlayer resolves it
 * through Account.
 */
public class SkullMeta extends ItemMeta {
    private PlayerProfile owner;

    public PlayerProfile getOwnerProfile() {
        return owner == null ? null : owner.clone();
    }

    public void setOwnerProfile(PlayerProfile profile) {
        owner = profile == null ? null : profile.clone();
    }

    public OfflinePlayer getOwningPlayer() {
        return Account.of(owner);
    }

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getPlayerProfile();
        return true;
    }

    @Override
    public SkullMeta clone() {
        SkullMeta copy = (SkullMeta) super.clone();
        copy.owner = owner == null ? null : owner.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((SkullMeta) o).owner, owner);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(owner);
    }
}
