/*
 * Copies user data between the server's PappUser model and the PappUserDTO transfer object.
 * mergePappUserDto overwrites a user's profile fields in place from a DTO with the same login,
 * convertToDTO builds a DTO from a user, and createRemoteUserFromDTO builds a new RemotePappUser.
 * Optional DTO values are unwrapped to null throughout, so an absent value clears the target field
 * rather than keeping the old one.
 */
package de.valvitec.papp.server.util;

import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.model.PappAddress;
import de.valvitec.papp.api.model.PappUser;
import de.valvitec.papp.api.model.RemotePappUser;
import de.papp.model.common.PappAddressDTO;
import de.papp.model.user.PappUserDTO;

import java.util.Collections;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class DtoConverter {

    @NotNull
    public static PappUser mergePappUserDto(@NotNull PappUser pappUser, @NotNull PappUserDTO newUser) {
        // A login mismatch throws an UNKNOWN PappException before any field is written, so
        // pappUser is left unchanged.
        if (!newUser.getLogin().equals(pappUser.getLogin())) {
            throw new PappException(PappExceptionType.UNKNOWN, "Interner Fehler! Nutzer stimmen nicht Ã¼berein.");
        }
        pappUser.setFirstName(newUser.getFirstName().orElse(null));
        pappUser.setLastName(newUser.getLastName().orElse(null));
        pappUser.setTitle(newUser.getTitle().orElse(null));
        pappUser.setCompany(newUser.getCompany().orElse(null));
        // A new PappAddress is always built; if the DTO has no address at all, each of its four
        // parts becomes null.
        pappUser.setAddress(new PappAddress(
                newUser.getAddress().flatMap(PappAddressDTO::getLine1).orElse(null),
                newUser.getAddress().flatMap(PappAddressDTO::getLine2).orElse(null),
                newUser.getAddress().flatMap(PappAddressDTO::getCity).orElse(null),
                newUser.getAddress().flatMap(PappAddressDTO::getPlz).orElse(null)
        ));
        pappUser.setBirthday(newUser.getBirthday().orElse(null));
        pappUser.setPhoneNumber(newUser.getPhoneNumber().orElse(null));
        pappUser.setFaxNumber(newUser.getFaxNumber().orElse(null));
        pappUser.setMail(newUser.getMail().orElse(null));
        pappUser.setRoles(newUser.getRoles());
        return pappUser;
    }

    @NotNull
    public static PappUserDTO convertToDTO(@NotNull PappUser pappUser) {
        String password = null;
        // Only a PappAccount carries credentials; for any other PappUser the DTO's password stays
        // null.
        if (pappUser instanceof PappAccount) {
            PappAccount account = (PappAccount) pappUser;
            password = account.getCredentials().getPassword();
        }

        // The fourth argument is a fixed 0, the set after the address is always empty, the last
        // three arguments are null, and roles are copied into a new HashSet.
        return new PappUserDTO(
                pappUser.getIdentifier(),
                pappUser.getCreatedAt(),
                pappUser.getUpdatedAt(),
                0,
                pappUser.getLogin(),
                pappUser.getFirstName().orElse(null),
                pappUser.getLastName().orElse(null),
                pappUser.getTitle().orElse(null),
                pappUser.getCompany().orElse(null),
                pappUser.getAddress().convertToDTO(),
                Collections.emptySet(),
                pappUser.getPhoneNumber().orElse(null),
                pappUser.getFaxNumber().orElse(null),
                pappUser.getMail().orElse(null),
                new HashSet<>(pappUser.getRoles()),
                password,
                null,
                null,
                null
        );
    }

    @NotNull
    public static RemotePappUser createRemoteUserFromDTO(@NotNull PappUserDTO newUser) {
        // A missing address becomes a PappAddress with four null parts instead of null; the roles
        // set from the DTO is passed on directly.
        return new RemotePappUser(
                newUser.getIdentifier(),
                newUser.getLogin(),
                newUser.getFirstName().orElse(null),
                newUser.getLastName().orElse(null),
                newUser.getTitle().orElse(null),
                newUser.getCompany().orElse(null),
                newUser.getAddress().map(PappAddress::new).orElse(new PappAddress(null, null, null, null)),
                newUser.getPhoneNumber().orElse(null),
                newUser.getFaxNumber().orElse(null),
                newUser.getMail().orElse(null),
                newUser.getRoles(),
                null
        );
    }

}
