/*
 * Creates a fresh RSA key pair with a self-signed X.509 certificate, packaged as a
 * KeyStore.PrivateKeyEntry, and computes SHA-512 digests as hex strings. generateNewPrivateKey
 * calls generateKeyPair, then generateCertificate, which signs with that same pair through Bouncy
 * Castle.
 */
package de.valvitec.papp.server.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jetbrains.annotations.NotNull;

public class KeyUtils {

    @NotNull
    public static KeyStore.PrivateKeyEntry generateNewPrivateKey() {
        try {
            KeyPair keyPair = generateKeyPair();
            X509Certificate certificate = generateCertificate(keyPair);
            Certificate[] certChain = {certificate};
            return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), certChain);
        } catch (Throwable pe) {
            throw PappUtil.convertToPappException(pe);
        }
    }

    @NotNull
    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.genKeyPair();
    }

    @NotNull
    private static X509Certificate generateCertificate(@NotNull KeyPair keyPair)
            throws OperatorCreationException, CertificateException {
        // Issuer and subject share one name, making the certificate self-signed; the serial is a
        // random non-negative 64-bit number, and validity starts one day back (1000*60*60*24 ms)
        // and runs 100 years of 365 days ahead.
        X509v3CertificateBuilder cert = new X509v3CertificateBuilder(
                new X500Name("CN=ApoVac"),
                new BigInteger(64, new SecureRandom()),
                new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24),
                new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365 * 100),
                new X500Name("CN=ApoVac"),
                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded())
        );
        // Signing and the conversion back to a JCA certificate both use this provider instance
        // directly.
        BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
        ContentSigner sigGen = new JcaContentSignerBuilder("SHA512withRSA")
                .setProvider(bouncyCastleProvider).build(keyPair.getPrivate());
        X509CertificateHolder certHolder = cert.build(sigGen);
        return new JcaX509CertificateConverter().setProvider(bouncyCastleProvider).getCertificate(certHolder);
    }

    @NotNull
    public static String sha512Hash(@NotNull byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] messageDigest = md.digest(input);
            // Signum 1 reads the digest as positive; toString(16) drops leading zeros, so the loop
            // pads to 128 hex digits (64 bytes times 2); a digest starting 0x0A gives 127 digits
            // before padding.
            BigInteger no = new BigInteger(1, messageDigest);
            String hashtext = no.toString(16);
            while (hashtext.length() < 128) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
