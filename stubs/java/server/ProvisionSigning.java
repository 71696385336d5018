/*
 * Stands in for the game SDK's backend server (a replacement, in-memory): this part holds the
 * request signing rule the client uses (ProvisionApi.sign), form decoding, and the purchase
 * signature check of the billing stand-in. Plain JDK only.
 */
package server;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Signing and decoding helpers shared by the server and by tests that build requests. */
public final class ProvisionSigning {

    private ProvisionSigning() {
    }

    /** Lowercase hex MD5 of the UTF-8 bytes of text (BaseMethod.md5, with UTF-8 fixed). */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The string that gets hashed: every parameter except "verify", sorted by key (String order,
     * as Collections.sort), joined as "k1=v1&k2=v2..." and followed directly by the signing key.
     */
    public static String signingBase(Map<String, String> params, String signKey) {
        List<String> keys = new ArrayList<String>(params.keySet());
        keys.remove("verify");
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(k).append('=').append(params.get(k));
        }
        return sb.append(signKey).toString();
    }

    /** The "verify" value for params (the same as ProvisionApi.sign). */
    public static String sign(Map<String, String> params, String signKey) {
        return md5Hex(signingBase(params, signKey));
    }

    /** True when params carry a "verify" equal to sign(params, signKey). */
    public static boolean isSigned(Map<String, String> params, String signKey) {
        String given = params.get("verify");
        return given != null && given.equalsIgnoreCase(sign(params, signKey));
    }

    /** Decodes an application/x-www-form-urlencoded string (UTF-8); later keys win. */
    public static Map<String, String> parseForm(String form) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return out;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                // a malformed escape keeps the raw text, so the signature check then refuses it
                out.put(k, v);
            }
        }
        return out;
    }

    /** Encodes params as a query string / form body (UTF-8). */
    public static String toForm(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * The signature the billing stand-in gives purchaseData. Calls its public static
     * billing.BillingHelper.sign(String) when that class can be loaded (inside the Android project);
     * otherwise computes the same documented scheme itself:
     * Base64(SHA-256(UTF-8 bytes of purchaseData)), standard alphabet, '=' padding.
     */
    public static String purchaseSignature(String purchaseData) {
        Method m = standInSign();
        if (m != null) {
            try {
                return (String) m.invoke(null, purchaseData);
            } catch (Throwable ignored) {
                // fall through to the local computation of the same scheme
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static volatile boolean standInLooked;
    private static volatile Method standInSign;

    private static Method standInSign() {
        if (!standInLooked) {
            try {
                Class<?> c = Class.forName("billing.BillingHelper", true, ProvisionSigning.class.getClassLoader());
                standInSign = c.getMethod("sign", String.class);
            } catch (Throwable notThere) {
                standInSign = null; // standalone run without the Android classes
            }
            standInLooked = true;
        }
        return standInSign;
    }

    /** Whether purchaseSignature uses the billing stand-in's own BillingHelper.sign (else the local copy). */
    public static boolean usesBillingStandIn() {
        return standInSign() != null;
    }
}
