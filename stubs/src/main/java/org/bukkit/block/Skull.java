// Stand-in for the Minecraft server API (Bukkit): the state of a head block (owner profile and persistent data).
package org.bukkit.block;

import org.bukkit.OfflinePlayer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;
import standin.Account;

public class Skull extends BlockState {
    private PlayerProfile owner;
    private final PersistentDataContainer pdc = new PersistentDataContainer();

    Skull(Block block) {
        super(block);
        owner = block.owner == null ? null : block.owner.clone();
        block.pdc.copyTo(pdc, true);
    }

    public PlayerProfile getOwnerProfile() {
        return owner == null ? null : owner.clone();
    }

    public void setOwnerProfile(PlayerProfile profile) {
        owner = profile == null ? null : profile.clone();
    }

    public OfflinePlayer getOwningPlayer() {
        return Account.of(owner);
    }

    public void setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getPlayerProfile();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    void writeTile() {
        block.owner = owner == null ? null : owner.clone();
        block.pdc = new PersistentDataContainer();
        pdc.copyTo(block.pdc, true);
    }
}
