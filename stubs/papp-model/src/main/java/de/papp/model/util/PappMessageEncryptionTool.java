/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import de.papp.model.messages.PappMessageDTO;
import de.papp.model.messages.attachment.AttachmentHeader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.jetbrains.annotations.NotNull;

/**
 * Signs content with the sender's private key as CMS SignedData, then encrypts that for the
 * receiver's public key as CMS EnvelopedData (AES-256, key wrapped with RSA).
 */
public final class PappMessageEncryptionTool {
    @NotNull
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JodaModule());
    @NotNull
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private PappMessageEncryptionTool() {}

    /**
     * Keeps receiver, expiration, attachments and the identifier readable; header and body go into
     * the encrypted body.
     */
    @NotNull
    public static PappMessageDTO encryptMessage(@NotNull PappMessageDTO message, @NotNull PublicKey receiverKey,
                                                @NotNull X509Certificate senderCertificate, @NotNull KeyPair senderKeys)
            throws IOException, GeneralSecurityException, CMSException, OperatorCreationException {
        ObjectNode encrypted = MAPPER.valueToTree(message);
        encrypted.remove("messageHeader");
        encrypted.put("body", seal(MAPPER.writeValueAsBytes(message), receiverKey, senderKeys.getPrivate(), senderCertificate));
        encrypted.put("encrypted", true);
        return MAPPER.treeToValue(encrypted, PappMessageDTO.class);
    }

    /**
     * Restores the plain message; the signature is checked by verifyMessage.
     */
    @NotNull
    public static PappMessageDTO decryptMessage(@NotNull PappMessageDTO message, @NotNull PrivateKey receiverKey)
            throws IOException, CMSException {
        PappMessageDTO decrypted = MAPPER.readValue((byte[]) open(message.getBody(), receiverKey).getSignedContent().getContent(), PappMessageDTO.class);
        decrypted.setIdentifier(message.getIdentifier());
        return decrypted;
    }

    public static boolean verifyMessage(@NotNull PappMessageDTO message, @NotNull PrivateKey receiverKey, @NotNull PublicKey senderKey)
            throws CMSException, OperatorCreationException {
        return verify(open(message.getBody(), receiverKey), senderKey);
    }

    @NotNull
    public static byte[] signAndEncryptFile(@NotNull File file, @NotNull PublicKey receiverKey, @NotNull KeyPair senderKeys,
                                            @NotNull X509Certificate senderCertificate)
            throws IOException, GeneralSecurityException, CMSException, OperatorCreationException {
        return seal(Files.readAllBytes(file.toPath()), receiverKey, senderKeys.getPrivate(), senderCertificate);
    }

    /**
     * @param keys the sender's public key, to verify, and the receiver's private key, to decrypt.
     */
    public static void decryptFile(@NotNull OutputStream os, @NotNull KeyPair keys, @NotNull byte[] content)
            throws IOException, GeneralSecurityException, CMSException, OperatorCreationException {
        os.write(verifiedContent(open(content, keys.getPrivate()), keys.getPublic()));
    }

    @NotNull
    public static String encryptAttachmentHeaderToBase64(@NotNull AttachmentHeader header, @NotNull PublicKey receiverKey,
                                                         @NotNull KeyPair senderKeys, @NotNull X509Certificate senderCertificate)
            throws IOException, GeneralSecurityException, CMSException, OperatorCreationException {
        return Base64.getEncoder().encodeToString(seal(MAPPER.writeValueAsBytes(header), receiverKey, senderKeys.getPrivate(), senderCertificate));
    }

    /**
     * @param keys the sender's public key, to verify, and the receiver's private key, to decrypt.
     */
    @NotNull
    public static AttachmentHeader decryptAttachmentHeader(@NotNull String base64Header, @NotNull KeyPair keys)
            throws IOException, GeneralSecurityException, CMSException, OperatorCreationException {
        return MAPPER.readValue(verifiedContent(open(Base64.getDecoder().decode(base64Header), keys.getPrivate()), keys.getPublic()), AttachmentHeader.class);
    }

    @NotNull
    private static byte[] seal(@NotNull byte[] content, @NotNull PublicKey receiverKey, @NotNull PrivateKey senderKey,
                               @NotNull X509Certificate senderCertificate)
            throws IOException, GeneralSecurityException, CMSException, OperatorCreationException {
        CMSSignedDataGenerator signer = new CMSSignedDataGenerator();
        signer.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(PROVIDER)
                .build("SHA256withRSA", senderKey, senderCertificate));
        byte[] signed = signer.generate(new CMSProcessableByteArray(content), true).getEncoded();

        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        byte[] keyId = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(receiverKey).getKeyIdentifier();
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(keyId, receiverKey).setProvider(PROVIDER));
        return envelope.generate(new CMSProcessableByteArray(signed),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(PROVIDER).build()).getEncoded();
    }

    @NotNull
    private static CMSSignedData open(@NotNull byte[] sealed, @NotNull PrivateKey receiverKey) throws CMSException {
        RecipientInformation recipient = new CMSEnvelopedData(sealed).getRecipientInfos().getRecipients().iterator().next();
        return new CMSSignedData(recipient.getContent(new JceKeyTransEnvelopedRecipient(receiverKey).setProvider(PROVIDER)));
    }

    private static boolean verify(@NotNull CMSSignedData signed, @NotNull PublicKey senderKey) throws CMSException, OperatorCreationException {
        return signed.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(senderKey));
    }

    @NotNull
    private static byte[] verifiedContent(@NotNull CMSSignedData signed, @NotNull PublicKey senderKey)
            throws CMSException, OperatorCreationException, SignatureException {
        if (!verify(signed, senderKey)) {
            throw new SignatureException("Die Signatur passt nicht zum Absender.");
        }
        return (byte[]) signed.getSignedContent().getContent();
    }
}
