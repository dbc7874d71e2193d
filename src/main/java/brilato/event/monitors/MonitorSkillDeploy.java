/*
 * Reports a deploy result by skill id; each setter returns the builder for chaining, and an error
 * that is never set stays null.
 */
package brilato.event.monitors;

import brilato.event.Event;

/**
 * The result of an ActionSkillDeploy; error is null when it worked.
 */
public class MonitorSkillDeploy extends Event {
    public String id;
    public String error;

    public static class Builder extends Event.Builder<MonitorSkillDeploy> {
        public Builder() {
            super(new MonitorSkillDeploy());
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
