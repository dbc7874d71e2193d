/*
 * Keeps the catalogue of installed skills on disk and drives the life cycle of the single skill
 * that can be current at a time, reacting to action, request and sense events and answering with
 * monitor, response and sense events. Skills live as folders under the skills path, each holding a
 * .skill zip; they are indexed by id in a map and re-broadcast as a name-sorted list when the set
 * changes. Running a skill launches a process whose secret token stays pending until a connect
 * event claims it or a 20-second check kills it. The connect makes it the current skill, and a
 * broker disconnect of the connecting client ends it. The autostart choice is persisted in a
 * properties file and read on the first system-started event.
 */
package brilato.modules.skill;

import brilato.autobehavior.AutoBehaviorKt;
import brilato.controller.Broker;
import brilato.controller.Controller;
import brilato.controller.WebServer;
import brilato.event.EventModule;
import brilato.event.EventSystem;
import brilato.event.ReactToEvent;
import brilato.event.actions.ActionSkillAdd;
import brilato.event.actions.ActionSkillAutostart;
import brilato.event.actions.ActionSkillConnect;
import brilato.event.actions.ActionSkillDelete;
import brilato.event.actions.ActionSkillDeploy;
import brilato.event.actions.ActionSkillPause;
import brilato.event.actions.ActionSkillResume;
import brilato.event.actions.ActionSkillRun;
import brilato.event.actions.ActionSkillTerminate;
import brilato.event.monitors.MonitorSkillAdd;
import brilato.event.monitors.MonitorSkillConnect;
import brilato.event.monitors.MonitorSkillDelete;
import brilato.event.monitors.MonitorSkillDeploy;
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
import brilato.records.Record;
import brilato.util.CommonUtils;
import brilato.util.PropertiesFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.PathContentProvider;
import org.eclipse.jetty.http.HttpMethod;

/**
 * A single instance is shared through getInstance. The maps below are used from event reactions
 * and from actions queued with scheduleAction, while the public methods registerSkill and
 * getSkillZip wrap their work in acquireLock and releaseLock.
 */
public class SkillModule extends EventModule {
    /**
     * Cleared after the first autostart, so later system-started events do not launch the saved
     * skill again.
     */
    private boolean startupSkillNotStarted = true;

    private static SkillModule instance;

    /**
     * Root folder scanned for skill folders and the place where registered skills are unpacked;
     * loadSkills creates it when missing.
     */
    private static final String SKILLS_PATH = "/etc/opt/furhat/skills";

    /**
     * One worker thread: deploy uploads run one after another on it, and it also fires the delayed
     * connection checks.
     */
    private final ScheduledExecutorService taskScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Milliseconds a launched process may stay pending before checkProcess kills it: 20_000 ms is
     * 20 seconds.
     */
    private final int KILL_UNCONNECTED_SKILL_TIMEOUT = 20_000;
    private final Logger logger = CommonUtils.getLogger(SkillModule.class);
    /**
     * Stores all loaded skills information
     */
    private final Map<String, LocalSkillInfo> SKILL_ID_TO_LOCAL_SKILL_INFO = new LinkedHashMap<>();
    /**
     * Stores all known locally started skills (which have not yet made a socket connection)
     */
    private final Map<String, SkillProcess> SKILL_TOKEN_TO_SKILL_PROCESS = new HashMap<>();
    /**
     * Ports used when connecting to skill
     */
    private final List<GuiPortElement> GUI_PORT_ELEMENTS = new LinkedList<>();

    /**
     * HTTP Client used to send skills to other instances
     */
    private final HttpClient httpClient = new HttpClient();

    /**
     * File filter only allowing files with the extension '.skill'
     */
    private final FileFilter fileFilter = file -> file.isFile() && file.getName().endsWith(".skill");
    /**
     * Folder filter only allowing skill folders which are valid (i.e. contains .skill zip files).
     */
    private final FileFilter folderFilter = pathname -> {
        boolean output = pathname.isDirectory();
        if (output) {
            File[] files = pathname.listFiles(fileFilter);
            output = files != null && files.length > 0;
        }
        return output;
    };
    private final File skillFolder = new File(SKILLS_PATH);

    private final String SKILLS_PROPERTIES_FILE_NAME = "skills.properties";

    private final String SKILL_ID_PROPERTY_NAME = "AutostartSkillId";

    /**
     * The connected skill, or null when there is none; only reactToActionSkillConnect sets it, and
     * the termination paths set it back to null.
     */
    private ModuleSkill currentModuleSkill = null;

    /**
     * The broker client that connected the current skill; null when it connected another way.
     */
    private Integer currentSkillClientId = null;

    /**
     * Lazily creates the single instance. It is synchronized so two first callers cannot build two
     * modules, each registering its own broker listener and starting its own HTTP client.
     */
    public static synchronized SkillModule getInstance() {
        if (instance == null) {
            instance = new SkillModule();
        }
        return instance;
    }

    /**
     * Runs in order: the broker listener is registered, the HTTP client is started, then skills
     * are loaded and the list is broadcast. A failure to start the client is rethrown unchecked,
     * so getInstance throws and stores no instance.
     */
    private SkillModule() {
        Controller.getBroker().addBrokerListener(new Broker.BrokerListener() {
            @Override
            public void clientConnected(Broker.ServerClient client) {
            }

            @Override
            public void clientDisconnected(Broker.ServerClient client) {
                // The disconnect is queued with scheduleAction rather than handled inline.
                // handleTerminatedSkill then ignores any client other than the one that connected
                // the current skill.
                scheduleAction(() -> handleTerminatedSkill(client.getId()));
            }
        });
        try {
            httpClient.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        loadSkills();
    }

    /**
     * Loads the skills in the skills folder.
     */
    private void loadSkills() {
        // Clearing first makes this a full reload, so skills whose folders disappeared drop out.
        // Running and pending processes are left untouched.
        SKILL_ID_TO_LOCAL_SKILL_INFO.clear();
        // A missing folder is created, and the method returns with an empty map without
        // broadcasting a list-changed event.
        if (!skillFolder.exists()) {
            logger.debug("Creating skillFolder successfully = " + skillFolder.mkdirs());
            return;
        }
        // listFiles returns null when the folder cannot be read, which is treated like an empty
        // folder.
        File[] skillFiles = skillFolder.listFiles(folderFilter);
        if (skillFiles != null) {
            for (File skillFile : skillFiles) {
                try {
                    // A bad folder only logs an error and the rest still load. Example: folder a
                    // is valid and folder b repeats a's name, so one skill is loaded and one error
                    // is logged.
                    addSkill(skillFile);
                } catch (SkillLoadingException e) {
                    logger.error("Could not load local skill", e);
                }
            }
        }
        updateSkillList();
    }

    /**
     * LocalSkillInfo reads the folder. A name already present is refused, so names stay unique
     * across the map even though the map is keyed by id.
     */
    private void addSkill(final File location) throws SkillLoadingException {
        LocalSkillInfo skillInfo = new LocalSkillInfo(location);
        if (getIdByName(skillInfo.getName()) != null) {
            throw new SkillLoadingException("Trying to add a skill with the same name as an existing skill");
        }
        SKILL_ID_TO_LOCAL_SKILL_INFO.put(skillInfo.getId(), skillInfo);
    }

    /**
     * Linear scan with exact, case-sensitive comparison. Returns null when no loaded skill has
     * that name.
     */
    private String getIdByName(String name) {
        for (LocalSkillInfo info : SKILL_ID_TO_LOCAL_SKILL_INFO.values()) {
            if (info.getName().equals(name)) return info.getId();
        }
        return null;
    }

    /**
     * Notify that the list of skills changed. In other words, sends out a
     * SenseSkillListChanged event.
     */
    public void sendSkillListChanged() {
        // Unlike the private updateSkillList, this public entry point defers the broadcast through
        // scheduleAction instead of sending it on the caller's thread.
        scheduleAction(this::updateSkillList);
    }

    private void updateSkillList() {
        // The event state is the same sorted list that reactToRequestSkillList returns.
        EventSystem.send(new SenseSkillListChanged.Builder().state(getResponseSkillList()).buildEvent());
    }

    /**
     * An unknown id only logs a warning and returns normally, so registerSkill's overwrite path
     * carries on.
     */
    private void deleteSkill(String id, boolean deleteFiles) throws IOException {
        LocalSkillInfo skill = SKILL_ID_TO_LOCAL_SKILL_INFO.get(id);
        if (skill == null) {
            logger.warn("Attempted to delete a skill with ID: {}, but no skill with that ID is loaded", id);
        } else {
            // Pending launches of this skill are dropped from the map before being killed. The
            // iterator's remove is used because removing through the map during the loop would
            // throw ConcurrentModificationException.
            Iterator<SkillProcess> iterator = SKILL_TOKEN_TO_SKILL_PROCESS.values().iterator();
            while (iterator.hasNext()) {
                SkillProcess process = iterator.next();
                if (process.getSkillInfo().getId().equals(id)) {
                    iterator.remove();
                    process.terminateNow();
                }
            }
            // A connected instance of this skill is killed immediately with terminateNow true. If
            // terminate reports failure, that skill stays current.
            if (currentModuleSkill != null && currentModuleSkill.getId().equals(id)) terminateCurrentSkill(true);
            SKILL_ID_TO_LOCAL_SKILL_INFO.remove(id);
            updateSkillList();
            // Files go last, after the map and the broadcast no longer include the skill. A
            // failure here throws IOException even though the skill is already unloaded.
            if (deleteFiles) {
                FileUtils.deleteDirectory(skill.getBaseDir());
            }
        }
    }

    /**
     * Reads the saved id on each call; a missing or empty value means no autostart, and a
     * SenseSkillIdle is sent. Otherwise an ActionSkillRun for that id is sent, followed by
     * SenseSkillAutostart. An id that is no longer loaded meets the unknown-id check in
     * reactToActionSkillRun.
     */
    private void autostartSkill() {
        PropertiesFile props = new PropertiesFile(SKILLS_PROPERTIES_FILE_NAME);
        String skillId = props.getString(SKILL_ID_PROPERTY_NAME);
        if (skillId == null || skillId.isEmpty()) {
            SenseSkillIdle sense = new SenseSkillIdle.Builder().buildEvent();
            EventSystem.send(sense);
        } else {
            ActionSkillRun action = new ActionSkillRun.Builder().id(skillId).buildEvent();
            EventSystem.send(action);
            SenseSkillAutostart sense = new SenseSkillAutostart.Builder().id(skillId).buildEvent();
            EventSystem.send(sense);
        }
    }

    /**
     * Breadth-first search below root for the first entry named exactly targetName, file or
     * directory alike. Example: root holds folders x and y, and y holds skill.properties; x and y
     * are checked first, then x's contents, then y's, where the match is returned. Returns null if
     * nothing matches, and throws IOException if root is not a directory or any directory cannot
     * be listed.
     */
    private File findFile(File root, String targetName) throws IOException {
        if (!root.isDirectory()) {
            throw new IOException("root must be a directory: " + root.getAbsolutePath());
        }
        File[] files = root.listFiles();
        if (files == null) {
            throw new IOException("error reading files in directory: " + root.getAbsolutePath());
        }
        Queue<File> filesToSearch = new LinkedList<>(Arrays.asList(files));
        while (!filesToSearch.isEmpty()) {
            File file = filesToSearch.remove();
            if (file.getName().equals(targetName)) {
                return file;
            }
            if (file.isDirectory()) {
                File[] newFilesToSearch = file.listFiles();
                if (newFilesToSearch == null) {
                    throw new IOException("error reading files in directory: " + file.getAbsolutePath());
                }
                filesToSearch.addAll(Arrays.asList(newFilesToSearch));
            }
        }
        return null;
    }

    /**
     * Registers a new skill from a zip file
     *
     * @param skillZipFile the zip file containing the skill data
     * @param overwrite    if a skill exists with the same name it should be overwritten
     * @return true if the skill was added successfully
     * @throws IOException           if the skill zip file is invalid
     * @throws SkillLoadingException if the skill is not a valid skill
     */
    public boolean registerSkill(File skillZipFile, boolean overwrite) throws IOException, SkillLoadingException {
        logger.info("Registering new skill...");
        // The zip is opened before the lock is taken and closed in the outer finally after the
        // lock is released. This holds on every path, including the early return of false and the
        // recursive call.
        ZipFile skillZip = new ZipFile(skillZipFile);
        try {
            acquireLock();
            Properties props = new Properties();
            // The properties entry must sit at the zip root under this exact name. Otherwise the
            // archive is treated as a wrapper around a skill.
            ZipEntry propertyEntry = skillZip.getEntry("skill.properties");
            if (propertyEntry == null) {
                logger.info("Skill property being unpacked.");
                // Fallback path: the whole archive is unpacked into a fresh temp directory named
                // by a random UUID, and skill.properties is located at any depth. The .skill file
                // in that folder is then registered by recursion with the same overwrite flag,
                // while this call still holds the lock and keeps the outer zip open.
                File tempDirectory = new File(FileUtils.getTempDirectoryPath(), UUID.randomUUID().toString());
                SkillUtils.unpackZipToDir(skillZip, tempDirectory);
                File file = findFile(tempDirectory, "skill.properties");
                if (file == null) {
                    throw new SkillLoadingException("Could not find skill.properties");
                }
                return registerSkill(SkillUtils.fetchSkillFile(file.getParentFile()), overwrite);
            }
            logger.info("Got skill.properties zip entry");
            props.load(skillZip.getInputStream(propertyEntry));
            logger.info("Read skill.properties");
            String skillName = props.getProperty("name");
            if (skillName == null || skillName.isEmpty()) {
                throw new SkillLoadingException("Could not read skill name from skill.properties");
            }
            // The name lookup decides between replacing and refusing. With overwrite false, an
            // existing name returns false and nothing changes. With overwrite true, the old skill
            // is unloaded, its launches are killed and its folder is deleted before the new one is
            // unpacked.
            String existingId = getIdByName(skillName);
            if (existingId != null) {
                if (!overwrite) return false;
                logger.info("Deleting skill...");
                deleteSkill(existingId, true);
                logger.info("Deleted skill");
            }
            // The folder name comes from the normalized name. Two different skill names that
            // normalize to the same text therefore hit the exists check below, and the second
            // registration fails.
            String normalizedName = SkillUtils.getNormalizedName(skillName);
            if (normalizedName.length() == 0) {
                throw new SkillLoadingException("Skill has invalid name");
            }
            File skillDir = new File(skillFolder, normalizedName);
            if (skillDir.exists()) {
                throw new SkillLoadingException(String.format("Directory %s already exists", skillDir.getAbsolutePath()));
            }
            // success is set only after addSkill returns, so any exception from copying or loading
            // makes the finally block remove the half-made folder. Only a successful load
            // broadcasts the new list.
            boolean success = false;
            try {
                logger.info("Unpacking new skill...");
                skillDir.mkdirs();
                // The uploaded zip is copied byte for byte as the normalized name plus .skill,
                // which makes the folder pass folderFilter on later reloads.
                try (FileInputStream inputStream = new FileInputStream(skillZipFile);
                     OutputStream outputStream = new FileOutputStream(new File(skillDir, normalizedName + ".skill"))) {
                    IOUtils.copy(inputStream, outputStream);
                }
                logger.info("Adding new skill...");
                addSkill(skillDir);
                logger.info("Finished adding skill.");
                success = true;
            } finally {
                if (!success) {
                    try {
                        FileUtils.deleteDirectory(skillDir);
                    } catch (IOException e) {
                        logger.error("Could not remove skill directory", e);
                    }
                } else {
                    updateSkillList();
                }
            }
        } finally {
            releaseLock();
            skillZip.close();
        }
        return true;
    }

    /**
     * Runs under the module lock. Returns null for an unknown id, and otherwise whatever
     * fetchSkillFile finds in that skill's folder.
     */
    public File getSkillZip(String id) {
        try {
            acquireLock();
            if (!SKILL_ID_TO_LOCAL_SKILL_INFO.containsKey(id)) return null;
            return SkillUtils.fetchSkillFile(SKILL_ID_TO_LOCAL_SKILL_INFO.get(id).getBaseDir());
        } finally {
            releaseLock();
        }
    }

    /**
     * There is no lock and no check: for an id that is not loaded, get returns null and the call
     * throws NullPointerException.
     */
    public String getSkillName(String id) {
        return SKILL_ID_TO_LOCAL_SKILL_INFO.get(id).getName();
    }


    /**
     * A null id always takes the otherwise branch, as does an id with no loaded skill.
     */
    private void ifExistsLocalWithIDOtherwise(String id, Consumer<LocalSkillInfo> consumer, Runnable otherwise) {
        LocalSkillInfo skill = SKILL_ID_TO_LOCAL_SKILL_INFO.get(id);
        if (id != null && skill != null) {
            consumer.accept(skill);
        } else {
            otherwise.run();
        }
    }

    /**
     * Same lookup with a no-op fallback, so unknown ids are silently ignored.
     */
    private void ifExistsLocalWithID(String id, Consumer<LocalSkillInfo> consumer) {
        ifExistsLocalWithIDOtherwise(id, consumer, () -> {
        });
    }


    /**
     * The caller must ensure a current skill exists. The monitor event, the default auto behavior
     * and the reset to null happen only when terminate reports success; otherwise the skill
     * remains current.
     */
    private void terminateCurrentSkill(boolean terminateNow) {
        if (currentModuleSkill.terminate(terminateNow)) {
            MonitorSkillTerminate response = new MonitorSkillTerminate.Builder().
                id(currentModuleSkill.getId()).instance(currentModuleSkill.getInstance()).buildEvent();
            EventSystem.send(response);
            AutoBehaviorKt.setDefault();
            currentModuleSkill = null;
        }
    }

    private void terminateCurrentSkill() {
        terminateCurrentSkill(false);
    }

    /**
     * Runs after any broker client disconnects, but acts only when that client connected the
     * current skill. Integer equality keeps a null currentSkillClientId from matching. Unlike
     * terminateCurrentSkill, it ignores terminate's result, always clears the skill and the GUI
     * ports, and reports SenseSkillTerminated rather than MonitorSkillTerminate.
     */
    private void handleTerminatedSkill(int clientId) {
        if (currentModuleSkill != null && Integer.valueOf(clientId).equals(currentSkillClientId)) {
            GUI_PORT_ELEMENTS.clear();
            currentModuleSkill.terminate(false);
            SenseSkillTerminated result = new SenseSkillTerminated.Builder().
                    id(currentModuleSkill.getId()).instance(currentModuleSkill.getInstance()).buildEvent();
            EventSystem.send(result);
            AutoBehaviorKt.setDefault();
            currentModuleSkill = null;
        }
    }

    /**
     * Builds the failure event from the skill id, the process instance and the reason. It is
     * shared by the timeout, replacement and start-failure paths.
     */
    private void sendFailed(SkillProcess process, MonitorSkillRunFailed.FailReason reason) {
        MonitorSkillRunFailed event = new MonitorSkillRunFailed.Builder().id(process.getSkillInfo().getId()).
                instance(process.getInstance()).reason(reason).buildEvent();
        EventSystem.send(event);
    }

    /**
     * Fired by the 20-second timer. If the token is still pending, no connect event claimed the
     * process, so it is removed, killed and reported as TIMEOUT. A connect before the timer has
     * already removed the token, and the check then does nothing.
     */
    private void checkProcess(LocalSkillInfo skillInfo) {
        if (SKILL_TOKEN_TO_SKILL_PROCESS.containsKey(skillInfo.getSecretToken())) {
            logger.warn("Started skill {}, but it never connected", skillInfo.getName());
            SkillProcess process = SKILL_TOKEN_TO_SKILL_PROCESS.remove(skillInfo.getSecretToken());
            process.terminateNow();
            sendFailed(process, MonitorSkillRunFailed.FailReason.TIMEOUT);
        }
    }

    /**
     * Empties the pending map, killing every launching process at once and reporting each with the
     * given reason. The reason is NEW_LOCAL when another run starts and NEW_REMOTE when any skill
     * connects.
     */
    private void killLaunchingSkills(MonitorSkillRunFailed.FailReason reason) {
        Iterator<SkillProcess> skillProcessIterator = SKILL_TOKEN_TO_SKILL_PROCESS.values().iterator();
        while (skillProcessIterator.hasNext()) {
            SkillProcess process = skillProcessIterator.next();
            process.terminateNow();
            skillProcessIterator.remove();
            sendFailed(process, reason);
        }
    }

    /**
     * The zip is resolved on the calling thread, and the upload runs on the scheduler thread so
     * the reaction returns at once. The file is POSTed as multipart part skillzip to /skill/deploy
     * at the given host and port, with a 10-second timeout. MonitorSkillDeploy then carries the id
     * and, on failure, an error text.
     */
    private void deploySkill(LocalSkillInfo skill, String address, int port) {
        File zipFile = SkillUtils.fetchSkillFile(skill.getBaseDir());
        taskScheduler.execute(() -> {
            String error = null;
            try {
                MultiPartContentProvider provider = new MultiPartContentProvider();
                provider.addFilePart("skillzip", zipFile.getName(), new PathContentProvider(zipFile.toPath()), null);
                ContentResponse response = httpClient.newRequest(address, port).path("/skill/deploy")
                        .method(HttpMethod.POST).content(provider).timeout(10, TimeUnit.SECONDS).send();
                Record res = Record.fromJSON(response.getContentAsString());
                // A JSON reply whose status is error carries its message in the error field. Any
                // other status counts as success and leaves error null.
                if (res.getString("status").equals("error")) {
                    error = res.getString("error");
                }
            } catch (InterruptedException interrupt) {
                // Restores the interrupt flag so the scheduler thread can still see it.
                logger.warn(interrupt);
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException | IOException | NullPointerException e) {
                error = e.getMessage();
                logger.error("Issue deploying skill", e);
            }
            EventSystem.send(new MonitorSkillDeploy.Builder().id(skill.getId()).error(error).buildEvent());
        });
    }

    /**
     * Rebuilt from the map on every call, with compiled always reported as true.
     */
    private ResponseSkillList getResponseSkillList() {
        List<ResponseSkillList.Skill> skills = new ArrayList<>();
        for (LocalSkillInfo skill : SKILL_ID_TO_LOCAL_SKILL_INFO.values()) {
            ResponseSkillList.Skill skillRecord = new ResponseSkillList.Skill();
            skillRecord.id = skill.getId();
            skillRecord.name = skill.getName();
            skillRecord.compiled = true;
            skills.add(skillRecord);
        }
        // Names are ordered case-insensitively, independent of load order: beta and Alpha come out
        // as Alpha, beta.
        skills.sort((first, second) -> first.name.compareToIgnoreCase(second.name));
        return new ResponseSkillList.Builder().skills(skills).buildEvent();
    }

    private boolean hasCurrentSkill() {
        return currentModuleSkill != null;
    }

    @ReactToEvent
    private void reactToSenseSystemStarted(SenseSystemStarted event) {
        if (startupSkillNotStarted) {
            autostartSkill();
            startupSkillNotStarted = false;
        }
    }

    /**
     * A given location wins. Otherwise create must be true with a name whose normalized form is
     * non-empty, and the folder is placed under the skills root. With create set, the branches
     * below check that the folder does not exist and that the name is present and unused, without
     * calling addSkill. Without create, the folder is loaded through addSkill.
     */
    @ReactToEvent
    private void reactToActionSkillAdd(ActionSkillAdd skillAdd) {
        File skillDir = null;
        if (skillAdd.location != null) {
            skillDir = new File(skillAdd.location);
        } else if (skillAdd.create != null && skillAdd.create && skillAdd.name != null) {
            String normalizedName = SkillUtils.getNormalizedName(skillAdd.name);
            if (normalizedName.length() > 0) {
                skillDir = new File(skillFolder, normalizedName);
            }
        }
        String error = null;
        if (skillDir == null) {
            error = "No location or invalid skill name provided";
        } else if (skillAdd.create != null && skillAdd.create && skillDir.exists()) {
            error = String.format("The directory %s already exists", skillDir.getAbsolutePath());
        } else if (skillAdd.create != null && skillAdd.create) {
            if (skillAdd.name == null) {
                error = "Skill name must be provided when creating a new skill";
            } else if (getIdByName(skillAdd.name) != null) {
                error = "A skill with that name already exists";
            }
        } else {
            try {
                addSkill(skillDir);
            } catch (SkillLoadingException e) {
                error = "Not a valid skill: " + e.getMessage();
            }
        }
        // The monitor's id field carries the requested name. The list-changed broadcast is queued
        // whether or not an error occurred.
        EventSystem.send(new MonitorSkillAdd.Builder().error(error).id(skillAdd.name).buildEvent());
        sendSkillListChanged();
    }


    /**
     * Deletes the selected skill
     *
     * @param ev the trigger
     */
    @ReactToEvent
    private void reactToActionSkillDelete(ActionSkillDelete ev) {
        // Exactly one MonitorSkillDelete is sent. It carries the id on success, or an error for an
        // unknown id or a failed file deletion. A null deleteFiles counts as false and keeps the
        // files on disk.
        MonitorSkillDelete.Builder builder = new MonitorSkillDelete.Builder();
        ifExistsLocalWithIDOtherwise(ev.id, skill -> {
            try {
                deleteSkill(ev.id, ev.deleteFiles != null && ev.deleteFiles);
                builder.id(ev.id);
            } catch (IOException e) {
                logger.error("Couldn't delete skill {}", ev.id, e);
                builder.error(e.getMessage());
            }
        }, () -> builder.error("Invalid skill ID"));
        EventSystem.send(builder.buildEvent());
    }

    @ReactToEvent
    private void reactToActionSkillDeploy(ActionSkillDeploy ev) {
        // A missing id, address or port, or an unknown id, returns without any monitor event.
        if (ev.id == null || ev.address == null || ev.port == null) return;
        ifExistsLocalWithID(ev.id, skill -> deploySkill(skill, ev.address, ev.port));
    }

    /**
     * Runs the selected skill. If there is another skill already running it is terminated first.
     *
     * @param skillRun the trigger
     */
    @ReactToEvent
    private void reactToActionSkillRun(ActionSkillRun skillRun) {
        LocalSkillInfo skillInfo = SKILL_ID_TO_LOCAL_SKILL_INFO.get(skillRun.id);
        if (skillInfo == null) {
            logger.warn("Did not find any skill matching the skill id from ActionSkillRun");
            return;
        }
        // The current skill is asked to terminate non-forcefully before the duplicate check. It is
        // therefore terminated even when the launch is then refused as already pending.
        if (hasCurrentSkill()) terminateCurrentSkill();
        if (SKILL_TOKEN_TO_SKILL_PROCESS.containsKey(skillInfo.getSecretToken())) {
            logger.warn("Trying to launch a skill that is already being launched");
        } else {
            // Other pending launches are killed with NEW_LOCAL, so at most one process waits for a
            // connect.
            killLaunchingSkills(MonitorSkillRunFailed.FailReason.NEW_LOCAL);
            SkillProcess process = new SkillProcess(skillInfo);
            try {
                process.run();
                // The token is registered only after run succeeds. A SkillRunException leaves the
                // pending map unchanged and reports UNCOMPILED.
                SKILL_TOKEN_TO_SKILL_PROCESS.put(skillInfo.getSecretToken(), process);
                // After the timeout, the scheduler thread only hands checkProcess to
                // scheduleAction and does not touch the pending map itself. Example: run at 0 s
                // with no connect; at 20 s the process is killed and MonitorSkillRunFailed with
                // TIMEOUT is sent.
                taskScheduler.schedule(() -> scheduleAction(() -> checkProcess(skillInfo))
                        , KILL_UNCONNECTED_SKILL_TIMEOUT, TimeUnit.MILLISECONDS);
                MonitorSkillRun response = new MonitorSkillRun.Builder().id(skillInfo.getId()).
                        instance(process.getInstance()).buildEvent();
                EventSystem.send(response);
            } catch (SkillProcess.SkillRunException e) {
                logger.error("Could not start skill {} ({})", skillInfo.getName(), skillInfo.getId(), e);
                sendFailed(process, MonitorSkillRunFailed.FailReason.UNCOMPILED);
            }
        }
    }

    /**
     * Resumes the current skill
     *
     * @param ev the trigger
     */
    @ReactToEvent
    private void reactToActionSkillResume(ActionSkillResume ev) {
        // && binds tighter than ||, so this returns when there is no current skill, or when an
        // instance is given that differs from the current one. A null instance targets whatever
        // skill is current. MonitorSkillResume is sent only if resume reports success.
        if (!hasCurrentSkill() || ev.instance != null && !ev.instance.equals(currentModuleSkill.getInstance())) return;
        if (currentModuleSkill.resume()) {
            MonitorSkillResume response = new MonitorSkillResume.Builder().
                    id(currentModuleSkill.getId()).instance(currentModuleSkill.getInstance()).buildEvent();
            EventSystem.send(response);
        }
    }

    /**
     * Terminates the current running skill
     *
     * @param ev the trigger
     */
    @ReactToEvent
    private void reactToActionSkillTerminate(ActionSkillTerminate ev) {
        // Same targeting rule as resume. GUI ports are cleared even when terminate reports failure
        // and the skill stays current.
        if (!hasCurrentSkill() || ev.instance != null && !ev.instance.equals(currentModuleSkill.getInstance())) return;
        terminateCurrentSkill();
        GUI_PORT_ELEMENTS.clear();
    }

    /**
     * Pauses the current skill
     *
     * @param ev the trigger
     */
    @ReactToEvent
    private void reactToActionSkillPause(ActionSkillPause ev) {
        // Same targeting rule as resume; MonitorSkillPause is sent only when pause reports
        // success.
        if (!hasCurrentSkill() || ev.instance != null && !ev.instance.equals(currentModuleSkill.getInstance())) return;
        if (currentModuleSkill.pause()) {
            MonitorSkillPause response = new MonitorSkillPause.Builder().
                    id(currentModuleSkill.getId()).instance(currentModuleSkill.getInstance()).buildEvent();
            EventSystem.send(response);
        }
    }

    /**
     * Connects the socket to the skill
     *
     * @param ev the trigger
     */
    @ReactToEvent
    private void reactToActionSkillConnect(ActionSkillConnect ev) {
        ModuleSkill newModuleSkill;
        // A known pending token makes the connect local and removes it from the pending map, which
        // also disarms that launch's timeout check. Otherwise any name makes the connect remote,
        // and with neither the event is ignored.
        if (ev.token != null && SKILL_TOKEN_TO_SKILL_PROCESS.containsKey(ev.token)) {
            newModuleSkill = new LocalModuleSkill(SKILL_TOKEN_TO_SKILL_PROCESS.remove(ev.token));
        } else if (ev.name != null) {
            newModuleSkill = new RemoteModuleSkill(ev.name);
        } else {
            return;
        }
        // Runs after the claimed token is removed, so only other pending launches are killed. They
        // are reported as NEW_REMOTE even when the new skill is local.
        killLaunchingSkills(MonitorSkillRunFailed.FailReason.NEW_REMOTE);
        if (hasCurrentSkill()) terminateCurrentSkill();
        currentModuleSkill = newModuleSkill;
        // The sender id is stored so that a later broker disconnect of that client ends this skill
        // in handleTerminatedSkill.
        currentSkillClientId = ev.event_sender;
        MonitorSkillConnect response = new MonitorSkillConnect.Builder().id(currentModuleSkill.getId())
                .name(currentModuleSkill.getName()).instance(currentModuleSkill.getInstance()).buildEvent();
        EventSystem.send(response);
    }

    @ReactToEvent
    private void reactToRequestWebServerPort(RequestWebServerPort request) {
        // Answers with the web server's current port; skill state plays no part.
        EventSystem.send(new ResponseWebServerPort.Builder().port(WebServer.getCurrentPort()).buildEvent());
    }

    /**
     * Send out a ResponseSkillList event with the list of known skills on the device
     *
     * @param ev the trigger
     */
    @ReactToEvent
    private void reactToRequestSkillList(RequestSkillList ev) {
        EventSystem.send(getResponseSkillList());
    }

    /**
     * Sends out a ResponseSkill event with information about the current skill
     *
     * @param ev the trigger
     */
    @ReactToEvent
    private void reactToRequestSkill(RequestSkill ev) {
        // Without a current skill, the response is built with no fields set.
        ResponseSkill.Builder builder = new ResponseSkill.Builder();
        if (hasCurrentSkill()) {
            builder.id(currentModuleSkill.getId())
                    .instance(currentModuleSkill.getInstance()).paused(currentModuleSkill.isPaused());
        }
        EventSystem.send(builder.buildEvent());
    }

    /**
     * Reacts to if a skill has started a GUI, and links the port and address to that skill;
     */
    @ReactToEvent
    private void reactToSenseSkillGUIStart(SenseSkillGUIStart ev) {
        // Ports announced while no skill is current are dropped. Repeated announcements are all
        // kept, and the list is emptied when the skill terminates or its client disconnects.
        if (!hasCurrentSkill()) return;
        GuiPortElement guiPortElement = new GuiPortElement(ev.port, ev.address, ev.name);
        GUI_PORT_ELEMENTS.add(guiPortElement);
    }

    /**
     * Reacts to a GUI requesting a list of all sockets (with address) which may be used for connecting to that GUI
     */
    @ReactToEvent
    private void reactToRequestSkillGUIList(RequestSkillGUIList request) {
        // Copies each stored entry into the response in announcement order.
        List<ResponseSkillGUIList.GUIInfo> portsToGUIs = new ArrayList<>();
        for (GuiPortElement guiPortElement : GUI_PORT_ELEMENTS) {
            ResponseSkillGUIList.GUIInfo info = new ResponseSkillGUIList.GUIInfo();
            info.port = guiPortElement.port;
            info.name = guiPortElement.name;
            info.address = guiPortElement.address;
            portsToGUIs.add(info);
        }
        EventSystem.send(new ResponseSkillGUIList.Builder().portsToGUI(portsToGUIs).buildEvent());
    }

    @ReactToEvent
    private void reactToRequestSkillRefresh(RequestSkillListRefresh ev) {
        loadSkills();
    }

    /**
     * Thrown when a folder or archive does not form a loadable skill. The public constructor wraps
     * a cause, and the message constructor is package-private.
     */
    public static class SkillLoadingException extends Exception {
        public SkillLoadingException(Exception e) {
            super(e);
        }

        SkillLoadingException(String message) {
            super(message);
        }
    }

    /**
     * Plain holder for one announced GUI endpoint, read field by field in
     * reactToRequestSkillGUIList.
     */
    private static class GuiPortElement {
        private int port;
        private String address;
        private String name;

        public GuiPortElement(int port, String address, String name) {
            this.port = port;
            this.address = address;
            this.name = name;
        }
    }

    @ReactToEvent
    private void reactToActionSkillAutostart(ActionSkillAutostart skillAutostart) {
        // Stores the id as the autostart choice and saves it. autostartSkill reads it back on the
        // first system-started event and treats an empty value as no autostart.
        PropertiesFile props = new PropertiesFile(SKILLS_PROPERTIES_FILE_NAME);
        props.update(SKILL_ID_PROPERTY_NAME, skillAutostart.id);
        props.save();
    }

    @ReactToEvent
    private void reactToRequestSkillAutostart(RequestSkillAutostart skillAutostart) {
        PropertiesFile props = new PropertiesFile(SKILLS_PROPERTIES_FILE_NAME);
        // A missing entry is reported as the empty string, the same value autostartSkill treats as
        // no autostart.
        String skillId = props.getString(SKILL_ID_PROPERTY_NAME, "");
        EventSystem.send(new ResponseSkillAutostart.Builder().id(skillId).buildEvent());
    }
}
