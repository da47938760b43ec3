// Stand-in for the Minecraft server API (Bukkit): a few enchantments.
package org.bukkit.enchantments;

public enum Enchantment { UNBREAKING, SHARPNESS, EFFICIENCY, PROTECTION, MENDING, LOOTING }
