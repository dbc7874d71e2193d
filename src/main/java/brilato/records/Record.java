package brilato.records;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Data sent between the parts of the system as JSON: the public fields of a record, its nested records
 * and lists included.
 */
public abstract class Record {

    /**
     * Gson instances are thread-safe, so one is shared by every record.
     */
    private static final Gson GSON = new Gson();

    /**
     * The record as a JSON object; its toString() is the text sent on the wire.
     */
    public JsonObject toJSON() {
        // Written by reflection: every non-transient field is included, and Gson leaves out null
        // fields by default.
        return GSON.toJsonTree(this).getAsJsonObject();
    }

    /**
     * The string value of the given key, or null when the record has none.
     */
    public String getString(String key) {
        // The whole record is serialised again on each call.
        JsonElement value = toJSON().get(key);
        // A number comes back as its text, so 5 gives "5".
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Decodes a JSON object: one whose event_name names a Record class becomes that class, any other
     * becomes a GenericRecord.
     */
    public static Record fromJSON(String json) throws GenericRecord.JsonToGenericRecordException {
        try {
            // Anything but an object, such as an array or a bare string, makes getAsJsonObject
            // throw IllegalStateException, which is caught below.
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            Class<? extends Record> recordClass = getRecordClass(object.get("event_name"));
            if (recordClass == null) {
                return new GenericRecord(object);
            }
            // The JSON must fit the class's fields. A mismatch throws JsonParseException.
            return GSON.fromJson(object, recordClass);
        } catch (JsonParseException | IllegalStateException e) {
            // Parse and shape failures both surface as one checked exception, with the text
            // attached.
            throw new GenericRecord.JsonToGenericRecordException("Not a JSON record: " + json, e);
        }
    }

    private static Class<? extends Record> getRecordClass(JsonElement name) {
        // A missing, null, object or array event_name makes a generic record.
        if (name == null || !name.isJsonPrimitive()) {
            return null;
        }
        try {
            // Initialize is false, so a lookup never runs a static initializer. Only subclasses of
            // Record are accepted.
            Class<?> recordClass = Class.forName(name.getAsString(), false, Record.class.getClassLoader());
            return Record.class.isAssignableFrom(recordClass) ? recordClass.asSubclass(Record.class) : null;
        } catch (ClassNotFoundException e) {
            // An unknown class name is not an error, and the record stays generic.
            return null;
        }
    }
}
