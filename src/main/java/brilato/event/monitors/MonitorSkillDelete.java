/*
 * Reports a deletion result by skill id; the builder starts with both fields null, so a successful
 * report only needs id set.
 */
package brilato.event.monitors;

import brilato.event.Event;

/**
 * The result of an ActionSkillDelete; error is null when it worked.
 */
public class MonitorSkillDelete extends Event {
    public String id;
    public String error;

    public static class Builder extends Event.Builder<MonitorSkillDelete> {
        public Builder() {
            super(new MonitorSkillDelete());
        }

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder error(String error) {
            event.error = error;
            return this;
        }
    }
}
