/*
 * Reports the terminated skill by id and instance; the builder's setters chain, and a field left
 * unset stays null in the event.
 */
package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent when the current skill has been terminated.
 */
public class MonitorSkillTerminate extends Event {
    public String id;
    public String instance;

    public static class Builder extends Event.Builder<MonitorSkillTerminate> {
        public Builder() {
            super(new MonitorSkillTerminate());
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
