/*
 * Starts a skill as a separate JVM whose main class is Skill, using the first .skill file in the
 * skill's base directory as classpath and that directory as working directory, and stops that JVM
 * later. run must succeed before either termination method does anything, since both act only on
 * the started Process. scheduleTermination queues terminateNow after TERMINATE_TIMEOUT ms on one
 * scheduler thread shared by all instances. terminateNow force-kills the process and blocks until
 * it has exited.
 */
package brilato.modules.skill;

import brilato.controller.ControllerUtils;
import brilato.skills.Skill;
import brilato.util.CommonUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class SkillProcess {

    private static final String GC_LOGGER_FILE = CommonUtils.getAppDataDir() + "/gclog";

    private static Logger logger = CommonUtils.getLogger(SkillProcess.class);

    /**
     * One thread for every SkillProcess; because terminateNow blocks until exit, queued
     * terminations run one after another.
     */
    private static ScheduledExecutorService taskScheduler = Executors.newScheduledThreadPool(1);

    /**
     * Delay in milliseconds between scheduleTermination and the forced kill.
     */
    public static final int TERMINATE_TIMEOUT = 2000;

    public static final String TOKEN_VARIABLE = "SKILLS_TOKEN";

    /**
     * Fixed at construction and unique to each SkillProcess object, not to each skill.
     */
    private final String instance = UUID.randomUUID().toString();

    private LocalSkillInfo skillInfo;

    private Process process;

    public SkillProcess(LocalSkillInfo skillInfo) {
        this.skillInfo = skillInfo;
    }

    public String getInstance() { return instance; }

    public LocalSkillInfo getSkillInfo() {
        return skillInfo;
    }

    public void run() throws SkillRunException {

        // The skill's token reaches the child in its environment, which other users cannot read as
        // they can a command line. GC logs go to one path shared by every skill process; the GC
        // flags that Java 9 removed are ignored, not refused.
        ControllerUtils.JavaCommandBuilder builder = ControllerUtils.newCommandBuilder()
                .jvmArg("-XX:+IgnoreUnrecognizedVMOptions")
                .jvmArg("-Dfile.encoding=UTF-8")
                .jvmArg("-XX:+DisableExplicitGC")
                .jvmArg("-XX:+PrintGCDetails")
                .jvmArg("-XX:+PrintGCApplicationStoppedTime")
                .jvmArg("-XX:+PrintGCApplicationConcurrentTime")
                .jvmArg("-XX:+PrintGCDateStamps")
                .jvmArg("-XX:+UseGCLogFileRotation")
                .jvmArg("-XX:NumberOfGCLogFiles=10")
                .jvmArg("-XX:GCLogFileSize=1000k")
                .jvmArg("-Xloggc:" + GC_LOGGER_FILE)
                .classPath(getClasspath())
                .mainClass(Skill.class.getName());

        try {
            // inheritIO sends the child's stdout and stderr to this JVM's own streams.
            ProcessBuilder processBuilder = builder.buildCommand()
                    .inheritIO()
                    .directory(skillInfo.getBaseDir());
            processBuilder.environment().put(TOKEN_VARIABLE, skillInfo.getSecretToken());
            // process is set only on success; a failed start is wrapped in SkillRunException.
            process = processBuilder.start();
        } catch (IOException e) {
            throw new SkillRunException(e);
        }
    }

    public void scheduleTermination() {
        if (process != null) {
            // If the skill exits on its own within the delay, the queued terminateNow finds it
            // dead and does nothing.
            taskScheduler.schedule(this::terminateNow, TERMINATE_TIMEOUT, TimeUnit.MILLISECONDS);
        }
    }

    public void terminateNow() {
        if (process != null && process.isAlive()) {
            logger.warn("Forcibly destroying skill {}", skillInfo.getName());
            // destroyForcibly only requests the kill and returns at once, so the wait below is
            // needed.
            process.destroyForcibly();

            // Blocks until the process has actually exited. On interrupt the loop keeps waiting and
            // the flag is restored once it is done.
            boolean interrupted = false;
            while (process.isAlive()) {
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    logger.error("Was interrupted", e);
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private String getClasspath() throws SkillRunException {
        FileFilter fileFilter = file -> file.isFile() && file.getName().endsWith(".skill");
        File[] skills = skillInfo.getBaseDir().listFiles(fileFilter);
        // Any file ending in .skill counts; when there are several, the first in listFiles order
        // is used, and File.listFiles guarantees no order.
        if (skills.length == 0) {
            throw new SkillRunException("Skill " + skillInfo.getName() + " has no skill file.");
        }
        return skills[0].toPath().toAbsolutePath().normalize().toString();
    }

    /**
     * Checked failure of run: either no .skill file was found or the process could not be started.
     */
    public static class SkillRunException extends Exception {

        public SkillRunException(String message) {
            super(message);
        }

        public SkillRunException(Exception e) {
            super(e);
        }
    }
}
