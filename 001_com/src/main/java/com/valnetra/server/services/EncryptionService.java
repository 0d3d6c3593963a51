package com.valnetra.server.services;

import com.valnetra.server.dao.functions.Cipher;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.utils.AESUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts values kept in the H2 database (passwords, keys, SSH access ...).
 * <p>
 * New values are encrypted with AES/GCM ({@link AESUtil}) and marked with {@link #ENCRYPTED_PREFIX_AES}.
 * Values written by the older {@link Cipher} (marked with {@link Cipher#ENCRYPTED_PREFIX_CIPHER}) and values
 * stored unencrypted are still read. The DAOs register the two static methods as the H2 functions
 * ENCRYPTC and DECRYPTC.
 * <p>
 * The AES key is generated on first use and kept in the file given by the system property
 * {@value #KEY_FILE_PROPERTY} (default {@value #DEFAULT_KEY_FILE}, relative to the working directory).
 */
@Singleton
public class EncryptionService {
    private static final Logger logger = LoggerFactory.getLogger(EncryptionService.class);

    public static final String ENCRYPTED_PREFIX_AES = "AES-GCM: ";
    public static final String KEY_FILE_PROPERTY = "valnetra.db.key.file";
    public static final String DEFAULT_KEY_FILE = "conf/keystore/db_encryption.key";

    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int KEY_SIZE_BITS = 256;

    private static SecretKey secretKey;

    @Inject
    public EncryptionService() {
        getSecretKey();
        logger.debug("{} created", getClass().getSimpleName());
    }

    public static String encryptDbValueWithBackwardCompatibility(String value)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if (null == value) {
            return null;
        }
        return ENCRYPTED_PREFIX_AES + AESUtil.encrypt(ALGORITHM, value, getSecretKey());
    }

    public static String decryptDbValueWithBackwardCompatibility(String value)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if (null == value) {
            return null;
        }
        if (value.startsWith(ENCRYPTED_PREFIX_AES)) {
            return AESUtil.decrypt(ALGORITHM, value.substring(ENCRYPTED_PREFIX_AES.length()), getSecretKey());
        }
        // values of the older Cipher are decrypted by it; values stored unencrypted are returned as they are
        return Cipher.decrypt(value);
    }

    private static synchronized SecretKey getSecretKey() {
        if (null == secretKey) {
            secretKey = loadOrCreateKey(Paths.get(System.getProperty(KEY_FILE_PROPERTY, DEFAULT_KEY_FILE)));
        }
        return secretKey;
    }

    private static SecretKey loadOrCreateKey(Path keyFile) {
        try {
            if (Files.exists(keyFile)) {
                byte[] encoded = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII).trim());
                return new SecretKeySpec(encoded, "AES");
            }
            logger.info("Generating the database encryption key in {}", keyFile.toAbsolutePath());
            SecretKey key = AESUtil.generateKey(KEY_SIZE_BITS);
            if (null != keyFile.toAbsolutePath().getParent()) {
                Files.createDirectories(keyFile.toAbsolutePath().getParent());
            }
            Files.write(keyFile, Base64.getEncoder().encode(key.getEncoded()));
            try {
                Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException e) {
                logger.debug("POSIX permissions are not supported for {}", keyFile);
            }
            return key;
        } catch (IOException | NoSuchAlgorithmException | IllegalArgumentException e) {
            throw new AccServerException("Could not read or create the database encryption key " + keyFile.toAbsolutePath()
                    + ": " + e.getMessage(), e);
        }
    }
}
