// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.event;

public abstract class Event {

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        // The stand-in fires every event on the tick thread, so the flag is not kept.
    }
}
