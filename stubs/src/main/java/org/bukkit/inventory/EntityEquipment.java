// Stand-in for the Minecraft server API (Bukkit): what a mob holds (a player's equipment is its inventory).
package org.bukkit.inventory;

import org.bukkit.Material;

public class EntityEquipment {
    private final PlayerInventory inventory;
    private ItemStack mainHand;
    private ItemStack offHand;

    public EntityEquipment(PlayerInventory inventory) {
        this.inventory = inventory;
    }

    public ItemStack getItemInMainHand() {
        if (inventory != null) return inventory.getItemInMainHand();
        return mainHand == null ? new ItemStack(Material.AIR) : mainHand;
    }

    public ItemStack getItemInOffHand() {
        if (inventory != null) return inventory.getItemInOffHand();
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }
}
