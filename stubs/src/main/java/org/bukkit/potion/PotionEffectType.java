// Stand-in for the Minecraft server API (Bukkit): potion effect types.
package org.bukkit.potion;

public enum PotionEffectType { INVISIBILITY, SPEED, SLOWNESS, REGENERATION, NIGHT_VISION }
