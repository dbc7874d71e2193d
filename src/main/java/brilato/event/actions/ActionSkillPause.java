package brilato.event.actions;

import brilato.event.Event;

/**
 * Pauses the current skill, or the one of the given instance.
 */
public class ActionSkillPause extends Event {
    /**
     * The builder has no setter for it, so built events leave it null.
     */
    public String instance;

    public static class Builder extends Event.Builder<ActionSkillPause> {
        public Builder() {
            super(new ActionSkillPause());
        }
    }
}
