// Stand-in for the Minecraft server API (Bukkit): game modes.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
