package brilato.records;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * A JSON object that names no Record class, kept as it came.
 */
public class GenericRecord extends Record {

    /**
     * Transient, so Gson's reflection skips it. toJSON below returns the object just as it was
     * parsed.
     */
    private final transient JsonObject json;

    GenericRecord(JsonObject json) {
        this.json = json;
    }

    @Override
    public JsonObject toJSON() {
        // This is the parsed object itself, so changes made to it show in the record.
        return json;
    }

    /**
     * Thrown when a text cannot be decoded to a record.
     */
    public static class JsonToGenericRecordException extends IOException {

        public JsonToGenericRecordException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
