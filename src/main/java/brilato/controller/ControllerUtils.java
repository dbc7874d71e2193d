/*
 * Assembles a command that launches another JVM with the same java installation and, by default,
 * the same class path as the running process. JavaCommandBuilder collects JVM flags, a main class
 * and program arguments, and buildCommand turns them into a ProcessBuilder.
 */
package brilato.controller;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ControllerUtils {

    public static String getJavaPath() {
        // Derived from java.home, so the child runs on the same runtime as this process.
        Path javaPath = Paths.get(System.getProperty("java.home"), "bin", "java");
        return javaPath.toAbsolutePath().toString();
    }

    public static String getClassPath() {
        return System.getProperty("java.class.path");
    }

    public static JavaCommandBuilder newCommandBuilder() {
        return new JavaCommandBuilder();
    }

    public static class JavaCommandBuilder {

        /**
         * Defaults to the current process's class path unless classPath overrides it.
         */
        private String classPath = getClassPath();
        private List<String> jvmArgs = new ArrayList<>();
        private String mainClass = null;
        private List<String> args = new ArrayList<>();

        private JavaCommandBuilder() {
        }

        public JavaCommandBuilder jvmArg(String jvmArg) {
            jvmArgs.add(jvmArg);
            return this;
        }

        public JavaCommandBuilder classPath(String classPath) {
            this.classPath = classPath;
            return this;
        }

        public JavaCommandBuilder mainClass(String mainClass) {
            this.mainClass = mainClass;
            return this;
        }

        public JavaCommandBuilder arg(String arg) {
            args.add(arg);
            return this;
        }

        /**
         * Order is java, JVM flags, -cp with class path, main class, then program args. Example:
         * jvmArg("-Dfile.encoding=UTF-8") with mainClass("brilato.server.VirtualLauncher") yields
         * [java, -Dfile.encoding=UTF-8, -cp, class path, brilato.server.VirtualLauncher]. Throws
         * IllegalArgumentException when no main class was set.
         */
        public ProcessBuilder buildCommand() {
            if (mainClass == null) {
                throw new IllegalArgumentException("Main class cannot be null");
            }
            List<String> command = new ArrayList<>();
            command.add(getJavaPath());
            command.addAll(jvmArgs);
            command.add("-cp");
            command.add(classPath);
            command.add(mainClass);
            command.addAll(args);
            return new ProcessBuilder(command);
        }

        @Override
        public String toString() {
            // Follows buildCommand's order for logging; unlike buildCommand it needs no main class
            // and prints null instead.
            return String.format("%s %s -cp %s %s %s", getJavaPath(), String.join(" ", jvmArgs), classPath,
                    mainClass, String.join(" ", args));
        }

    }
}
