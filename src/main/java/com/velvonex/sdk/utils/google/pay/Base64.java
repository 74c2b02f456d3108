package com.velvonex.sdk.utils.google.pay;

/**
 * Standard Base64, as the purchase payload is sent.
 */
public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
