/*
 * Carries the id of the skill to run; build it with new Builder().id(...).buildEvent() before
 * sending.
 */
package brilato.event.actions;

import brilato.event.Event;

/**
 * Runs a skill.
 */
public class ActionSkillRun extends Event {
    public String id;

    public static class Builder extends Event.Builder<ActionSkillRun> {
        public Builder() {
            super(new ActionSkillRun());
        }

        public Builder id(String id) {
            event.id = id;
            return this;
        }
    }
}
