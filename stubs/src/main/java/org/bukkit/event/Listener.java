// Stand-in for the Minecraft server API (Bukkit): a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
