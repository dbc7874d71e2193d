package brilato.event;

/**
 * Receives the events of the event system.
 */
@FunctionalInterface
public interface EventListener {
    /**
     * Called on the thread running runUntilStopped, one event at a time.
     */
    void onEvent(Event event);
}
