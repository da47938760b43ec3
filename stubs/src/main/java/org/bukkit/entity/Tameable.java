// Stand-in for the Minecraft server API (Bukkit): a tameable animal.
package org.bukkit.entity;

public interface Tameable {
    boolean isTamed();

    AnimalTamer getOwner();
}
