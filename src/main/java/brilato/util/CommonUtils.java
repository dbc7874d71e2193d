package brilato.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logging and the folder for the program's own data.
 */
public class CommonUtils {

    public static Logger getLogger(Class<?> type) {
        return LogManager.getLogger(type);
    }

    /**
     * A folder under the user's home, made when missing.
     */
    public static File getAppDataDir() {
        // The folder is resolved on every call, under the user.home of that moment.
        File dir = new File(System.getProperty("user.home"), ".brilato");
        // mkdirs also returns false when the folder already exists, so its result is not used.
        dir.mkdirs();
        return dir;
    }
}
