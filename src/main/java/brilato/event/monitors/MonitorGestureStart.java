package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent by the firmware when a gesture starts.
 */
public class MonitorGestureStart extends Event {
}
