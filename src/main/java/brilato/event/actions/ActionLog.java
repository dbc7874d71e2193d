package brilato.event.actions;

import brilato.event.Event;

/**
 * A line for the firmware's log.
 */
public class ActionLog extends Event {
}
