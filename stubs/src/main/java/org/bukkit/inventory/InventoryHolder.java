// Stand-in for the Minecraft server API (Bukkit): whatever owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
