/*
 * Lists the skills; the builder stores the given list itself without sorting it, so the caller
 * must pass it already in name order.
 */
package brilato.event.responses;

import brilato.event.Event;
import brilato.records.Record;

import java.util.List;

/**
 * The installed skills, sorted by name.
 */
public class ResponseSkillList extends Event {
    public List<Skill> skills;

    /**
     * One installed skill.
     */
    public static class Skill extends Record {
        public String id;
        public String name;
        /**
         * Primitive, so it reads false when never set.
         */
        public boolean compiled;
    }

    public static class Builder extends Event.Builder<ResponseSkillList> {
        public Builder() {
            super(new ResponseSkillList());
        }

        public Builder skills(List<Skill> skills) {
            event.skills = skills;
            return this;
        }
    }
}
