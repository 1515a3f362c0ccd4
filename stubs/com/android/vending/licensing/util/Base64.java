/*
 * Stand-in for the Base64 utility of the licensing library, which no registry serves: standard
 * Base64 (with padding, no line breaks) over java.util.Base64.
 */
package com.android.vending.licensing.util;

public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(source.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
