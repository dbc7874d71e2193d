package brilato.event;

import brilato.records.Record;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Base of every event: a record that carries its own class name, so that it can be decoded on the
 * other side of the broker or the RealTime API.
 */
public class Event extends Record {

    /**
     * Fully qualified and taken from the runtime class, e.g. brilato.event.actions.ActionSkillRun.
     */
    public String event_name = getClass().getName();

    /**
     * The id of the broker client that sent this event, set by the broker; null for an event that
     * did not come through it.
     */
    public Integer event_sender;

    /**
     * One group per event package.
     */
    public enum EventGroup {
        ACTIONS, MONITORS, SENSES, REQUESTS, RESPONSES
    }

    public Set<EventGroup> getEventGroups() {
        // The last package segment, upper-cased: brilato.event.actions gives ACTIONS; a package
        // matching no group gives an empty set.
        String packageName = getClass().getPackageName();
        String group = packageName.substring(packageName.lastIndexOf('.') + 1).toUpperCase();
        for (EventGroup eventGroup : EventGroup.values()) {
            if (eventGroup.name().equals(group)) {
                return Set.of(eventGroup);
            }
        }
        return Set.of();
    }

    /**
     * Runs the handler only when this event is an instance of the handler's parameter type.
     */
    @SuppressWarnings("unchecked")
    public <T extends Event> void match(Handler<T> handler) {
        // The type is read by reflection again on every call.
        if (getParameterType(handler).isInstance(this)) {
            handler.handle((T) this);
        }
    }

    /**
     * The parameter type of a lambda or method reference, read from its serialized form, since the
     * compiled handler only takes an Object.
     */
    private static Class<?> getParameterType(Handler<?> handler) {
        try {
            // Lambdas get writeReplace because Handler is Serializable; a class that implements
            // Handler has none and ends in the exception below.
            Method writeReplace = handler.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            String type = ((SerializedLambda) writeReplace.invoke(handler)).getInstantiatedMethodType();
            // From "(Lbrilato/event/actions/ActionGaze;)V" this takes
            // brilato.event.actions.ActionGaze.
            String className = type.substring(type.indexOf('L') + 1, type.indexOf(';')).replace('/', '.');
            // Passing false leaves the class uninitialised, as it is only used for isInstance.
            return Class.forName(className, false, handler.getClass().getClassLoader());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Handler is not a lambda or method reference", e);
        }
    }

    /**
     * A one-parameter lambda or method reference given to match.
     */
    @FunctionalInterface
    public interface Handler<T extends Event> extends Serializable {
        void handle(T event);
    }

    /**
     * Holds a new event; each event's own Builder adds a setter per field.
     */
    public static class Builder<T extends Event> {
        protected final T event;

        protected Builder(T event) {
            this.event = event;
        }

        public T buildEvent() {
            return event;
        }
    }
}
