/*
 * Connects a local account to a remote messaging server. Outgoing messages and attachments are
 * encrypted for the receiver's certificate and signed with the account's key before posting
 * through the base adapter. Incoming messages are fetched, decrypted and verified against the
 * sender's certificate. A certificate is taken from the coupling store first and fetched online
 * only when no coupling exists; validatePublicCertificate compares the two and marks a coupling
 * WRONG_CERT when they differ. Incoming batches pass through processMessages, which decrypts,
 * rejects replayed nonces, deletes rejected messages and answers each accepted one with an
 * acknowledgement message.
 */
package de.valvitec.papp.impl;

import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.Coupling;
import de.valvitec.papp.api.model.CouplingState;
import de.valvitec.papp.api.model.NounceId;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.stores.CouplingStore;
import de.valvitec.papp.api.stores.NonceStore;
import de.valvitec.papp.api.stores.TmpFileFactory;
import de.valvitec.papp.server.model.hateoas.PappLabelResource;
import de.valvitec.papp.server.model.hateoas.PappLabelResourceContainer;
import de.valvitec.papp.server.model.hateoas.PappMessagesResource;
import de.valvitec.papp.server.model.hateoas.PappMessagesResourceContainer;
import de.valvitec.papp.server.util.PappUtil;
import de.papp.model.content.ContentXmlConverter;
import de.papp.model.content.MessageAcknowledgement;
import de.papp.model.messages.PappLabelDTO;
import de.papp.model.messages.PappMessageDTO;
import de.papp.model.messages.PappMessageHeader;
import de.papp.model.messages.attachment.AttachmentDTO;
import de.papp.model.messages.attachment.AttachmentHeader;
import de.papp.model.messages.attachment.KnownAttachmentMetadata;
import de.papp.model.messages.metadata.KnownMetadata;
import de.papp.model.util.PappMessageEncryptionTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PappServerMessagesAdapter {

    @NotNull
    private final Logger log = LoggerFactory.getLogger(getClass());

    @NotNull
    private final PappServerBaseAdapter pappServerBaseAdapter;

    @NotNull
    private final PappServerUserAdapter userAdapter;

    /**
     * Serializes the MessageAcknowledgement that sendAck puts into the body of an acknowledgement
     * message.
     */
    private final ContentXmlConverter contentXmlConverter = new ContentXmlConverter();

    /**
     * Receives the id of each receiver whose stored certificate matched the online one in
     * validatePublicCertificate; entries are only added, never removed.
     */
    @NotNull
    private final Set<UUID> checkedUsers = new HashSet<>();

    @NotNull
    private final CouplingStore couplingStore;

    @NotNull
    private final TmpFileFactory tmpFileFactory;

    @NotNull
    private final NonceStore nonceStore;

    public PappServerMessagesAdapter(@NotNull final PappServerUserAdapter userAdapter,
                                     @NotNull final PappServerBaseAdapter pappServerBaseAdapter,
                                     @NotNull final CouplingStore couplingStore,
                                     @NotNull final NonceStore nonceStore,
                                     @NotNull final TmpFileFactory tmpFileFactory) {
        this.pappServerBaseAdapter = pappServerBaseAdapter;
        this.userAdapter = userAdapter;
        this.couplingStore = couplingStore;
        this.tmpFileFactory = tmpFileFactory;
        this.nonceStore = nonceStore;
    }


    /**
     * Encrypts the stream content for the receiver and signs it with the sender's key, then
     * streams it to the upload endpoint. The file name travels separately in an encrypted header
     * passed as a query parameter. The content is spooled to a temporary file because
     * signAndEncryptFile takes a File, and the whole encrypted result is held in memory before
     * sending.
     */
    @NotNull
    public Optional<AttachmentDTO> uploadAttachment(@NotNull final PappAccount sender,
                                                    @NotNull final UUID receiverId,
                                                    @NotNull final String name,
                                                    @NotNull final InputStream is) {
        // Uses the coupled certificate if one is stored, otherwise the receiver's online
        // certificate.
        final X509Certificate receiverPublicCert = queryPublicCertificate(sender, receiverId);

        // Without a stored coupling this throws even when queryPublicCertificate found a
        // certificate online. A changed certificate aborts the upload before anything is encrypted.
        validatePublicCertificate(sender, receiverId);

        // This cast runs outside the try, so a failure here escapes without conversion by
        // PappUtil.
        final X509Certificate sendersPublicCert = (X509Certificate) sender.getPrivateKey().getCertificate();

        try {
            final KeyStore.PrivateKeyEntry privateKeyEntry = sender.getPrivateKey();

            // Pairs the sender's own public key with its private key for signing; the receiver's
            // public key is passed separately for encryption.
            KeyPair keyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey());

            final File tmpFile = tmpFileFactory.createTmpFile();
            final byte[] encryptedContent;
            try {
                try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                    // Reads the caller's stream to its end but does not close it; the caller keeps
                    // ownership.
                    IOUtils.copy(is, fos);
                }
                encryptedContent = PappMessageEncryptionTool.signAndEncryptFile(
                        tmpFile,
                        receiverPublicCert.getPublicKey(),
                        keyPair,
                        sendersPublicCert
                );
            } finally {
                // The temporary file holds plaintext, so it is removed even when encryption fails;
                // if deletion fails it is at least scheduled for removal when the JVM exits.
                if (!tmpFile.delete()) {
                    tmpFile.deleteOnExit();
                }
            }

            AttachmentHeader attachmentHeader = AttachmentHeader.builder()
                    .addMetadata(KnownAttachmentMetadata.FILE_NAME, name)
                    .build();

            final String encryptedAttachmentHeader = PappMessageEncryptionTool
                    .encryptAttachmentHeaderToBase64(
                            attachmentHeader,
                            receiverPublicCert.getPublicKey(),
                            keyPair,
                            sendersPublicCert
                    );

            // URLEncoder writes a space as '+' and a literal '+' as %2B, so replacing '+'
            // afterwards only changes spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
            final String encodedParameter = URLEncoder.encode(encryptedAttachmentHeader, "UTF-8").replace("+", "%20");

            final String url = String.format("/attachments/upload?&header=%s", encodedParameter);

            return pappServerBaseAdapter.streamingRequest(url, "POST", sender.getCredentials(),
                    new ByteArrayInputStream(encryptedContent), AttachmentDTO.class);
        } catch (Throwable t) {
            // IO, encryption and request failures all leave as a PappException.
            throw PappUtil.convertToPappException(t);
        }


    }

    /**
     * Fetches the attachment record, decrypts its header, then downloads the encrypted content and
     * decrypts it fully in memory. The key pair joins the sender's public key with this account's
     * private key, as the decryption calls take a single pair.
     */
    public byte[] downloadAttachmentToByteArray(
            @NotNull final PappAccount account,
            @NotNull final UUID sendersUserId,
            @NotNull final UUID attachmentId) {
        // Resolved before the attachment is requested, so a missing certificate fails before any
        // attachment request is made.
        final X509Certificate sendersPublicCert = queryPublicCertificate(account, sendersUserId);
        final PrivateKey privateKey = account.getPrivateKey().getPrivateKey();
        final KeyPair keyPair = new KeyPair(sendersPublicCert.getPublicKey(), privateKey);


        final String url = String.format("/attachments/%s", attachmentId);
        final AttachmentDTO attachment = pappServerBaseAdapter.request(url,
                "GET", account.getCredentials(), null, AttachmentDTO.class).orElse(null);

        // An empty response is reported as ATTACHMENT_NOT_FOUND; this throw is outside the try and
        // leaves unchanged.
        if (attachment == null) {
            throw new PappException(PappExceptionType.ATTACHMENT_NOT_FOUND, "Attachment with id " + attachmentId + " not found.");
        }

        try {

            PappMessageEncryptionTool.decryptAttachmentHeader(attachment.getHeader(), keyPair);

            // request attachment
            final InputStream attachmentContent = pappServerBaseAdapter
                    .request(
                            String.format("/attachments/download?id=%s", attachmentId),
                            "GET", account.getCredentials(), null, InputStream.class)
                    .orElse(null);
            if (attachmentContent == null) {
                throw new PappException(PappExceptionType.ATTACHMENT_NOT_FOUND,
                        "Attachment-Content with id " + attachmentId + " not found.");
            }


            // decrypt message
            byte[] attachmentBytes = null;
            try {
                // The whole encrypted content is buffered before decryption, so memory use grows
                // with attachment size.
                final byte[] content = IOUtils.toByteArray(attachmentContent);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PappMessageEncryptionTool.decryptFile(baos, keyPair, content);
                attachmentBytes = baos.toByteArray();

            } catch (Exception e) {
                // Any failure while reading or decrypting becomes DecryptionFailed, which the
                // outer catch then passes through convertToPappException.
                throw new PappException(PappExceptionType.DecryptionFailed, e);
            }

            return attachmentBytes;

        } catch (Throwable t) {
            throw PappUtil.convertToPappException(t);
        }
    }


    /**
     * The label is URL-encoded as UTF-8; the message id is a UUID and needs no encoding. A null
     * response type means no response body is read.
     */
    public void addLabel(@NotNull final PappAccount sender, @NotNull final UUID messageId, @NotNull final String label) {
        pappServerBaseAdapter.request(String.format("/labels/addLabel?messageId=%s&label=%s", messageId, URLEncoder.encode(label, StandardCharsets.UTF_8)),
                "POST", sender.getCredentials(), null, null);
    }

    public void removeLabel(@NotNull final PappAccount sender, @NotNull final UUID messageId, @NotNull final String label) {
        pappServerBaseAdapter.request(String.format("/labels/removeLabel?messageId=%s&label=%s", messageId, URLEncoder.encode(label, StandardCharsets.UTF_8)),
                "POST", sender.getCredentials(), null, null);
    }

    /**
     * Public sends always validate the stored certificate against the online one first.
     */
    public void sendMessage(@NotNull final PappAccount sender,
                            @NotNull final PappMessageDTO message) {
        sendMessage(sender, message, true);
    }

    /**
     * Used for acknowledgements, so an ack can be sent to a sender without a stored coupling,
     * which validatePublicCertificate would reject.
     */
    private void sendMessageWithoutCertValidation(@NotNull final PappAccount sender,
                                                  @NotNull final PappMessageDTO message) {
        sendMessage(sender, message, false);
    }


    /**
     * The receiver certificate is resolved before validation. With validation off, an online
     * certificate is used even when no coupling exists.
     */
    private void sendMessage(@NotNull final PappAccount sender,
                             @NotNull final PappMessageDTO message,
                             final boolean validateCertificate) {


        final X509Certificate receiverPublicCert = queryPublicCertificate(sender, message.getReceiverIdentifier());
        if (validateCertificate) {
            validatePublicCertificate(sender, message.getReceiverIdentifier());
        }

        final X509Certificate sendersPublicCert = (X509Certificate) sender.getPrivateKey().getCertificate();

        try {
            final KeyStore.PrivateKeyEntry privateKeyEntry = sender.getPrivateKey();

            // encrypt message
            final PappMessageDTO encryptedMessage =
                    PappMessageEncryptionTool.encryptMessage(
                            message,
                            receiverPublicCert.getPublicKey(),
                            sendersPublicCert,
                            new KeyPair(sendersPublicCert.getPublicKey(), privateKeyEntry.getPrivateKey())
                    );

            // The encrypted DTO is posted as the body; no response is read.
            pappServerBaseAdapter.request("/messages/createMessage",
                    "POST",
                    sender.getCredentials(),
                    encryptedMessage, null);

        } catch (Throwable t) {
            throw PappUtil.convertToPappException(t);
        }
    }

    /**
     * Only the message identifier is sent. processMessages also calls this to remove messages that
     * fail decryption, verification or the nonce check.
     */
    public void deleteMessage(@NotNull final PappAccount receiver,
                              @NotNull final PappMessageDTO message) {
        pappServerBaseAdapter.request(
                String.format("/messages/%s", message.getIdentifier()),
                "DELETE",
                receiver.getCredentials(),
                null,
                null
        );
    }

    /**
     * Decrypts and verifies like processMessages but applies no nonce check, sends no
     * acknowledgement and does not delete on failure; a decryption failure is thrown out of the
     * map call.
     */
    @NotNull
    public Optional<PappMessageDTO> getMessage(
            @NotNull final PappAccount receiver,
            @NotNull final UUID messageId) {

        return pappServerBaseAdapter.request(String.format("/messages/%s", messageId),
                "GET", receiver.getCredentials(), null, PappMessageDTO.class)
                .map(msg -> decryptMessage(receiver, msg));


    }

    /**
     * Same flow as findNewIncomingMessages but against the wait endpoint.
     */
    @NotNull
    public Collection<PappMessageDTO> waitForNewIncomingMessages(
            @NotNull final PappAccount receiver) {
        log.debug("waitIncomingMessages start .. ");
        final PappMessagesResourceContainer result = pappServerBaseAdapter.getRequest("/messages/waitIncomingMessages",
                receiver.getCredentials(),
                PappMessagesResourceContainer.class).orElse(null);
        log.debug("waitIncomingMessages end.");
        // A null response or a container without embedded content yields an empty collection,
        // never null.
        if (result != null) {
            return processMessages(receiver,
                    result.getEmbedded()
                            .map(PappMessagesResource::getContent)
                            .orElse(Collections.emptyList()));
        }


        return Collections.emptyList();

    }

    /**
     * Fetches pending messages and runs them through processMessages, so the returned list holds
     * only decrypted, verified, non-replayed messages.
     */
    @NotNull
    public Collection<PappMessageDTO> findNewIncomingMessages(
            @NotNull final PappAccount receiver) {
        log.debug("findIncomingMessages start .. ");
        final PappMessagesResourceContainer result = pappServerBaseAdapter.getRequest("/messages/findIncomingMessages",
                receiver.getCredentials(),
                PappMessagesResourceContainer.class).orElse(null);
        log.debug("findIncomingMessages end.");
        if (result != null) {
            return processMessages(receiver,
                    result.getEmbedded()
                            .map(PappMessagesResource::getContent)
                            .orElse(Collections.emptyList()));
        }


        return Collections.emptyList();

    }

    /**
     * The label is URL-encoded as UTF-8 before it is placed in the query string.
     */
    @NotNull
    public Collection<PappMessageDTO> findNewIncomingMessagesWithLabel(
            @NotNull final PappAccount receiver,
            @NotNull final String label) {
        log.debug("findNewIncomingMessagesWithLabel start .. ");
        final PappMessagesResourceContainer result = pappServerBaseAdapter
                .getRequest(String.format("/messages/findIncomingMessagesByLabel?label=%s", URLEncoder.encode(label, StandardCharsets.UTF_8)),
                        receiver.getCredentials(),
                        PappMessagesResourceContainer.class).orElse(null);
        log.debug("findNewIncomingMessagesWithLabel end.");
        if (result != null) {
            return processMessages(receiver,
                    result.getEmbedded()
                            .map(PappMessagesResource::getContent)
                            .orElse(Collections.emptyList()));
        }


        return Collections.emptyList();


    }

    /**
     * Same flow as findNewIncomingMessagesWithLabel against the wait endpoint.
     */
    @NotNull
    public Collection<PappMessageDTO> waitForNewIncomingMessagesWithLabel(
            @NotNull final PappAccount receiver,
            @NotNull final String label) {
        log.debug("waitForNewIncomingMessagesWithLabel start .. ");
        final PappMessagesResourceContainer result = pappServerBaseAdapter
                .getRequest(String.format("/messages/waitIncomingMessagesByLabel?label=%s", URLEncoder.encode(label, StandardCharsets.UTF_8)),
                        receiver.getCredentials(),
                        PappMessagesResourceContainer.class).orElse(null);
        log.debug("waitForNewIncomingMessagesWithLabel end.");
        if (result != null) {
            return processMessages(receiver,
                    result.getEmbedded().map(PappMessagesResource::getContent).orElse(Collections.emptyList()));

        }


        return Collections.emptyList();


    }

    /**
     * Returns labels as delivered by the server; labels are not encrypted, so no decryption is
     * applied.
     */
    @NotNull
    public Collection<PappLabelDTO> findLabelsByMessageIdentifier(
            @NotNull final PappAccount account,
            @NotNull final UUID identifier) {
        log.debug("findLabelsByMessageIdentifier start .. ");
        final PappLabelResourceContainer result = pappServerBaseAdapter
                .getRequest(String
                                .format("/labels/search/findByMessageIdentifier?messageIdentifier=%s", identifier),
                        account.getCredentials(),
                        PappLabelResourceContainer.class).orElse(null);
        log.debug("findLabelsByMessageIdentifier end.");
        if (result != null) {
            return result.getEmbedded().map(PappLabelResource::getContent).orElse(Collections.emptyList());

        }

        return Collections.emptyList();


    }

    /**
     * The nonce check needs the decrypted header, so it runs after decryption. A message failing
     * either step is logged, deleted on the server and left out of the result. A failing delete is
     * not caught and aborts the rest of the batch.
     */
    @NotNull
    private List<PappMessageDTO> processMessages(@NotNull final PappAccount receiver,
                                                 @NotNull final Collection<PappMessageDTO> result) {

        final List<PappMessageDTO> messages = new ArrayList<>();
        for (PappMessageDTO message : result) {
            final PappMessageDTO decryptedMessage;
            try {
                decryptedMessage = decryptMessage(receiver, message);

                checkNonce(decryptedMessage);
            } catch (Throwable t) {
                log.error(t.toString(), t);
                deleteMessage(receiver, message);
                continue;
            }
            // The message is added before the ack is sent, so an ack failure is only logged and
            // never drops the message.
            messages.add(decryptedMessage);

            try {
                sendAck(receiver, decryptedMessage);
            } catch (Throwable t) {
                log.error(t.toString(), t);
            }
        }
        return messages;
    }

    /**
     * The nonce is keyed together with the sender id, so equal nonces from different senders do
     * not collide. A message without a nonce passes unchecked; a repeated one throws NONCE_FAILED,
     * and a new one is stored so any later copy is rejected.
     */
    private void checkNonce(@NotNull final PappMessageDTO decryptedMessage) {
        final PappMessageHeader header = decryptedMessage.getMessageHeader();
        final NounceId nounceId = header.getNounce()
                .map(nounce -> new NounceId(header.getSenderId(), nounce))
                .orElse(null);
        if (nounceId != null) {
            if (nonceStore.isStored(nounceId)) {
                throw new PappException(PappExceptionType.NONCE_FAILED, "nounce already existing");
            } else {
                nonceStore.store(nounceId);
            }
        }
    }

    /**
     * Decrypts with the receiver's private key first, because the sender id needed to choose the
     * verification certificate sits in the decrypted header. That certificate is the coupled one
     * if stored, otherwise the online one. Verification runs on the original encrypted message.
     */
    @NotNull
    private PappMessageDTO decryptMessage(@NotNull final PappAccount receiver,
                                          @NotNull final PappMessageDTO message) {

        try {
            final KeyStore.PrivateKeyEntry privateKeyEntry = receiver.getPrivateKey();
            final PappMessageDTO decryptedMessage = PappMessageEncryptionTool
                    .decryptMessage(message, privateKeyEntry.getPrivateKey());

            final UUID senderId = decryptedMessage.getMessageHeader().getSenderId();
            final Coupling coupling = couplingStore.find(receiver.getIdentifier(), senderId)
                    .orElse(null);
            final X509Certificate certificate = coupling != null
                    ? coupling.getCertificate()
                    : userAdapter.getRemotePappUsersOnlinePublicCert(receiver.getCredentials(), senderId);

            if (!PappMessageEncryptionTool.verifyMessage(
                    message,
                    privateKeyEntry.getPrivateKey(),
                    certificate.getPublicKey())) {

                // invalidate the coupling if the online certificate matches the stored one
                if (coupling != null) {
                    final X509Certificate cert = userAdapter.getRemotePappUsersOnlinePublicCert(receiver.getCredentials(), senderId);
                    // Certificates are compared by their full encoded bytes; if the online
                    // certificate differs, the coupling is left unchanged and only the exception
                    // is thrown.
                    if (Arrays.equals(cert.getEncoded(), certificate.getEncoded())) {
                        couplingStore.invalidate(coupling);
                    }
                }

                throw new PappException(PappExceptionType.EncryptionFailed, "Die Nachricht konnte nicht verifiziert werden!");
            }

            return decryptedMessage;

        } catch (Throwable t) {
            throw PappUtil.convertToPappException(t);
        }
    }

    private void sendAck(@NotNull final PappAccount sender,
                         @NotNull final PappMessageDTO pappMessageDTO) {
        // Acknowledges with code 200 and no details.
        sendAck(sender, pappMessageDTO, 200, null);
    }

    private void sendAck(@NotNull final PappAccount sender,
                         @NotNull final PappMessageDTO pappMessageDTO,
                         final int code,
                         @Nullable final String details) {

        // Messages typed as acknowledgements and messages without a type get no ack. Because
        // sendAck marks every ack with that type, an ack never triggers another ack.
        boolean isAckOrUnknown = pappMessageDTO.getMessageHeader().getMetadata(KnownMetadata.TYPE)
                .map(type -> type.equals(MessageAcknowledgement.class))
                .orElse(true);

        if (isAckOrUnknown) {
            return;
        }

        final UUID senderId = pappMessageDTO.getMessageHeader().getSenderId();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        contentXmlConverter.write(baos, new MessageAcknowledgement(pappMessageDTO.getIdentifier(), code, details));
        // The ack goes back to the original sender, with the original receiver as its sender. It
        // carries a fresh random nonce so the other side's nonce check accepts it, expires seven
        // days after now and has no attachments.
        final PappMessageDTO ackMessage = PappMessageDTO.builder()
                .receive(senderId)
                .expirationDateTime(DateTime.now().plusDays(7))
                .body(baos.toByteArray())
                .header(PappMessageHeader.builder().sender(pappMessageDTO.getReceiverIdentifier())
                        .nounce(UUID.randomUUID().toString())
                        .addMetadata(KnownMetadata.TYPE, MessageAcknowledgement.class)
                        .build())
                .attachments(Collections.emptyList()).build();

        sendMessageWithoutCertValidation(sender, ackMessage);


    }

    /**
     * orElseGet defers the online lookup, so no remote call is made when a coupling exists.
     */
    @NotNull
    private X509Certificate queryPublicCertificate(@NotNull final PappAccount account,
                                                   @NotNull final UUID receiverId) {
        return couplingStore.find(account.getIdentifier(), receiverId)
                .map(Coupling::getCertificate)
                .orElseGet(() -> userAdapter.getRemotePappUsersOnlinePublicCert(account.getCredentials(), receiverId));
    }


    /**
     * Requires a stored coupling: without one it throws NoPublicKey before the try. If the online
     * lookup fails, it only logs a warning and returns, so the stored certificate is used
     * unchecked. If the online certificate differs byte for byte from the stored one, the coupling
     * is marked WRONG_CERT and saved before PAPP_CERTIFICATE_HAS_CHANGED is thrown.
     */
    private void validatePublicCertificate(@NotNull final PappAccount sender, @NotNull final UUID receiverId) {
        final X509Certificate receiverPublicCert = couplingStore.find(sender.getIdentifier(), receiverId)
                .map(Coupling::getCertificate)
                .orElseThrow(() -> new PappException(PappExceptionType.NoPublicKey, "office without certificate"));
        try {
            final X509Certificate onlineCert;

            try {
                onlineCert = userAdapter.getRemotePappUsersOnlinePublicCert(sender.getCredentials(), receiverId);

            } catch (Throwable t) {
                log.warn("User has no certificate {}", receiverId);
                return;
            }
            if (!Arrays.equals(onlineCert.getEncoded(), receiverPublicCert.getEncoded())) {
                couplingStore.find(sender.getIdentifier(), receiverId)
                        .ifPresent(coupling -> {
                            coupling.setState(CouplingState.WRONG_CERT);
                            couplingStore.store(coupling);
                        });


                throw new PappException(PappExceptionType.PAPP_CERTIFICATE_HAS_CHANGED, "users certificate has changed.");
            }
            checkedUsers.add(receiverId);
        } catch (Throwable t) {
            // The certificate-changed exception thrown above also passes through this conversion.
            throw PappUtil.convertToPappException(t);
        }
    }


}
