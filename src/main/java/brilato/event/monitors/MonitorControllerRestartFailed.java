package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent when the controller could not restart.
 */
public class MonitorControllerRestartFailed extends Event {
    /**
     * No fields, so the event carries only event_name and event_sender.
     */
    public static class Builder extends Event.Builder<MonitorControllerRestartFailed> {
        public Builder() {
            super(new MonitorControllerRestartFailed());
        }
    }
}
