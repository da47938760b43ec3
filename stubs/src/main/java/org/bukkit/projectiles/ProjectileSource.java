// Stand-in for the Minecraft server API (Bukkit): whatever shot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
