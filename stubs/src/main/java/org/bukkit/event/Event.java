// Stand-in for the Minecraft server API (Bukkit): the base of all events.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
