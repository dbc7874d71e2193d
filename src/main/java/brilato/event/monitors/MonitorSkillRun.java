/*
 * Reports the started skill process by id and instance; the chained builder setters fill the
 * fields, and any field left unset stays null.
 */
package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent when the process of a skill has been started.
 */
public class MonitorSkillRun extends Event {
    public String id;
    public String instance;

    public static class Builder extends Event.Builder<MonitorSkillRun> {
        public Builder() {
            super(new MonitorSkillRun());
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
