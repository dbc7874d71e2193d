package brilato.event.requests;

import brilato.event.Event;

/**
 * Asks for the autostart skill; answered by ResponseSkillAutostart.
 */
public class RequestSkillAutostart extends Event {
}
