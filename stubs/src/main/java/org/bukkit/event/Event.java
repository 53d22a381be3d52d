// Stand-in for the Paper API: an event; the host skips an event's outcome when a handler cancels it.
package org.bukkit.event;

public abstract class Event {
    /**
     * Every event can be cancelled here; Bukkit allows it only for Cancellable events.
     */
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
