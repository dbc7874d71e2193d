package brilato.event.actions;

import brilato.event.Event;

/**
 * Sets the skill that runs when the system has started; an empty id sets none.
 */
public class ActionSkillAutostart extends Event {
    /**
     * Same form as ResponseSkillAutostart.id, where an empty id also means none.
     */
    public String id;
}
