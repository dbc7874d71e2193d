/*
 * Broadcasts events to websocket clients and feeds messages from those clients into the event
 * pipeline. One lazily created instance holds every connected client, keyed by session. The nested
 * handler adds a client on connect and removes it on close, and sendEvent drops a client whose
 * send fails or whose session is closed. The module-level name and group sets hold the union of
 * all subscriptions and are only added to here, so reactToEvent uses them as a prefilter and each
 * client's own sets make the final choice.
 */
package brilato.modules.realtimeapi;

import brilato.event.Event;
import brilato.event.EventListener;
import brilato.event.actions.ActionRealTimeAPISubscribe;
import brilato.records.GenericRecord;
import brilato.records.Record;
import brilato.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

public class RealTimeAPIModule {

    private static Logger logger = CommonUtils.getLogger(RealTimeAPIModule.class);
    // Websocket threads and the event thread use these at once, so they are concurrent.
    private Set<String> subscribedEventNames = ConcurrentHashMap.newKeySet();
    private Set<Event.EventGroup> subscribedEventGroups = ConcurrentHashMap.newKeySet();
    /**
     * getClient returns null for any session that is not in this map.
     */
    private Map<Session, RealTimeAPIClient> apiClients = new ConcurrentHashMap<>();
    /**
     * Called in the order added, for every event parsed from a client, subscribe requests
     * included.
     */
    private List<EventListener> listeners = new ArrayList<>();
    private boolean DEBUG = false;

    private static RealTimeAPIModule instance;

    public static synchronized RealTimeAPIModule getInstance(){
        if(instance == null)
            instance = new RealTimeAPIModule();
        return instance;
    }

    private RealTimeAPIModule() {}

    public void addListener(EventListener listener){
        listeners.add(listener);
    }

    /**
     * When no client has ever subscribed to the event's name or to any of its groups, the event is
     * not even serialized.
     */
    public void reactToEvent(Event event) {
        if (subscribedEventNames.contains(event.event_name) ||
                !Collections.disjoint(subscribedEventGroups,event.getEventGroups())) {
            sendEvent(event);
        }
    }

    public void subscribe(String eventName){
        subscribedEventNames.add(eventName);
    }

    public void subscribe(Event.EventGroup eventGroup){
        subscribedEventGroups.add(eventGroup);
    }

    private void debugPrint(String s){
        if(DEBUG) System.out.println(s);
    }

    private void sendEvent(Event event) {
        String eventText = event.toJSON().toString();
        // Works on a snapshot, so removals inside the loop and connections made meanwhile don't
        // change this pass; the JSON text is built once and shared by all clients.
        ArrayList<RealTimeAPIClient> clients = new ArrayList<>(apiClients.values().size());
        clients.addAll(apiClients.values());
        debugPrint("Number clients : "+clients.size());
        for (RealTimeAPIClient client : clients) {
            if(client.isSubscribed(event)) {
                try {
                    if(client.session.isOpen()) {
                        client.sendString(eventText);
                    }else {
                        debugPrint("RTAPI : Client ("+client+") is not open. Throwing them away.");
                        apiClients.remove(client.session);
                    }

                } catch (Exception e) {
                    // Any exception, not only IOException, drops the client; a reconnect creates a
                    // new client with empty subscriptions.
                    apiClients.remove(client.session);
                    logger.error("Could not send event to websocket {}", client, e);
                }
            }
        }
    }

    public RealTimeAPIClient getClient(Session session){
        return apiClients.get(session);
    }

    /**
     * Accepts text frames of up to 15728640 bytes (15 MiB).
     */
    @WebSocket(maxTextMessageSize=15728640)
    public static class RealTimeWebSocket {

        private boolean DEBUG = false;

        private void debugPrint(String s){
            if(DEBUG) System.out.println(s);
        }

        public RealTimeWebSocket(){
            debugPrint("RTAPI : A new RTPAI has been constructed");
        }

        @OnWebSocketClose
        public void onClose(Session session, int statusCode, String reason) {
            debugPrint("RTAPI : A client has left: "+reason);
            RealTimeAPIModule.getInstance().apiClients.remove(session);
        }

        @OnWebSocketError
        public void onError(Throwable t) {
            debugPrint("RTAPI : We have had a small issue: "+t.getCause()+"\n"+t.getMessage());
        }

        @OnWebSocketConnect
        public void onConnect(Session session) {
            debugPrint("RTAPI : Client has connected :"+session.getRemoteAddress());
            RealTimeAPIModule.getInstance().apiClients.put(session,new RealTimeAPIClient(session));
        }

        @OnWebSocketMessage
        public void onText(Session session, String message) {
            debugPrint("RTAPI Got a message : "+message);
            try {
                // This is an exact match: "ping" with surrounding spaces goes to the JSON parser
                // and gets the error reply.
                if (message.equals("ping")) {
                    debugPrint("Received a pong");
                    RealTimeAPIModule.getInstance().getClient(session).sendString("pong");
                    return;
                }

                Event event;
                try {
                    // A message that isn't a record, or is a record but not an Event, gets an
                    // error reply and never reaches the listeners.
                    event = (Event)Record.fromJSON(message);
                } catch (GenericRecord.JsonToGenericRecordException | ClassCastException e){
                    RealTimeAPIModule.getInstance().getClient(session).sendString("{\"error\": \"Invalid message: cannot be resolved to event\"}");
                    logger.warn("RealTime Api cannot convert message to an event.", e);
                    return;
                }

                event.match((ActionRealTimeAPISubscribe ev) -> {
                    //You can not subscribe to this event.
                    if(ev.realtime_event) return;
                    if(ev.name != null){
                        // Added to the module's union set as well as the client's own set, so
                        // reactToEvent lets matching events through to the per-client check.
                        RealTimeAPIModule.getInstance().subscribe(ev.name);
                        if(RealTimeAPIModule.getInstance().getClient(session) == null) {
                            logger.error("Failed to get client, ");
                        }else {
                            RealTimeAPIModule.getInstance().getClient(session).addSubscription(ev.name);
                        }
                   }else if(ev.group != null){
                        RealTimeAPIModule.getInstance().subscribe(ev.group);
                        RealTimeAPIModule.getInstance().getClient(session).addSubscription(ev.group);
                    }
                });

                for (EventListener listener : RealTimeAPIModule.getInstance().listeners) {
                    listener.onEvent(event);
                }
            } catch (Exception e) {
                logger.error("Could not handle event from websocket: {}", message, e);
            }
        }
    }
}
