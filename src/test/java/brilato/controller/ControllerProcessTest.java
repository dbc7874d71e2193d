/*
 * Starts the controller as a separate JVM, using ControllerUtils' command builder, in a temporary
 * root folder and with the chosen system properties, then checks it from outside. The tests cover
 * its ZeroMQ event and request sockets, the firmware child process it starts, and that a restart
 * sent through the broker socket or the RealTime API websocket makes it exit with code 0. within()
 * polls because the controller needs time to come up. Each test stops the process in finally, so a
 * failed check leaves no JVM running.
 */
package brilato.controller;

import brilato.util.MQUtils;

import java.io.File;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeromq.ZMQ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Robot mode, firmware supervision and restart, on a controller started as its own process.
 */
class ControllerProcessTest {

    /**
     * A restart action as raw JSON, naming its event class in event_name and carrying no other
     * fields.
     */
    private static final String RESTART = "{\"event_name\":\"brilato.event.actions.ActionControllerRestart\"}";

    @TempDir
    File root;

    private Process start(String... properties) throws Exception {
        ControllerUtils.JavaCommandBuilder builder = ControllerUtils.newCommandBuilder().mainClass(Controller.class.getName());
        for (String property : properties) {
            builder.jvmArg(property);
        }
        // The working directory is the temporary root, so the controller's root-relative folders
        // such as static and library resolve inside it; all its output goes to controller.log
        // there.
        return builder.buildCommand().directory(root).redirectErrorStream(true)
                .redirectOutput(new File(root, "controller.log")).start();
    }

    /**
     * The first answer of the attempt that is not null, tried for 20 seconds.
     */
    private static <T> T within(Callable<T> attempt) throws Exception {
        // The sleep runs after each try that returns null or throws. Past the 20 s deadline a null
        // result is returned and the last exception is rethrown; for example, a refused socket
        // connect keeps retrying until then.
        for (long deadline = System.currentTimeMillis() + 20_000; ; Thread.sleep(200)) {
            try {
                T result = attempt.call();
                if (result != null || System.currentTimeMillis() > deadline) {
                    return result;
                }
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
    }

    private static void stop(Process controller) throws Exception {
        controller.destroyForcibly().waitFor();
    }

    @Test
    void robotModePublishesEventsAndTakesRealTimeRequests() throws Exception {
        Process controller = start("-Dbrilato.controller.nofirmware");
        try {
            // ZeroMQ subscriptions match messages by prefix; the trailing space keeps out other
            // classes whose names begin the same way.
            ZMQ.Socket events = MQUtils.INSTANCE.getConnectedSocket(ZMQ.SUB, "tcp://localhost:5560");
            events.subscribe("brilato.event.responses.ResponseSkillList ".getBytes());
            events.setReceiveTimeOut(200);
            ZMQ.Socket requests = MQUtils.INSTANCE.getBoundedSocket(ZMQ.PUB, "tcp://*:5561");
            // A ZeroMQ PUB socket drops messages sent before the subscriber has connected, so all
            // three sends repeat on each try. The first two lines cannot be used as requests, one
            // not being JSON and one lacking event_name; the skill list must still be answered
            // after them.
            String published = within(() -> {
                requests.send("RealTimeRequest x not-a-record");
                requests.send("RealTimeRequest x {\"name\":\"no event\"}");
                requests.send("RealTimeRequest x {\"event_name\":\"brilato.event.requests.RequestSkillList\"}");
                return events.recvStr();
            });
            assertNotNull(published);
            assertTrue(published.contains("\"skills\":["));
            // With the no-firmware property the controller must start no child process at all.
            assertEquals(0, controller.children().count());
            events.close();
            requests.close();
        } finally {
            stop(controller);
        }
    }

    @Test
    void firmwareGetsTheFaceOptionsAndItsEndEndsTheController() throws Exception {
        Process controller = start("-Dbrilato.face.fullscreen", "-Dbrilato.face.noface");
        try {
            // Retries until the controller has started its first child, which is taken to be the
            // firmware process.
            ProcessHandle firmware = within(() -> controller.children().findFirst().orElse(null));
            List<String> arguments = List.of(firmware.info().arguments().orElseThrow());
            // The controller's face properties must reach the firmware JVM renamed, together with
            // its launcher main class.
            assertTrue(arguments.containsAll(List.of("-Dfurhatos.face.fullscreen", "-Dfurhatos.face.noface", "brilato.server.RobotLauncher")));

            // Killing the firmware must end the controller by itself, with exit code 0.
            firmware.destroyForcibly();
            assertTrue(controller.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, controller.exitValue());
        } finally {
            stop(controller);
        }
    }

    @Test
    void restartFromTheBrokerOrTheRealTimeApiEndsTheControllerWithZero() throws Exception {
        Process controller = start("-Dbrilato.controller.nofirmware");
        try {
            Socket broker = within(() -> new Socket("localhost", 1932));
            new PrintWriter(broker.getOutputStream(), true).println(RESTART);
            assertTrue(controller.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, controller.exitValue());
        } finally {
            stop(controller);
        }

        // The second run reads its web server port from static/ports.properties in the temporary
        // root, set to a free port here; the library/webserver folder is made beforehand.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new File(root, "library/webserver").mkdirs();
        new File(root, "static").mkdirs();
        Files.writeString(root.toPath().resolve("static/ports.properties"), "webServerPort=" + port);
        controller = start("-Dbrilato.controller.nofirmware", "-Dbrilato.system.virtual");
        try {
            WebSocketClient client = new WebSocketClient();
            client.start();
            // connect is retried until the web server listens; get() waits at most 5 s for each
            // handshake.
            within(() -> client.connect(new WebSocketAdapter(), URI.create("ws://localhost:" + port + "/api"))
                    .get(5, TimeUnit.SECONDS)).getRemote().sendString(RESTART);
            assertTrue(controller.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, controller.exitValue());
            client.stop();
        } finally {
            stop(controller);
        }
    }
}
