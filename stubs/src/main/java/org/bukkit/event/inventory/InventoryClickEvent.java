// Stand-in for the Minecraft server API (Bukkit): a click in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Records only the raw slot; Bukkit's click type, action, cursor and converted slot are absent.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }
}
