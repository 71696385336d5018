/*
 * Stand-in for the Google Play in-app billing helper (this part: a purchase).
 * Written from the callers only. The signature scheme is described in d.java (d.sign).
 */
package android.util.a;

/** A purchase: product id, original JSON and its signature. */
public class g {
    private final String productId;
    private final String originalJson;
    private final String signature;
    private final String token;

    g(String productId, String originalJson, String signature, String token) {
        this.productId = productId;
        this.originalJson = originalJson;
        this.signature = signature;
        this.token = token;
    }

    /** The product id (sku). */
    public String b() {
        return productId;
    }

    /** The original purchase JSON, exactly as signed. */
    public String d() {
        return originalJson;
    }

    /** The signature of d(); see d.sign. */
    public String e() {
        return signature;
    }

    String token() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
