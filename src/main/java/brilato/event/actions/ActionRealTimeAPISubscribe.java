package brilato.event.actions;

import brilato.event.Event;

/**
 * Subscribes the RealTime API client that sends it to the events of a name or of a group.
 */
public class ActionRealTimeAPISubscribe extends Event {
    public String name;
    /**
     * An event's group comes from its package, as Event.getEventGroups reads it.
     */
    public Event.EventGroup group;
    public boolean realtime_event;
}
