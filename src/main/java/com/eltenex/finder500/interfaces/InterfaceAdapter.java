/*
 * A Gson adapter that wraps each value in an object holding CLASSNAME, the runtime class name, and
 * DATA, the serialized value. When reading, it loads the named class, checks that it fits the
 * declared type, and decodes DATA as that class. Registered for a base or interface type, this
 * lets the concrete subclass survive a round trip.
 */
package com.eltenex.finder500.interfaces;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class InterfaceAdapter<T>
        implements JsonSerializer<T>, JsonDeserializer<T> {
    private static final String CLASSNAME = "CLASSNAME";
    private static final String DATA = "DATA";

    @Override
    public T deserialize(JsonElement jsonElement
            , Type type
            , JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // A missing CLASSNAME yields null and a NullPointerException on the next line. A
        // non-primitive value fails the cast.
        JsonPrimitive prim = (JsonPrimitive) jsonObject.get(CLASSNAME);
        Class<?> klass = getObjectClass(prim.getAsString());
        Class<?> expected = TypeToken.get(type).getRawType();
        // Rejects a stored class name that is not a subtype of the declared type, before any of
        // its data is decoded.
        if (!expected.isAssignableFrom(klass)) {
            throw new JsonParseException("Class " + klass.getName()
                    + " is not assignable to " + expected.getName());
        }
        return jsonDeserializationContext.deserialize(jsonObject.get(DATA), klass);
    }

    @Override
    public JsonElement serialize(T src
            , Type type
            , JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(CLASSNAME, src.getClass().getName());
        // The inner serialize call uses the value's runtime class.
        jsonObject.add(DATA, jsonSerializationContext.serialize(src));
        return jsonObject;
    }

    /****** Helper method to resolve the class of the object to be deserialized from its name *****/
    public Class getObjectClass(String className) {
        try {
            // Passing false loads the class without running its static initialisers, using this
            // adapter's class loader.
            return Class.forName(className, false, InterfaceAdapter.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // An unknown class name surfaces as a JsonParseException carrying the lookup's
            // message.
            throw new JsonParseException(e.getMessage());
        }
    }

}
