/*
 * Stand-in for the Google Play in-app billing helper (this part: a purchase).
 * Written from the callers only. The signature scheme is described in BillingHelper.java (BillingHelper.sign).
 */
package billing;

/** A purchase: product id, original JSON and its signature. */
public class Purchase {
    private final String productId;
    private final String originalJson;
    private final String signature;
    private final String token;

    Purchase(String productId, String originalJson, String signature, String token) {
        this.productId = productId;
        this.originalJson = originalJson;
        this.signature = signature;
        this.token = token;
    }

    /** The product id (sku). */
    public String getProductId() {
        return productId;
    }

    /** The original purchase JSON, exactly as signed. */
    public String getOriginalJson() {
        return originalJson;
    }

    /** The signature of getOriginalJson(); see BillingHelper.sign. */
    public String getSignature() {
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
