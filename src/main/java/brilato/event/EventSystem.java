/*
 * Joins in-process listeners and the broker through one queue. send queues each event and writes
 * it as a JSON line to the broker. The receive thread queues the events that come from the broker,
 * without writing them back. runUntilStopped hands each queued event to every listener except the
 * delivery's skipped one, and ends when the broker connection closes.
 */
package brilato.event;

import brilato.records.Record;
import brilato.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

/**
 * Hands events to the local listeners and, when connected, to the broker and so to the other
 * processes. The listeners are called one event at a time, in order, on the thread that runs
 * runUntilStopped.
 */
public class EventSystem {

    /**
     * connectToBroker connects to this port, so the broker must listen on it.
     */
    private static final int BROKER_PORT = 1932;

    private static Logger logger = CommonUtils.getLogger(EventSystem.class);

    private static final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Unbounded; filled from any thread by send and by the receive thread, and emptied only by
     * runUntilStopped.
     */
    private static final BlockingQueue<Delivery> deliveries = new LinkedBlockingQueue<>();

    /**
     * Put on the queue when the broker connection closes, to end runUntilStopped.
     */
    private static final Delivery STOP = new Delivery(null, null);

    /**
     * Null until connectToBroker, and while it is null, events go only to local listeners.
     */
    private static PrintWriter broker;

    private EventSystem() {
    }

    /**
     * Connects to the broker on this machine; the name tells this client apart in the log.
     */
    public static void connectToBroker(String name) throws IOException {
        Socket socket = new Socket("localhost", BROKER_PORT);
        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        broker = new PrintWriter(writer, true);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread thread = new Thread(() -> receive(name, reader), "Broker-" + name);
        thread.setDaemon(true);
        thread.start();
        logger.debug("{} connected to broker", name);
    }

    private static void receive(String name, BufferedReader reader) {
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                try {
                    Record record = Record.fromJSON(line);
                    if (record instanceof Event) {
                        // A null skipped listener means every local listener gets an event from
                        // another process.
                        deliveries.add(new Delivery((Event) record, null));
                    }
                } catch (IOException e) {
                    logger.warn("{} could not decode {}", name, line, e);
                }
            }
        } catch (IOException e) {
            logger.warn("{} lost the broker", name, e);
        }
        logger.debug("Broker connection of {} closed", name);
        deliveries.add(STOP);
    }

    public static void send(Event event) {
        send(event, null);
    }

    private static void send(Event event, EventListener skipped) {
        deliveries.add(new Delivery(event, skipped));
        // Read once, so the null check and the write use the same writer.
        PrintWriter writer = broker;
        if (writer != null) {
            String json = event.toJSON().toString();
            // Locked so that lines from different threads never interleave; the writer flushes on
            // each println.
            synchronized (writer) {
                writer.println(json);
            }
        }
    }

    /**
     * Adds a listener; the sender returned sends events that this listener does not get.
     */
    public static EventSender addEventListener(EventListener listener) {
        // Copy-on-write, so adding a listener while runUntilStopped iterates is allowed, but the
        // new listener misses the delivery being handed out.
        listeners.add(listener);
        return new EventSender(listener);
    }

    public static void runUntilStopped() {
        try {
            // Blocks until a delivery comes; STOP is matched by identity, so its null event never
            // reaches a listener.
            for (Delivery delivery = deliveries.take(); delivery != STOP; delivery = deliveries.take()) {
                for (EventListener listener : listeners) {
                    if (listener != delivery.skipped) {
                        try {
                            listener.onEvent(delivery.event);
                        } catch (RuntimeException e) {
                            logger.error("Listener failed on {}", delivery.event.event_name, e);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends events past the listener it was made for.
     */
    public static class EventSender {
        private final EventListener skipped;

        private EventSender(EventListener skipped) {
            this.skipped = skipped;
        }

        public void send(Event event) {
            // Example: a module sends through the sender it got from addEventListener; other local
            // listeners and every other broker client get the event, the module itself does not.
            EventSystem.send(event, skipped);
        }
    }

    private static class Delivery {
        private final Event event;
        private final EventListener skipped;

        private Delivery(Event event, EventListener skipped) {
            this.event = event;
            this.skipped = skipped;
        }
    }
}
