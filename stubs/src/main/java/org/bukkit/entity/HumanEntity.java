// Stand-in for the Minecraft server API (Bukkit): a human (player) with an inventory, a game mode and an open menu.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView crafting = new InventoryView(new Inventory(this, 5, "Crafting"), this);
    private InventoryView open;
    private GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(EntityType type, UUID uuid, Location location) {
        super(type, uuid, location);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment(inventory);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    /** The open menu, or the player's own crafting view (top size 5) when none is open. */
    public InventoryView getOpenInventory() {
        return open != null ? open : crafting;
    }

    /** Closes any open menu first (firing its close event), then opens this one. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = new InventoryView(inventory, this);
        return open;
    }

    public void closeInventory() {
        InventoryView was = open;
        open = null;
        if (was != null) Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(was));
    }
}
