/*
 * Encrypts strings with AES in CBC mode, using a key and IV built once per instance, and converts
 * between byte arrays and lowercase hex. encrypt space-pads the message to a multiple of 16 itself
 * because the cipher is created without padding. decrypt takes hex text and returns the raw
 * decrypted bytes, trailing spaces included. Each instance holds one Cipher that every call
 * re-initializes, so one instance should not serve several threads at once.
 */
package by.renvitro.iptv;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private Cipher cipher;
    private String iv = "908a79712e123dcd";
    private String key = "YOUR_32_CHAR_AES_KEY_PLACEHOLDER";

    private IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
    private SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(),"AES");

    public Crypto() {
        try {
            // If the transformation is unavailable, cipher stays null and later calls fail inside
            // their try blocks with wrapped exceptions.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.log(e);
        }
    }

    public static String toHex(byte[] bytes) {
        String strHex = "";

        if (bytes == null) {
            return null;
        }
        for (int i = 0, l = bytes.length; i < l; i++) {
            // Bytes below 16 get a leading zero so every byte yields two digits: 0x0a becomes
            // "0a".
            if ((bytes[i] & 0xFF) < 16) {
                strHex += "0" + Integer.toHexString(bytes[i] & 0xFF);
            } else {
                strHex += Integer.toHexString(bytes[i] & 0xFF);
            }
        }
        return strHex;
    }

    public static byte[] fromHex(String strHex) {
        byte[] bytes = null;
        if (strHex == null || strHex.length() < 2) {
            return null;
        }

        // An odd length drops the last character: "abc" gives one byte, 0xab. A non-hex pair
        // throws NumberFormatException.
        int l = strHex.length() / 2;
        bytes = new byte[l];
        for (int i = 0; i < l; i++) {
            bytes[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    // Pads with spaces up to the next multiple of 16; always adds at least one
    private static String padString(String source) {
        int paddingChar = 32;
        int size = 16;
        int x = source.length() % size;
        // Example: length 20 gives x = 4 and 12 spaces, for 32 in all; length 16 gives x = 0 and
        // 16 spaces.
        int paddingLength = size - x;

        for (int i = 0; i < paddingLength; i++) {
            source += (char) paddingChar;
        }
        return source;
    }

    public byte[] encrypt(String message) throws Exception {
        if (message == null || message.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            return cipher.doFinal(padString(message).getBytes());
        } catch (Exception e) {
            // Callers get a plain Exception whose message starts with "[encrypt]".
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    public byte[] decrypt(String code) {
        if (code == null || code.length() == 0) {
            throw new SecurityException("Empty string");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // fromHex returns null for text under two characters. The cipher text must be a
            // multiple of 16 bytes, or 32 hex digits, because no padding is removed, and any
            // failure surfaces as a SecurityException starting with "[decrypt]".
            return cipher.doFinal(fromHex(code));
        } catch (Exception e) {
            throw new SecurityException("[decrypt] " + e.getMessage());
        }
    }
}
