// Stand-in for the Minecraft server API (Bukkit): a dropped item lying in a world.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;

    public Item(Location location, ItemStack stack) {
        super(EntityType.ITEM, UUID.randomUUID(), location);
        this.stack = stack.clone();
    }

    public ItemStack getItemStack() {
        return stack.clone();
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }
}
