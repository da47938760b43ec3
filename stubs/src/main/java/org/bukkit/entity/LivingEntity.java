// Stand-in for the Minecraft server API (Bukkit): a living entity (mob or player) with equipment and potion effects.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    /**
     * Built with no inventory and given no setter, so a mob's hands always read as air here,
     * unlike Bukkit.
     */
    private final EntityEquipment equipment = new EntityEquipment(null);
    private Player killer;

    public LivingEntity(EntityType type, UUID uuid, Location location) {
        super(type, uuid, location);
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
