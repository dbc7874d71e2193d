package brilato.controller;

import brilato.util.CommonUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

/**
 * TCP server that joins the processes of the system: each client sends and receives events as one
 * JSON text a line, and every line a client sends goes to every other client, with the sender's id
 * as its event_sender.
 */
public class Broker {

    private static Logger logger = CommonUtils.getLogger(Broker.class);

    private final int port;

    /**
     * Client ids start at 1, since incrementAndGet counts up from 0, and no id is given twice.
     */
    private final AtomicInteger nextId = new AtomicInteger();

    /**
     * Copy-on-write, so each client thread can loop over it while other clients join or leave.
     */
    private final List<ServerClient> clients = new CopyOnWriteArrayList<>();

    private final List<BrokerListener> listeners = new CopyOnWriteArrayList<>();

    public Broker(int port) {
        this.port = port;
    }

    public void addBrokerListener(BrokerListener listener) {
        listeners.add(listener);
    }

    public void start() throws IOException {
        // Bound on the calling thread, so a port already in use throws to the caller of start.
        ServerSocket serverSocket = new ServerSocket(port);
        startThread("Broker", () -> {
            while (true) {
                try {
                    new ServerClient(serverSocket.accept());
                } catch (IOException e) {
                    // A failed accept is only logged, and the loop goes on waiting for the next
                    // client.
                    logger.error("Broker could not accept a client", e);
                }
            }
        });
        logger.debug("Broker listening on port {}", port);
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        // Daemon, so these threads never keep the process alive on their own.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Told when a client connects or leaves.
     */
    public interface BrokerListener {
        void clientConnected(ServerClient client);

        void clientDisconnected(ServerClient client);
    }

    /**
     * One connection to the broker.
     */
    public class ServerClient {
        private final int id = nextId.incrementAndGet();
        private final Socket socket;
        private final PrintWriter writer;

        private ServerClient(Socket socket) throws IOException {
            this.socket = socket;
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            clients.add(this);
            // Listeners hear of the client before its reading thread starts, so before any of its
            // lines are forwarded.
            for (BrokerListener listener : listeners) {
                listener.clientConnected(this);
            }
            startThread("Broker-client-" + id, this::forwardLines);
        }

        public int getId() {
            return id;
        }

        private void forwardLines() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String sent = withSender(line);
                    for (ServerClient client : clients) {
                        // The sender never gets its own line back.
                        if (client != this) {
                            client.send(sent);
                        }
                    }
                }
            } catch (IOException e) {
                logger.debug("Broker client {} failed", id, e);
            }
            // Removed before listeners hear of the leave, so nothing more is forwarded to it.
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("Could not close broker client {}", id, e);
            }
            for (BrokerListener listener : listeners) {
                listener.clientDisconnected(this);
            }
        }

        /**
         * The line with this client's id as its event_sender, so that a skill is known by the client
         * it connected through; a line that is no JSON object goes on as it came.
         */
        private String withSender(String line) {
            try {
                JsonObject json = JsonParser.parseString(line).getAsJsonObject();
                // Replaces any event_sender the client set itself: from client 3, {"a":1} becomes
                // {"a":1,"event_sender":3}.
                json.addProperty("event_sender", id);
                return json.toString();
            } catch (JsonParseException | IllegalStateException e) {
                return line;
            }
        }

        private void send(String line) {
            // Several client threads can forward to this client at once; the lock keeps their
            // lines whole.
            synchronized (writer) {
                writer.println(line);
            }
        }
    }
}
