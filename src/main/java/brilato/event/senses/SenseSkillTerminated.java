/*
 * Event that carries the id and instance of a skill that has left; its Builder fills a new event
 * one field at a time, and each setter returns the builder so the calls chain.
 */
package brilato.event.senses;

import brilato.event.Event;

/**
 * Sent when the current skill has left the broker.
 */
public class SenseSkillTerminated extends Event {
    public String id;
    public String instance;

    public static class Builder extends Event.Builder<SenseSkillTerminated> {
        public Builder() {
            super(new SenseSkillTerminated());
        }

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder instance(String instance) {
            event.instance = instance;
            return this;
        }
    }
}
