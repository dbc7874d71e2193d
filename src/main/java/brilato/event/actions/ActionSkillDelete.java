package brilato.event.actions;

import brilato.event.Event;

/**
 * Removes a skill from the list, and its folder with deleteFiles.
 */
public class ActionSkillDelete extends Event {
    public String id;
    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    public Boolean deleteFiles;
}
