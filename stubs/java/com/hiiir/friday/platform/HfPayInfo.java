/* Stand-in for the FETnet (Friday) payment platform's HfPayInfo: the order a player is asked to pay. */
package com.hiiir.friday.platform;

public class HfPayInfo {
    private String productName;
    private double productPrice;
    private String productId;
    private String custId;

    public String getProductName() { return productName; }

    public void setProductName(String productName) { this.productName = productName; }

    public double getProductPrice() { return productPrice; }

    public void setProductPrice(double productPrice) { this.productPrice = productPrice; }

    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    public String getCustId() { return custId; }

    public void setCustId(String custId) { this.custId = custId; }

    @Override
    public String toString() {
        return "HfPayInfo{productId=" + productId + ", productName=" + productName
                + ", productPrice=" + productPrice + ", custId=" + custId + "}";
    }
}
