package brilato.event.actions;

import brilato.event.Event;

/**
 * Stops the current skill, or the one of the given instance; a skill exits on it.
 */
public class ActionSkillTerminate extends Event {
    /**
     * The builder has no setter for it, so built events leave it null, as in the other Action
     * skill events.
     */
    public String instance;

    public static class Builder extends Event.Builder<ActionSkillTerminate> {
        public Builder() {
            super(new ActionSkillTerminate());
        }
    }
}
