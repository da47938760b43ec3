// Stand-in for the Minecraft server API (Bukkit): an open menu (top inventory) over the viewer's own inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public PlayerInventory getBottomInventory() {
        return player.getInventory();
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.title;
    }

    /** Raw slots: the top inventory first, then the viewer's slots 9-35, then the hotbar 0-8. */
    public ItemStack getItem(int rawSlot) {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : getBottomInventory().getItem(bottomSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) top.setItem(rawSlot, item); else getBottomInventory().setItem(bottomSlot(rawSlot), item);
    }

    private int bottomSlot(int rawSlot) {
        int r = rawSlot - top.getSize();
        if (r < 0 || r >= 36) throw new IndexOutOfBoundsException("Raw slot " + rawSlot);
        return r < 27 ? r + 9 : r - 27;
    }
}
