// Stand-in for Google Play Billing's ProductDetails: only the id and type of the product asked for.
package com.android.billingclient.api;

public class ProductDetails
{
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType)
    {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId()
    {
        return productId;
    }

    @Override
    public String toString()
    {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "'}";
    }
}
