/*
 * Reversibly scrambles text by shifting each non-space character 47 places around the 94 printable
 * ASCII codes and tagging the result with the "Encrypted: " prefix. decrypt reverses encrypt only
 * for strings that carry that prefix and returns any other string unchanged, so it can be applied
 * to values stored either way.
 */
package com.valnetra.server.dao.functions;

public class Cipher {

    public static final String ENCRYPTED_PREFIX_CIPHER = "Encrypted: ";

    public static  String decrypt(String message) {
        if (null == message){
            return null;
        }
        String decrypText = "";
        if(message.startsWith(ENCRYPTED_PREFIX_CIPHER)) {
            message = message.substring(ENCRYPTED_PREFIX_CIPHER.length());
            int key = 47;
            for (int i = 0; i < message.length(); i++) {
                // Example: '2' (50) minus 47 gives 3, which is below 32, so adding 94 yields 97,
                // which is 'a'.
                int temp = (int) message.charAt(i) - key;
                if (message.charAt(i) == ' ') {
                    decrypText += (char) ' ';
                } else if (temp < 32) {
                    temp = temp + 94;
                    decrypText += (char) temp;
                } else {
                    decrypText += (char) temp;
                }
            }
        }
        else{
            decrypText = message;
        }
        return decrypText;
    }

    public static String encrypt(String message) {

        if (null  == message){
            return null;
        }
        int key = 47;
        String encrypText = "";
        for (int i = 0; i < message.length(); i++) {
            // Example: 'a' (97) plus 47 gives 144, which is above 126, so subtracting 94 yields
            // 50, which is '2'.
            int temp = (int) message.charAt(i) + key;
            if (message.charAt(i) == ' ') {
                encrypText += (char) ' ';
            } else if (temp > 126){
                temp = temp - 94;
                encrypText += (char) temp;
            } else {
                encrypText += (char) temp;
            }
        }
        return ENCRYPTED_PREFIX_CIPHER + encrypText;
    }
}
