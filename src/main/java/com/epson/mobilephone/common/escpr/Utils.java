package com.epson.mobilephone.common.escpr;

import java.util.Base64;

/**
 * Utility class for ESC/PR
 */
class Utils {
    private Utils() {
    }
    
    /**
     * Create a byte array with byte_length as length
     * 　If the length of bytes is shorter than byte_length,
     * create an array whose size is byte_length and fill 0 afterwards
     *
     * @param byte_length Array length created
     * @param bytes       Array to be the origin
     * @return Array of byte_length bytes
     */
    static byte[] makeKeyBytes(int byte_length, byte[] bytes) {
        // Longer input is truncated to byte_length. Shorter input is zero-filled, e.g. 10 bytes
        // with byte_length 16 gives 6 trailing zeros.
        byte[] out_bytes = new byte[byte_length];
        for (int i = 0; i < byte_length; ++i) {
            if (i < bytes.length) {
                out_bytes[i] = bytes[i];
            } else {
                out_bytes[i] = 0;
            }
        }
        return out_bytes;
    }
    
    /**
     * Standard Base64 alphabet with '=' padding and no line breaks.
     */
    static String getBase64String(byte[] byteResult) {
        return Base64.getEncoder().encodeToString(byteResult);
    }
    
    /**
     * Throws IllegalArgumentException on invalid Base64; the callers in EncryptionProcessing catch
     * it and return null.
     */
    static byte[] getByteFromBase64String(String str) {
        return Base64.getDecoder().decode(str);
    }
}
