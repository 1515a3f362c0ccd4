/*
 * Stand-in for the licensing library's checked exception for malformed Base64 input.
 */
package com.android.vending.licensing.util;

public class Base64DecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public Base64DecoderException(String message) {
        super(message);
    }
}
