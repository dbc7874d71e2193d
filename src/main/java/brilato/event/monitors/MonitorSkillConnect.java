/*
 * Reports which skill connected and its instance; each builder setter returns the builder so calls
 * chain, and any field left unset stays null.
 */
package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent when a skill has connected and become the current skill.
 */
public class MonitorSkillConnect extends Event {
    public String id;
    public String name;
    /**
     * Tells one running copy of a skill from another with the same id.
     */
    public String instance;

    public static class Builder extends Event.Builder<MonitorSkillConnect> {
        public Builder() {
            super(new MonitorSkillConnect());
        }

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder name(String name) {
            event.name = name;
            return this;
        }

        public Builder instance(String instance) {
            event.instance = instance;
            return this;
        }
    }
}
