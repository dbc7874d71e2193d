package brilato.event.actions;

import brilato.event.Event;

/**
 * Adds the skill folder at a location, or creates a skill folder of the given name.
 */
public class ActionSkillAdd extends Event {
    public String location;
    public String name;
    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    public Boolean create;
}
