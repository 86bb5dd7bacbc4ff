/*
 * Builds the Gson setup: one builder with a UTC millisecond date adapter and the LocalizedString
 * adapter, from which getGson creates a new Gson on each call. Callers that need more options take
 * getGsonBuilder and add to it before calling create.
 */
package com.selrinia.cm.gson;

import androidx.annotation.NonNull;

import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.backend.model.LocalizedString;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@Internal
public class GsonHelper {
    public static Gson getGson() {
        return getGsonBuilder().create();
    }

    @NonNull
    public static GsonBuilder getGsonBuilder() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new ZuluDateAdapter())
                .registerTypeAdapter(LocalizedString.class, new LocalizedString.TypeAdapter());
    }

    /**
     * Both methods are synchronized because SimpleDateFormat holds mutable state and is not
     * thread-safe, while one Gson, and so one adapter, may be used from several threads.
     */
    static class ZuluDateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {
        // ISO 8601 in UTC with milliseconds
        private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        public ZuluDateAdapter() {
            // Without this the formatter would use the device's default zone while still writing a
            // literal Z, so times would be shifted by the local offset.
            mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(mDateFormat.format(date));
        }

        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
            try {
                // Input must match the pattern through the Z. A string without the .SSS part fails
                // to parse and surfaces as JsonParseException.
                return mDateFormat.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }
}
