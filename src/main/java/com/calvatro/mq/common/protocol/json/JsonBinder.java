/*
 * Wraps one Jackson ObjectMapper, reached through a single static instance, to turn objects into
 * JSON text and back. Checked IO failures are rethrown as UncheckedIOException.
 */
package com.calvatro.mq.common.protocol.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

public class JsonBinder {

    private static final JsonBinder NON_EMPTY_BINDER = new JsonBinder();

    /**
     * Configured once in the constructor and afterwards only used to read and write, so one shared
     * mapper serves all callers.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    private JsonBinder() {
        // NON_EMPTY leaves null fields, empty strings and empty collections or maps out of written
        // objects.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    /**
     * A binder that leaves null and empty values out of what it writes.
     */
    public static JsonBinder getNonEmptyBinder() {
        return NON_EMPTY_BINDER;
    }

    public String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
