/*
 * Encrypts and decrypts UTF-8 strings with an authenticated cipher and packs the result as Base64
 * text. encrypt draws a fresh random IV from generateGCMIv, binds a fixed associated-data string,
 * and prefixes the IV to the ciphertext. decrypt reverses this by reading the IV back from the
 * front of the decoded bytes, so both sides must use the same algorithm, key, IV length, tag
 * length and associated data. generateKey supplies AES keys for either call.
 */
package com.valnetra.server.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AESUtil {

    /**
     * The 128-bit (16-byte) authentication tag is appended to the ciphertext by the cipher, and
     * decrypt must use the same length.
     */
    private static final int AUTH_TAG_LENGTH_BITS = 128;
    private static final int IV_LENGTH_BYTES = 16;
    /**
     * Authenticated but not encrypted, so changing this string makes every earlier output fail
     * decryption.
     */
    private static final String BUILD_VERSION_METADATA = "BuildVersion2"; // used for additional authentication data.

    /**
     * The algorithm must accept a GCMParameterSpec. For a 5-byte input the ciphertext plus tag is
     * 21 bytes, adding the 16-byte IV gives 37, and Base64 turns that into 52 characters.
     */
    public static String encrypt(String algorithm, String input, SecretKey key)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(algorithm);
        GCMParameterSpec iv = generateGCMIv();
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] associatedData = BUILD_VERSION_METADATA.getBytes(StandardCharsets.UTF_8);
        cipher.updateAAD(associatedData);
        byte[] cipherText = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
        byte[] ivBytes = iv.getIV();
        // The layout is IV followed by ciphertext and tag, which is the layout decrypt expects.
        byte[] cipherTextWithIv = ByteBuffer.allocate(ivBytes.length + cipherText.length).put(ivBytes).put(cipherText).array();
        return Base64.getEncoder().encodeToString(cipherTextWithIv);
    }


    /**
     * Expects exactly the Base64 layout produced by encrypt under the same key and algorithm.
     */
    public static String decrypt(String algorithm, String input, SecretKey key)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(algorithm);
        byte[] decodedInput = Base64.getDecoder().decode(input);
        // The IV is taken from the first 16 decoded bytes without copying them out.
        AlgorithmParameterSpec gcmIv = new GCMParameterSpec(AUTH_TAG_LENGTH_BITS, decodedInput, 0, IV_LENGTH_BYTES);
        cipher.init(Cipher.DECRYPT_MODE, key, gcmIv);
        byte[] associatedData = BUILD_VERSION_METADATA.getBytes(StandardCharsets.UTF_8);
        // If the associated data differs or any byte was altered, doFinal throws
        // AEADBadTagException, a kind of BadPaddingException.
        cipher.updateAAD(associatedData);
        // get input without IV
        byte[] plainText = cipher.doFinal(decodedInput, IV_LENGTH_BYTES, decodedInput.length - IV_LENGTH_BYTES);
        return new String(plainText, StandardCharsets.UTF_8);
    }

    public static SecretKey generateKey(int keySize) throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // Uses the platform's strongest configured random source, and keySize must be a valid AES
        // size such as 128 or 256.
        keyGenerator.init(keySize, SecureRandom.getInstanceStrong());
        return keyGenerator.generateKey();
    }

    public static GCMParameterSpec generateGCMIv() {
        byte[] iv = new byte[IV_LENGTH_BYTES];
        // Gives a new random IV on every call, because reusing an IV with the same key defeats
        // GCM.
        new SecureRandom().nextBytes(iv);
        return new GCMParameterSpec(AUTH_TAG_LENGTH_BITS, iv);
    }
}
