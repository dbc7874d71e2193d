/*
 * Reports a failed run by id, instance and a FailReason; the builder's setters chain, and a reason
 * that is never set stays null rather than taking a default.
 */
package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent when a skill could not run, with the reason.
 */
public class MonitorSkillRunFailed extends Event {
    public String id;
    public String instance;
    public FailReason reason;

    /**
     * Every value here is a case the sender may pass to reason.
     */
    public enum FailReason {
        TIMEOUT, NEW_LOCAL, NEW_REMOTE, UNCOMPILED
    }

    public static class Builder extends Event.Builder<MonitorSkillRunFailed> {
        public Builder() {
            super(new MonitorSkillRunFailed());
        }

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder instance(String instance) {
            event.instance = instance;
            return this;
        }

        public Builder reason(FailReason reason) {
            event.reason = reason;
            return this;
        }
    }
}
