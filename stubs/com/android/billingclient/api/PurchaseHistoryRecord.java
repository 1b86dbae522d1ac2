// Stand-in for Google Play Billing's PurchaseHistoryRecord: made, like the real one, from the purchase JSON and its signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class PurchaseHistoryRecord
{
    // Only these two fields are kept, so Gson stores a record as its JSON and signature.
    private final String originalJson;
    private final String signature;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException
    {
        new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getPurchaseToken()
    {
        JSONObject json = parsedJson();
        return json.optString("token", json.optString("purchaseToken"));
    }

    public List<String> getProducts()
    {
        return Purchase.productsOf(parsedJson());
    }

    private JSONObject parsedJson()
    {
        try {
            return new JSONObject(originalJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof PurchaseHistoryRecord))
            return false;
        PurchaseHistoryRecord record = (PurchaseHistoryRecord) other;
        return originalJson.equals(record.originalJson) && String.valueOf(signature).equals(String.valueOf(record.signature));
    }

    @Override
    public int hashCode()
    {
        return originalJson.hashCode();
    }

    @Override
    public String toString()
    {
        return "PurchaseHistoryRecord. Json: " + originalJson;
    }
}
