package de.valvitec.papp.api.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Login and password of an account. Jackson writes both fields, so the pair can also be sent as a
 * JSON body.
 */
public class Credentials {
	@NotNull
	private final String login;

	@Nullable
	private final String password;

	public Credentials(@NotNull final String login, @Nullable final String password) {
		this.login = login;
		this.password = password;
	}

	@NotNull
	public String getLogin() {
		return login;
	}

	@Nullable
	public String getPassword() {
		return password;
	}

	/**
	 * The value of an HTTP Basic Authorization header.
	 */
	@NotNull
	public String toBaseAuth() {
		return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
	}
}
