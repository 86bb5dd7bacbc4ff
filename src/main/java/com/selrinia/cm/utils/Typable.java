/*
 * Base for objects that carry their own runtime Type, so Gson can round-trip them polymorphically.
 * TypeAdapter writes {"type": ..., "data": ...}, encoding the first field with TypedType's type
 * format. On reading it rebuilds the Type, deserializes "data" as that concrete type and stores
 * the Type back on the result.
 */
package com.selrinia.cm.utils;

import com.selrinia.cm.annotation.Internal;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

@Internal
public abstract class Typable {
	/**
	 * Transient so that Gson does not write the field itself; the type travels in the wrapper's
	 * "type" property instead.
	 */
	private transient Type mType;

	protected Typable(Type type) {
		mType = type;
	}

	public final Type getType() {
		return mType;
	}

	private void setType(Type type) {
		mType = type;
	}

	public static ParameterizedType createParameterizedType(Class<?> rawType, Type... parameters) {
		return new TypedType.ContainerType(rawType, parameters);
	}

	public static class TypeAdapter implements JsonDeserializer<Typable>, JsonSerializer<Typable> {
		private static final String PROPERTY_TYPE = "type";
		private static final String PROPERTY_DATA = "data";

		@Override
		public Typable deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
			try {
				JsonObject jsonObject = json.getAsJsonObject();

				Type factoryType = TypedType.TypeAdapter.deserializeType(jsonObject.get(PROPERTY_TYPE).getAsJsonObject());

				Typable factory = context.deserialize(jsonObject.get(PROPERTY_DATA), factoryType);
				// Gson skips the transient field, so the object's type would otherwise be left
				// unset; it is restored here from the wrapper.
				factory.setType(factoryType);
				return factory;
			} catch (Exception e) {
				// Any failure, e.g. a missing "type" member or an unknown class name, is rethrown
				// as a JsonParseException.
				throw new JsonParseException(e);
			}
		}

		@Override
		public JsonElement serialize(Typable src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject object = new JsonObject();
			object.add(PROPERTY_TYPE, TypedType.TypeAdapter.serializeType(src.getType()));
			object.add(PROPERTY_DATA, context.serialize(src));
			return object;
		}
	}
}
