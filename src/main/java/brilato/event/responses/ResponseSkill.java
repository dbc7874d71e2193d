/*
 * Answers a skill request; the builder's setters chain, id and instance stay null when unset, and
 * paused, a primitive, is false unless set.
 */
package brilato.event.responses;

import brilato.event.Event;

/**
 * The current skill; no id when none runs.
 */
public class ResponseSkill extends Event {
    public String id;
    public String instance;
    /**
     * Defaults to false, so a response that never calls paused reports the skill as not paused.
     */
    public boolean paused;

    public static class Builder extends Event.Builder<ResponseSkill> {
        public Builder() {
            super(new ResponseSkill());
        }

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder instance(String instance) {
            event.instance = instance;
            return this;
        }

        public Builder paused(boolean paused) {
            event.paused = paused;
            return this;
        }
    }
}
