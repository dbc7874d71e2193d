package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent by the firmware when the gaze has moved.
 */
public class MonitorGaze extends Event {
}
