/*
 * Carries a java.lang.reflect.Type, including generic List and Set element types, so Gson can
 * handle values whose type is known only at runtime. TypeAdapter encodes a Type as a JSON object
 * holding the class "name" and, for parameterized types, a recursive "parameters" array, and
 * decodes it back with Class.forName; Typable reuses the same two static helpers. ContainerType is
 * a minimal ParameterizedType built from a raw class and its arguments, and is used both by the
 * factory methods and during decoding.
 */
package com.selrinia.cm.utils;

import com.selrinia.cm.annotation.Internal;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * This class is used to add back type information to generic de/serialization
 *
 * @param <T> The type of the de/serialized object
 */
@Internal
public class TypedType<T> {
	/**
	 * The Type handed to Gson; for fromGenericList(String.class) it is a ContainerType describing
	 * List<String>.
	 */
	private final Type type;

	public static <O> TypedType<O> fromClass(Class<O> clazz) {
		return new TypedType<>(clazz);
	}

	public static <TT> TypedType<TT> fromToken(TypeToken<TT> token) {
		return new TypedType<>(token.getType());
	}

	public static <E> TypedType<List<E>> fromGenericList(Class<E> genericType) {
		return new TypedType<>(new ContainerType(List.class, genericType));
	}

	public static <E> TypedType<Set<E>> fromGenericSet(Class<E> genericType) {
		return new TypedType<>(new ContainerType(Set.class, genericType));
	}

	protected TypedType(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public static class TypeAdapter implements JsonDeserializer<TypedType<?>>, JsonSerializer<TypedType<?>> {
		private static final String TYPE_PROPERTY_NAME = "name";
		private static final String TYPE_PROPERTY_PARAMETERS = "parameters";
		private static final String PROPERTY_TYPE = "type";

		static JsonObject serializeType(Type type) {
			JsonObject object = new JsonObject();

			//NonGenericType
			if (type instanceof Class) {
				// A plain class is stored by name only, e.g. {"name":"java.lang.String"}.
				Class<?> nonGenericType = (Class<?>) type;
				object.addProperty(TYPE_PROPERTY_NAME, nonGenericType.getName());
			} else if (type instanceof ParameterizedType) {
				ParameterizedType parameterizedType = (ParameterizedType) type;
				// The raw type is cast to Class; e.g. List<String> becomes
				// {"name":"java.util.List","parameters":[{"name":"java.lang.String"}]}.
				object.addProperty(TYPE_PROPERTY_NAME, ((Class<?>) parameterizedType.getRawType()).getName());

				JsonArray typeParameters = new JsonArray();
				for (Type t : parameterizedType.getActualTypeArguments()) {
					typeParameters.add(serializeType(t));
				}

				object.add(TYPE_PROPERTY_PARAMETERS, typeParameters);
			}

			// Other Type kinds, such as wildcards or type variables, match neither branch and
			// produce an empty object.
			return object;
		}

		static Type deserializeType(JsonObject typeObject) throws Exception {
			// The class is loaded by name, so it must be present at runtime; a missing "name" or
			// an unknown class throws, and the callers wrap that in JsonParseException.
			Class<?> type = Class.forName(typeObject.getAsJsonPrimitive(TYPE_PROPERTY_NAME).getAsString());

			JsonArray parameters = typeObject.getAsJsonArray(TYPE_PROPERTY_PARAMETERS);
			// An absent "parameters" member marks a plain class; if the member is present, even
			// when empty, a ContainerType is built.
			if (parameters != null) {
				Type[] typeParameters = new Type[parameters.size()];
				for (int i = 0; i < parameters.size(); i++) {
					JsonObject parameter = parameters.get(i).getAsJsonObject();
					typeParameters[i] = deserializeType(parameter);
				}

				return new TypedType.ContainerType(type, typeParameters);
			}

			return type;
		}

		@Override
		public JsonElement serialize(TypedType<?> src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject object = new JsonObject();
			object.add(PROPERTY_TYPE, serializeType(src.getType()));
			return object;
		}

		@Override
		public TypedType<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		throws JsonParseException {
			try {
				JsonObject object = json.getAsJsonObject();
				// The type sits under "type", mirroring serialize above.
				return new TypedType<>(deserializeType(object.getAsJsonObject(PROPERTY_TYPE)));
			} catch (Exception e) {
				throw new JsonParseException("Cannot deserialize type", e);
			}
		}
	}

	static class ContainerType implements ParameterizedType {
		private final Class<?> mContainer;
		private final Type[] mParameters;

		/**
		 * Renders names such as java.util.List<java.lang.String>, recursing into the arguments;
		 * any other Type kind throws.
		 */
		private static String getName(Type type) {
			if (type instanceof Class) {
				return ((Class<?>) type).getName();
			} else if (type instanceof ParameterizedType) {
				ParameterizedType parameterizedType = (ParameterizedType) type;
				StringBuilder name = new StringBuilder(((Class<?>) parameterizedType.getRawType()).getName());
				name.append("<");
				Type[] parameters = parameterizedType.getActualTypeArguments();
				for (int i = 0; i < parameters.length; ++i) {
					if (i > 0) {
						name.append(", ");
					}
					name.append(getName(parameters[i]));
				}
				name.append(">");
				return name.toString();
			}
			throw new IllegalArgumentException("Unsupported type");
		}

		/**
		 * The parameters array is kept as given and is returned unchanged by
		 * getActualTypeArguments.
		 */
		public ContainerType(Class<?> container, Type... parameters) {
			mContainer = container;
			mParameters = parameters;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return mParameters;
		}

		@Override
		public Type getRawType() {
			return mContainer;
		}

		@Override
		public Type getOwnerType() {
			// No owner type is reported, which fits top-level containers such as List and Set.
			return null;
		}

		public String getName() {
			return getName(this);
		}

		@Override
		public String toString() {
			return "ParameterizedType " + getName();
		}
	}
}
