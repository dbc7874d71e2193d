/*
 * Wraps one websocket session with the event names and event groups it has subscribed to, so the
 * broadcaster can decide per event whether to forward it on this connection. Both sets are
 * concurrent because they change on the websocket thread while other threads test them.
 */
package brilato.modules.realtimeapi;

import brilato.event.Event;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;

/**
 * RealTimeAPI connection.
 * This class manages a websocket connection and keeps the subscribed events.
 */
public class RealTimeAPIClient {

    /**
     * Public so the module can check isOpen and remove this client from its map, which is keyed by
     * the same session.
     */
    public Session session;

    private Set<String> subscribedEvents = ConcurrentHashMap.newKeySet();

    private Set<Event.EventGroup> subscribedGroups = ConcurrentHashMap.newKeySet();

    public RealTimeAPIClient(Session session) {
        this.session = session;
    }

    public void sendString(String s) throws IOException{
            this.session.getRemote().sendString(s);
    }

    /**
     * Returns true if the client is subscribed to the given event.
     */
    public boolean isSubscribed(Event event){
        // Matches by exact event name or by any shared group; for example, a client holding group
        // G matches an event whose groups are {G, H}.
        return subscribedEvents.contains(event.event_name) || isSubscribedToGroup(event);
    }

    private boolean isSubscribedToGroup(Event event){
        return !Collections.disjoint(subscribedGroups,event.getEventGroups());
    }

    public boolean addSubscription(String eventName){
        return subscribedEvents.add(eventName);
    }

    public boolean removeSubscription(String eventName){
        return subscribedEvents.remove(eventName);
    }

    public boolean addSubscription(Event.EventGroup eventGroup){
        return subscribedGroups.add(eventGroup);
    }

    public boolean removeSubscription(Event.EventGroup eventGroup){
        return subscribedGroups.remove(eventGroup);
    }

    @Override
    public String toString() {
        return session.getRemote().getInetSocketAddress().toString();
    }
}
