/*
 * Mutable postal address with four optional fields, convertible to and from PappAddressDTO, whose
 * getters return the same fields as Optionals.
 */
package de.valvitec.papp.api.model;

import de.papp.model.common.PappAddressDTO;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PappAddress {
	@Nullable
	private String line1;
	@Nullable
	private String line2;
	@Nullable
	private String city;
	@Nullable
	private String plz;

	/**
	 * Unwraps each Optional of the DTO to null when empty, so a DTO without a city yields an
	 * address whose getCity is empty again.
	 */
	public PappAddress(@NotNull final PappAddressDTO pappAddressDTO) {
		this(pappAddressDTO.getLine1().orElse(null), pappAddressDTO.getLine2().orElse(null),
				pappAddressDTO.getCity().orElse(null), pappAddressDTO.getPlz().orElse(null));
	}

	/**
	 * Accepts any field as null; nothing is trimmed or validated here.
	 */
	public PappAddress(@Nullable final String line1, @Nullable final String line2, @Nullable final String city, @Nullable final String plz) {
		this.line1 = line1;
		this.line2 = line2;
		this.city = city;
		this.plz = plz;
	}

	@NotNull
	public Optional<String> getLine1() {
		return Optional.ofNullable(line1);
	}

	public void setLine1(@Nullable final String line1) {
		this.line1 = line1;
	}

	@NotNull
	public Optional<String> getLine2() {
		return Optional.ofNullable(line2);
	}

	public void setLine2(@Nullable final String line2) {
		this.line2 = line2;
	}

	@NotNull
	public Optional<String> getCity() {
		return Optional.ofNullable(city);
	}

	public void setCity(@Nullable final String city) {
		this.city = city;
	}

	@NotNull
	public Optional<String> getPlz() {
		return Optional.ofNullable(plz);
	}

	public void setPlz(@Nullable final String plz) {
		this.plz = plz;
	}

	@NotNull
	public PappAddressDTO convertToDTO() {
		// Passes null for each absent field, the reverse of the DTO-taking constructor above.
		return new PappAddressDTO(getLine1().orElse(null), getLine2().orElse(null), getCity().orElse(null), getPlz().orElse(null));
	}
}
