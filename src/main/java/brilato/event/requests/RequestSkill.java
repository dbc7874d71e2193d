package brilato.event.requests;

import brilato.event.Event;

/**
 * Asks for the current skill; answered by ResponseSkill.
 */
public class RequestSkill extends Event {
}
