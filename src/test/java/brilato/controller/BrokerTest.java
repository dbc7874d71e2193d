/*
 * Runs a Broker on a free local port with two raw TCP clients and checks how it relays lines. A
 * JSON line from one client reaches the other with the sender's client id added as event_sender.
 * The line is not echoed back to its sender. Closing a socket is reported through the listener.
 * Listener callbacks arrive on other threads, so they are handed to the test through blocking
 * queues read with timeouts.
 */
package brilato.controller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class BrokerTest {

    @Test
    void lineOfOneClientReachesTheOtherAndLeavingIsReported() throws Exception {
        int port;
        // Binding port 0 asks the OS for a free port, which is released again before the broker
        // binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Broker broker = new Broker(port);
        BlockingQueue<Integer> connected = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> disconnected = new LinkedBlockingQueue<>();
        broker.addBrokerListener(new Broker.BrokerListener() {
            @Override
            public void clientConnected(Broker.ServerClient client) {
                connected.add(client.getId());
            }

            @Override
            public void clientDisconnected(Broker.ServerClient client) {
                disconnected.add(client.getId());
            }
        });
        broker.start();

        try (Socket first = new Socket("localhost", port); Socket second = new Socket("localhost", port)) {
            Integer firstId = connected.poll(5, TimeUnit.SECONDS);
            assertNotNull(connected.poll(5, TimeUnit.SECONDS));
            // The sender's short timeout makes the no-echo check end quickly instead of blocking;
            // the receiver gets longer to wait for the relayed line.
            first.setSoTimeout(500);
            second.setSoTimeout(5000);
            BufferedReader firstReader = new BufferedReader(new InputStreamReader(first.getInputStream(), StandardCharsets.UTF_8));
            BufferedReader secondReader = new BufferedReader(new InputStreamReader(second.getInputStream(), StandardCharsets.UTF_8));

            // The non-ASCII letter checks that text stays intact UTF-8 on its way through the
            // broker.
            new PrintWriter(first.getOutputStream(), true, StandardCharsets.UTF_8).println("{\"word\":\"hallå\"}");

            assertEquals("{\"word\":\"hallå\",\"event_sender\":" + firstId + "}", secondReader.readLine());
            assertFalse(readsLine(firstReader));

            first.close();
            assertEquals(firstId, disconnected.poll(5, TimeUnit.SECONDS));
        }
    }

    private static boolean readsLine(BufferedReader reader) {
        try {
            // A read timeout throws SocketTimeoutException, an IOException, and is counted here as
            // no line.
            return reader.readLine() != null;
        } catch (java.io.IOException timeout) {
            return false;
        }
    }
}
