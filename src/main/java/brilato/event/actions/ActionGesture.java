package brilato.event.actions;

import brilato.event.Event;

/**
 * Asks the firmware to perform a gesture.
 */
public class ActionGesture extends Event {
}
