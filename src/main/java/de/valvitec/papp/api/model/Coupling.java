/*
 * Mutable record of one coupling handshake between the local account and a remote user. The three
 * identifiers and the remote certificate are fixed at construction, while the state can be
 * replaced and the a, b and aHash values, the remote person's name and birthday, and the TAN are
 * filled in later through setters; each optional value is exposed as an Optional so absence is
 * explicit.
 */
package de.valvitec.papp.api.model;

import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

/**
 * This class consists all information about a coupling handshake.
 */
public class Coupling {
	@NotNull
	private final UUID remotePappUserId;

	@NotNull
	private final UUID localAccountId;

	@NotNull
	private final UUID couplingId;

	/**
	 * The public certificate of the remote user.
	 */
	@NotNull
	private final X509Certificate certificate;

	/**
	 * Null until setaHash is called, as are a and b below; nothing in this class links the three
	 * values.
	 */
	@Nullable
	private String aHash;

	@Nullable
	private String a;

	@Nullable
	private String b;

	@Nullable
	private String firstname;

	@Nullable
	private String lastname;

	@Nullable
	private LocalDate birthday;

	/**
	 * The only mutable field the constructor requires; setState swaps it without checking which
	 * transition is made.
	 */
	@NotNull
	private CouplingState state;

	/**
	 * Stays null until setTan is called, so getTan returns an empty Optional before then.
	 */
	@Nullable
	private String tan;

	public Coupling(@NotNull final UUID remotePappUserId, @NotNull final UUID localAccountId, @NotNull final UUID couplingId, @NotNull final X509Certificate certificate, @NotNull final CouplingState state) {
		this.remotePappUserId = remotePappUserId;
		this.localAccountId = localAccountId;
		this.couplingId = couplingId;
		this.certificate = certificate;
		this.state = state;
	}

	@NotNull
	public UUID getCouplingId() {
		return couplingId;
	}

	@NotNull
	public UUID getLocalAccountId() {
		return localAccountId;
	}

	@NotNull
	public UUID getRemotePappUserId() {
		return remotePappUserId;
	}

	@NotNull
	public X509Certificate getCertificate() {
		return certificate;
	}

	@NotNull
	public CouplingState getState() {
		return state;
	}

	public void setState(@NotNull final CouplingState state) {
		this.state = state;
	}

	@NotNull
	public Optional<String> getFirstname() {
		return Optional.ofNullable(firstname);
	}

	public void setFirstname(@Nullable final String firstname) {
		this.firstname = firstname;
	}

	@NotNull
	public Optional<String> getLastname() {
		return Optional.ofNullable(lastname);
	}

	public void setLastname(@Nullable final String lastname) {
		this.lastname = lastname;
	}

	@NotNull
	public Optional<LocalDate> getBirthday() {
		return Optional.ofNullable(birthday);
	}

	public void setBirthday(@Nullable final LocalDate birthday) {
		this.birthday = birthday;
	}

	@NotNull
	public Optional<String> getaHash() {
		return Optional.ofNullable(aHash);
	}

	public void setaHash(@Nullable final String aHash) {
		this.aHash = aHash;
	}

	@NotNull
	public Optional<String> getA() {
		return Optional.ofNullable(a);
	}

	public void setA(@Nullable final String a) {
		this.a = a;
	}

	@NotNull
	public Optional<String> getB() {
		return Optional.ofNullable(b);
	}

	public void setB(@Nullable final String b) {
		this.b = b;
	}

	public void setTan(@Nullable final String tan) {
		this.tan = tan;
	}

	public Optional<String> getTan() {
		return Optional.ofNullable(tan);
	}

	/**
	 * Prints only identifiers and state; the certificate, names, birthday, TAN and the a, b and
	 * aHash values are left out of the output.
	 */
	@Override
	public String toString() {
		return "Coupling{" +
				"remotePappUserId=" + remotePappUserId +
				", localAccountId=" + localAccountId +
				", couplingId=" + couplingId +
				", state=" + state +
				'}';
	}
}
