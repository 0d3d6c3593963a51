/*
 * Checks the database-value helpers of EncryptionService, with the key file moved to a JUnit
 * temporary directory through a system property set before any test. The tests cover the AES round
 * trip, a fresh ciphertext per call, reading values of the older Cipher and plain text, and
 * passing null through.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.dao.functions.Cipher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Values written to the database are encrypted with AES; values of the older Cipher and plain values still read.
 */
class EncryptionServiceTest {

    @TempDir
    static Path keyDir;

    @BeforeAll
    static void useTemporaryKeyFile() {
        System.setProperty(EncryptionService.KEY_FILE_PROPERTY, keyDir.resolve("db.key").toString());
    }

    @Test
    void newValueIsEncryptedAndDecryptedBack() throws Exception {
        String encrypted = EncryptionService.encryptDbValueWithBackwardCompatibility("s3cr3t pass");

        assertTrue(encrypted.startsWith(EncryptionService.ENCRYPTED_PREFIX_AES));
        assertFalse(encrypted.contains("s3cr3t"));
        assertEquals("s3cr3t pass", EncryptionService.decryptDbValueWithBackwardCompatibility(encrypted));
        // The key file is created at the path given by the property.
        assertTrue(Files.exists(keyDir.resolve("db.key")));
    }

    @Test
    void sameValueIsEncryptedDifferentlyEachTime() throws Exception {
        // Two encryptions of one value differ, so comparing ciphertexts cannot tell whether stored
        // values are equal.
        assertNotEquals(EncryptionService.encryptDbValueWithBackwardCompatibility("s3cr3t"),
                EncryptionService.encryptDbValueWithBackwardCompatibility("s3cr3t"));
    }

    @Test
    void valueOfTheOldCipherIsDecrypted() throws Exception {
        String oldValue = Cipher.encrypt("old password");
        assertTrue(oldValue.startsWith(Cipher.ENCRYPTED_PREFIX_CIPHER));

        assertEquals("old password", EncryptionService.decryptDbValueWithBackwardCompatibility(oldValue));
    }

    @Test
    void plainValueIsReadAsItIs() throws Exception {
        // A value without a known prefix comes back unchanged.
        assertEquals("not encrypted", EncryptionService.decryptDbValueWithBackwardCompatibility("not encrypted"));
    }

    @Test
    void nullStaysNull() throws Exception {
        assertNull(EncryptionService.encryptDbValueWithBackwardCompatibility(null));
        assertNull(EncryptionService.decryptDbValueWithBackwardCompatibility(null));
    }
}
