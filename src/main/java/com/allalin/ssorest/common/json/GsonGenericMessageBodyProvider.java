/*
 * Lets a JAX-RS runtime read and write entity bodies as UTF-8 JSON using one Gson per provider
 * instance. isReadable and isWriteable accept any media type whose Java class is assignable to a
 * base type, and readFrom and writeTo then use the Gson built lazily from the subclass's builder
 * on first use.
 */
package com.allalin.ssorest.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * JAX-RS reader and writer of UTF-8 JSON through Gson. Subclasses name the types they handle in
 * getBaseTypes and register their adapters in getGsonBuilder; a type is handled when it is
 * assignable to one of the base types.
 */
public abstract class GsonGenericMessageBodyProvider<T> implements MessageBodyReader<T>, MessageBodyWriter<T> {

	private Gson gson = null;

	protected GsonBuilder getGsonBuilder() {
		return new GsonBuilder();
	}

	protected abstract Class<?>[] getBaseTypes();

	/**
	 * Synchronized so concurrent first calls build exactly one Gson; getGsonBuilder therefore runs
	 * once per provider, and every adapter must be registered on the builder it returns.
	 */
	private synchronized Gson getGson() {
		if (gson == null) {
			gson = getGsonBuilder().create();
		}
		return gson;
	}

	private boolean isBaseType(Class<?> type) {
		for (Class<?> baseType : getBaseTypes()) {
			if (baseType.isAssignableFrom(type)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isBaseType(type);
	}

	@Override
	public T readFrom(Class<T> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
		// Passing genericType rather than the raw class lets Gson fill generic types, such as a
		// list of a base type, with the right element type.
		return getGson().fromJson(new InputStreamReader(entityStream, StandardCharsets.UTF_8), genericType);
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isBaseType(type);
	}

	@Override
	public long getSize(T t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 tells the runtime the length is not known in advance.
		return -1;
	}

	@Override
	public void writeTo(T t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
		getGson().toJson(t, genericType, writer);
		// Flushed so the bytes the writer still buffers reach the stream; it is not closed, which
		// leaves the entity stream to the runtime.
		writer.flush();
	}
}
