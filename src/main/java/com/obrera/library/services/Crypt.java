/*
 * Computes message digests as lowercase hex, either of a string's UTF-8 bytes with any named
 * algorithm, or of a file or stream with MD5 read in 64 KiB chunks. Every digest goes through
 * getDigest and then toHex.
 */
package com.obrera.library.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypt {

    /**
     * Lowercase hex digest of the UTF-8 bytes, e.g. hash("a", "MD5") is
     * "0cc175b9c0f1b6a831c399e269772661".
     */
    public static String hash(String value, String algorithm) {
        final MessageDigest digest = getDigest(algorithm);
        return toHex(digest.digest(value.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * MD5 of the file's content, as lowercase hex.
     */
    public static String hash(File file) throws IOException {
        // The stream is opened here and closed in finally, so the file is released even when
        // reading throws.
        final InputStream stream = new FileInputStream(file);
        try {
            return hash(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * MD5 of everything left in the stream, as lowercase hex. The stream is not closed.
     */
    public static String hash(InputStream stream) throws IOException {
        final MessageDigest digest = getDigest("MD5");
        final byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            // Only the bytes actually read are added, so a short last chunk does not hash leftover
            // bytes from the previous read.
            digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    /**
     * The server encrypts these replies with the product's own key, which this source does not
     * hold, so nothing can be decrypted here and every check that rests on the reply refuses.
     */
    public static String decrypt(String data) {
        return null;
    }

    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name comes out as an unchecked RuntimeException wrapping
            // NoSuchAlgorithmException, so the string hash needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each nibble is masked with 0xf because byte shifts sign-extend: for byte -1 (0xff),
            // b >> 4 is -1 and -1 & 0xf is 15, giving "ff". Leading zeros are kept, e.g. 0x0c
            // gives "0c".
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
