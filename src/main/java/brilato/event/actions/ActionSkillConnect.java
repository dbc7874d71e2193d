package brilato.event.actions;

import brilato.event.Event;

/**
 * Sent by a skill once it is connected: with the token it was started with, or by name.
 */
public class ActionSkillConnect extends Event {
    /**
     * The token the skill was started with; name is the other way to connect, and either setter is
     * optional.
     */
    public String token;
    public String name;

    public static class Builder extends Event.Builder<ActionSkillConnect> {
        public Builder() {
            super(new ActionSkillConnect());
        }

        public Builder token(String token) {
            event.token = token;
            return this;
        }

        public Builder name(String name) {
            event.name = name;
            return this;
        }
    }
}
