/*
 * Tests mailbox jobs between a running patient service as sender and an office account as
 * receiver. The receiver's service is stopped at once, so its mailbox is read only through direct
 * adapter calls. Before each test the sender's store gets a COUPLED coupling holding the
 * receiver's certificate, which sending to the receiver uses. The tests cover a certificate sent
 * as an encrypted attachment, its error cases and temp-file cleanup, and reading, labelling and
 * deleting messages.
 */
package de.valvitec.papp;

import de.papp.model.content.CertificateType;
import de.papp.model.content.ImpfCertificate;
import de.papp.model.messages.PappLabelDTO;
import de.papp.model.messages.PappMessageDTO;
import de.papp.model.messages.metadata.KnownMetadata;
import de.papp.model.user.Role;
import de.valvitec.papp.PappTestSupport.MemoryStores;
import de.valvitec.papp.api.PappMessageHandler;
import de.valvitec.papp.api.PappService;
import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.Coupling;
import de.valvitec.papp.api.model.CouplingState;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.impl.PappServerMessagesAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static de.valvitec.papp.PappTestSupport.SERVER_URL;
import static de.valvitec.papp.PappTestSupport.builder;
import static de.valvitec.papp.PappTestSupport.card;
import static de.valvitec.papp.PappTestSupport.messagesAdapter;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailboxJobsTest {
    private final MemoryStores senderStores = new MemoryStores();
    private final MemoryStores receiverStores = new MemoryStores();
    private PappService sender;
    private PappAccount receiver;
    private PappServerMessagesAdapter receiverMessages;

    @BeforeEach
    void start() {
        // The receiver comes first, since its id and certificate go into the sender's coupling.
        PappService receiverService = builder(SERVER_URL, receiverStores, new PappMessageHandler() {}).registerNewAccount(Set.of(Role.OFFICE));
        receiverService.shutdown();
        receiver = receiverService.getAccount();
        receiverMessages = messagesAdapter(receiverStores);
        sender = builder(SERVER_URL, senderStores, new PappMessageHandler() {}).registerNewAccount(Set.of(Role.PATIENT));
        // COUPLED from the start, so no handshake is needed before sending.
        senderStores.store(new Coupling(receiver.getIdentifier(), sender.getAccount().getIdentifier(), UUID.randomUUID(),
                (X509Certificate) receiver.getPrivateKey().getCertificate(), CouplingState.COUPLED));
    }

    @AfterEach
    void stop() {
        // Only the sender runs; the receiver service was stopped in start.
        sender.shutdown();
    }

    private static void assertFails(PappExceptionType type, Executable executable) {
        assertEquals(type, assertThrows(PappException.class, executable).getType().orElse(null));
    }

    @Test
    void certificateTravelsAsEncryptedAttachment() {
        byte[] pdf = "%PDF-1.4 Impfzertifikat".getBytes(StandardCharsets.UTF_8);
        sender.sendCertificate(receiver.getIdentifier(), CertificateType.VACCINATION, new ByteArrayInputStream(pdf), "zertifikat.pdf");

        // The receiver is fresh, so exactly one new message is expected.
        Collection<PappMessageDTO> messages = receiverMessages.findNewIncomingMessages(receiver);
        assertEquals(1, messages.size());
        PappMessageDTO message = messages.iterator().next();
        assertEquals(ImpfCertificate.class, message.getMessageHeader().getMetadata(KnownMetadata.TYPE).orElseThrow());
        UUID senderId = sender.getAccount().getIdentifier();
        // The downloaded attachment must equal the sent bytes exactly.
        assertArrayEquals(pdf, receiverMessages.downloadAttachmentToByteArray(receiver, senderId, message.getAttachments().get(0)));

        // An attachment id the message does not have gives ATTACHMENT_NOT_FOUND.
        assertFails(PappExceptionType.ATTACHMENT_NOT_FOUND, () -> receiverMessages.downloadAttachmentToByteArray(receiver, senderId, UUID.randomUUID()));
        int tmpFiles = senderStores.tmpFiles.size();
        // The sender has no coupling with itself, so this fails with NoPublicKey before any temp
        // file is made, and the count stays the same.
        assertFails(PappExceptionType.NoPublicKey, () -> sender.sendCertificate(senderId, CertificateType.VACCINATION, new ByteArrayInputStream(pdf), "x.pdf"));
        assertEquals(tmpFiles, senderStores.tmpFiles.size());

        // A stream that fails on its first read.
        InputStream unreadable = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Datei nicht lesbar");
            }
        };
        assertThrows(PappException.class, () -> sender.sendCertificate(receiver.getIdentifier(), CertificateType.VACCINATION, unreadable, "x.pdf"));
        // The failed send made exactly one temp file, and every temp file is gone from disk
        // afterwards.
        assertEquals(tmpFiles + 1, senderStores.tmpFiles.size());
        assertTrue(senderStores.tmpFiles.stream().noneMatch(File::exists));
    }

    @Test
    void mailboxCallsActOnMessagesAndLabels() {
        messagesAdapter(senderStores).sendMessage(sender.getAccount(), card(sender.getAccount(), receiver, null));
        UUID id = receiverMessages.findNewIncomingMessages(receiver).iterator().next().getIdentifier();
        // The body comes back as the UTF-8 bytes that were sent.
        assertArrayEquals("Röteln".getBytes(StandardCharsets.UTF_8), receiverMessages.getMessage(receiver, id).orElseThrow().getBody());

        receiverMessages.addLabel(receiver, id, "wichtig");
        assertEquals(List.of("wichtig"), labels(id));
        // A label with spaces, an ampersand, a hash sign and an umlaut must reach the server
        // intact; labels come back in the order they were added.
        receiverMessages.addLabel(receiver, id, "Rückruf & Termin #2");
        assertEquals(List.of("wichtig", "Rückruf & Termin #2"), labels(id));
        assertEquals(id, receiverMessages.findNewIncomingMessagesWithLabel(receiver, "Rückruf & Termin #2").iterator().next().getIdentifier());
        receiverMessages.removeLabel(receiver, id, "Rückruf & Termin #2");
        assertEquals(id, receiverMessages.findNewIncomingMessagesWithLabel(receiver, "wichtig").iterator().next().getIdentifier());
        // Returns the message that already carries the label.
        assertEquals(id, receiverMessages.waitForNewIncomingMessagesWithLabel(receiver, "wichtig").iterator().next().getIdentifier());
        assertTrue(receiverMessages.findNewIncomingMessagesWithLabel(receiver, "erledigt").isEmpty());

        receiverMessages.removeLabel(receiver, id, "wichtig");
        assertTrue(labels(id).isEmpty());
        // With its last label removed, the message no longer shows up under it.
        assertTrue(receiverMessages.findNewIncomingMessagesWithLabel(receiver, "wichtig").isEmpty());

        PappMessageDTO message = receiverMessages.getMessage(receiver, id).orElseThrow();
        receiverMessages.deleteMessage(receiver, message);
        assertTrue(receiverMessages.getMessage(receiver, id).isEmpty());
        // Deleting a message that is already gone must not throw.
        receiverMessages.deleteMessage(receiver, message);
    }

    /**
     * Label texts of one message, in the order the server returns them.
     */
    private List<String> labels(UUID messageId) {
        return receiverMessages.findLabelsByMessageIdentifier(receiver, messageId).stream().map(PappLabelDTO::getLabel).collect(Collectors.toList());
    }
}
