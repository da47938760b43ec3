// Stand-in for the Minecraft server API (Bukkit): a fixed number of item slots (a menu, an anvil, a player's inventory).
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    /** The stack in that slot (changes to it show in the inventory), or null. */
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) return i;
        }
        return -1;
    }

    /** Adds the stacks (filling similar stacks first); returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int left = stack.getAmount();
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                ItemStack in = items[slot];
                if (in != null && in.isSimilar(stack) && in.getAmount() < in.getMaxStackSize()) {
                    int move = Math.min(left, in.getMaxStackSize() - in.getAmount());
                    in.setAmount(in.getAmount() + move);
                    left -= move;
                }
            }
            for (int slot = firstEmpty(); slot >= 0 && left > 0; slot = firstEmpty()) {
                ItemStack put = stack.clone();
                put.setAmount(Math.min(left, stack.getMaxStackSize()));
                items[slot] = put;
                left -= put.getAmount();
            }
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
