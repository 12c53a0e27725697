/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class PappAddressDTO {
    @Nullable
    private String line1;
    @Nullable
    private String line2;
    @Nullable
    private String city;
    @Nullable
    private String plz;

    private PappAddressDTO() {}

    public PappAddressDTO(@Nullable String line1, @Nullable String line2, @Nullable String city, @Nullable String plz) {
        this.line1 = line1;
        this.line2 = line2;
        this.city = city;
        this.plz = plz;
    }

    @NotNull
    public Optional<String> getLine1() {
        return Optional.ofNullable(line1);
    }

    @NotNull
    public Optional<String> getLine2() {
        return Optional.ofNullable(line2);
    }

    @NotNull
    public Optional<String> getCity() {
        return Optional.ofNullable(city);
    }

    @NotNull
    public Optional<String> getPlz() {
        return Optional.ofNullable(plz);
    }
}
