/*
 * Answers a port request; port is a primitive int, so a response built without calling port
 * carries 0.
 */
package brilato.event.responses;

import brilato.event.Event;

/**
 * The port of the web server.
 */
public class ResponseWebServerPort extends Event {
    public int port;

    public static class Builder extends Event.Builder<ResponseWebServerPort> {
        public Builder() {
            super(new ResponseWebServerPort());
        }

        public Builder port(int port) {
            event.port = port;
            return this;
        }
    }
}
