/*
 * Describes an HTTP call as a target file and method plus an optional body object, optional
 * credentials and an optional raw input stream, while subclasses decide how to read the response
 * from an HttpURLConnection.
 */
package de.valvitec.papp.server.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.valvitec.papp.api.model.Credentials;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Request<IN, OUT> {

    @NotNull
    private final String file;
    @NotNull
    private final String method;
    @Nullable
    private final IN data;
    @Nullable
    private final InputStream stream;
    @Nullable
    private final Credentials credentials;

    public Request(
            @NotNull String file,
            @NotNull String method,
            @Nullable IN data,
            @Nullable Credentials credentials,
            @Nullable InputStream stream
    ) {
        this.file = file;
        this.method = method;
        this.data = data;
        this.stream = stream;
        this.credentials = credentials;
    }

    @NotNull
    public String getFile() {
        return file;
    }

    @NotNull
    public String getMethod() {
        return method;
    }

    @NotNull
    public Optional<byte[]> getData() throws JsonProcessingException {
        // The body is serialized with the shared ObjectMapper on every call, so each call yields a
        // new byte array and may throw JsonProcessingException.
        if (data != null) {
            return Optional.of(ObjectMapperHolder.getMapper().writeValueAsBytes(data));
        } else {
            return Optional.empty();
        }
    }

    @NotNull
    public Optional<Credentials> getCredentials() {
        return Optional.ofNullable(credentials);
    }

    @NotNull
    public Optional<InputStream> getStream() {
        return Optional.ofNullable(stream);
    }

    /**
     * Subclasses read the response from a connection the caller has already set up; a null result
     * is allowed.
     */
    @Nullable
    public abstract OUT getResult(@NotNull HttpURLConnection connection) throws IOException;

}
