package brilato.event.requests;

import brilato.event.Event;

/**
 * Asks to read the skills folder again; SenseSkillListChanged follows.
 */
public class RequestSkillListRefresh extends Event {
}
