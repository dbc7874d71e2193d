/*
 * Tests the skill jobs end to end by sending events to one controller shared by the whole class
 * and awaiting the monitors, responses and senses it answers with. Each test opens its own
 * ApiClient, subscribed to the event groups it needs. It builds state with the helpers: add
 * registers a folder and looks up its id, addWithSkillFile also makes the folder, and
 * connectRemote makes a named remote skill current. Because the controller and the temporary
 * skills folder outlive each test, every test uses its own skill names. Tests that run or connect
 * a skill first end whatever skill an earlier test left current.
 */
package brilato.modules.skill;

import brilato.controller.RunningController;
import brilato.controller.RunningController.ApiClient;
import brilato.event.Event;
import brilato.event.actions.ActionSkillAdd;
import brilato.event.actions.ActionSkillAutostart;
import brilato.event.actions.ActionSkillConnect;
import brilato.event.actions.ActionSkillDelete;
import brilato.event.actions.ActionSkillPause;
import brilato.event.actions.ActionSkillResume;
import brilato.event.actions.ActionSkillRun;
import brilato.event.actions.ActionSkillTerminate;
import brilato.event.monitors.MonitorSkillAdd;
import brilato.event.monitors.MonitorSkillConnect;
import brilato.event.monitors.MonitorSkillDelete;
import brilato.event.monitors.MonitorSkillPause;
import brilato.event.monitors.MonitorSkillResume;
import brilato.event.monitors.MonitorSkillRun;
import brilato.event.monitors.MonitorSkillRunFailed;
import brilato.event.monitors.MonitorSkillTerminate;
import brilato.event.requests.RequestSkill;
import brilato.event.requests.RequestSkillAutostart;
import brilato.event.requests.RequestSkillGUIList;
import brilato.event.requests.RequestSkillList;
import brilato.event.requests.RequestSkillListRefresh;
import brilato.event.requests.RequestWebServerPort;
import brilato.event.responses.ResponseSkill;
import brilato.event.responses.ResponseSkillAutostart;
import brilato.event.responses.ResponseSkillGUIList;
import brilato.event.responses.ResponseSkillList;
import brilato.event.responses.ResponseWebServerPort;
import brilato.event.senses.SenseSkillAutostart;
import brilato.event.senses.SenseSkillGUIStart;
import brilato.event.senses.SenseSkillIdle;
import brilato.event.senses.SenseSkillListChanged;
import brilato.event.senses.SenseSkillTerminated;
import brilato.event.senses.SenseSystemStarted;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The skill jobs, reached as a user reaches them: events over the RealTime API of a running controller.
 */
class SkillModuleTest {

    /**
     * Static, so one temporary folder serves every test. Skill folders made in it persist between
     * tests, which is why no two tests reuse a name.
     */
    @TempDir
    static File skills;

    @BeforeAll
    static void startController() throws Exception {
        // Started once for the class, so skills added, the current skill and the autostart setting
        // carry over from test to test.
        RunningController.start();
    }

    /**
     * Returns the id the controller gave the skill. It finds the id by matching the listed skill
     * name against the folder name, so orElseThrow fails the test if the add did not list the
     * skill under that name.
     */
    private static String add(ApiClient api, File skillDir) throws Exception {
        ActionSkillAdd add = new ActionSkillAdd();
        add.location = skillDir.getAbsolutePath();
        api.send(add);
        // A null error means the add was accepted. Later tests lean on add to fail here instead of
        // further on.
        assertEquals(null, api.await(MonitorSkillAdd.class).error);
        api.send(new RequestSkillList());
        return api.await(ResponseSkillList.class).skills.stream()
                .filter(skill -> skill.name.equals(skillDir.getName())).findFirst().orElseThrow().id;
    }

    private static String addWithSkillFile(ApiClient api, String name) throws Exception {
        return add(api, RunningController.makeSkill(skills, name));
    }

    /**
     * Ends the skill a test before left current, so that what it broadcasts on leaving is past.
     */
    private static void endCurrentSkill(ApiClient api) throws Exception {
        api.send(new RequestSkill());
        if (api.await(ResponseSkill.class).id != null) {
            api.send(new ActionSkillTerminate());
            api.await(MonitorSkillTerminate.class);
        }
    }

    private static MonitorSkillConnect connectRemote(ApiClient api, String name) throws Exception {
        // The running or remote skill a previous test left current would otherwise still be there
        // when this name connects.
        endCurrentSkill(api);
        api.send(new ActionSkillConnect.Builder().name(name).buildEvent());
        // Returns the connect monitor so callers can compare its instance with later events. The
        // remote skill's id is its name, as the pause test checks.
        return api.await(MonitorSkillConnect.class);
    }

    /**
     * Skill JVMs are launched by the controller running inside this test JVM, so its live child
     * processes are the running skills.
     */
    private static List<ProcessHandle> skillProcesses() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive).collect(Collectors.toList());
    }

    @Test
    void listIsSortedByNameAndRefreshReadsTheSkillsFolderAgain() throws Exception {
        // Subscribing to SENSES is needed because the refreshed list comes back as a
        // SenseSkillListChanged sense, not as a response.
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES", "SENSES")) {
            addWithSkillFile(api, "zebra");
            addWithSkillFile(api, "Antelope");

            api.send(new RequestSkillList());
            List<String> names = api.await(ResponseSkillList.class).skills.stream().map(skill -> skill.name).collect(Collectors.toList());
            assertTrue(names.indexOf("Antelope") < names.indexOf("zebra"));

            // A refresh rebuilds the list from the controller's skills folder. As a result, zebra,
            // added from the temporary folder, is no longer in it.
            api.send(new RequestSkillListRefresh());
            List<ResponseSkillList.Skill> refreshed = api.await(SenseSkillListChanged.class).state.skills;
            assertTrue(refreshed.stream().noneMatch(skill -> skill.name.equals("zebra")));
        }
    }

    @Test
    void addWithoutLocationOrWithTakenNameAnswersTheError() throws Exception {
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES")) {
            // With no location set, the add fails with the error text asserted below and registers
            // nothing.
            api.send(new ActionSkillAdd());
            assertEquals("No location or invalid skill name provided", api.await(MonitorSkillAdd.class).error);

            File skillDir = RunningController.makeSkill(skills, "twice");
            // The first add of this folder succeeds. The second add of the same location below is
            // refused, and its error starts with the asserted prefix.
            add(api, skillDir);
            ActionSkillAdd again = new ActionSkillAdd();
            again.location = skillDir.getAbsolutePath();
            api.send(again);
            assertTrue(api.await(MonitorSkillAdd.class).error.startsWith("Not a valid skill"));
        }
    }

    @Test
    void deleteRemovesTheSkillAndItsFolderAndRefusesABadId() throws Exception {
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES")) {
            File skillDir = RunningController.makeSkill(skills, "doomed");
            String id = add(api, skillDir);
            ActionSkillDelete delete = new ActionSkillDelete();
            delete.id = id;
            // With deleteFiles set, the skill's folder goes too, which the exists check below
            // confirms.
            delete.deleteFiles = true;
            api.send(delete);
            MonitorSkillDelete deleted = api.await(MonitorSkillDelete.class);
            assertEquals(id, deleted.id);
            assertEquals(null, deleted.error);
            assertFalse(skillDir.exists());

            // Resending the same event now names an id that no longer exists, so the error is
            // answered instead of a second delete.
            api.send(delete);
            assertEquals("Invalid skill ID", api.await(MonitorSkillDelete.class).error);
        }
    }

    @Test
    void runStartsASkillJvmThatConnectsWithItsTokenAndTerminateStopsIt() throws Exception {
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES", "SENSES")) {
            // The launched JVM must become the current skill, so a skill left current by another
            // test is ended first.
            endCurrentSkill(api);
            String id = addWithSkillFile(api, "runner");
            api.send(new ActionSkillRun.Builder().id(id).buildEvent());
            MonitorSkillRun run = api.await(MonitorSkillRun.class);
            MonitorSkillConnect connect = api.await(MonitorSkillConnect.class);
            assertEquals(id, connect.id);
            // The instance in the run monitor is the one the launched JVM connects with, tying the
            // process to its connection.
            assertEquals(run.instance, connect.instance);
            // The token, a UUID, is on no command line that other users can list.
            assertTrue(skillProcesses().stream().flatMap(process -> Stream.of(process.info().arguments().orElseThrow()))
                    .noneMatch(argument -> argument.matches(".*\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}.*")));

            api.send(new ActionSkillTerminate());
            assertEquals(run.instance, api.await(MonitorSkillTerminate.class).instance);
            // SenseSkillIdle follows the terminate monitor once no skill is current.
            api.await(SenseSkillIdle.class);
            // Polls up to 50 times at 100 ms, about five seconds, because the process can outlive
            // the terminate monitor briefly.
            for (int wait = 0; wait < 50 && !skillProcesses().isEmpty(); wait++) {
                Thread.sleep(100);
            }
            assertTrue(skillProcesses().isEmpty());
        }
    }

    @Test
    void runFailsWithoutSkillFileAndTimesOutWhenTheSkillNeverConnects() throws Exception {
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES")) {
            File skillDir = new File(skills, "unbuilt");
            // A folder with no .skill file is listed, but running it fails as UNCOMPILED.
            skillDir.mkdirs();
            String id = add(api, skillDir);
            api.send(new ActionSkillRun.Builder().id(id).buildEvent());
            MonitorSkillRunFailed failed = api.await(MonitorSkillRunFailed.class);
            assertEquals(id, failed.id);
            assertEquals(MonitorSkillRunFailed.FailReason.UNCOMPILED, failed.reason);

            // An empty .skill file gets the run started, so MonitorSkillRun is sent. Nothing ever
            // connects, though, and the run fails with TIMEOUT.
            Files.createFile(new File(skillDir, "unbuilt.skill").toPath());
            api.send(new ActionSkillRun.Builder().id(id).buildEvent());
            api.await(MonitorSkillRun.class);
            assertEquals(MonitorSkillRunFailed.FailReason.TIMEOUT, api.await(MonitorSkillRunFailed.class).reason);
        }
    }

    @Test
    void remoteSkillConnectsByNameAndKillsTheLaunchingOne() throws Exception {
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES")) {
            endCurrentSkill(api);
            String id = addWithSkillFile(api, "launching");
            api.send(new ActionSkillRun.Builder().id(id).buildEvent());
            api.await(MonitorSkillRun.class);

            // A remote connect arriving while the launched skill has not yet connected makes that
            // launch fail with NEW_REMOTE. The remote one then becomes the connected skill under
            // its name.
            api.send(new ActionSkillConnect.Builder().name("remote").buildEvent());
            MonitorSkillRunFailed failed = api.await(MonitorSkillRunFailed.class);
            assertEquals(MonitorSkillRunFailed.FailReason.NEW_REMOTE, failed.reason);
            assertEquals("remote", api.await(MonitorSkillConnect.class).id);
        }
    }

    @Test
    void pauseAndResumeAnswerOnlyWhenTheStateChanges() throws Exception {
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES")) {
            MonitorSkillConnect skill = connectRemote(api, "pausable");
            api.send(new ActionSkillPause());
            assertEquals(skill.instance, api.await(MonitorSkillPause.class).instance);
            api.send(new RequestSkill());
            ResponseSkill current = api.await(ResponseSkill.class);
            assertEquals("pausable", current.id);
            assertTrue(current.paused);

            // The skill is already paused, so this second pause produces no event. That is why the
            // very next event of any kind must be the resume monitor.
            api.send(new ActionSkillPause());
            api.send(new ActionSkillResume());
            assertInstanceOf(MonitorSkillResume.class, api.await(Event.class));
        }
    }

    @Test
    void onlyTheSkillLeavingTheBrokerIsReportedTerminated() throws Exception {
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES", "SENSES")) {
            endCurrentSkill(api);
            String id = addWithSkillFile(api, "leaver");
            api.send(new ActionSkillRun.Builder().id(id).buildEvent());
            MonitorSkillConnect connect = api.await(MonitorSkillConnect.class);

            // A bare connection to this port that closes at once must not be taken as the skill
            // leaving. The one-second wait gives the controller time to react before the current
            // skill is checked.
            new Socket("localhost", 1932).close();
            Thread.sleep(1000);
            api.send(new RequestSkill());
            assertEquals(id, api.await(ResponseSkill.class).id);

            // Killing the skill's process makes it leave the broker. Only then is
            // SenseSkillTerminated sent, carrying the id and instance it connected with.
            skillProcesses().forEach(ProcessHandle::destroyForcibly);
            SenseSkillTerminated terminated = api.await(SenseSkillTerminated.class);
            assertEquals(id, terminated.id);
            assertEquals(connect.instance, terminated.instance);
            api.await(SenseSkillIdle.class);
        }
    }

    @Test
    void autostartIsSavedAnsweredAndRunWhenTheSystemStarts() throws Exception {
        try (ApiClient api = new ApiClient("RESPONSES", "SENSES")) {
            // The client subscribes only to RESPONSES and SENSES, so this raw subscription to the
            // ActionSkillRun event by class name is what lets it see the run the controller issues
            // on system start.
            api.send("{\"event_name\":\"brilato.event.actions.ActionRealTimeAPISubscribe\",\"name\":\"" + ActionSkillRun.class.getName() + "\"}");
            ActionSkillAutostart autostart = new ActionSkillAutostart();
            autostart.id = "autostart-id";
            api.send(autostart);
            api.send(new RequestSkillAutostart());
            assertEquals("autostart-id", api.await(ResponseSkillAutostart.class).id);
            // The setting is saved to static/skills.properties under the working directory, so it
            // survives the controller.
            assertTrue(Files.readString(Path.of("static", "skills.properties")).contains("AutostartSkillId=autostart-id"));

            // On SenseSystemStarted the controller runs the saved autostart skill and announces
            // that with SenseSkillAutostart.
            api.send(new SenseSystemStarted());
            assertEquals("autostart-id", api.await(ActionSkillRun.class).id);
            assertEquals("autostart-id", api.await(SenseSkillAutostart.class).id);

            // An autostart action without an id clears the setting, after which the request
            // answers an empty id.
            api.send(new ActionSkillAutostart());
            api.send(new RequestSkillAutostart());
            assertEquals("", api.await(ResponseSkillAutostart.class).id);
        }
    }

    @Test
    void guiOfTheCurrentSkillIsListed() throws Exception {
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES")) {
            // Makes withgui the current skill, so the GUI sense sent next belongs to a connected
            // skill.
            connectRemote(api, "withgui");
            SenseSkillGUIStart gui = new SenseSkillGUIStart();
            gui.port = 8888;
            gui.address = "localhost";
            gui.name = "panel";
            api.send(gui);
            api.send(new RequestSkillGUIList());
            ResponseSkillGUIList.GUIInfo info = api.await(ResponseSkillGUIList.class).portsToGUI.get(0);
            assertEquals(8888, info.port);
            assertEquals("panel", info.name);
            assertEquals("localhost", info.address);
        }
    }

    @Test
    void webServerPortIsAnsweredAndWrittenForTheWebInterface() throws Exception {
        try (ApiClient api = new ApiClient("RESPONSES")) {
            api.send(new RequestWebServerPort());
            assertEquals(RunningController.port, api.await(ResponseWebServerPort.class).port);
            // The port is written quoted into library/webserver/ports.json under the working
            // directory, where the web interface reads it.
            assertTrue(Files.readString(Path.of("library", "webserver", "ports.json")).contains("\"" + RunningController.port + "\""));
        }
    }
}
