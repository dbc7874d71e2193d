package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent by the firmware when a gesture ends.
 */
public class MonitorGestureEnd extends Event {
}
