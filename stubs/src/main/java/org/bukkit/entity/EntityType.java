// Stand-in for the Minecraft server API (Bukkit): entity types (players, items, some mobs and projectiles).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, BLAZE, WOLF, PILLAGER,
    ARROW, SPECTRAL_ARROW, TRIDENT, SNOWBALL, FIREBALL, TNT
}
