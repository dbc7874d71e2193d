/*
 * Shared test fixture that runs one controller per test JVM. start() writes a free port into
 * static/ports.properties, sets the virtual and no-firmware properties, runs Controller.main on a
 * daemon thread and waits until the RealTime API answers a port request. ApiClient opens websocket
 * sessions to /api on that port through the single WebSocketClient, queues each text message it
 * receives, and lets tests send events and wait for a reply of a given type. makeSkill builds
 * skill jars that run on the test class path.
 */
package brilato.controller;

import brilato.event.Event;
import brilato.event.actions.ActionRealTimeAPISubscribe;
import brilato.event.requests.RequestWebServerPort;
import brilato.event.responses.ResponseWebServerPort;
import brilato.records.Record;
import brilato.util.PropertiesFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Starts the controller in the test JVM as its main does, in virtual mode, with no firmware and the
 * web server on a free port; and talks to it as a RealTime API client does.
 */
public class RunningController {

    /**
     * Set as soon as start() has picked a port; once it is non-zero, later start() calls return at
     * once.
     */
    public static int port;

    private static WebSocketClient webSocketClient;

    /**
     * synchronized together with the port check, so test classes sharing the JVM launch only one
     * controller: only the first call does the work.
     */
    public static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // These paths are relative to the working directory, the same root the controller resolves
        // its folders from. The port file is saved before main runs, so the controller reads the
        // chosen port.
        new File("library", "webserver").mkdirs();
        PropertiesFile ports = new PropertiesFile("ports.properties");
        ports.update("webServerPort", String.valueOf(port));
        ports.save();
        // FurhatUtil.isVirtual only tests whether the property is set, so an empty value turns
        // virtual mode on.
        System.setProperty("brilato.system.virtual", "");
        System.setProperty("brilato.controller.nofirmware", "");
        Thread controller = new Thread(() -> Controller.main(new String[0]));
        // Daemon, so the controller thread does not keep the test JVM alive after the tests end.
        controller.setDaemon(true);
        controller.start();
        webSocketClient = new WebSocketClient();
        webSocketClient.start();
        // Each try opens a client and asks for the web server port. A thrown exception, such as a
        // refused connection, sleeps 500 ms and gives up at attempt 61, about half a minute. A
        // missing answer after 500 ms retries at once with no limit.
        for (int attempt = 0; ; attempt++) {
            try (ApiClient api = new ApiClient("RESPONSES")) {
                api.send(new RequestWebServerPort());
                if (api.await(ResponseWebServerPort.class, 500) != null) {
                    return;
                }
            } catch (Exception e) {
                if (attempt > 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * A .skill file in a new folder of that name under the parent: a jar that holds skill.properties
     * and whose manifest puts the test class path on the skill JVM's class path.
     */
    public static File makeSkill(File parent, String name) throws IOException {
        File skillDir = new File(parent, name);
        skillDir.mkdirs();
        File skillFile = new File(skillDir, name + ".skill");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Class-Path entries are space-separated URLs; absolute file URIs let the skill's JVM load
        // the project and test classes from where they already are.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
                Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                        .map(entry -> Paths.get(entry).toUri().toString()).collect(Collectors.joining(" ")));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(skillFile), manifest)) {
            jar.putNextEntry(new ZipEntry("skill.properties"));
            // Skill.main reads this name from /skill.properties.
            jar.write(("name=" + name + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Returns the folder, not the jar; callers resolve name + ".skill" themselves.
        return skillDir;
    }

    /**
     * A websocket client of /api, subscribed to the given event groups.
     */
    @WebSocket
    public static class ApiClient implements AutoCloseable {
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        private final Session session;

        public ApiClient(String... groups) throws Exception {
            // Waits at most 5 s for the handshake; a failure throws, which start() counts as not
            // ready yet.
            session = webSocketClient.connect(this, URI.create("ws://localhost:" + port + "/api")).get(5, TimeUnit.SECONDS);
            for (String group : groups) {
                // Each group becomes a raw JSON subscribe action, so no event object needs to be
                // built.
                send("{\"event_name\":\"" + ActionRealTimeAPISubscribe.class.getName() + "\",\"group\":\"" + group + "\"}");
            }
        }

        @OnWebSocketMessage
        public void onMessage(String message) {
            // Called on the websocket client's thread; the queue hands each message to the test
            // thread.
            messages.add(message);
        }

        public void send(String text) throws IOException {
            session.getRemote().sendString(text);
        }

        public void send(Event event) throws IOException {
            send(event.toJSON().toString());
        }

        public String next(long millis) throws InterruptedException {
            return messages.poll(millis, TimeUnit.MILLISECONDS);
        }

        /**
         * The next event of that type, the others passed over; null when none comes in time.
         */
        public <T extends Event> T await(Class<T> type, long millis) throws Exception {
            long deadline = System.currentTimeMillis() + millis;
            // The first wait gets the full time, later waits only what is left. Once the deadline
            // has passed, a non-positive wait still returns a message that is already queued, but
            // returns null as soon as the queue is empty.
            for (String message = next(millis); message != null; message = next(deadline - System.currentTimeMillis())) {
                // A message that is not JSON throws here instead of being passed over.
                Record record = Record.fromJSON(message);
                if (type.isInstance(record)) {
                    return type.cast(record);
                }
            }
            return null;
        }

        public <T extends Event> T await(Class<T> type) throws Exception {
            T event = await(type, 30_000);
            assertNotNull(event, "no " + type.getSimpleName() + " came");
            return event;
        }

        @Override
        public void close() {
            session.close();
        }
    }
}
