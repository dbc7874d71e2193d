/*
 * Wraps one java.util.Properties set, loaded once in the constructor from static/<name> under the
 * working directory. Reads and edits change only memory until save() writes the whole set back.
 * Read and write failures are logged, not thrown, so an unreadable file leaves the set empty.
 * toJSON exports the current entries as one flat JSON object of strings.
 */
package brilato.util;

import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

/**
 * A properties file under the folder static of the root folder, loaded when it exists.
 */
public class PropertiesFile {

    private static Logger logger = CommonUtils.getLogger(PropertiesFile.class);

    private final File file;

    private final Properties properties = new Properties();

    public PropertiesFile(String name) {
        file = FurhatUtil.getRootDir(Paths.get("static", name));
        // A missing file is not an error: the set starts empty, and save() will create the file.
        if (file.exists()) {
            try (InputStream inputStream = new FileInputStream(file)) {
                properties.load(inputStream);
            } catch (IOException e) {
                logger.error("Could not read {}", file, e);
            }
        }
    }

    /**
     * Sets the value only where the key has none.
     */
    public void putDefault(String key, Object value) {
        // The value is stored as its String.valueOf text, so a null value becomes the text "null";
        // an existing key keeps its old value.
        properties.putIfAbsent(key, String.valueOf(value));
    }

    public Integer getInteger(String key) {
        String value = getString(key);
        // Surrounding blanks are trimmed, so " 8080 " gives 8080; text that is not a whole number
        // throws NumberFormatException instead of returning null.
        return value == null ? null : Integer.valueOf(value.trim());
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Sets the value; null removes the key.
     */
    public void update(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public void save() {
        // The static folder may not exist yet, for example when the file was never there. The file
        // is rewritten whole, so any comments in the old file are lost.
        file.getParentFile().mkdirs();
        try (OutputStream outputStream = new FileOutputStream(file)) {
            properties.store(outputStream, null);
        } catch (IOException e) {
            logger.error("Could not save {}", file, e);
        }
    }

    /**
     * Writes the entries to the given file as one JSON object.
     */
    public void toJSON(File jsonFile) throws IOException {
        JsonObject json = new JsonObject();
        for (String key : properties.stringPropertyNames()) {
            json.add(key, properties.getProperty(key));
        }
        try (Writer writer = new FileWriter(jsonFile)) {
            json.writeTo(writer);
        }
    }
}
