/*
 * Runs a daemon thread per account that keeps fetching incoming messages, dispatches each one by
 * the message class stored in its TYPE metadata, and deletes it afterwards. The same class sends
 * outgoing handshake, vaccination card and certificate messages. Coupling follows a
 * commit-and-reveal handshake: the patient side sends the SHA-512 hash of a random secret a; the
 * office side answers with its own random b; the patient then reveals a; and the office checks it
 * against the hash and derives a short code from a, b and both public keys. Progress between these
 * messages lives only in the CouplingStore, which every handler reads and writes back. shutdown()
 * stops the polling thread and waits for it to confirm.
 */
package de.valvitec.papp.impl;

import de.valvitec.papp.api.PappMessageHandler;
import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.Coupling;
import de.valvitec.papp.api.model.CouplingState;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.model.PappAccountStateType;
import de.valvitec.papp.api.model.PappUser;
import de.valvitec.papp.api.stores.CouplingStore;
import de.valvitec.papp.server.util.KeyUtils;
import de.valvitec.papp.server.util.PappUtil;
import de.valvitec.papp.server.util.ShutdownSynchronizer;
import de.papp.model.common.PappType;
import de.papp.model.content.CertificateType;
import de.papp.model.content.ContentXmlConverter;
import de.papp.model.content.HandshakeRequest;
import de.papp.model.content.HandshakeResponse;
import de.papp.model.content.HandshakeResult;
import de.papp.model.content.HandshakeVerificationRequest;
import de.papp.model.content.HandshakeVerificationResult;
import de.papp.model.content.ImpfCertificate;
import de.papp.model.content.MessageAcknowledgement;
import de.papp.model.content.PappCouplingV2Request;
import de.papp.model.content.VaccinationCard;
import de.papp.model.messages.PappMessageDTO;
import de.papp.model.messages.PappMessageHeader;
import de.papp.model.messages.attachment.AttachmentDTO;
import de.papp.model.messages.metadata.KnownMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.bouncycastle.util.Arrays;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulating all message-related behaviour.
 */
public class PappMessagesService {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(PappMessagesService.class);

    @NotNull
    private final PappServerMessagesAdapter messagesAdapter;

    @NotNull
    private final PappServerUserAdapter userAdapter;

    /**
     * One converter serialises and parses every XML message body in this class.
     */
    @NotNull
    private final ContentXmlConverter contentXmlConverter = new ContentXmlConverter();

    /**
     * Fallback pattern for incoming birthdays that are not ISO dates, for example "24.12.1980".
     */
    @NotNull
    private final DateTimeFormatter germanDateFormatter = DateTimeFormat.forPattern("dd.MM.yyyy");

    /**
     * Its state object collects user-visible error texts and the RUNNING or CONNECTION_ERROR
     * status that the polling loop sets.
     */
    @NotNull
    private final PappAccount account;

    /**
     * Holds each coupling between handshake messages; every handler loads the coupling, checks its
     * state and stores it again.
     */
    @NotNull
    private final CouplingStore couplingStore;
    @NotNull
    private final PappType pappType;
    /**
     * Receives the finished coupling request, with its short code, and any vaccination card from a
     * coupled sender.
     */
    @NotNull
    private final PappMessageHandler handler;
    /**
     * Used only for the patient-side secret a; the office-side b gets its own generator instance.
     */
    @NotNull
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Lets shutdown() ask the polling thread to stop and wait until the thread confirms it has
     * left its loop.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * Only used by shutdown(), which shuts it down before waiting for the polling thread.
     */
    @NotNull
    private final PappServerBaseAdapter baseAdapter;

    /**
     * Assigns every collaborator before starting the polling thread, so the thread never sees
     * unset fields; the thread starts before the constructor returns.
     */
    public PappMessagesService(@NotNull PappAccount account, @NotNull PappServerBaseAdapter baseAdapter, @NotNull PappServerMessagesAdapter messagesAdapter, @NotNull PappServerUserAdapter userAdapter, @NotNull CouplingStore store, @NotNull PappType pappType, @NotNull PappMessageHandler handler) {
        this.messagesAdapter = messagesAdapter;
        this.userAdapter = userAdapter;
        this.account = account;
        this.couplingStore = store;
        this.pappType = pappType;
        this.handler = handler;
        this.baseAdapter = baseAdapter;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Backoff multiplier in seconds for the pause after a failed round; it is reset to
                // 1 after every round that ends without an exception.
                double delayFactor = 1;
                while (!shutdown.isShutdownRequested()) {
                    try {
                        // While the state reports a service error, nothing is fetched and the
                        // state type is left as it is.
                        if (!account.getState().hasServiceError()) {
                            retrieveMessages();
                            account.getState().setType(PappAccountStateType.RUNNING);
                        }
                        delayFactor = 1;
                    } catch (Throwable t) {
                        // Each consecutive failure multiplies the pause by 1.1, capped at 30: the
                        // first failure sleeps 1.1 s, the second 1.21 s, and from about the 36th
                        // failure on the pause stays at 30 s.
                        delayFactor = Math.min(delayFactor * 1.1, 30);
                        // A SocketException that arrives after shutdown was requested is treated
                        // as the result of shutting down, so the loop ends without recording an
                        // error.
                        if (PappUtil.findCause(t, SocketException.class).isPresent() && shutdown.isShutdownRequested()) {
                            break;
                        }
                        // The error text goes into the account state for display, in addition to
                        // the log.
                        account.getState().addMessage(t.toString());
                        LoggerFactory.getLogger(getClass()).error(t.toString(), t);
                        PappException pappException = PappUtil.findCause(t, PappException.class).orElse(null);
                        // Only a NoConnection PappException switches the state to
                        // CONNECTION_ERROR; other errors leave the state type unchanged until the
                        // next successful round sets RUNNING.
                        if (pappException != null && PappExceptionType.NoConnection.equals(pappException.getType().orElse(null))) {
                            account.getState().setType(PappAccountStateType.CONNECTION_ERROR);
                        }
                        try {
                            // An interrupt only cuts this pause short; it does not end the loop,
                            // because only the shutdown flag does.
                            Thread.sleep((long) (delayFactor * 1000));
                        } catch (InterruptedException ignored) {
                        }
                    } finally {
                        // Runs after every round, successful or not: while the state shows a
                        // connection error, each retry is delayed by an extra 30 seconds on top of
                        // any backoff.
                        try {
                            if (account.getState().hasConnectionError())
                                Thread.sleep(30000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // Signals the thread that is waiting in shutdown() that polling has stopped.
                shutdown.confirmShutdown();
            }
        }, String.format("Papp-Messages-Service [%s]", account.getIdentifier()));
        // A daemon thread does not keep the JVM alive if shutdown() is never called.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Does nothing for a DISABLED account. Otherwise, each fetched message is deleted exactly
     * once, whether it was handled, discarded or failed: encrypted ones are deleted directly, and
     * all others through the finally block. Exceptions from a handler are logged and stored per
     * message so the rest of the batch continues, but exceptions from fetching or deleting reach
     * the polling loop.
     */
    public void retrieveMessages() {
        if (account.getState().getType() == PappAccountStateType.DISABLED) {
            return;
        }
        for (PappMessageDTO message : messagesAdapter.waitForNewIncomingMessages(account)) {
            LoggerFactory.getLogger(getClass()).debug("Processing incoming papp-message");
            // A message still flagged as encrypted could not be decrypted, so its body cannot be
            // read and it is dropped.
            if (message.isEncrypted()) {
                account.getState().addMessage("Eine eingehende Nachricht konnte nicht entschlÃ¼sselt werden und wird verworfen.");
                log.warn("Unable to decrypt message.");
                messagesAdapter.deleteMessage(account, message);
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<Object> clazz = (Class<Object>) message.getMessageHeader().getMetadata(KnownMetadata.TYPE).orElse(null);
                // This continue is inside the try, so the finally block still deletes the message.
                if (clazz == null) {
                    account.getState().addMessage("Eine eingehende Nachricht hat keinen Typ und wird verworfen.");
                    log.warn("Unknown type of message is null");
                    continue;
                }

                // The sender must resolve to a registered user; the handlers below need the
                // PappUser to match couplings against it.
                PappUser sender = userAdapter.findUserById(account.getCredentials(), message.getMessageHeader().getSenderId()).orElse(null);
                if (sender == null) {
                    account.getState().addMessage("Eine eingehende Nachricht stammt von einem nicht registrierten Nutzer: " + message.getMessageHeader().getSenderId());
                    log.warn("Message from unknown user " + message.getMessageHeader().getSenderId());
                    continue;
                }

                log.info("Process incoming message with type: " + clazz.getName());
                // Dispatch uses exact class equality, so a subclass of a known type falls through
                // to the warning. MessageAcknowledgement messages are consumed silently, and a
                // vaccination card is passed on as raw UTF-8 text without parsing.
                try (ByteArrayInputStream bais = new ByteArrayInputStream(message.getBody())) {
                    if (clazz.equals(HandshakeRequest.class)) {
                        handleCouplingV2HandshakeRequest(contentXmlConverter.read(HandshakeRequest.class, bais), sender);
                    } else if (clazz.equals(HandshakeVerificationRequest.class)) {
                        handleCouplingV2HandshakeVerificationRequest(contentXmlConverter.read(HandshakeVerificationRequest.class, bais), sender);
                    } else if (clazz.equals(HandshakeResponse.class)) {
                        handleHandshakeResponse(contentXmlConverter.read(HandshakeResponse.class, bais), sender);
                    } else if (clazz.equals(HandshakeVerificationResult.class)) {
                        handleHandshakeVerificationResponse(contentXmlConverter.read(HandshakeVerificationResult.class, bais), sender);
                    } else if (clazz.equals(VaccinationCard.class)) {
                        handleIncomingVaccinationCard(IOUtils.toString(bais, StandardCharsets.UTF_8), sender);
                    } else if (!clazz.equals(MessageAcknowledgement.class)) {
                        log.warn("Discard message with Unknown type {} from {}", clazz, sender.getIdentifier());
                    }
                }
            } catch (Throwable t) {
                log.error(t.toString(), t);
                account.getState().addMessage("Bei der Verarbeitung einer Nachricht ist ein Fehler aufgetreten: " + t);
            } finally {
                messagesAdapter.deleteMessage(account, message);
            }
        }
    }

    /**
     * Patient side, first step. The hex form of 16 random bytes gives a 32-character secret a;
     * only its SHA-512 hash is sent, and a itself is kept in the stored coupling until
     * handleHandshakeResponse reveals it. The coupling is stored before the send, so it stays in
     * the awaiting state even if sending fails.
     */
    public void initiatePatientHandshake(@NotNull UUID receiver) {
        log.info("Initiate coupling with {}", receiver);

        try {
            byte[] rndBytes = new byte[16];
            secureRandom.nextBytes(rndBytes);
            String a = new String(Hex.encodeHex(rndBytes));
            String aHash = KeyUtils.sha512Hash(a.getBytes(StandardCharsets.UTF_8));
            // The receiver's public certificate is fetched now and kept with the coupling; the
            // coupling starts in PATIENTSTATE_HANDSHAKE_RESPONSE_AWAIT.
            Coupling coupling = new Coupling(receiver, account.getIdentifier(), UUID.randomUUID(), userAdapter.getRemotePappUsersOnlinePublicCert(account.getCredentials(), receiver),
                    CouplingState.PATIENTSTATE_HANDSHAKE_RESPONSE_AWAIT);
            coupling.setA(a);
            coupling.setaHash(aHash);
            couplingStore.store(coupling);

            // Missing names become "Anonym" and a missing birthday becomes 1900-01-01;
            // LocalDate.toString writes this as "1900-01-01", which the office side parses with
            // its ISO attempt.
            HandshakeRequest patientHandshakeRequest = new HandshakeRequest(coupling.getCouplingId(),
                    account.getFirstName().orElse("Anonym"),
                    account.getLastName().orElse("Anonym"),
                    account.getBirthday().orElse(new LocalDate(1900, 1, 1)).toString(),
                    Base64.getEncoder().encodeToString(account.getPrivateKey().getCertificate().getEncoded()),
                    aHash);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            contentXmlConverter.write(baos, patientHandshakeRequest);
            // The request expires after one hour and carries a fresh nonce and transaction code.
            PappMessageDTO message = PappMessageDTO.builder().body(baos.toByteArray()).expirationDateTime(DateTime.now().plusHours(1)).header(new PappMessageHeader.Builder().sender(account.getIdentifier()).nounce(UUID.randomUUID().toString()).addMetadata(KnownMetadata.TYPE, HandshakeRequest.class).addMetadata(KnownMetadata.TRANSACTION_CODE, UUID.randomUUID()).build()).receive(receiver).attachments(Collections.emptyList()).build();
            messagesAdapter.sendMessage(account, message);
        } catch (CertificateEncodingException t) {
            // Only a failure to encode this account's own certificate is mapped here; other
            // exceptions propagate unchanged.
            throw new PappException(PappExceptionType.PAPP_CERTIFICATE_INVALID, t);
        }
    }

    /**
     * Office side, answering a patient's request. It records the patient's data and committed
     * hash, creates b, and replies with b. Only a later HandshakeVerificationRequest can move the
     * coupling forward.
     */
    private void handleCouplingV2HandshakeRequest(@NotNull HandshakeRequest request, @NotNull PappUser sender) throws NoSuchAlgorithmException {
        log.info("Handle CouplingV2HandshakeRequest from {}", sender.getIdentifier());

        String birthdayString = request.getBirthday().orElse(null);
        LocalDate birthday = null;
        // The birthday is first tried as an ISO date ("1980-12-24"), then as "24.12.1980". If both
        // fail, it stays null and the coupling proceeds without it.
        if (birthdayString != null) {
            try {
                birthday = LocalDate.parse(birthdayString);
            } catch (Throwable t) {
                try {
                    birthday = germanDateFormatter.parseLocalDate(birthdayString);
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).error("Unable to parse birthdate " + birthdayString);
                }
            }
        }

        X509Certificate patientCertificate;
        try {
            // A certificate that cannot be decoded aborts the whole request; retrieveMessages
            // records the error and deletes the message, and nothing is stored.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            try (InputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(request.getBase64EncodedX509Certificate()))) {
                patientCertificate = (X509Certificate) certFactory.generateCertificate(in);
            }
        } catch (CertificateException | IOException e) {
            throw new PappException(PappExceptionType.UnknownError, "Irgendetwas stimmt mit dem Zertifikat nicht", e);
        }
        byte[] rndBytes = new byte[16];
        // b is 16 random bytes sent as 32 hex characters. Linux uses the non-blocking native
        // generator, while other systems use getInstanceStrong, which can block while gathering
        // entropy.
        if (SystemUtils.IS_OS_LINUX) {
            SecureRandom.getInstance("NativePRNGNonBlocking").nextBytes(rndBytes);
        } else {
            SecureRandom.getInstanceStrong().nextBytes(rndBytes);
        }

        // The coupling is keyed by the patient's coupling id. a stays null here because only its
        // hash is known until the patient reveals it.
        Coupling coupling = new Coupling(sender.getIdentifier(), account.getIdentifier(), request.getCouplingId(), patientCertificate, CouplingState.OFFICESTATE_RECEIVED_COUPLING_REQUEST_FROM_PATIENT);
        coupling.setA(null);
        coupling.setaHash(request.getaHash());
        coupling.setB(Hex.encodeHexString(rndBytes));
        coupling.setFirstname(request.getFirstname().orElse(null));
        coupling.setLastname(request.getLastname().orElse(null));
        coupling.setBirthday(birthday);
        couplingStore.store(coupling);

        sendHandshakeResponseV2(coupling);
    }

    /**
     * Patient side, after the office sent b. The coupling must belong to this sender and still
     * await the response; otherwise a COUPLING_ERROR is thrown and the message is deleted by
     * retrieveMessages. It stores b and then reveals the secret a created in
     * initiatePatientHandshake.
     */
    private void handleHandshakeResponse(@NotNull HandshakeResponse handshakeResponse, @NotNull PappUser sender) {
        log.info("Handle HandshakeResponse");

        Coupling coupling = couplingStore.find(handshakeResponse.getCouplingId()).orElseThrow(() -> new PappException(PappExceptionType.COUPLING_ERROR, "Discard HandshakeResponse. Reason: No pending coupling!"));
        if (!coupling.getRemotePappUserId().equals(sender.getIdentifier())) {
            throw new PappException(PappExceptionType.COUPLING_ERROR, String.format("coupling does not match sender %s vs %s", coupling.getRemotePappUserId(), sender.getIdentifier()));
        }
        if (coupling.getState() != CouplingState.PATIENTSTATE_HANDSHAKE_RESPONSE_AWAIT) {
            throw new PappException(PappExceptionType.COUPLING_ERROR, "wrong coupling state for " + sender.getIdentifier());
        }
        coupling.setB(handshakeResponse.getB());
        coupling.setState(CouplingState.PATIENTSTATE_VERIFICATION_RESPONSE_AWAIT);

        HandshakeVerificationRequest verificationRequest = new HandshakeVerificationRequest(coupling.getCouplingId(),
                coupling.getA().orElseThrow(() -> new PappException(PappExceptionType.COUPLING_ERROR, String.format("Cannot handle HandshakeResponse for Coupling %s. Reason: No A was set!", coupling))));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        contentXmlConverter.write(baos, verificationRequest);

        // The store is written only after the send returns, so an exception while sending leaves
        // the persisted coupling untouched by this call.
        PappMessageDTO messageDTO = PappMessageDTO.builder().body(baos.toByteArray()).expirationDateTime(DateTime.now().plusHours(1)).receive(coupling.getRemotePappUserId()).header(PappMessageHeader.builder().sender(account.getIdentifier()).nounce(UUID.randomUUID().toString()).addMetadata(KnownMetadata.TYPE, HandshakeVerificationRequest.class).addMetadata(KnownMetadata.TRANSACTION_CODE, UUID.randomUUID()).build()).attachments(Collections.emptyList()).build();
        messagesAdapter.sendMessage(account, messageDTO);
        couplingStore.store(coupling);
    }

    /**
     * Requires b, which handleCouplingV2HandshakeRequest always sets. Unlike the patient-side
     * messages, this one has no expiration time and no transaction code. The state advances only
     * after the send returns.
     */
    private void sendHandshakeResponseV2(@NotNull Coupling coupling) {
        log.info("Send HandshakeResponseV2 to {}", coupling.getRemotePappUserId());
        String b = coupling.getB().orElseThrow(() -> new PappException(PappExceptionType.COUPLING_ERROR, "no b for handshake response"));
        HandshakeResponse response = new HandshakeResponse(coupling.getCouplingId(), b);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        contentXmlConverter.write(baos, response);

        PappMessageDTO messageDTO = PappMessageDTO.builder().receive(coupling.getRemotePappUserId()).header(PappMessageHeader.builder().sender(account.getIdentifier()).nounce(UUID.randomUUID().toString()).addMetadata(KnownMetadata.TYPE, HandshakeResponse.class).build()).body(baos.toByteArray()).attachments(Collections.emptyList()).build();
        messagesAdapter.sendMessage(account, messageDTO);
        coupling.setState(CouplingState.OFFICESTATE_AWAIT_VERIFICATION_REQUEST_FROM_PATIENT);
        couplingStore.store(coupling);
    }

    /**
     * Office side, after the patient reveals a. It checks that a hashes to the value committed in
     * the first request, then derives the short code and hands the completed request to the
     * handler, which decides on acceptance.
     */
    private void handleCouplingV2HandshakeVerificationRequest(@NotNull HandshakeVerificationRequest request, @NotNull PappUser sender) {
        Coupling coupling = couplingStore.find(request.getCouplingId()).orElseThrow(() -> new PappException(PappExceptionType.COUPLING_ERROR, "no ongoing coupling found for coupling-id" + request.getCouplingId()));

        if (!coupling.getRemotePappUserId().equals(sender.getIdentifier())) {
            throw new PappException(PappExceptionType.COUPLING_ERROR, String.format("coupling does not match sender %s vs %s", coupling.getRemotePappUserId(), sender.getIdentifier()));
        }
        String aHash = coupling.getaHash().orElse(null);
        String revealedAHash = KeyUtils.sha512Hash(request.getA().getBytes(StandardCharsets.UTF_8));
        // A coupling without a stored hash also fails here, because equals(null) is false.
        if (!revealedAHash.equals(aHash)) {
            throw new PappException(PappExceptionType.COUPLING_ERROR, "bad: hash(a) != a_hash ");
        }
        coupling.setA(request.getA());
        coupling.setState(CouplingState.OFFICESTATE_RECEIVED_VERIFICATION_REQUEST_FROM_PATIENT);

        // q is this office's own public key encoding and p is the patient's, taken from the
        // certificate received in the first request.
        byte[] q = account.getPrivateKey().getCertificate().getPublicKey().getEncoded();
        byte[] p = coupling.getCertificate().getPublicKey().getEncoded();

        byte[] a = coupling.getA().map(x -> x.getBytes(StandardCharsets.UTF_8)).orElseThrow(() -> new PappException(PappExceptionType.COUPLING_ERROR, "incomplete information a is null"));
        byte[] b = coupling.getB().map(x -> x.getBytes(StandardCharsets.UTF_8)).orElseThrow(() -> new PappException(PappExceptionType.COUPLING_ERROR, "incomplete information b is null"));
        // The code input is the byte concatenation a || b || patient key || office key, so a
        // different a, b or either key gives a different code.
        byte[] rawCode = Arrays.concatenate(a, b, p, q);

        String code = KeyUtils.sha512Hash(rawCode);
        // Keeps the first four characters of the hash string, or the whole string if it is
        // shorter.
        String truncCode = code.substring(0, Math.min(4, code.length()));
        coupling.setTan(truncCode);
        PappCouplingV2Request couplingRequest = new PappCouplingV2Request(
                request.getCouplingId().toString(),
                sender.getIdentifier(),
                coupling.getFirstname().orElse(null),
                coupling.getLastname().orElse(null),
                coupling.getBirthday().orElse(null),
                this.pappType,
                truncCode
        );
        // The coupling, including the code, is persisted before the handler is called, so the
        // handler can look it up.
        couplingStore.store(coupling);
        handler.onCouplingRequestReceived(couplingRequest);
    }

    /**
     * Tells the patient the outcome. It sends ACCEPTED only if the caller has already set the
     * coupling to COUPLED; any other state is sent as DECLINED. The coupling is stored as passed
     * in, without a state change here.
     */
    public void sendPatientHandshakeValidationResponseV2(@NotNull Coupling coupling) {
        HandshakeVerificationResult response;
        if (coupling.getState() == CouplingState.COUPLED) {
            response = new HandshakeVerificationResult(coupling.getCouplingId(), HandshakeResult.ACCEPTED);
            log.info("Accept PatientHandshake for coupling {}", coupling.getCouplingId());
        } else {
            response = new HandshakeVerificationResult(coupling.getCouplingId(), HandshakeResult.DECLINED);
            log.info("Decline PatientHandshake for coupling {}", coupling.getCouplingId());
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        contentXmlConverter.write(baos, response);
        PappMessageDTO message = PappMessageDTO.builder().receive(coupling.getRemotePappUserId())
                .header(PappMessageHeader.builder().sender(account.getIdentifier()).nounce(UUID.randomUUID().toString()).addMetadata(KnownMetadata.TYPE, HandshakeVerificationResult.class).build())
                .body(baos.toByteArray()).attachments(Collections.emptyList()).build();
        messagesAdapter.sendMessage(account, message);
        couplingStore.store(coupling);
    }

    /**
     * Patient side, final step. The coupling is found by the account and sender ids rather than by
     * the coupling id in the result. It must still await verification. ACCEPTED couples, and any
     * other result marks it as declined.
     */
    private void handleHandshakeVerificationResponse(@NotNull HandshakeVerificationResult verificationResult, @NotNull PappUser sender) {
        Coupling coupling = couplingStore.find(account.getIdentifier(), sender.getIdentifier()).orElseThrow(() -> new PappException(PappExceptionType.COUPLING_ERROR, "no ongoing coupling found for " + sender.getIdentifier()));
        if (coupling.getState() != CouplingState.PATIENTSTATE_VERIFICATION_RESPONSE_AWAIT) {
            throw new PappException(PappExceptionType.COUPLING_ERROR, "wrong coupling state for " + sender.getIdentifier());
        }
        if (verificationResult.getType() == HandshakeResult.ACCEPTED) {
            coupling.setState(CouplingState.COUPLED);
        } else {
            coupling.setState(CouplingState.PATIENTSTATE_VERIFICATION_DECLINED);
        }
        couplingStore.store(coupling);
    }

    /**
     * The vCard text goes out as the raw UTF-8 body, marked pushable and without an expiration
     * time.
     */
    public void sendPatientVCard(@NotNull UUID receiverId, @NotNull String vcard) {
        log.info("Send VaccinationCard from {} to {}", account.getIdentifier(), receiverId);
        PappMessageDTO messageDTO = PappMessageDTO.builder().receive(receiverId).header(PappMessageHeader.builder().sender(account.getIdentifier()).nounce(UUID.randomUUID().toString()).addMetadata(KnownMetadata.TYPE, VaccinationCard.class).build()).body(vcard.getBytes(StandardCharsets.UTF_8)).isPushable(true).attachments(Collections.emptyList()).build();
        messagesAdapter.sendMessage(account, messageDTO);
    }

    /**
     * The PDF is uploaded first. If the upload returns no attachment, an IO PappException is
     * thrown and no message is sent. Otherwise, the message body holds the certificate type and
     * code as XML and references the attachment by its identifier.
     */
    public void sendCertificate(@NotNull UUID receiverId, @NotNull CertificateType type, @NotNull InputStream pdf, @NotNull String code) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        contentXmlConverter.write(baos, new ImpfCertificate(type, code));
        AttachmentDTO attachment = messagesAdapter.uploadAttachment(account, receiverId, "Impfzertifikat", pdf).orElseThrow(() -> new PappException(PappExceptionType.IO, "Upload des Zertifikates ist fehlgeschlagen"));
        PappMessageDTO messageDTO = PappMessageDTO.builder().receive(receiverId).header(PappMessageHeader.builder().sender(account.getIdentifier()).nounce(UUID.randomUUID().toString()).addMetadata(KnownMetadata.TYPE, ImpfCertificate.class).build()).body(baos.toByteArray()).isPushable(true).attachments(Collections.singletonList(attachment.getIdentifier())).build();
        messagesAdapter.sendMessage(account, messageDTO);
    }

    /**
     * A vaccination card is passed to the handler only if the sender's coupling with this account
     * is COUPLED. Otherwise, the exception is recorded by retrieveMessages and the message is
     * deleted.
     */
    private void handleIncomingVaccinationCard(@NotNull String value, @NotNull PappUser sender) {
        Coupling coupling = couplingStore.find(account.getIdentifier(), sender.getIdentifier()).orElseThrow(() -> new PappException(PappExceptionType.USER_NOT_COUPLED, "Impfpass fÃ¼r einen nicht gekoppelten Nutzer (login/id:" + sender.getLogin() + "/" + sender.getIdentifier() + ") empfangen."));
        if (coupling.getState() != CouplingState.COUPLED) {
            throw new PappException(PappExceptionType.USER_NOT_COUPLED, "Impfpass fÃ¼r einen nicht gekoppelten Nutzer (login/id:" + sender.getLogin() + "/" + sender.getIdentifier() + ") empfangen.");
        }
        handler.onVaccinationCardReceived(sender, value);
    }

    /**
     * The order matters: the flag is set first so the loop treats the socket errors caused by
     * closing the base adapter as shutdown. The wait then lasts at most one minute, even if the
     * thread is still in one of its pauses.
     */
    public void shutdown() {
        shutdown.requestShutdown();
        baseAdapter.shutdown();
        shutdown.waitOnShutDown(1, TimeUnit.MINUTES);
    }

}
