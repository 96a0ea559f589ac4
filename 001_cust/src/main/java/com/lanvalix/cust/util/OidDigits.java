/*
 * Declares one shared constant, an ordered 63-character digit alphabet.
 */
package com.lanvalix.cust.util;

public interface OidDigits {
    /**
     * Order is digits, each letter uppercase then lowercase, then '$'.
     */
    public static final String OID_DIGIT_SCHEME = "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz$";

}
