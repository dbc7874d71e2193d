package brilato.event.senses;

import brilato.event.Event;

/**
 * Sent by the firmware when the robot attends a user.
 */
public class SenseUserAttend extends Event {
}
