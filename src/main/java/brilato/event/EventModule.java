/*
 * Lets a subclass react to events away from the event system's thread. The constructor collects
 * its @ReactToEvent methods by reflection. onEvent queues one task that invokes the methods that
 * match the event. scheduleAction runs queued tasks one by one on a single thread, each under the
 * module's lock; start only runs init, which subclasses fill in.
 */
package brilato.event;

import brilato.util.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;

/**
 * A part of the controller that reacts to events with its @ReactToEvent methods, one action at a time,
 * in order, on its own thread.
 */
public class EventModule implements EventListener {

    private static Logger logger = CommonUtils.getLogger(EventModule.class);

    private final List<Method> reactions = new ArrayList<>();

    /**
     * One worker thread keeps actions in the order they were scheduled, and as a daemon it does
     * not keep the JVM alive.
     */
    private final ExecutorService actionThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, getClass().getSimpleName());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Held while an action runs, so that another thread holding it never runs beside one.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public EventModule() {
        // Walks from the runtime class up to, but not including, EventModule, so inherited
        // reactions count and a plain EventModule collects none.
        for (Class<?> type = getClass(); type != EventModule.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(ReactToEvent.class)) {
                    method.setAccessible(true);
                    reactions.add(method);
                }
            }
        }
    }

    public void init() throws InitializationException {
    }

    public void start() throws InitializationException {
        init();
    }

    public void scheduleAction(Runnable action) {
        actionThread.execute(() -> {
            acquireLock();
            try {
                action.run();
            } catch (RuntimeException e) {
                logger.error("Action of {} failed", getClass().getSimpleName(), e);
            } finally {
                releaseLock();
            }
        });
    }

    protected void acquireLock() {
        lock.lock();
    }

    protected void releaseLock() {
        lock.unlock();
    }

    @Override
    public void onEvent(Event event) {
        scheduleAction(() -> {
            for (Method method : reactions) {
                // Every reaction whose parameter type fits runs: for example, one ActionSkillRun
                // reaches both a reaction taking Event and one taking ActionSkillRun.
                if (method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(this, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        logger.error("{} could not react to {}", method.getName(), event.event_name, e);
                    }
                }
            }
        });
    }
}
