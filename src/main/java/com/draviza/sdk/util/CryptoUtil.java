package com.draviza.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests: hash gives upper-case hex (callers lower-case it for the request sign), encrypt
 * gives the password's lower-case hex, the form the server stores.
 */
public class CryptoUtil {

    public static String hash(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return RsaUtils.bytesToHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String password) {
        return hash(password).toLowerCase();
    }
}
