package brilato.event.monitors;

import brilato.event.Event;

/**
 * Sent by the firmware for each word it speaks.
 */
public class MonitorSpeechWord extends Event {
}
