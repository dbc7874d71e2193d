/*
 * Names the autostart skill that is run by its id; a builder without id(...) sends the event with
 * a null id.
 */
package brilato.event.senses;

import brilato.event.Event;

/**
 * Sent when the autostart skill is run.
 */
public class SenseSkillAutostart extends Event {
    public String id;

    public static class Builder extends Event.Builder<SenseSkillAutostart> {
        public Builder() {
            super(new SenseSkillAutostart());
        }

        public Builder id(String id) {
            event.id = id;
            return this;
        }
    }
}
