package brilato.event.senses;

import brilato.event.Event;

/**
 * Sent when no skill runs, so the robot goes back to its default behaviour.
 */
public class SenseSkillIdle extends Event {
    /**
     * The builder sets nothing, since the event carries no data besides its type.
     */
    public static class Builder extends Event.Builder<SenseSkillIdle> {
        public Builder() {
            super(new SenseSkillIdle());
        }
    }
}
