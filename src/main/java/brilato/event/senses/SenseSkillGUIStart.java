package brilato.event.senses;

import brilato.event.Event;

/**
 * Sent by a skill when it has started a GUI.
 */
public class SenseSkillGUIStart extends Event {
    /**
     * Unlike the other sense events, this one has no Builder, so senders set its fields directly.
     */
    public int port;
    public String address;
    public String name;
}
