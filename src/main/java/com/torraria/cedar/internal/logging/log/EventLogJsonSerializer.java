/*
 * Gson adapter that wraps each EventLog in an envelope holding its concrete class name under
 * CLASSNAME and its own fields under INSTANCE. An event read back as the abstract EventLog type is
 * therefore rebuilt as the right subclass. Reading resolves the stored name with Class.forName,
 * then lets Gson fill that class from the inner object.
 */
package com.torraria.cedar.internal.logging.log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * JSON Serializer.
 */
public class EventLogJsonSerializer implements JsonDeserializer<EventLog>, JsonSerializer<EventLog> {
    @Override
    public JsonElement serialize(EventLog eventLog, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();
        String className = eventLog.getClass().getCanonicalName();
        jsonObject.add("CLASSNAME", new JsonPrimitive(className));
        // The context serializes by the runtime class, so subclass fields are included, and the
        // adapter is not re-entered because it is registered for EventLog exactly, not its
        // subclasses.
        jsonObject.add("INSTANCE", jsonSerializationContext.serialize(eventLog));
        return jsonObject;
    }

    @Override
    public EventLog deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // A missing CLASSNAME makes get return null, so getAsString throws NullPointerException.
        String className = jsonObject.get("CLASSNAME").getAsString();
        Class clz;
        try {
            clz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new JsonParseException(e.getMessage());
        }
        // Gson fills fields directly, so subclass constructors and setters do not run on the way
        // back.
        return jsonDeserializationContext.deserialize(jsonObject.get("INSTANCE"), clz);
    }
}
