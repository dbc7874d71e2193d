/*
 * Boots and supervises the controller process. main starts the module and registers it on the
 * event system. init brings up the broker, event logging, a transport for the real-time API and
 * the skill module, then launches the firmware as a child JVM. Events from the real-time API are
 * scheduled onto the controller, checked for a restart request and re-sent internally, while every
 * event the controller receives is passed back to the real-time API. The firmware thread
 * relaunches the child while it exits with code 2 and otherwise ends the controller.
 */
package brilato.controller;

import brilato.event.Event;
import brilato.event.EventModule;
import brilato.event.EventSystem;
import brilato.event.InitializationException;
import brilato.event.ReactToEvent;
import brilato.event.actions.ActionControllerRestart;
import brilato.event.actions.ActionGaze;
import brilato.event.actions.ActionGesture;
import brilato.event.actions.ActionLog;
import brilato.event.actions.ActionVirtualUserUpdate;
import brilato.event.monitors.MonitorControllerRestartFailed;
import brilato.event.monitors.MonitorGaze;
import brilato.event.monitors.MonitorGestureEnd;
import brilato.event.monitors.MonitorGestureStart;
import brilato.event.monitors.MonitorSpeechWord;
import brilato.event.senses.SenseUserAttend;
import brilato.event.senses.SenseUsers;
import brilato.modules.realtimeapi.RealTimeAPIModule;
import brilato.modules.realtimeapi.RealTimePublisher;
import brilato.modules.realtimeapi.RealTimeSubscriber;
import brilato.modules.skill.SkillModule;
import brilato.records.GenericRecord;
import brilato.records.Record;
import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class Controller extends EventModule {

    /**
     * Single instance used by main; the static fields below are shared by it and by the static
     * firmware thread.
     */
    private static final Controller controller = new Controller();
    private static Logger logger = CommonUtils.getLogger(Controller.class);
    /**
     * Started in initBrokers before EventSystem connects to it by name.
     */
    private static Broker broker = new Broker(1932);
    private static RealTimeAPIModule realTimeAPI = RealTimeAPIModule.getInstance();
    private static FirmwareThread firmwareThread = new FirmwareThread();
    /**
     * Set in main from the controller's own registration; handleEventFromRealTimeAPI sends through
     * it.
     */
    private static EventSystem.EventSender internalSender;

    /**
     * Event classes the debug logger in addEventsLogger skips; it compares exact classes, so a
     * subclass of a listed class is still logged.
     */
    private static Set<Class<? extends Event>> blackList = new HashSet<>();

    static {
        blackList.add(MonitorSpeechWord.class);
        blackList.add(ActionLog.class);
        blackList.add(SenseUsers.class);
        blackList.add(SenseUserAttend.class);
        blackList.add(ActionGaze.class);
        blackList.add(ActionGesture.class);
        blackList.add(MonitorGestureStart.class);
        blackList.add(MonitorGestureEnd.class);
        blackList.add(MonitorGaze.class);
        blackList.add(ActionVirtualUserUpdate.class);
    }

    @Override
    public void init() {
        // If the broker cannot start or be reached, the process exits with status 1 before any
        // later step runs.
        try {
            logger.debug("Initializing broker...");
            initBrokers();
        } catch (IOException e) {
            logger.error("Could not connect to broker, exiting...", e);
            System.exit(1);
        }
        addEventsLogger();

        logger.debug("Initializing web server...");

        // The virtual setup serves the web interface locally, and WebServer also hosts the
        // real-time API websocket; on the robot, a subscriber thread and a listener-registered
        // publisher carry the real-time API instead.
        if (FurhatUtil.isVirtual()) {
            // Start web server (on localhost)
            WebServer.init();
        } else {
            // If we are running the physical robot, we use the RealTime API to
            // communicate
            new Thread(new RealTimeSubscriber()).start();
            RealTimePublisher publisher = new RealTimePublisher();
            EventSystem.addEventListener(publisher);
        }

        logger.debug("Starting SkillModule...");
        // The skill module is started before it is registered as a listener; a start failure exits
        // with status 1.
        try {
            SkillModule.getInstance().start();
            EventSystem.addEventListener(SkillModule.getInstance());
        } catch (InitializationException e) {
            logger.error("Couldn't start SkillModule, exiting...", e);
            System.exit(1);
        }

        // Setting the system property brilato.controller.nofirmware skips launching the firmware,
        // leaving the controller running on its own.
        if (System.getProperty("brilato.controller.nofirmware") == null) {
            logger.debug("Starting firmware...");
            firmwareThread.start();
        }
    }

    private void initBrokers() throws IOException {
        broker.start();
        EventSystem.connectToBroker("broker");
        // Each real-time API event goes through scheduleAction to handleEventFromRealTimeAPI
        // rather than being handled inside the listener call.
        realTimeAPI.addListener(event -> scheduleAction(() -> handleEventFromRealTimeAPI(event)));
    }

    /**
     * Runs the firmware as a separate JVM and relaunches it in a loop; the child's exit code
     * decides when the whole controller exits.
     */
    private static class FirmwareThread extends Thread {
        private Process process;

        /**
         * Written only by run, from each child's exit code.
         */
        boolean keepAlive = true;

        FirmwareThread() {
            super("FirmwareBooter");
        }

        /**
         * False before the first child has been started.
         */
        public boolean isProcessAlive() {
            return process != null && process.isAlive();
        }

        @Override
        public void run() {
            // Each pass builds a fresh command from the current system properties, so the
            // launcher, fullscreen and face flags are re-read on every restart.
            while (keepAlive) {
                ControllerUtils.JavaCommandBuilder builder = ControllerUtils.newCommandBuilder();

                if (isRobot()) {
                    setRobotArgs(builder);
                } else {
                    setVirtualArgs(builder);
                }

                if(isFullscreen()){
                    setFullscreenArgs(builder);
                }

                if(System.getProperty("brilato.face.noface") != null){
                    builder.jvmArg("-Dfurhatos.face.noface");
                }

                setEncoding(builder);
                startProcess(builder);
                int exitValue = runUntilExit();
                // Exit code 2 asks for a relaunch; any other code, including -1 after an
                // interrupt, ends the loop and then the controller with status 0. Example: the
                // child exits 2, so a new child starts; it later exits 1, so System.exit(0)
                // follows.
                keepAlive = (exitValue == 2);
                logger.error("Firmware exited with exit value {}", exitValue);
            }
            System.exit(0);
        }

        private int runUntilExit() {
            // Stays -1 when the wait is interrupted, which run treats as an exit without restart.
            int exitValue = -1;
            try {
                exitValue = process.waitFor();
            } catch (InterruptedException e) {
                logger.error("Got unexpected interrupt", e);
                // Restores the interrupt flag that waitFor cleared when it threw.
                Thread.currentThread().interrupt();
            }
            return exitValue;
        }

        private void startProcess(ControllerUtils.JavaCommandBuilder builder) {
            try {
                // inheritIO routes the child's standard input, output and error through this
                // process's own streams.
                process = builder.buildCommand().inheritIO().start();
            } catch (IOException e) {
                logger.error("Could not start firmware", e);
                System.exit(1);
            }
        }

        private void setEncoding(ControllerUtils.JavaCommandBuilder builder){
            builder.jvmArg("-Dfile.encoding=UTF-8");
        }

        private void setFullscreenArgs(ControllerUtils.JavaCommandBuilder builder){
            builder.jvmArg("-Dfurhatos.face.fullscreen");
        }

        private void setVirtualArgs(ControllerUtils.JavaCommandBuilder builder) {
            builder.mainClass("brilato.server.VirtualLauncher");
            builder.jvmArg("-Dfurhatos.system.virtual");
        }

        private void setRobotArgs(ControllerUtils.JavaCommandBuilder builder) {
            builder.mainClass("brilato.server.RobotLauncher");
            builder.jvmArg("-Djava.library.path=dynamicLibrary");
            if (FurhatUtil.isLinuxRobot()) {
                builder.jvmArg("-DLinuxRobot=true");
            }
        }

        private boolean isFullscreen(){
            return System.getProperty("brilato.face.fullscreen") != null;
        }

        /**
         * Robot mode is the default; only setting brilato.system.virtual selects the virtual
         * launcher.
         */
        private boolean isRobot() {
            return System.getProperty("brilato.system.virtual") == null;
        }
    }

    private void addEventsLogger() {
        // For each event not in blackList, logs its name and round-trips it through JSON into a
        // Record, so an event that cannot be decoded is reported as an error; the decoded record
        // is discarded.
        EventSystem.addEventListener(event -> {
            if (!blackList.contains(event.getClass())) {
                try {
                    String json = event.toJSON().toString();
                    logger.debug("{}", event.event_name);
                    Record.fromJSON(json);
                } catch (GenericRecord.JsonToGenericRecordException e) {
                    logger.error("Could not decode event {}", event.event_name, e);
                }
            }
        });
    }

    public static Broker getBroker() {
        return broker;
    }

    /**
     * Forwards every event the controller receives to the real-time API module.
     */
    @ReactToEvent
    private void reactToEvent(Event event) {
        realTimeAPI.reactToEvent(event);
    }

    @ReactToEvent
    private void reactToActionControllerRestart(ActionControllerRestart restart) {
        System.exit(0);
        EventSystem.send(new MonitorControllerRestartFailed.Builder().buildEvent());
    }

    private void handleEventFromRealTimeAPI(Event event) {
        // match hands the event to reactToActionControllerRestart when it applies; the event is
        // then re-sent on the internal event system through internalSender.
        event.match(this::reactToActionControllerRestart);
        internalSender.send(event);
    }

    public static void main(String[] args) {
        // Names the main thread so log lines it writes can be told apart.
        Thread.currentThread().setName("Controller");

        logger.debug("Starting controller....");
        try {
            controller.start();
        } catch (InitializationException e) {
            logger.error("Could not start controller", e);
            System.exit(1);
        }
        // Registration comes after start; the returned sender is what handleEventFromRealTimeAPI
        // uses to publish real-time API events internally.
        internalSender = EventSystem.addEventListener(controller);
        logger.debug("Starting event system...");
        // Blocks the main thread dispatching events until the event system is stopped.
        EventSystem.runUntilStopped();
    }
}
