/*
 * Unchecked exception carrying an optional PappExceptionType; the two shorter constructors and the
 * type-only one all funnel into the three-argument constructor, and toString gives NoConnection
 * its own text.
 */
package de.valvitec.papp.api.exception;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PappException extends RuntimeException {
	@Nullable
	private final PappExceptionType type;

	/**
	 * Uses the type's own message when a type is given, so new PappException(BadCredentials)
	 * reports that type's text from getMessage; a null type gives a null message.
	 */
	public PappException(@Nullable final PappExceptionType faultType) {
		this(faultType, faultType != null ? faultType.getMessage() : null, null);
	}

	public PappException(@Nullable final PappExceptionType faultType, @Nullable final String message) {
		this(faultType, message, null);
	}

	public PappException(@Nullable final PappExceptionType faultType, @Nullable final Throwable cause) {
		this(faultType, null, cause);
	}

	public PappException(@Nullable final PappExceptionType faultType, @Nullable final String message, @Nullable final Throwable cause) {
		super(message, cause);
		this.type = faultType;
	}

	@NotNull
	public Optional<PappExceptionType> getType() {
		return Optional.ofNullable(type);
	}

	@NotNull
	@Override
	public String toString() {
		final String msg = this.getMessage() != null ? this.getMessage() : "<no msg>";

		if (type != null) {
			// Only NoConnection gets a dedicated text, which ignores getMessage and appends the
			// cause when one exists; every other type, and a null type, falls through to the
			// generic format below.
			switch (type) {
				case NoConnection:
					final StringBuilder sb = new StringBuilder("Keine Verbindung zum Papp-Server.");
					if (this.getCause() != null) {
						sb.append("Die Fehlermeldung lautet " + this.getCause());
					}
					return sb.toString();
				default:
					break;
			}
		}
		return String.format("PappException: TYPE: %s, MSG: %s\nUnderlying cause: %s",
				type, msg, getCause() != null ? getCause() : "no cause");
	}
}
