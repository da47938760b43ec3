// Stand-in for the Minecraft server API (Bukkit): a player dies.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops = new ArrayList<>();

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    /** Items dropped where the player died once the event is over. */
    public List<ItemStack> getDrops() {
        return drops;
    }
}
