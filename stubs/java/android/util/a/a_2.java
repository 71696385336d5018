/*
 * Stand-in for the Google Play in-app billing helper (this part: its Base64 utility).
 * Written from the callers only. PaymentView encodes the developer payload with a_2.a(bytes).
 */
package android.util.a;

import java.util.Base64;

/** Base64 utility of the billing helper. */
public final class a_2 {
    private a_2() {
    }

    /** Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks) of the given bytes. */
    public static String a(byte[] source) {
        return Base64.getEncoder().encodeToString(source);
    }
}
