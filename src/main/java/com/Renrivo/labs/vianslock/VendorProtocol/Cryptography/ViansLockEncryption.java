package com.renrivo.labs.vianslock.VendorProtocol.Cryptography;

import java.nio.charset.StandardCharsets;

/**
 * Builds the frames written to the lock from the command text (ViansLockCommands).
 * The vendor's cipher is not part of this source (no vendor keys ship): the command text,
 * which already carries the password, goes out as ASCII.
 */
public class ViansLockEncryption {

    public static byte[] installData(String plain, String pwd) {
        // Characters outside ASCII become '?' bytes.
        return plain.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Left-pads the text with '0' up to the given length.
     */
    public static String completeAsciiTextPrefix(String text, int length) {
        // Null counts as empty; "7" to length 3 gives "007", and longer text is returned uncut.
        StringBuilder result = new StringBuilder(text != null ? text : "");
        while (result.length() < length) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    /**
     * Fixed-length text field: cut to length, padded with '#' (the parser strips them); defaultText if empty.
     */
    public static String handleUnicodeText(String text, int length, String defaultText) {
        if (text == null || text.isEmpty()) {
            return defaultText;
        }
        // ("abc", 5) gives "abc##"; defaultText is returned unpadded and uncut.
        StringBuilder result = new StringBuilder(text.length() > length ? text.substring(0, length) : text);
        while (result.length() < length) {
            result.append('#');
        }
        return result.toString();
    }

    public static String toHexString(int value) {
        // No padding: 10 gives "A", and -1 gives "FFFFFFFF".
        return Integer.toHexString(value).toUpperCase();
    }
}
