/*
 * Creates and rebuilds RSA keys, and encrypts text to hex strings and back. Keys come from a fresh
 * 2048-bit pair, from decimal modulus and exponent strings, or from Base64 X.509 and PKCS#8
 * encodings; the build and parse methods print the error and return null on any failure.
 * encryptByPublicKey cuts the UTF-8 text into chunks small enough for PKCS#1 v1.5 padding and
 * appends each encrypted block as uppercase hex. decryptByPrivateKey reverses this through
 * packHexBytes, hexDigitValue and splitBytes, so both ends need the same modulus size and padding.
 */
package com.draviza.sdk.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;

public class RsaUtils {
    /**
     * The map holds the RSAPublicKey under "public" and the RSAPrivateKey under "private", typed
     * as Object, so callers cast on read.
     */
    public static HashMap<String, Object> generateKeyPairs() throws NoSuchAlgorithmException {
        HashMap<String, Object> keyMap = new HashMap<String, Object>();

        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        //生成2048长度的key
        keyPairGen.initialize(2048);

        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        keyMap.put("public", publicKey);
        keyMap.put("private", privateKey);

        return keyMap;
    }

    /**
     * 用于构建公钥
     *
     * @param modulus        公钥的模参数
     * @return 返回构建的公钥
     */
    public static RSAPublicKey buildPublicKey(String modulus, String publicExponent) {
        try {
            // BigInteger(String) reads base-10 digits, so modulus and exponent must be decimal;
            // hex text or an invalid key lands in the catch and null is returned.
            BigInteger m = new BigInteger(modulus);
            BigInteger e = new BigInteger(publicExponent);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 从Base64编码公钥构建公钥
     *
     * @param key 编码后的公钥字符串
     */
    public static RSAPublicKey parsePublicKey(String key) {
        try {
            // The decoded bytes must be a DER X.509 SubjectPublicKeyInfo; any other encoding fails
            // in generatePublic and yields null.
            byte[] keyBytes = Base64Util.decode(key);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static RSAPrivateKey buildPrivateKey(String modulus, String privateExponent) {
        try {
            BigInteger m = new BigInteger(modulus);
            BigInteger e = new BigInteger(privateExponent);
            // This spec carries only the modulus and the private exponent, not the CRT parameters.
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(m, e);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static RSAPrivateKey parsePrivateKey(String key) {
        try {
            byte[] keyBytes = Base64Util.decode(key);
            // The decoded bytes must be PKCS#8; a bare PKCS#1 RSA private key encoding is rejected
            // by generatePrivate and yields null.
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) keyFactory.generatePrivate(pkcs8KeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptByPublicKey(String val, RSAPublicKey publicKey) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, publicKey);

        String encryptedVal = "";
        //每段待加密数据的字节数不超过keysize/8-11
        int preLength = publicKey.getModulus().bitLength() / 8 - 11;
        // An empty string yields no chunks, so the method returns "".
        byte[] bytes = val.getBytes("UTF-8");
        // With a 2048-bit key each chunk is at most 256 - 11 = 245 bytes; 500 bytes of text go out
        // as chunks of 245, 245 and 10, giving three 256-byte blocks and 1536 hex chars.
        for (int i = 0; i < bytes.length; i += preLength) {
            byte[] s = Arrays.copyOfRange(bytes, i, Math.min(i + preLength, bytes.length));
            System.out.println("result= " + c.doFinal(s));
            // Each block encrypts to exactly modulus-length bytes, e.g. 256 bytes and 512 hex
            // chars for a 2048-bit key. decryptByPrivateKey relies on this fixed block size.
            encryptedVal += bytesToHex(c.doFinal(s));
        }
        return encryptedVal;
    }

    public static String decryptByPrivateKey(String data, RSAPrivateKey privateKey) throws Exception {

        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, privateKey);
        // Block size in bytes, e.g. 256 for a 2048-bit key. After hex packing, each 256-byte slice
        // is one encrypted block.
        int keyLength = privateKey.getModulus().bitLength() / 8;
        System.out.println("keyLength=" + keyLength);
        // The hex text is pure ASCII, so getBytes with the platform default charset gives one byte
        // per hex char.
        byte[] bytes = data.getBytes();
        // Each pair of hex chars becomes one byte, so 512 chars become the 256 bytes of one
        // 2048-bit block.
        byte[] newbytes = packHexBytes(bytes, bytes.length);
        System.err.println(newbytes.length);
        // The blocks are joined before decoding, since a character's bytes may span two blocks.
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        byte[][] arrays = splitBytes(newbytes, keyLength);
        for (byte[] array : arrays) {
            str.write(c.doFinal(array));
        }
        return new String(str.toByteArray(), "UTF-8");
    }

    /**
     * 形成byte数组。
     *
     * @param rgbSrc
     *            欲处理的数据。
     * @param nLen
     *            rgbSrc的长度。
     * @return 处理后的数据。
     */
    public static byte[] packHexBytes(byte[] rgbSrc, int nLen) {
        // The output holds one byte per two input chars; e.g. "1AF0" gives {0x1A, 0xF0}: the first
        // pass stores 1, shifts it to 0x10 and adds 10 for 'A'.
        byte[] rgbDes = new byte[nLen / 2];

        for (int i = 0, j = 0; i < (nLen + 1) / 2; i++) {
            rgbDes[i] = hexDigitValue(rgbSrc[j++]);
            rgbDes[i] = (byte) ((j >= nLen) ? ((rgbDes[i] << 4) + 0) : ((rgbDes[i] << 4) + hexDigitValue(rgbSrc[j++])));
        }

        return rgbDes;
    }


    /**
     * 将字节数组转换为16进制字符串
     * @param b 字节数组
     * @return 16进制字符串
     */
    public static String bytesToHex(byte[] b) {
        // Each byte becomes two uppercase hex chars, high nibble first, so the output is exactly
        // twice the input length.
        char[] data = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xf0 before the shift strips sign extension: byte -1 (0xFF) gives high
            // 15 and low 15, so "FF"; byte 10 gives "0A".
            char high = (char) ((b[i] & 0xf0) >> 4 & 0xf);
            data[2 * i] = (char) (high > 9 ? (high + 'A' - 10) : (high + '0'));
            char low = (char) (b[i] & 0xF);
            data[2 * i + 1] = (char) (low > 9 ? (low + 'A' - 10) : (low + '0'));
        }
        return new String(data);
    }

    public static String[] splitString(String string, int len) {
        // E.g. a 10-char string with len 4: x = 2, y = 2 and z = 1, giving "abcd", "efgh" and a
        // last piece of 2 chars; len 0 throws ArithmeticException.
        int x = string.length() / len;
        int y = string.length() % len;
        int z = 0;
        if (y != 0) {
            z = 1;
        }
        String[] strings = new String[x + z];
        String str = "";
        for (int i = 0; i < x + z; i++) {
            if (i == x + z - 1 && y != 0) {
                str = string.substring(i * len, i * len + y);
            } else {
                str = string.substring(i * len, i * len + len);
            }
            strings[i] = str;
        }
        return strings;
    }

    public static byte[][] splitBytes(byte[] data, int len) {
        // Unlike splitString, every piece is len long: 10 bytes with len 4 give three arrays of 4,
        // the last holding 2 copied bytes followed by 2 zeros.
        int x = data.length / len;
        int y = data.length % len;
        int z = 0;
        if (y != 0) {
            z = 1;
        }

        byte[][] bytes = new byte[x + z][];
        for (int i = 0; i < x + z; i++) {
            byte[] newBytes = new byte[len];
            if (i == x + z - 1 && y != 0) {
                //从数组data中的第[i * len]位开始读取，
                // 并置于new_bytes数组的第[0]位，读取的长度为y，
                System.arraycopy(data, i * len, newBytes, 0, y);
            } else {
                System.arraycopy(data, i * len, newBytes, 0, len);
            }
            bytes[i] = newBytes;
        }
        return bytes;
    }

    public static byte hexDigitValue(byte num) {
        // Maps ASCII '0'-'9' (48-57), 'A'-'F' (65-70) and 'a'-'f' (97-102) to 0-15; e.g. 'c' (99)
        // gives 99 - 97 + 10 = 12.
        if (num >= 48 && num <= 57) {
            return (byte) (num - 48);
        }
        if (num >= 65 && num <= 70) {
            return (byte) ((num - 65) + 10);
        }
        if (num >= 97 && num <= 102) {
            return (byte) ((num - 97) + 10);
        }
        return (byte) (num - 48);
    }

    public static void main(String[]args){
    }
}
