// Stand-in for Google Play Billing's BillingClient: connects at once, describes any product asked for, and every purchase flow ends unpaid (user cancelled).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener)
    {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    private static BillingResult result(int responseCode)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public void startConnection(BillingClientStateListener listener)
    {
        // The listener runs on the calling thread before this returns; the library reports setup
        // later, asynchronously.
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection()
    {
        ready = false;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
            productDetailsList.add(new ProductDetails(product.productId, product.productType));
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), productDetailsList);
    }

    /**
     * Nothing was ever bought through the stand-in, so the history is empty.
     */
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener)
    {
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<PurchaseHistoryRecord>());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        // OK for any token, even one never bought; the library checks the token with Google Play
        // and can answer with an error.
        listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    /**
     * The flow opens and the user leaves it without paying: the purchases listener hears
     * USER_CANCELED with no purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (purchasesUpdatedListener != null)
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        return result(BillingResponseCode.OK);
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    public static class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static class ProductType
    {
        public static final String INAPP = "inapp";
    }
}
