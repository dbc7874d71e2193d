package brilato.event.requests;

import brilato.event.Event;

/**
 * Asks for the installed skills; answered by ResponseSkillList.
 */
public class RequestSkillList extends Event {
}
