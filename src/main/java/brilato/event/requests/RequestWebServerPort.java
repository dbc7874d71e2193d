package brilato.event.requests;

import brilato.event.Event;

/**
 * Asks for the web server's port; answered by ResponseWebServerPort.
 */
public class RequestWebServerPort extends Event {
}
