/*
 * Provides one shared Jackson ObjectMapper, configured once in an instance initializer and
 * returned to every caller.
 */
package de.valvitec.papp.server.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.jetbrains.annotations.NotNull;

public class ObjectMapperHolder {

    private static final ObjectMapper mapper = new ObjectMapper() {
        {
            // Unknown JSON properties are skipped, dates are written as text rather than numeric
            // timestamps, and Joda-Time types are supported.
            disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            registerModule(new JodaModule());
        }
    };

    @NotNull
    public static ObjectMapper getMapper() {
        return mapper;
    }

}
