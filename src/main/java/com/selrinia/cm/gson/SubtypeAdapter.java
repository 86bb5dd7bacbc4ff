/*
 * Gson serializer and deserializer that wraps a value of a base type in an object with two
 * properties. One property holds a name for the concrete class and the other holds that class's
 * own serialized form. Subclasses supply the mapping in both directions through serializeType and
 * deserializeType.
 */
package com.selrinia.cm.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * (De)serializes a base type as {"&lt;typeProperty&gt;": name of the subtype, "&lt;dataProperty&gt;": the subtype's
 * fields}.
 */
public abstract class SubtypeAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    /**
     * The property names are set once in the constructor and used for both writing and reading.
     */
    private final String mTypeProperty;
    private final String mDataProperty;

    protected SubtypeAdapter(String typeProperty, String dataProperty) {
        mTypeProperty = typeProperty;
        mDataProperty = dataProperty;
    }

    public abstract String serializeType(Class<? extends T> clazz);

    public abstract Class<? extends T> deserializeType(String flatType) throws ClassNotFoundException;

    @SuppressWarnings("unchecked")
    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty(mTypeProperty, serializeType((Class<? extends T>) src.getClass()));
        // Serializing with the runtime class makes Gson write the subtype's own fields, not only
        // those declared on T.
        json.add(mDataProperty, context.serialize(src, src.getClass()));
        return json;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        try {
            // The input must be a JSON object holding the type property; its string is turned back
            // into a class, and the data property is then read as that class.
            Class<? extends T> type = deserializeType(object.get(mTypeProperty).getAsString());
            return context.deserialize(object.get(mDataProperty), type);
        } catch (ClassNotFoundException e) {
            // Wrapped so that Gson callers see an unknown type name as a JsonParseException.
            throw new JsonParseException(e);
        }
    }
}
