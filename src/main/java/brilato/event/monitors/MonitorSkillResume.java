/*
 * Reports the resumed skill by id and instance; the builder's setters return the builder itself,
 * and an unset field stays null when sent.
 */
package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent when the current skill has been resumed.
 */
public class MonitorSkillResume extends Event {
    public String id;
    public String instance;

    public static class Builder extends Event.Builder<MonitorSkillResume> {
        public Builder() {
            super(new MonitorSkillResume());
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
