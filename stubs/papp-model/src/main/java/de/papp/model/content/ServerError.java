/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * The body of a 400 answer.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class ServerError {
    private ServerErrorType type;
    private String message;

    private ServerError() {}

    public ServerError(@NotNull ServerErrorType type, @NotNull String message) {
        this.type = type;
        this.message = message;
    }

    @NotNull
    public ServerErrorType getType() {
        return type;
    }

    @NotNull
    public String getMessage() {
        return message;
    }
}
