/*
 * Value key pairing a user UUID with a nonce string, equal only when both parts match, so it can
 * serve as a key in hash-based collections.
 */
package de.valvitec.papp.api.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link NounceId} is a combination of userId and the random nounce.
 */
public class NounceId implements Serializable {
	private UUID userId;
	private String nounce;

	public NounceId() {}

	public NounceId(@NotNull final UUID userId, @NotNull final String nounce) {
		this.userId = userId;
		this.nounce = nounce;
	}

	@NotNull
	public UUID getUserId() {
		return userId;
	}

	@NotNull
	public String getNounce() {
		return nounce;
	}

	@Override
	public boolean equals(@Nullable final Object o) {
		if (this == o) return true;
		if (!(o instanceof NounceId)) return false;
		final NounceId that = (NounceId) o;
		return Objects.equals(userId, that.userId) &&
				Objects.equals(nounce, that.nounce);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, nounce);
	}
}
