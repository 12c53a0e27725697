/*
 * Unit tests that need no server. They cover account state notifications and the cap on state
 * messages, the hex form of SHA-512 hashes, finding and reporting PappExceptions, and merging a
 * server answer into a local account.
 */
package de.valvitec.papp;

import de.papp.model.user.PappUserDTO;
import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.model.PappAccountStateType;
import de.valvitec.papp.api.model.PappAddress;
import de.valvitec.papp.server.util.DtoConverter;
import de.valvitec.papp.server.util.KeyUtils;
import de.valvitec.papp.server.util.PappUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreRulesTest {
    private static PappAccount account(String login) {
        // Fixed names and password, an all-null address and a new key; only the login varies.
        return PappAccount.getBuilder().firstname("Max").lastname("Muster").login(login)
                .address(new PappAddress(null, null, null, null)).privateKey(KeyUtils.generateNewPrivateKey())
                .password("geheim").build();
    }

    @Test
    void accountStateNotifiesOnChangesAndKeepsTheTenNewestMessages() {
        PappAccount account = account("max");
        List<PappAccount> heard = new ArrayList<>();
        account.addPappAccountListener(heard::add);

        account.getState().setType(PappAccountStateType.RUNNING);
        // Setting RUNNING here notifies nobody, while CONNECTION_ERROR notifies once.
        assertTrue(heard.isEmpty());
        account.getState().setType(PappAccountStateType.CONNECTION_ERROR);
        assertEquals(1, heard.size());

        // Each added message notifies, giving 1 + 12 = 13 calls. Only the ten newest are kept, so
        // messages 0 and 1 are dropped and 2 to 11 remain.
        IntStream.range(0, 12).forEach(i -> account.getState().addMessage("Meldung " + i));
        assertEquals(13, heard.size());
        assertEquals(IntStream.range(2, 12).mapToObj(i -> "Meldung " + i).collect(Collectors.toList()), account.getState().getStateMessages());
    }

    @Test
    void sha512HashKeepsLeadingZeros() throws Exception {
        // Tries inputs a0, a1 and so on until a digest starts with a zero byte, about one in 256.
        // A conversion that dropped leading zeros would give fewer than 128 hex digits.
        for (int i = 0; ; i++) {
            byte[] input = ("a" + i).getBytes(StandardCharsets.UTF_8);
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(input);
            if (digest[0] == 0) {
                assertEquals(Hex.encodeHexString(digest), KeyUtils.sha512Hash(input));
                return;
            }
        }
    }

    @Test
    void exceptionsAreFoundThroughWrappersAndShownByType() {
        PappException noConnection = new PappException(PappExceptionType.NoConnection, new SocketException("weg"));
        // The chain runs InvocationTargetException, UndeclaredThrowableException,
        // RuntimeException, then the PappException with its SocketException cause; findCause must
        // walk all of it.
        Exception wrapped = new InvocationTargetException(new UndeclaredThrowableException(new RuntimeException(noConnection)));
        assertSame(noConnection, PappUtil.findCause(wrapped, PappException.class).orElseThrow());
        assertTrue(PappUtil.findCause(wrapped, SocketException.class).isPresent());
        // The found PappException is rethrown as the same instance, while a chain without one
        // becomes a new PappException of type UNKNOWN.
        assertSame(noConnection, assertThrows(PappException.class, () -> PappUtil.convertToPappException(wrapped)));
        PappException unknown = assertThrows(PappException.class, () -> PappUtil.convertToPappException(new IllegalStateException()));
        assertEquals(PappExceptionType.UNKNOWN, unknown.getType().orElseThrow());

        assertTrue(noConnection.toString().startsWith("Keine Verbindung zum Papp-Server.Die Fehlermeldung lautet java.net.SocketException: weg"));
        assertTrue(new PappException(PappExceptionType.UserExists, "max").toString().startsWith("PappException: TYPE: UserExists, MSG: max"));
    }

    @Test
    void serverAnswerIsMergedOnlyIntoTheSameLogin() {
        PappAccount account = account("max");
        PappUserDTO answer = DtoConverter.convertToDTO(account("moritz"));
        // An answer for another login is refused with UNKNOWN and leaves the account's first name
        // as it was; an answer for the same login is merged.
        PappException refused = assertThrows(PappException.class, () -> DtoConverter.mergePappUserDto(account, answer));
        assertEquals(PappExceptionType.UNKNOWN, refused.getType().orElseThrow());
        assertEquals("Max", account.getFirstName().orElseThrow());

        PappAccount titled = account("max");
        titled.setTitle("Dr.");
        DtoConverter.mergePappUserDto(account, DtoConverter.convertToDTO(titled));
        assertEquals("Dr.", account.getTitle().orElseThrow());
    }
}
