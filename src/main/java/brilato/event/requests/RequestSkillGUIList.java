package brilato.event.requests;

import brilato.event.Event;

/**
 * Asks for the GUIs of the current skill; answered by ResponseSkillGUIList.
 */
public class RequestSkillGUIList extends Event {
}
