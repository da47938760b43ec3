// Stand-in for the Minecraft server API (Bukkit): a projectile (arrow, trident...) and who shot it.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private ProjectileSource shooter;

    public Projectile(EntityType type, Location location) {
        super(type, UUID.randomUUID(), location);
    }

    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }
}
