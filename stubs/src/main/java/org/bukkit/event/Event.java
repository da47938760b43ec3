// Stand-in for the Minecraft server API (Bukkit): the base of all events.
package org.bukkit.event;

public abstract class Event {
    // Kept here for every event that implements Cancellable.
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
