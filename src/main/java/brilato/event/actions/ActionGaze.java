package brilato.event.actions;

import brilato.event.Event;

/**
 * Asks the firmware to turn the robot's gaze.
 */
public class ActionGaze extends Event {
}
