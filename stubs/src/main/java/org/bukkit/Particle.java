// Stand-in for the Minecraft server API (Bukkit): particles that need no extra data.
package org.bukkit;

public enum Particle {
    SMOKE, LARGE_SMOKE, FLAME, SOUL_FIRE_FLAME, HEART, CLOUD, END_ROD, PORTAL, ENCHANT, HAPPY_VILLAGER,
    ANGRY_VILLAGER, NOTE, WITCH, CRIT, TOTEM_OF_UNDYING
}
