/*
 * Local account model: a PappUser extended with a private key entry, a password, a mutable
 * PappAccountState and a list of state listeners. Instances come only from the staged builder,
 * since the constructor is private. PappAccountState keeps a back reference to this account and
 * calls getPappAccountListeners each time it notifies, so listeners registered here receive its
 * state changes.
 */
package de.valvitec.papp.api.model;

import de.papp.model.user.Role;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PappAccount extends PappUser {
	@NotNull
	private final KeyStore.PrivateKeyEntry privateKey;
	@NotNull
	private PappAccountState pappAccountState = new PappAccountState(this);

	private String password;

	@NotNull
	private List<PappAccountListener> listeners = new ArrayList<>();

	private PappAccount(@NotNull UUID uuid, @NotNull @Size(min = 3, max = 40) String login,
						@Nullable @Size(min = 2, max = 40) String firstName, @Nullable @Size(min = 2, max = 40) String lastName,
						@Nullable @Size(min = 1, max = 40) String title, @Nullable @Size(min = 0, max = 120) String company,
						@NotNull @Valid PappAddress address, @Nullable @Size(min = 3, max = 40) String phoneNumber,
						@Nullable @Size(min = 0, max = 40) String faxNumber, @Nullable @Size(min = 0, max = 80) String mail,
						@NotNull Set<Role> roles, @NotNull KeyStore.PrivateKeyEntry privateKey, @NotNull final String password) {
		super(uuid, login, firstName, lastName, title, company, address, phoneNumber, faxNumber, mail, roles);
		this.privateKey = privateKey;
		this.password = password;
	}

	@NotNull
	public KeyStore.PrivateKeyEntry getPrivateKey() {
		return privateKey;
	}

	@NotNull
	public PappAccountState getState() {
		return pappAccountState;
	}

	public void setPappAccountState(@NotNull final PappAccountState pappAccountState) {
		this.pappAccountState = pappAccountState;
	}

	public void setPassword(@NotNull final String password) {
		this.password = password;
	}

	@NotNull
	public Credentials getCredentials() {
		// Built fresh from the current login and password on each call, so a later setPassword
		// shows up in the next result.
		return new Credentials(getLogin(), password);
	}

	public void addPappAccountListener(@NotNull final PappAccountListener listener) {
		listeners.add(listener);
	}

	public void removePappAccountListener(@NotNull final PappAccountListener listener) {
		listeners.remove(listener);
	}

	@NotNull
	public List<PappAccountListener> getPappAccountListeners() {
		// Returns a copy so a listener may add or remove listeners while PappAccountState iterates
		// over the result, without disturbing that loop.
		return new ArrayList<>(listeners);
	}

	@NotNull
	public static Builder getBuilder() {
		return new Builder();
	}

	/**
	 * Staged builder: each stage class exposes only the next required setter, so the types force
	 * the order firstname, lastname, login, address, privateKey before BuilderEnd offers the
	 * optional fields and build. Every stage is an inner class writing into the same enclosing
	 * Builder, so the fresh stage objects returned hold no state of their own.
	 */
	public static class Builder {
		private Builder() {}

		/**
		 * Defaults to a random UUID; calling identifier(null) replaces it with null rather than
		 * keeping the default.
		 */
		private UUID identifier = UUID.randomUUID();

		private String company;

		private String firstName;

		private String lastName;

		private String title;

		private String login;

		private String password;

		private PappAddress address;

		private String phoneNumber;

		private String faxNumber;

		private String mail;

        private Set<Role> roles = new HashSet<>();

		private KeyStore.PrivateKeyEntry privateKeyEntry;

		@NotNull
		public Builder1 firstname(@Nullable final String firstName) {
			this.firstName = firstName;

			return new Builder1();
		}

		public class Builder1 {
			private Builder1() {}

			@NotNull
			public Builder2 lastname(@Nullable final String lastName) {
				Builder.this.lastName = lastName;

				return new Builder2();
			}
		}

		public class Builder2 {
			private Builder2() {}

			@NotNull
			public Builder3 login(@NotNull final String login) {
				Builder.this.login = login;

				return new Builder3();
			}
		}

		public class Builder3 {
			private Builder3() {}

			@NotNull
			public Builder4 address(@NotNull final PappAddress address) {
				Builder.this.address = address;

				return new Builder4();
			}
		}

		public class Builder4 {
			private Builder4() { }

			@NotNull
			public BuilderEnd privateKey(@NotNull final KeyStore.PrivateKeyEntry privateKeyEntry) {
				Builder.this.privateKeyEntry = privateKeyEntry;

				return new BuilderEnd();
			}
		}

		public class BuilderEnd {
			private BuilderEnd() {}

			@NotNull
			public BuilderEnd company(@Nullable final String company) {
				Builder.this.company = company;

				return new BuilderEnd();
			}

			@NotNull
			public BuilderEnd identifier(@Nullable final UUID uuid) {
				Builder.this.identifier = uuid;

				return new BuilderEnd();
			}

			@NotNull
			public BuilderEnd phone(@Nullable final String phone) {
				Builder.this.phoneNumber = phone;

				return new BuilderEnd();
			}

			@NotNull
			public BuilderEnd fax(@Nullable final String fax) {
				Builder.this.faxNumber = fax;

				return new BuilderEnd();
			}

			@NotNull
			public BuilderEnd mail(@Nullable final String mail) {
				Builder.this.mail = mail;

				return new BuilderEnd();
			}

			@NotNull
			public BuilderEnd title(@Nullable final String title) {
				Builder.this.title = title;

				return new BuilderEnd();
			}

			@NotNull
			public BuilderEnd password(@Nullable final String password) {
				Builder.this.password = password;

				return new BuilderEnd();
			}

			@NotNull
			public BuilderEnd addRole(@Nullable final Role role) {
				Builder.this.roles.add(role);

				return new BuilderEnd();
			}

			/**
			 * Replaces rather than extends the set: roles(null) leaves it empty, while addRole
			 * appends to what is there, so roles followed by addRole keeps both.
			 */
			@NotNull
			public BuilderEnd roles(@Nullable final Collection<Role> roles) {
				Builder.this.roles.clear();
				if (roles != null) {
					Builder.this.roles.addAll(roles);
				}

				return new BuilderEnd();
			}

			@NotNull
			public PappAccount build() {
				return new PappAccount(identifier, login, firstName, lastName, title, company, address, phoneNumber, faxNumber, mail, roles, privateKeyEntry, password);
			}
		}
	}
}
