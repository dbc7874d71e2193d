package brilato.event.actions;

import brilato.event.Event;

/**
 * Resumes the current skill, or the one of the given instance.
 */
public class ActionSkillResume extends Event {
    /**
     * The builder has no setter for it, so built events leave it null.
     */
    public String instance;

    public static class Builder extends Event.Builder<ActionSkillResume> {
        public Builder() {
            super(new ActionSkillResume());
        }
    }
}
