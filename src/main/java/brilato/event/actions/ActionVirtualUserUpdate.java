package brilato.event.actions;

import brilato.event.Event;

/**
 * Moves a virtual user in front of the virtual robot.
 */
public class ActionVirtualUserUpdate extends Event {
}
