package brilato.server;

import brilato.event.EventSystem;
import brilato.event.senses.SenseSystemStarted;

import java.io.IOException;

/**
 * Stand-in for the firmware of the virtual robot (face, voice and motors), which is another program:
 * connects to the broker, says the system has started, and runs until the broker goes.
 */
public class VirtualLauncher {

    public static void main(String[] args) throws IOException {
        EventSystem.connectToBroker("firmware");
        EventSystem.send(new SenseSystemStarted.Builder().buildEvent());
        EventSystem.runUntilStopped();
    }
}
