package brilato.event.actions;

import brilato.event.Event;

/**
 * Asks the controller to restart: it exits, and whatever started it starts it again.
 */
public class ActionControllerRestart extends Event {
}
