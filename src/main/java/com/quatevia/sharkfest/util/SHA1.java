/*
 * Hashes a text's UTF-8 bytes with SHA-1 and returns the digest as lowercase hex, with no state
 * kept between calls.
 */
package com.quatevia.sharkfest.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

    /**
     * Returns the SHA-1 of the text's UTF-8 bytes as 40 lowercase hex digits.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        byte[] digest = messageDigest.digest(text.getBytes("UTF-8"));

        // Two hex digits per digest byte, so 40 characters for SHA-1's 20 bytes.
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask stops negative bytes sign-extending, so -1 becomes "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
