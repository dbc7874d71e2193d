package brilato.event.senses;

import brilato.event.Event;
import brilato.event.responses.ResponseSkillList;

/**
 * Sent when the list of skills has changed, with the new list.
 */
public class SenseSkillListChanged extends Event {
    public ResponseSkillList state;

    public static class Builder extends Event.Builder<SenseSkillListChanged> {
        public Builder() {
            super(new SenseSkillListChanged());
        }

        /**
         * The list is stored by reference as given. A null leaves the event without a list.
         */
        public Builder state(ResponseSkillList state) {
            event.state = state;
            return this;
        }
    }
}
