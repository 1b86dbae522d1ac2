/*
 * Sells and restores in-app products through the Play Billing client and turns each completed
 * purchase into game state: coins in a CoinWallet, ad-removal and pack-unlock flags in shared
 * preferences, and Firebase Analytics events. The constructor replaces the single static
 * BillingClient and connects it. It then loads product details into a static map that
 * launchPurchaseFlow later reads, and, when created from SplashScreenActivity, replays the
 * purchase history. New purchases arrive in onPurchasesUpdated and go through handlePurchase,
 * which acknowledges and then consumes them; they reach grantPurchase only after the consume call
 * returns. Static tables tie each product ID to a coin amount and, for packs, to a bought-flag
 * key.
 */
package com.dralavia.waterpipespuzzle.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.AppSettings;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.GameActionListener;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.SplashScreenActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Static, so every BillingManager shares one client; each new instance ends the previous
     * connection and replaces it, which also moves purchase callbacks to the newest instance.
     */
    private static BillingClient billingClient;
    /**
     * Activity that owns this manager; its application context backs preferences, the wallet and
     * analytics, and if it implements GameActionListener it is told to refresh the UI after a
     * grant.
     */
    private Activity activity;

    private FirebaseAnalytics firebaseAnalytics;
    
    /**
     * Coin products in price order; indices match coinAmounts, so coinProductIds[2] is worth 1000
     * coins. The first two entries are the only purchases that leave ads enabled.
     */
    static final String[] coinProductIds = {
            "com.dralavia.waterpipes_250coins",
            "com.dralavia.waterpipes_550coins",
            "com.dralavia.waterpipes_1000coins",
            "com.dralavia.waterpipes_2000coins",
            "com.dralavia.waterpipes_4000coins",
            "com.dralavia.waterpipes_10000coins"
    };
    /**
     * Pack products; index i unlocks boughtFlagKeys[i] and selects the game mode case in
     * logPurchaseAnalytics.
     */
    private static final String[] packProductIds = {
            "com.dralavia.waterpipes_pack_hard",
            "com.dralavia.waterpipes_pack_construct",
            "com.dralavia.waterpipes_pack_fire",
            "com.dralavia.waterpipes_pack_pressure",
            "com.dralavia.waterpipes_pack_multicolor"
    };


    /**
     * Indices 0 to 2 are discounted coin bundles with amounts in saleCoinAmounts; indices 3 to 7
     * are discounted packs, where index minus 3 is the matching position in packProductIds and
     * boughtFlagKeys. Loops that handle sale packs therefore start at 3.
     */
    public static final String[] saleProductIds = {
            "com.dralavia.waterpipes_sale2000coins",
            "com.dralavia.waterpipes_sale4000coins",
            "com.dralavia.waterpipes_sale10000coins",
            "com.dralavia.waterpipes_pack_sale_hard",
            "com.dralavia.waterpipes_pack_sale_construct",
            "com.dralavia.waterpipes_pack_sale_fire",
            "com.dralavia.waterpipes_pack_sale_pressure",
            "com.dralavia.waterpipes_pack_sell_multicolor"
    };

    /**
     * Preference keys set to true when a pack is owned; the regular and the sale product of the
     * same pack share one key.
     */
    public static final String[] boughtFlagKeys =
            {
                    "com.dralavia.waterpipespuzzle.PACKAGE_NORMAL_WAS_BOUGHT",
                    "com.dralavia.waterpipespuzzle.PACKAGE_CONSTRUCT_WAS_BOUGHT",
                    "com.dralavia.waterpipespuzzle.PACKAGE_FIRE_WAS_BOUGHT",
                    "com.dralavia.waterpipespuzzle.PACKAGE_PRESSURE_WAS_BOUGHT",
                    "com.dralavia.waterpipespuzzle.PACKAGE_MULTIVALVE_WAS_BOUGHT"
            };

    private static final int[] coinAmounts = {250, 550, 1000, 2000, 4000, 10000};
    /**
     * Parallel to saleProductIds; the trailing zeros belong to the pack sales, which grant no
     * coins.
     */
    private static final int[] saleCoinAmounts = {2000, 4000, 10000, 0, 0, 0, 0, 0};

    /**
     * Filled asynchronously by queryProductDetails; static so details survive across instances,
     * and launchPurchaseFlow can only start a purchase for IDs present here.
     */
    private static Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    /**
     * Coins granted per product ID. Every ID that queryProductDetails requests has an entry, 20 in
     * all, with 0 for packs and ad removal, because grantPurchase unboxes the looked-up value for
     * each consumed purchase.
     */
    private static final HashMap<String, Integer> coinsByProduct;

    static {
        coinsByProduct = new HashMap<>();
        // Coin IDs and amounts are paired by index, so the two arrays must keep the same order and
        // length.
        coinsByProduct.put(coinProductIds[0], coinAmounts[0]);
        coinsByProduct.put(coinProductIds[1], coinAmounts[1]);
        coinsByProduct.put(coinProductIds[2], coinAmounts[2]);
        coinsByProduct.put(coinProductIds[3], coinAmounts[3]);
        coinsByProduct.put(coinProductIds[4], coinAmounts[4]);
        coinsByProduct.put(coinProductIds[5], coinAmounts[5]);

        coinsByProduct.put("com.dralavia.waterpipes_remove_ads", 0);

        coinsByProduct.put(saleProductIds[0], saleCoinAmounts[0]);
        coinsByProduct.put(saleProductIds[1], saleCoinAmounts[1]);
        coinsByProduct.put(saleProductIds[2], saleCoinAmounts[2]);
        coinsByProduct.put(saleProductIds[3], saleCoinAmounts[3]);
        coinsByProduct.put(saleProductIds[4], saleCoinAmounts[4]);
        coinsByProduct.put(saleProductIds[5], saleCoinAmounts[5]);
        coinsByProduct.put(saleProductIds[6], saleCoinAmounts[6]);
        coinsByProduct.put(saleProductIds[7], saleCoinAmounts[7]);

        coinsByProduct.put(packProductIds[0], 0);
        coinsByProduct.put(packProductIds[1], 0);
        coinsByProduct.put(packProductIds[2], 0);
        coinsByProduct.put(packProductIds[3], 0);
        coinsByProduct.put(packProductIds[4], 0);
    }

    /**
     * Map sale pack IDs and regular pack IDs to their bought flag; used when granting, and
     * searchable in reverse with findKeyByValue.
     */
    public static HashMap<String, String> saleFlagKeys;
    public static HashMap<String, String> packFlagKeys;


    static {
        saleFlagKeys = new HashMap<>();
        saleFlagKeys.put(saleProductIds[3], boughtFlagKeys[0]);
        saleFlagKeys.put(saleProductIds[4], boughtFlagKeys[1]);
        saleFlagKeys.put(saleProductIds[5], boughtFlagKeys[2]);
        saleFlagKeys.put(saleProductIds[6], boughtFlagKeys[3]);
        saleFlagKeys.put(saleProductIds[7], boughtFlagKeys[4]);

        packFlagKeys = new HashMap<>();
        packFlagKeys.put(packProductIds[0], boughtFlagKeys[0]);
        packFlagKeys.put(packProductIds[1], boughtFlagKeys[1]);
        packFlagKeys.put(packProductIds[2], boughtFlagKeys[2]);
        packFlagKeys.put(packProductIds[3], boughtFlagKeys[3]);
        packFlagKeys.put(packProductIds[4], boughtFlagKeys[4]);
    }


    /**
     * Construction alone starts the connection, so no separate init call is needed. The
     * product-details query and the history restore run later in the connection callback, so right
     * after construction productDetailsMap may still be empty.
     */
    public BillingManager(Activity activity) {
        this.activity = activity;

        firebaseAnalytics = FirebaseAnalytics.getInstance(this.activity.getApplicationContext());

        // Ends the connection left by an earlier instance before the static field is overwritten,
        // so only one client stays connected.
        if (billingClient != null) billingClient.endConnection();

        BillingClient.Builder builder = BillingClient.newBuilder(this.activity);
        
        builder.enablePendingPurchases();
        // Registers this instance to receive onPurchasesUpdated for flows launched on the client.
        builder.setListener(this);

        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                System.out.println("PURCHASES___ connection code = " + billingResult.getResponseCode());
                // On any setup failure nothing is queried, and no retry is scheduled here or in
                // onBillingServiceDisconnected.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                queryProductDetails();
                // History replay runs only when the manager was created from SplashScreenActivity;
                // other activities that build a manager only refresh product details.
                if (BillingManager.this.activity instanceof SplashScreenActivity) {
                    // Restores earlier purchases from the purchase history
                    billingClient.queryPurchaseHistoryAsync(
                            QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),

                            new PurchaseHistoryResponseListener() {
                                @Override
                                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryList) {
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                        return;
                                    
                                    // Same preferences file that grantPurchase writes, so restored
                                    // and new purchases set the same flags.
                                    SharedPreferences preferences = activity.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);

                                    // The stored list doubles as a marker: its key exists only
                                    // after one OK history response has been processed, and the
                                    // first such pass accepts every record without a signature
                                    // check.
                                    boolean was_sended_first_time = preferences.contains("com.dralavia.waterpipespuzzle.PURCHASES_WITH_PUBLIC_KEY");

                                    Gson gson = new Gson();
                                    List<PurchaseHistoryRecord> oldPurchases = new ArrayList<>();

                                    // Default written back at the end when nothing replaces it: an
                                    // empty JSON array, which still creates the marker key.
                                    String oldPurchasesString = gson.toJson(oldPurchases.toArray());

                                    // On later passes the stored records become the set of already
                                    // known purchases.
                                    if (was_sended_first_time) {
                                        oldPurchasesString = preferences.getString("com.dralavia.waterpipespuzzle.PURCHASES_WITH_PUBLIC_KEY", "");
                                        oldPurchases.addAll(Arrays.asList(gson.fromJson(oldPurchasesString, PurchaseHistoryRecord[].class)));
                                    }
                                    // Skipped only on a first pass with a null history list; in
                                    // every case the string is still saved at the end, so the
                                    // marker exists after the first OK response even with no
                                    // history.
                                    if (was_sended_first_time || purchaseHistoryList != null) {
                                        if (purchaseHistoryList != null && !purchaseHistoryList.isEmpty()) {
                                            for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryList) {
                                                // A record is granted on the first pass
                                                // unconditionally; on later passes it is granted if
                                                // it is already in the stored list (equality as
                                                // PurchaseHistoryRecord defines it) or if its signed
                                                // JSON passes verifyPurchase. Records that meet none
                                                // of these are skipped silently.
                                                if ((!was_sended_first_time)
                                                        || oldPurchases.contains(purchaseHistoryRecord)
                                                        || verifyPurchase(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getSignature())) {

                                                    // Only the first product of each record is
                                                    // considered.
                                                    String productId = purchaseHistoryRecord.getProducts().get(0);

                                                    // Consumption is fire-and-forget; its result is
                                                    // ignored and granting continues regardless.
                                                    consumeToken(purchaseHistoryRecord.getPurchaseToken());

                                                    System.out.println("BILLING_MANAGER history purchase = " + purchaseHistoryRecord.toString());
                                                    
                                                    GameActionListener gameActionListener = null;

                                                    // UI callbacks are made only if the activity
                                                    // implements GameActionListener; otherwise only
                                                    // preferences and AppSettings change.
                                                    if (BillingManager.this.activity instanceof GameActionListener)
                                                        gameActionListener = (GameActionListener) BillingManager.this.activity;
                                                    
                                                    if (productId.equals("com.dralavia.waterpipes_remove_ads")) {
                                                        preferences.edit().putBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", true).apply();
                                                        // Updates the in-memory setting as well as the
                                                        // persisted flag, so the running session stops
                                                        // showing ads at once.
                                                        AppSettings.adsEnabled = false;
                                                        if (gameActionListener != null)
                                                            gameActionListener.hideAds();
                                                    }

                                                    // Every restored product except the 250 and 550 coin
                                                    // bundles also disables ads. For example, a restored
                                                    // 1000-coin record sets NEED_TO_REMOVE_ADS even
                                                    // though this path adds no coins.
                                                    if (productId.equals(coinProductIds[0]) || productId.equals(coinProductIds[1])) {

                                                    } else {
                                                        preferences.edit().putBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", true).apply();
                                                        AppSettings.adsEnabled = false;
                                                        if (gameActionListener != null) {
                                                            gameActionListener.updateCoins();
                                                            gameActionListener.hideAds();
                                                        }
                                                    }

                                                    if (gameActionListener != null)
                                                        gameActionListener.updateCoins();

                                                    // Sale packs start at index 3; for example, the sale
                                                    // fire pack at index 5 sets boughtFlagKeys[2], the
                                                    // same flag as the regular fire pack.
                                                    for (int i = 3; i < saleProductIds.length; i++) {
                                                        if (productId.equals(saleProductIds[i])) {
                                                            preferences.edit().putBoolean(saleFlagKeys.get(saleProductIds[i]), true).apply();

                                                            if (gameActionListener != null)
                                                                gameActionListener.onPackUnlocked();

                                                        }
                                                    }
                                                    for (String packProductId : packProductIds) {
                                                        if (productId.equals(packProductId)) {
                                                            preferences.edit().putBoolean(packFlagKeys.get(packProductId), true).apply();

                                                            if (gameActionListener != null)
                                                                gameActionListener.onPackUnlocked();

                                                        }
                                                    }

                                                    // Only the first pass adds records to the stored
                                                    // list; later passes write the loaded list back
                                                    // unchanged, so records accepted by signature are
                                                    // not added to it.
                                                    if (!was_sended_first_time)
                                                        oldPurchases.add(purchaseHistoryRecord);
                                                }
                                            }
                                            // Serialised only when the history list was non-empty;
                                            // otherwise the earlier string, either the empty array
                                            // or the stored value, is written back.
                                            oldPurchasesString = gson.toJson(oldPurchases.toArray());
                                        }
                                    }
                                    System.out.println("oldPurchases__ = " + oldPurchases);
                                    System.out.println("oldPurchases__ size = " + oldPurchases.size());
                                    // Always written, even when unchanged, which is what creates
                                    // the marker key after the first OK response.
                                    preferences.edit().putString("com.dralavia.waterpipespuzzle.PURCHASES_WITH_PUBLIC_KEY", oldPurchasesString).apply();
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Acknowledges a newly bought purchase and, from the acknowledgement callback, consumes it so
     * that grantPurchase runs with the consume result. Pending purchases and purchases that are
     * already acknowledged do nothing here, so this path neither consumes nor grants them.
     */
    private void handlePurchase(final Purchase purchase) {
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        ConsumeParams consumeParams = builder.build();
        System.out.println("PURCHASES___ consume() ");
        // Captures the purchase so grantPurchase can read its product ID once the consume call
        // returns.
        ConsumeResponseListener listener = (billingResult, purchaseToken) -> grantPurchase(purchase, billingResult, purchaseToken);
        System.out.println("PURCHASES___ consume " + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // The purchase is consumed once it has been acknowledged
            AcknowledgePurchaseResponseListener
                    billingResult = new AcknowledgePurchaseResponseListener(){
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    // The acknowledgement result is not checked; consumption is attempted whatever
                    // it reports.
                    billingClient.consumeAsync(consumeParams, listener);
                }
            };
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder builder_ =
                    AcknowledgePurchaseParams.newBuilder();
                builder_.setPurchaseToken(purchase.getPurchaseToken());
                    billingClient.acknowledgePurchase(builder_.build(), billingResult);

            }
        }
    }

    /**
     * Requests details for all 20 in-app IDs (6 coin, 5 pack, 8 sale, plus ad removal) in one call
     * and fills productDetailsMap as the response arrives. Returns early if the client is not
     * connected.
     */
    private void queryProductDetails() {
        if (!billingClient.isReady()) return;
        System.out.println("PURCHASES___ getDetails()");

        List<String> productIds = new ArrayList<>(Arrays.asList(coinProductIds));
        productIds.addAll(Arrays.asList(packProductIds));
        productIds.addAll(Arrays.asList(saleProductIds));
        productIds.add("com.dralavia.waterpipes_remove_ads");

        // The map is replaced before the request, so until the response arrives launchPurchaseFlow
        // finds no details and returns without starting a flow.
        productDetailsMap = new HashMap<>();
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String productId : productIds) {
            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
            productBuilder.setProductId(productId).setProductType(BillingClient.ProductType.INAPP);
            productList.add(productBuilder.build());
        }

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                System.out.println("PURCHASES___ billingResult.getResponseCode() = " + billingResult.getResponseCode());
                System.out.println("PURCHASES___ productDetailsList = " + productDetailsList);
                // A failed response or a null list leaves the map empty; IDs the store does not
                // return are simply absent.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    for (ProductDetails productDetails : productDetailsList) {
                        System.out.println("PURCHASES___ " + productDetails.getProductId());
                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                    }
                }
            }
        };
        QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
        queryProductDetailsParamsBuilder
                .setProductList(productList);

        QueryProductDetailsParams queryProductDetailsParams =
                queryProductDetailsParamsBuilder.build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }


    /**
     * Reverse lookup by linear scan: returns the first key whose value equals the given one, in
     * HashMap iteration order, or null if none does. For example, with packFlagKeys and
     * boughtFlagKeys[2] it returns the fire pack ID, while saleFlagKeys would give the sale fire
     * ID.
     */
    public static String findKeyByValue(HashMap<String, String> map, String value) {
        for (String key : map.keySet()) {
            if (map.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Applies a consumed purchase only if consumption returned OK, so a failed consume grants
     * nothing. Coins come from coinsByProduct, flags and ad removal go to the same preferences the
     * history restore uses, and analytics are logged last.
     */
    private void grantPurchase(Purchase purchase, BillingResult billingResult, String purchaseToken){
        System.out.println("PURCHASES___ consume() responseCOde = " + billingResult.getResponseCode());
        System.out.println("PURCHASES___ consume() responseCOde = " + billingResult.getDebugMessage());
        System.out.println("PURCHASES___ consume() responseCOde = " + billingResult.toString());
        System.out.println("BULLING_MANAGER = activity " + activity);
        System.out.println("BULLING_MANAGER = billingResult.getResponseCode() " + billingResult.getResponseCode());
        System.out.println("BULLING_MANAGER = billingResult.getResponseCode().OK " + BillingClient.BillingResponseCode.OK);
        // Only the first product of the purchase is granted.
        String productOrderId = purchase.getProducts().get(0);
        System.out.println("PURCHASES___ consume() productOrderId = " + productOrderId);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {


            // For example, the sale 4000-coin product adds 4000 coins and the fire pack adds 0.
            CoinWallet coinWallet = new CoinWallet("com.dralavia.waterpipespuzzle", this.activity.getApplicationContext());

            System.out.println("BULLING_MANAGER purchase  1  __");

            coinWallet.addCoins(coinsByProduct.get(productOrderId));

            System.out.println("BULLING_MANAGER purchase  2  __");

            SharedPreferences preferences = this.activity.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
            GameActionListener gameActionListener = null;
            if (activity instanceof GameActionListener)
                gameActionListener = (GameActionListener) activity;

            if ("com.dralavia.waterpipes_remove_ads".equals(productOrderId)) {
                AppSettings.adsEnabled = false;

                preferences.edit().putBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", true).apply();
                if (gameActionListener != null) {
                    gameActionListener.hideAds();
                }
            }

            // Same rule as the history restore: any product other than the two smallest coin
            // bundles turns ads off, including ad removal itself a second time.
            if (productOrderId.equals(coinProductIds[0]) || productOrderId.equals(coinProductIds[1])) {

            } else {
                AppSettings.adsEnabled = false;
                preferences.edit().putBoolean("com.dralavia.waterpipespuzzle.NEED_TO_REMOVE_ADS", true).apply();
                if (gameActionListener != null) {

                    gameActionListener.updateCoins();

                    gameActionListener.hideAds();

                }
            }

            // Called for every grant, so for products other than the two smallest bundles
            // updateCoins runs twice.
            if (gameActionListener != null) {

                gameActionListener.updateCoins();

            }

            // Stops at the first sale pack match, since the sale IDs are distinct.
            for (int i = 3; i < saleProductIds.length; i++) {

                if (productOrderId.equals(saleProductIds[i])) {

                    preferences.edit().putBoolean(saleFlagKeys.get(saleProductIds[i]), true).apply();

                    if (gameActionListener != null)
                        gameActionListener.onPackUnlocked();

                    break;
                }
            }

            for (String packProductId : packProductIds)
                if (productOrderId.equals(packProductId)) {

                    preferences.edit().putBoolean(packFlagKeys.get(packProductId), true).apply();

                    if (gameActionListener != null)
                        gameActionListener.onPackUnlocked();

                }

            if (firebaseAnalytics != null) {
                // The preference defaults to true, so the first OK grant on a device logs
                // first_time_purchased once and flips it; purchase_item is logged for every grant.
                if (preferences.getBoolean("com.dralavia.waterpipespuzzle.IS_PURCHASED_FIRST_TIME", true)) {
                    preferences.edit().putBoolean("com.dralavia.waterpipespuzzle.IS_PURCHASED_FIRST_TIME", false).apply();
                    firebaseAnalytics.logEvent("first_time_purchased", null);
                }
                firebaseAnalytics.logEvent("purchase_item", null);
            }

            logPurchaseAnalytics(purchase);
        }
    }

    /**
     * Consumes a restored token without waiting for or inspecting the result; the history restore
     * grants the record whatever happens.
     */
    private void consumeToken(String purchaseToken) {
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchaseToken);
        ConsumeParams consumeParams = builder.build();

        ConsumeResponseListener listener = (billingResult, outToken) -> {

        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Logs one product-specific event with unlocked-level counts: purchase_coins for regular coin
     * bundles, purchase_coinswith_sale for the three coin sales, or purchase_pack_ plus the mode
     * for regular packs. Sale packs and ad removal match none of these and log nothing here.
     */
    private void logPurchaseAnalytics(Purchase purchase) {
        if (activity == null) return;

        // Gives LevelStateManager the application context before any unlocked count is read.
        LevelStateManager.setContext(activity.getApplicationContext());

        // Sum over all modes of the base unlocked levels, plus the _additional set for modes that
        // report additional levels.
        int totalLevels = 0;
        for (GameMode mode : GameMode.values()) {
            totalLevels += LevelStateManager.getUnlockedLevelsCount(mode, "");
            if (mode.getAdditionalLevelsCount() != 0) {
                totalLevels += LevelStateManager.getUnlockedLevelsCount(mode, "_additional");
            }
        }

        final String ADDITIONAL = "_additional";
        Bundle bundle = new Bundle();
        String productId = purchase.getProducts().get(0);

        for (String productId1 : coinProductIds) {
            if (!productId1.equals(productId))
                continue;

            bundle.putInt("total_lvls", totalLevels);

            GameMode mode = GameMode.N;
            bundle.putInt("total_lvls_" + mode, LevelStateManager.getUnlockedLevelsCount(mode, ""));

            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("purchase_coins", bundle);
            }
            break;
        }

        for (int i = 0; i < 3; i++) {
            if (!saleProductIds[i].equals(productId))
                continue;

            bundle.putInt("total_lvls", totalLevels);

            GameMode mode = GameMode.N;
            bundle.putInt("total_lvls_" + mode, LevelStateManager.getUnlockedLevelsCount(mode, ""));

            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("purchase_coinswith_sale", bundle);
            }
            break;
        }
        // Counts non-matching packs until a match; with no match it ends at packProductIds.length,
        // which is 5, and the method returns below.
        int packIndex = 0;
        for (String packProductId : packProductIds) {

            if (!packProductId.equals(productId)) {
                packIndex++;
                continue;
            } else
                break;
        }

        // Not a pack purchase
        if (packIndex >= packProductIds.length)
            return;

        // Suffix used for the chosen mode's count; only case 1 clears it.
        String addString = ADDITIONAL;

        GameMode mode = GameMode.N;

        // Maps the pack index to its game mode; index 0 (hard) keeps N
        switch (packIndex) {
            case 1:
                addString = "";
                mode = GameMode.C;
                break;
            case 2:
                addString = ADDITIONAL;
                mode = GameMode.F;

                break;
            case 3:
                addString = ADDITIONAL;
                mode = GameMode.P;
                break;
            case 4:
                addString = ADDITIONAL;
                mode = GameMode.M;
                break;
        }

        // No mode-specific count is added for mode C. For pack index 0 the mode is N, so the base
        // count written next replaces the _additional count under the same key.
        if (mode != GameMode.C)
            bundle.putInt("total_lvls_" + mode, LevelStateManager.getUnlockedLevelsCount(mode, addString));

        bundle.putInt("total_lvls_" + GameMode.N, LevelStateManager.getUnlockedLevelsCount(GameMode.N, ""));

        if (firebaseAnalytics != null) {
            // The event name ends with the mode's string form, so each regular pack logs under its
            // own name.
            firebaseAnalytics.logEvent("purchase_pack_" + mode, bundle);
        }
    }

    /**
     * Checks a history record's signed JSON and signature with SignatureVerifier, using the key
     * string passed here. An IOException is logged and counts as not verified, so that record is
     * not restored.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            return SignatureVerifier.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY",
                    signedData, signature);

        } catch (IOException e) {
            Log.e("VERIFIER__", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }


    /**
     * Called by the client after a purchase flow; only an OK result with a list reaches
     * handlePurchase, so cancellations and errors change nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
        System.out.println("PURCHASES___ onPurchasesUpdated() ");
        System.out.println("PURCHASES___ billingResult.getResponseCode() " + responseCode.getResponseCode());
        System.out.println("PURCHASES___ purchases " + purchases);
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Starts the store purchase sheet for one product ID using cached details. If the ID has no
     * details yet (query pending, failed, or the ID unknown) it returns silently; the result later
     * arrives in onPurchasesUpdated of the manager registered on the static client.
     */
    public void launchPurchaseFlow(String productId) {
        if (productDetailsMap == null) {
            queryProductDetails();
        }

        if (productDetailsMap.get(productId) == null) return;

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        productDetailsParamsBuilder.setProductDetails(productDetailsMap.get(productId));
        List<BillingFlowParams.ProductDetailsParams>
                productDetailsParams =
                Arrays.asList(new BillingFlowParams.ProductDetailsParams[]{
                productDetailsParamsBuilder.build()});

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        BillingFlowParams billingFlowParams =
                billingFlowParamsBuilder
                        .setProductDetailsParamsList(productDetailsParams)
                        .build();

        // Launches on this manager's activity, which must still be the one in front for the sheet
        // to show.
        if (billingClient != null) billingClient.launchBillingFlow(activity, billingFlowParams);
    }

}
