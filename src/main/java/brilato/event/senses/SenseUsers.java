package brilato.event.senses;

import brilato.event.Event;

/**
 * Sent by the firmware with the users it sees.
 */
public class SenseUsers extends Event {
}
