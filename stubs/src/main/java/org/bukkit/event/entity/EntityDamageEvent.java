// Stand-in for the Minecraft server API (Bukkit): an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Holds no damage amount; Bukkit's getDamage, setDamage and getFinalDamage have no counterpart
 * here.
 */
public class EntityDamageEvent extends Event implements Cancellable {
    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, BLOCK_EXPLOSION,
        ENTITY_EXPLOSION, VOID, LIGHTNING, STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK, THORNS, DRAGON_BREATH,
        FLY_INTO_WALL, HOT_FLOOR, CRAMMING, FREEZE, SONIC_BOOM, WORLD_BORDER, KILL, CUSTOM
    }

    private final Entity entity;
    private final DamageCause cause;

    public EntityDamageEvent(Entity entity, DamageCause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }
}
