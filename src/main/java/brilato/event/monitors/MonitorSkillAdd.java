package brilato.event.monitors;

import brilato.event.Event;

/**
 * The result of an ActionSkillAdd; error is null when it worked.
 */
public class MonitorSkillAdd extends Event {
    public String id;
    /**
     * Null on success; a builder that never calls error leaves it null and so reports success.
     */
    public String error;

    public static class Builder extends Event.Builder<MonitorSkillAdd> {
        public Builder() {
            super(new MonitorSkillAdd());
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
