package brilato.event.senses;

import brilato.event.Event;

/**
 * Sent by the firmware once it is up.
 */
public class SenseSystemStarted extends Event {
    /**
     * The event carries no data. Its arrival alone marks the firmware as up.
     */
    public static class Builder extends Event.Builder<SenseSystemStarted> {
        public Builder() {
            super(new SenseSystemStarted());
        }
    }
}
