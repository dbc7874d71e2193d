package brilato.server;

import java.io.IOException;

/**
 * Stand-in for the firmware of the physical robot, which is another program: does what the
 * VirtualLauncher stand-in does.
 */
public class RobotLauncher {

    public static void main(String[] args) throws IOException {
        VirtualLauncher.main(args);
    }
}
