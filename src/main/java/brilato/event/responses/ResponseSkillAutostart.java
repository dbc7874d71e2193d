package brilato.event.responses;

import brilato.event.Event;

/**
 * The id of the autostart skill, empty when none is set.
 */
public class ResponseSkillAutostart extends Event {
    /**
     * Follows the same rule as ActionSkillAutostart.id, so a cleared setting reads back the same
     * way.
     */
    public String id;

    public static class Builder extends Event.Builder<ResponseSkillAutostart> {
        public Builder() {
            super(new ResponseSkillAutostart());
        }

        public Builder id(String id) {
            event.id = id;
            return this;
        }
    }
}
