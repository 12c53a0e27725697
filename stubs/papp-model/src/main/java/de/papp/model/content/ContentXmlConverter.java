/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.jetbrains.annotations.NotNull;

/**
 * Writes and reads message contents as XML, one element per field.
 */
public class ContentXmlConverter {
    @NotNull
    private final XmlMapper mapper = new XmlMapper();

    public ContentXmlConverter() {
        mapper.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public void write(@NotNull OutputStream os, @NotNull Object content) {
        try {
            mapper.writeValue(os, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @NotNull
    public <T> T read(@NotNull Class<T> type, @NotNull InputStream is) {
        try {
            return mapper.readValue(is, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
