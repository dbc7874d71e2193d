package brilato.util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.SystemUtils;

/**
 * The mode the controller runs in and the folders under its root folder, the working directory.
 */
public class FurhatUtil {

    /**
     * Resolved once, at class load, against the working directory of that moment.
     */
    public static final File LIBRARY = getRootDir(Paths.get("library"));

    public static boolean isVirtual() {
        // Only presence counts: an empty value, as in -Dbrilato.system.virtual, still turns
        // virtual mode on.
        return System.getProperty("brilato.system.virtual") != null;
    }

    public static boolean isLinuxRobot() {
        return !isVirtual() && SystemUtils.IS_OS_LINUX;
    }

    public static File getRootDir(Path path) {
        // An absolute path is returned as it is, because resolve ignores the root for it.
        return Paths.get("").toAbsolutePath().resolve(path).toFile();
    }
}
