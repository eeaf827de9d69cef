/*
 * Gson adapter factory that converts any AbstractTypedSerialisableMessage subtype to and from
 * JSON. When reading, it parses the whole object, takes its integer "type" field, asks
 * ServerRequestHandler.getClassForType for the concrete class, and hands the tree to Gson's
 * adapter for that class. When writing, it uses the adapter for the value's runtime class. For any
 * other type it returns null, so Gson moves on to its other factories.
 */
package com.syrorio.sdesktop.server.controller.requests;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import dortanix.proguard.KeepMethod;

import utils.transaction.messages.AbstractTypedSerialisableMessage;

public class AbstractTypedSerialisableMessageFactory implements TypeAdapterFactory {


	private final String typeFieldName = "type";

	@KeepMethod
	public AbstractTypedSerialisableMessageFactory() {

	}

	@Override
	public <R> TypeAdapter<R> create(final Gson gson, final TypeToken<R> type) {
		if (type == null) {
			return null;
		}


		final Class<?> rawType = type.getRawType();
		// The check also matches the abstract base itself, so a field declared as the base type is
		// still resolved through its label.
		boolean handle = AbstractTypedSerialisableMessage.class.isAssignableFrom(rawType);
		if (!handle) {
			return null;
		}

		final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);

		// The nullSafe wrapper turns a JSON null into a null result and writes a null value as
		// JSON null, so read and write never see null.
		return new TypeAdapter<R>() {
			@Override
			public R read(JsonReader in) throws IOException {
				JsonElement jsonElement = jsonElementAdapter.read(in);
				JsonElement labelJsonElement = jsonElement.getAsJsonObject().get(typeFieldName);
				if (labelJsonElement == null) {
					throw new JsonParseException("cannot deserialize class because it does not define a field named " + typeFieldName);
				}
				int label = labelJsonElement.getAsInt();

				// the concrete message class is looked up from the numeric type label
				Class<? extends AbstractTypedSerialisableMessage> classForType = ServerRequestHandler.getClassForType(label);
				@SuppressWarnings("unchecked")
				TypeAdapter<R> delegate = (TypeAdapter<R>) gson.getDelegateAdapter(AbstractTypedSerialisableMessageFactory.this, TypeToken.get(classForType));
				if (delegate == null) {
					throw new JsonParseException("cannot deserialize class subtype named "
							+ label + "; did you forget to register a subtype?");
				}
				// The reader has already been consumed into the tree, so the delegate reads from
				// the tree.
				return delegate.fromJsonTree(jsonElement);
			}

			@Override
			public void write(JsonWriter out, R value) throws IOException {


				@SuppressWarnings("unchecked")
				TypeAdapter<R> delegate = (TypeAdapter<R>) gson.getDelegateAdapter(AbstractTypedSerialisableMessageFactory.this,
						TypeToken.get(value.getClass()));
				delegate.write(out, value);
			}
		}.nullSafe();
	}
}
