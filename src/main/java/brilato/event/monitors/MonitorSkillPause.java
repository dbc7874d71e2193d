/*
 * Reports the paused skill by id and instance; the builder's setters chain, and a field left unset
 * is null in the sent event.
 */
package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent when the current skill has been paused.
 */
public class MonitorSkillPause extends Event {
    public String id;
    public String instance;

    public static class Builder extends Event.Builder<MonitorSkillPause> {
        public Builder() {
            super(new MonitorSkillPause());
        }

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder instance(String instance) {
            event.instance = instance;
            return this;
        }
    }
}
