// Stand-in for the Minecraft server API (Bukkit): an entity in a world.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public class Entity {
    private final EntityType type;
    private final UUID uuid;
    private Location location;
    private boolean valid = true;
    private boolean glowing;
    private String customName;
    private EntityDamageEvent lastDamageCause;

    public Entity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public boolean isOnGround() {
        // Always true here, whereas Bukkit reports whether the entity really stands on a block.
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isDead() {
        return !valid;
    }

    public void remove() {
        valid = false;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public String getCustomName() {
        return customName;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamageCause = event;
    }

    public EntityScheduler getScheduler() {
        // Paper returns the entity's scheduler; this stub always throws instead.
        throw new UnsupportedOperationException("not Folia");
    }
}
