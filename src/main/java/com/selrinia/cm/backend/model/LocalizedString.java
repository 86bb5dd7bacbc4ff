/*
 * Holds a text either as one plain value or as an ordered map from locale tags such as "sv-SE" to
 * translations. Lookups can match a whole locale or a language alone. The nested TypeAdapter maps
 * a JSON string to the plain form and a JSON object to the map form, and writes each form back the
 * same way.
 */
package com.selrinia.cm.backend.model;

import com.selrinia.cm.utils.CollectionUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LocalizedString {

    private String mValue;

    /**
     * Insertion order is kept, so the first translation read from JSON serves as the default in
     * getValue().
     */
    private LinkedHashMap<String, String> mLocalizedValues;

    public LocalizedString(String value) {
        mValue = value;
    }

    public LocalizedString(LinkedHashMap<String, String> localizedValues) {
        mLocalizedValues = localizedValues;
    }

    /**
     * Splits on "-" and uses the first two parts: "sv-SE" gives language sv and country SE, while
     * "sv" gives a language only; any third part is dropped.
     */
    private Locale toLocale(String key) {
        String[] splittedLocale = key.split("-");
        if (splittedLocale.length > 1) {
            return new Locale(splittedLocale[0], splittedLocale[1]);
        } else {
            return new Locale(splittedLocale[0]);
        }
    }

    /**
     * Inverse of toLocale and ignores any variant, so the result must equal a map key exactly.
     */
    private String fromLocale(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();

        StringBuilder stringBuilder = new StringBuilder(language);
        if (country.length() > 0) {
            stringBuilder.append("-");
            stringBuilder.append(country);
        }

        return stringBuilder.toString();
    }

    public final boolean isLocalized() {
        return mLocalizedValues != null;
    }

    public final Set<Locale> getLocales() {
        if (mLocalizedValues != null) {
            return CollectionUtils.map(mLocalizedValues.keySet(),
                    new LinkedHashSet<>(), this::toLocale);
        }
        return Collections.emptySet();
    }

    /**
     * When localized, returns the first translation in insertion order, whatever the current
     * locale is.
     */
    public final String getValue() {
        if (mLocalizedValues != null) {
            return mLocalizedValues.values().iterator().next();
        }
        return mValue;
    }

    /**
     * Exact tag match: a map keyed "sv-SE" answers Locale("sv","SE") but returns null for a plain
     * Locale("sv"). Always null for a plain value.
     */
    public final String getValue(Locale locale) {
        if (mLocalizedValues != null) {
            return mLocalizedValues.get(fromLocale(locale));
        }
        return null;
    }

    /**
     * Compares only the language with the argument and returns the first key in insertion order
     * with that language, so "sv" matches "sv-SE".
     */
    public final String getValue(String locale) {
        if (mLocalizedValues != null) {
            for (String key : mLocalizedValues.keySet()) {
                Locale l = toLocale(key);
                if (l.getLanguage().equals(locale)) {
                    return mLocalizedValues.get(key);
                }
            }
        }
        return null;
    }

    public final String toString() {
        return getValue();
    }

    public static class TypeAdapter
            implements JsonDeserializer<LocalizedString>, JsonSerializer<LocalizedString> {

        @Override
        public LocalizedString deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonPrimitive()) {
                return new LocalizedString(json.getAsJsonPrimitive().getAsString());
            } else {
                LinkedHashMap<String, String> localizedValues = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> stringJsonElementEntry : json.getAsJsonObject().entrySet()) {
                    // Every object value must be a JSON primitive; a nested object or array makes
                    // getAsJsonPrimitive throw.
                    localizedValues.put(stringJsonElementEntry.getKey(), stringJsonElementEntry.getValue().getAsJsonPrimitive().getAsString());
                }
                return new LocalizedString(localizedValues);
            }
        }

        @Override
        public JsonElement serialize(LocalizedString src, Type typeOfSrc, JsonSerializationContext context) {
            // The plain value is checked first and written as a JSON string; otherwise the map
            // becomes an object in its stored order.
            if (src.mValue != null) {
                return new JsonPrimitive(src.mValue);
            } else {
                JsonObject jsonElements = new JsonObject();
                for (Map.Entry<String, String> stringStringEntry : src.mLocalizedValues.entrySet()) {
                    jsonElements.addProperty(stringStringEntry.getKey(), stringStringEntry.getValue());
                }
                return jsonElements;
            }
        }
    }
}
