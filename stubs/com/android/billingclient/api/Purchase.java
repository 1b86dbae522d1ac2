// Stand-in for Google Play Billing's Purchase: made, like the real one, from the purchase JSON and its signature (the stand-in client never makes one).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase
{
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getPurchaseToken()
    {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    /**
     * A purchaseState of 4 in the JSON is a pending purchase; any other is purchased.
     */
    public int getPurchaseState()
    {
        return parsedJson.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return parsedJson.optBoolean("acknowledged", true);
    }

    public List<String> getProducts()
    {
        return Purchase.productsOf(parsedJson);
    }

    static List<String> productsOf(JSONObject json)
    {
        List<String> products = new ArrayList<>();
        JSONArray productIds = json.optJSONArray("productIds");
        if (productIds != null) {
            for (int i = 0; i < productIds.length(); i++)
                products.add(productIds.optString(i));
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    @Override
    public String toString()
    {
        return "Purchase. Json: " + originalJson;
    }

    /**
     * Google Play Billing also defines UNSPECIFIED_STATE = 0 here, which this stub lacks.
     */
    public static class PurchaseState
    {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
