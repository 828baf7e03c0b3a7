/*
 * Wraps the Google Play Billing client for this app's subscriptions and keeps the purchase state
 * of each known subscription product. startConnection must be called first, because it creates the
 * client. Once setup succeeds, it queries product details for the SKUs from BillingUtil, then
 * queries owned purchases, turns them into the two state maps and reports them through
 * BillingListener.onPurchaseQuery. startPurchase and startChangePlanPurchase launch the Play
 * purchase UI, and the results come back in the PurchasesUpdatedListener. Purchased but
 * unacknowledged purchases are acknowledged with Play and their token is then registered with the
 * document server. mCurrentPurchase is shared by all of these paths and holds the last purchase
 * any query or update iterated over.
 */
package com.epson.pocketdocument.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.epson.mobilephone.common.EpLog;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance owns one BillingClient plus the maps derived from it. All results arrive through
 * asynchronous library callbacks, so getters can return stale or empty data until the query chain
 * finishes.
 */
public class Billing {
    /**
     * Each callback receives this instance's own map objects rather than copies, so a later
     * purchases query clears and refills what a listener holds.
     */
    public interface BillingListener {
        void onPurchaseUpdated(List<ProductDetails> productDetailsList, Map<String, Boolean> skuPurchasedMap, Map<String, SkuState> skuStateMap);

        void onPurchaseQuery(List<ProductDetails> productDetailsList, Map<String, Boolean> skuPurchasedMap, Map<String, SkuState> skuStateMap);

        void onPurchaseAcknowledged();

        void onPurchaseTokenRegisterSuccess();

        void onPurchaseTokenRegisterFail();
    }

    /**
     * PURCHASED means Play reports the purchase but it is not yet acknowledged. Only
     * PURCHASED_AND_ACKNOWLEDGED makes isPurchased and the purchased map report true.
     */
    public enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    /**
     * Tags passed to notifyResponseCode so a BillingResponseListener can tell which call returned
     * a non-OK code.
     */
    public @interface BillingResponseApi {
        int PurchasesUpdated = 1;
        int PurchaseAcknowledgeResponse = 2;
        int SkuDetailsResponse = 3;
        int PurchaseHistoryResponse = 4;
        int PurchasesResponse = 5;
    }

    public interface BillingResponseListener {
        void onBillingResponseListenerNotify(int billingResultCode, @BillingResponseApi int api);
    }

    /**
     * Called only when setup finishes with a non-OK code. A later service disconnect only clears
     * billingSetupComplete and does not reach this listener.
     */
    public interface ConnectionErrorListener {
        void onConnectionErrorNotify(BillingResult billingResult);
    }

    final String LOGTAG = "Log_" + getClass().getSimpleName();

    private Context mContext;

    /**
     * Overwritten for every purchase iterated in onPurchasesUpdated, getPurchasePlan and
     * processPurchaseList, so it ends as the last purchase in list order. Plan changes,
     * getReplacementMode and startSubscriptionPage read it as the user's existing subscription.
     */
    private Purchase mCurrentPurchase;

    private BillingClient mBillingClient;
    private List<ProductDetails> mProductDetailsList = null;
    /**
     * Replaced from BillingUtil on every product query. Its order fixes the order of
     * mProductDetailsList, and its entries are the SKUs marked UNPURCHASED when no purchase
     * contains them.
     */
    private ArrayList<String> mKnownSubsSKUs = new ArrayList<>();

    /**
     * Written only through setSkuState, and emptied at the start of every queryPurchasesAsync
     * call.
     */
    private final Map<String, SkuState> mSkuStateMap =
            new HashMap<>();

    /**
     * Mirrors mSkuStateMap as booleans. Each entry is recomputed through isPurchased whenever its
     * state is set.
     */
    private final Map<String, Boolean> mSkuPurchasedMap =
            new HashMap<>();

    /**
     * Keyed by the product id exactly as Play returned it, unlike the case-insensitive matching
     * used to build mProductDetailsList.
     */
    private final Map<String, ProductDetails> mProductDetailsMap =
            new HashMap<>();

    private boolean billingFlowInProcess = false;
    /**
     * Set only by a successful setup and cleared on disconnect or endConnection. endConnection
     * uses it to decide whether to close the client.
     */
    private boolean billingSetupComplete = false;
    /**
     * Lets only one acknowledge-and-register sequence run at a time. It is set before
     * acknowledgePurchase and cleared in the server registration callbacks, and while it is set
     * any further purchaseAcknowledge call returns without doing anything.
     */
    private boolean mPurchaseAcknowledge = false;
    /**
     * Product id of the most recently launched billing flow. The ITEM_ALREADY_OWNED branch marks
     * this SKU because that response carries no purchase list.
     */
    private String mPurchasingSku = "";

    private BillingListener mBillingListener = null;
    ConnectionErrorListener mConnectionErrorListener = null;
    BillingResponseListener mBillingResponseListener = null;

    private ProductDetails mRegisterPurchaseProduct;

    /**
     * Kept so startSubscriptionPage can dismiss a dialog that is still showing before it opens a
     * new one.
     */
    private AlertDialog mSubscriptionDialog = null;

    public void setOnBillingListener(BillingListener listener) {
        EpLog.d(LOGTAG, "setOnBillingListener: Listener: " + listener);
        mBillingListener = listener;
    }

    public void setOnBillingResponseListener(BillingResponseListener listener) {
        mBillingResponseListener = listener;
    }

    public Billing startConnection(final Context context) {
        return startConnection(context, null);
    }

    /**
     * Stores the context and error listener, builds the client with its purchase listener, and
     * starts connecting; the result arrives in the state listener. Returns this so a caller can
     * chain the call.
     */
    public Billing startConnection(final Context context, ConnectionErrorListener listener) {
        EpLog.d();
        mContext = context;
        mConnectionErrorListener = listener;

        // init BillingClient
        EpLog.d(LOGTAG, "initBilling:  BillingClient");
        BillingClient.Builder builder = BillingClient.newBuilder(mContext);
        // Lets Play report purchases in the PENDING state, which handlePurchase and
        // setSkuStateFromPurchase both handle.
        builder.enablePendingPurchases();
        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                int resultCode = billingResult.getResponseCode();
                EpLog.d(LOGTAG, "callback-onPurchasesUpdated: billingResultCode: " + resultCode + " this: " + this + " BillingClient" + mBillingClient);

                // No purchase list comes with this code, so the SKU of the last launched flow is
                // marked purchased and acknowledged directly, and the listener is told through
                // onPurchaseUpdated.
                if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    setSkuState(mPurchasingSku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                    if (mBillingListener != null) {
                        EpLog.d(LOGTAG, "onPurchasesUpdated-onBillingNotify: Listener: " + mBillingListener);
                        mBillingListener.onPurchaseUpdated(mProductDetailsList, mSkuPurchasedMap, mSkuStateMap);
                    }
                } else if (resultCode == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        mCurrentPurchase = purchase;

                        boolean isAcknowledged = purchase.isAcknowledged();
                        List<String> skus = purchase.getProducts();
                        String developerPayload = purchase.getDeveloperPayload();
                        int purchaseState = purchase.getPurchaseState();
                        String orderId = purchase.getOrderId();


                        EpLog.d(LOGTAG, "onPurchasesUpdated" +
                                " skus: " + skus + " developerPayload: " + developerPayload + " acknowledged: " + isAcknowledged + " purchaseState: " + purchaseState + " orderId: " + orderId);

                        String state = handlePurchase(purchase);

                        List<String> skulist = purchase.getProducts();
                        EpLog.d(LOGTAG, "onPurchasesUpdated: state: " + state + " skulist: " + skulist);
                    }
                } else {
                    notifyResponseCode(billingResult, BillingResponseApi.PurchasesUpdated);
                }

                // Cleared whatever the outcome, because any callback means the launched flow has
                // ended.
                billingFlowInProcess = false;
            }
        });
        mBillingClient = builder.build();

        EpLog.d(LOGTAG, "API-startConnection: " + "BillingClient: " + mBillingClient);
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int resultCode = billingResult.getResponseCode();
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    EpLog.d(LOGTAG, "callback-onBillingSetupFinished: " + "responseCode: " + resultCode);

                    billingSetupComplete = true;
                    EpLog.d("billingSetupComplete =  " + billingSetupComplete);

                    // Starts the chain of product details, then purchases, then onPurchaseQuery.
                    // It runs only after a successful setup, because every later query needs a
                    // connected client.
                    querySkuDetailsAsync();
                } else {
                    EpLog.d(LOGTAG, "callback-onBillingSetupFinished: " + "responseCode: " + resultCode + " Listener" + mConnectionErrorListener);
                    if (mConnectionErrorListener != null) {
                        mConnectionErrorListener.onConnectionErrorNotify(billingResult);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is not re-established here, so later queries run against a
                // disconnected client until startConnection is called again.
                billingSetupComplete = false;
                EpLog.d(LOGTAG, "callback-onBillingServiceDisconnected");
                EpLog.d("billingSetupComplete =  " + billingSetupComplete);
            }
        });
        return this;
    }

    /**
     * Finds the offer token of the base plan planId on the product and launches the purchase UI
     * with it. Returns the launch response code, or -999 when no matching offer token was found
     * and nothing was launched. The purchase outcome arrives later in onPurchasesUpdated.
     */
    public int startPurchase(final Activity activity, ProductDetails product, String planId) {
        EpLog.d(LOGTAG, "startPurchase: " + (mPurchasingSku != null ? mPurchasingSku.length() : -1));

        String offerToken = getOfferToken(product, planId, activity);
        if (!offerToken.equals("")) {
            product.getSubscriptionOfferDetails();
            // Recorded before launching so the ITEM_ALREADY_OWNED callback knows which SKU to
            // mark.
            mPurchasingSku = product.getProductId();
            EpLog.d(LOGTAG, "API-launchBillingFlow sku: " + mPurchasingSku);
            ArrayList productDetailsParamsList =
                    new ArrayList<>(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(product)
                                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                    // for a list of offers that are available to the user
                                    .setOfferToken(offerToken)
                                    .build()
                    ));

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)

                    .setObfuscatedAccountId("PlanId")
                    .setObfuscatedProfileId(planId)

                    .build();

            int responseCode = 0;

            responseCode = mBillingClient
                    .launchBillingFlow(activity, billingFlowParams)
                    .getResponseCode();
            EpLog.d(LOGTAG, "RESULT-launchBillingFlow sku: " + mPurchasingSku + " responseCode: " + responseCode);
            // Only an OK launch counts as a flow in progress; any other code is returned to the
            // caller unchanged.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                billingFlowInProcess = true;
            }
            return responseCode;
        }

        return -999;
    }

    /**
     * Same as startPurchase but replaces the existing subscription. It also needs
     * mCurrentPurchase, whose token is passed as the old purchase token, and returns -999 when
     * that purchase or the offer token is missing.
     */
    public int startChangePlanPurchase(final Activity activity, ProductDetails product, String planId) {
        EpLog.d(LOGTAG, "startPurchase: " + (mPurchasingSku != null ? mPurchasingSku.length() : -1));

        String offerToken = getOfferToken(product, planId, activity);
        if (!offerToken.equals("") && mCurrentPurchase != null) {
            product.getSubscriptionOfferDetails();
            mPurchasingSku = product.getProductId();
            EpLog.d(LOGTAG, "API-launchBillingFlow sku: " + mPurchasingSku);
            ArrayList productDetailsParamsList =
                    new ArrayList<>(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(product)
                                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                    // for a list of offers that are available to the user
                                    .setOfferToken(offerToken)
                                    .build()
                    ));

            // The replacement mode comes from getReplacementMode's result for the new product
            // compared with mCurrentPurchase.
            BillingFlowParams.SubscriptionUpdateParams params =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(mCurrentPurchase.getPurchaseToken())
                            .setSubscriptionReplacementMode(
                                    getReplacementMode(product).replacementMode)
                            .build();


            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setSubscriptionUpdateParams(params)
                    .build();

            int responseCode = 0;

            responseCode = mBillingClient
                    .launchBillingFlow(activity, billingFlowParams)
                    .getResponseCode();
            EpLog.d(LOGTAG, "RESULT-launchBillingFlow sku: " + mPurchasingSku + " responseCode: " + responseCode);
            // The document server push request is sent as soon as the flow launches, before
            // onPurchasesUpdated reports whether the user completed the change.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                billingFlowInProcess = true;

                MySharedPreferences prefs = new MySharedPreferences(mContext);
                DocumentServerConnection connection = new DocumentServerConnection();
                connection.requestPurchasedPush(prefs.getAccessToken());
            }
            return responseCode;
        }
        return -999;
    }

    /**
     * Compares the plan of the current purchase's first product with the new product's plan, both
     * through SubscriptionPlan.forKey. For example, a current BASIC plan gives UPGRADE and a
     * current PREMIUM plan gives DOWNGRADE. The result stays UNKNOWN when the plans are equal,
     * when there is no current purchase, or when the current plan is any other value.
     */
    public BillingUtil.ChangePlanMode getReplacementMode(ProductDetails newProduct) {
        BillingUtil.ChangePlanMode mode = BillingUtil.ChangePlanMode.UNKNOWN;
        Purchase p = mCurrentPurchase;
        if (p != null) {
            String productId = p.getProducts().get(0);
            BillingUtil.SubscriptionPlan currentPlan = BillingUtil.SubscriptionPlan.forKey(productId);
            BillingUtil.SubscriptionPlan newPlan = BillingUtil.SubscriptionPlan.forKey(newProduct.getProductId());
            if (currentPlan != newPlan) {
                switch (currentPlan) {
                    case BASIC:
                        mode = BillingUtil.ChangePlanMode.UPGRADE;
                        break;
                    case PREMIUM:
                        mode = BillingUtil.ChangePlanMode.DOWNGRADE;
                        break;
                }
            }
        }
        return mode;
    }

    /**
     * Turns the purchase state into a label that callers only log. As a side effect it starts
     * acknowledgement for a purchased, unacknowledged purchase. It does not touch the state maps;
     * pending purchases are recorded later by processPurchaseList.
     */
    private String handlePurchase(final Purchase purchase) {
        int purchaseState = purchase.getPurchaseState();

        EpLog.d(LOGTAG, "handlePurchase: purchaseState: " + purchaseState);
        String state = "";

        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            state = "purchased";
            EpLog.d(LOGTAG, "acknowledgePurchase-handlePurchase: " + purchase.getProducts() + " isAcknowledged: " + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) {
                purchaseAcknowledge(purchase);
            }
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            state = "pending";
        } else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            state = "unspecified state";
        } else {
            state = "error";
        }

        return state;
    }

    /**
     * Acknowledges the purchase with Play and, if that succeeds, registers its token with the
     * document server. The mPurchaseAcknowledge flag keeps a second call made meanwhile from
     * starting a parallel sequence.
     */
    private void purchaseAcknowledge(final Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();


        EpLog.d(LOGTAG, "API-acknowledgePurchase: OrderId: " + purchase.getOrderId() + " skus: " + purchase.getProducts() + " acknowledgePurchase: " + mPurchaseAcknowledge);
        if (!mPurchaseAcknowledge) {
            mPurchaseAcknowledge = true;

            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                int resultCode = billingResult.getResponseCode();
                EpLog.d(LOGTAG, "callback-onAcknowledgePurchaseResponse responseCode: " + resultCode);

                // On success, the products are marked acknowledged and the listener is told before
                // the server registration starts, so onPurchaseAcknowledged always comes before
                // either token register callback.
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    for (String sku : purchase.getProducts()) {
                        setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                    }

                    if (mBillingListener != null) {
                        EpLog.d(LOGTAG, "onAcknowledgePurchaseResponse-onBillingNotify: Listener: " + mBillingListener);
                        List<ProductDetails> details = new ArrayList<ProductDetails>();
                        mBillingListener.onPurchaseAcknowledged();
                    }

                    MySharedPreferences sharedPreferences = new MySharedPreferences(mContext);
                    // When the stored plan is FREE or the status is DISABLED, the
                    // merge-in-progress flag is set before registration, so it is set even if
                    // registration then fails.
                    if (sharedPreferences.getSubscriptionPlan().equals(BillingUtil.SubscriptionPlan.FREE) ||
                            sharedPreferences.getSubscriptionStatus().equals(BillingUtil.SubscriptionStatus.DISABLED)) {
                        sharedPreferences.setFreeToPaymentMergeOnGoing(true);
                    }

                    DocumentServerConnection connection = new DocumentServerConnection();
                    connection.setOnPurchaseAcknowledgeListener(new DocumentServerConnection.OnPurchaseAcknowledgeListener() {

                        @Override
                        public void onSuccess() {
                            for (String sku : purchase.getProducts()) {
                                setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                            }

                            if (mBillingListener != null) {
                                mBillingListener.onPurchaseTokenRegisterSuccess();
                            }

                            mPurchaseAcknowledge = false;

                            MySharedPreferences prefs = new MySharedPreferences(mContext);
                            DocumentServerConnection connection = new DocumentServerConnection();
                            connection.requestPurchasedPush(prefs.getAccessToken());

                            prefs.setServerNearFullNoticed(false);
                            prefs.setServerFullNoticed(false);
                        }

                        @Override
                        public void onFail(DocumentServerConnection.Error error) {
                            Log.d("OnPurchaseAcknowledgeListener", "onFail");
                            if (mBillingListener != null) {
                                mBillingListener.onPurchaseTokenRegisterFail();
                            }
                            sharedPreferences.setUnsentPurchaseToken(purchase.getPurchaseToken());
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(mContext, R.style.DialogTheme)
                                            .setMessage(R.string.subscription_failed_to_register_purchase_token_message)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            });
                            mPurchaseAcknowledge = false;
                        }
                    });
                    // Sends the stored access token together with the Play purchase token.
                    connection.requestPurchaseAcknowledge(sharedPreferences.getAccessToken(), purchase.getPurchaseToken());
                } else {
                    // A failed acknowledgement is reported under the PurchaseAcknowledgeResponse
                    // tag.
                    notifyResponseCode(billingResult, BillingResponseApi.PurchaseAcknowledgeResponse);
                }
            });
        }
    }

    /**
     * Closes the client only when setup had completed and no disconnect has been seen since.
     * Otherwise the call does nothing.
     */
    public void endConnection() {
        EpLog.d(LOGTAG, "API-endConnection: BillingClient: " + mBillingClient);
        EpLog.d("billingSetupComplete =  " + billingSetupComplete);

        if (billingSetupComplete) {
            mBillingClient.endConnection();
            billingSetupComplete = false;
        }
    }

    /**
     * Asks Play for SUBS details of every SKU that BillingUtil currently lists. On success it
     * rebuilds both the ordered list and the id map, then starts the purchases query.
     */
    private void querySkuDetailsAsync() {

        mKnownSubsSKUs = BillingUtil.subsSKUs();

        EpLog.d(LOGTAG, "API-querySkuDetailsAsync");
        final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String sku : mKnownSubsSKUs) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build()
            );
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        mBillingClient.queryProductDetailsAsync(params, (billingResult, productDetails) -> {
            int resultCode = billingResult.getResponseCode();
            EpLog.d(LOGTAG, "callback-onSkuDetailsResponse responseCode: " + resultCode + " list-size: " + (productDetails != null ? productDetails.size() : -1));

            if (resultCode == BillingClient.BillingResponseCode.OK) {
                // Rebuild the product list in the order of the known SKUs
                mProductDetailsList = new ArrayList<>();

                // The list keeps one slot per known SKU, matched without regard to case, and holds
                // null where Play returned no match. For example, known [A, B] with only B
                // returned gives [null, B], so consumers must expect null entries.
                for (final String knownSku : mKnownSubsSKUs) {
                    ProductDetails knownProduct = null;
                    for (ProductDetails product : productDetails) {
                        if (product.getProductId().equalsIgnoreCase(knownSku)) {
                            knownProduct = product;
                            break;
                        }
                    }
                    mProductDetailsList.add(knownProduct);
                }

                // Cleared before refilling, so products Play no longer returns disappear from
                // getProductDetails.
                mProductDetailsMap.clear();
                if (!productDetails.isEmpty()) {
                    for (ProductDetails details : productDetails) {
                        String sku = details.getProductId();
                        mProductDetailsMap.put(sku, details);
                    }
                }

                // Do refresh purchase
                refreshPurchasesAsync();
            } else {
                notifyResponseCode(billingResult, BillingResponseApi.SkuDetailsResponse);
            }
        });
    }

    /**
     * Public way to re-run the purchases query, for example after a purchase changes, without
     * querying product details again.
     */
    public void refreshPurchasesAsync() {
        EpLog.d(LOGTAG, "refreshPurchasesAsync");
        queryPurchasesAsync();
    }

    /**
     * Returns null until the first successful product details query.
     */
    public List<ProductDetails> getSkuDetails() {
        return mProductDetailsList;
    }

    /**
     * Updates only mCurrentPurchase, leaving the state maps and listeners untouched. A non-OK
     * result or an empty list leaves the previous value in place.
     */
    public void getPurchasePlan() {
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : purchases) {
                                mCurrentPurchase = purchase;
                            }
                        }
                    }
                }
        );
    }

    public void querySubsPurchasesAsync() {
        mBillingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List list) {

            }
        });
    }

    /**
     * The maps are emptied synchronously before the asynchronous query, so callers see empty maps
     * until the callback runs. If the query fails, they stay empty.
     */
    public void queryPurchasesAsync() {
        EpLog.d();
        // Clear purchases here to avoid duplication.
        mSkuStateMap.clear();
        mSkuPurchasedMap.clear();

        EpLog.d(LOGTAG, "API-queryPurchasesAsync");
        QueryPurchasesParams purchaseParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
        mBillingClient.queryPurchasesAsync(purchaseParams, (billingResult, purchasesList) -> {
            int resultCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            EpLog.d(LOGTAG, "callback-onQueryPurchasesResponse responseCode: " + resultCode + " debugMessage: " + debugMessage + " list-size: " + (purchasesList != null ? purchasesList.size() : -1));

            if (resultCode == BillingClient.BillingResponseCode.OK) {
                // Passes the SKU list from the last product query, so SKUs added since then are
                // not marked UNPURCHASED.
                processPurchaseList(purchasesList, mKnownSubsSKUs);

                if (mBillingListener != null) {
                    EpLog.d(LOGTAG, "onQueryPurchasesResponse-onBillingNotify: Listener: " + mBillingListener);
                    mBillingListener.onPurchaseQuery(mProductDetailsList, mSkuPurchasedMap, mSkuStateMap);
                }
            } else {
                notifyResponseCode(billingResult, BillingResponseApi.PurchasesResponse);
            }
        });
    }

    /**
     * Does nothing when no response listener is set, so non-OK codes are then only logged.
     */
    void notifyResponseCode(BillingResult billingResult, @BillingResponseApi int api) {
        EpLog.d();
        if (mBillingResponseListener != null) {
            int resultCode = billingResult.getResponseCode();
            EpLog.d(LOGTAG, "notifyResponseCode: responseCode: " + resultCode + " API: " + api);

            mBillingResponseListener.onBillingResponseListenerNotify(resultCode, api);
        }
    }

    // Do some processing on the purchaseList, and setSkuState for each product on the list.
    private void processPurchaseList(final List<Purchase> purchasesList, final List<String> knownSubscriptionSKUs) {
        // Fills the state maps from one purchases query and starts acknowledgement of purchased,
        // unacknowledged purchases.
        EpLog.d(LOGTAG, "processPurchaseList");
        // Collects every product of every purchase whatever its state, so a pending SKU is not
        // overwritten as UNPURCHASED by the final loop.
        final Set<String> purchasedSkus = new HashSet<>();

        if (purchasesList != null) {
            for (final Purchase purchase : purchasesList) {
                mCurrentPurchase = purchase;

                purchase.getAccountIdentifiers().getObfuscatedProfileId();
                purchase.getAccountIdentifiers().getObfuscatedAccountId();
                List<String> skus = purchase.getProducts();
                String orderId = purchase.getOrderId();
                boolean isAcknowledged = purchase.isAcknowledged();
                boolean isAutoRenewing = purchase.isAutoRenewing();

                purchasedSkus.addAll(skus);

                // Both branches set the state from the purchase; a purchased one is additionally
                // acknowledged. While that runs, its state stays PURCHASED until the
                // acknowledgement callback upgrades it.
                if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)) {
                    // Grant entitlement to the user.
                    setSkuStateFromPurchase(purchase);

                    // Acknowledge the purchase if it hasn't already been acknowledged.
                    if (!purchase.isAcknowledged()) {
                        purchaseAcknowledge(purchase);
                    }
                } else {
                    // Purchase is pending or in an unspecified state.
                    setSkuStateFromPurchase(purchase);
                }
            }
        }

        // Marks every known SKU missing from all purchases. For example, known [A, B] with one
        // pending purchase of A leaves A PENDING and sets B to UNPURCHASED.
        if (knownSubscriptionSKUs != null) {
            for (final String sku : knownSubscriptionSKUs) {
                if (!purchasedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }

    }

    /**
     * An SKU with no entry returns false, as does any state other than PURCHASED_AND_ACKNOWLEDGED.
     */
    public boolean isPurchased(final String sku) {
        SkuState state = mSkuStateMap.get(sku);
        if (state != null && state.equals(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED))
            return true;
        return false;
    }

    /**
     * Maps the Play purchase state onto each product of the purchase. A state outside the three
     * handled cases leaves that SKU's entry unchanged.
     */
    private void setSkuStateFromPurchase(Purchase purchase) {
        List<String> purchaseSkus = purchase.getProducts();

        for (String sku : purchaseSkus) {
            @Purchase.PurchaseState int purchaseState = purchase.getPurchaseState();
            switch (purchaseState) {
                case Purchase.PurchaseState.PENDING:
                    setSkuState(sku, SkuState.SKU_STATE_PENDING);
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                    break;
                case Purchase.PurchaseState.PURCHASED:
                    if (purchase.isAcknowledged()) {
                        setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                    } else {
                        setSkuState(sku, SkuState.SKU_STATE_PURCHASED);
                    }
                    break;
            }

        }
    }

    public Purchase getCurrentPurchase() {
        return mCurrentPurchase;
    }

    /**
     * Updates both maps under this object's lock so the boolean map never disagrees with the state
     * just written; isPurchased reads the new state inside the same block.
     */
    private void setSkuState(String sku, SkuState skuState) {
        synchronized (this) {
            mSkuStateMap.put(sku, skuState);
            mSkuPurchasedMap.put(sku, isPurchased(sku));
        }

    }

    /**
     * Returns null for an id that Play did not return in the last successful details query, or
     * before any such query.
     */
    public ProductDetails getProductDetails(final String sku) {
        return mProductDetailsMap.get(sku);
    }

    /**
     * Returns the token of the first subscription offer whose base plan id equals planId, or ""
     * when none matches. Any exception during the lookup, including a null offer list, shows the
     * login-failed dialog on the given activity and still returns "".
     */
    public String getOfferToken(ProductDetails product, String planId, Activity activity) {
        String token = "";
        try {
            List<ProductDetails.SubscriptionOfferDetails> details = product.getSubscriptionOfferDetails();
            for (ProductDetails.SubscriptionOfferDetails detail : details) {
                if (planId.equals(detail.getBasePlanId())) {
                    token = detail.getOfferToken();
                    break;
                }
            }
        } catch (Exception e) {
            new AlertDialog.Builder(activity, R.style.DialogTheme)
                    .setTitle(R.string.subscription_failed_to_login_title)
                    .setMessage(R.string.subscription_failed_to_login_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Same list as getSkuDetails, with null slots for known SKUs that Play did not return.
     */
    public List<ProductDetails> getProductDetailsList() {
        return mProductDetailsList;
    }

    /**
     * Returns the live map, which queryPurchasesAsync clears and refills.
     */
    public Map<String, SkuState> getSkuStateMap() {
        return mSkuStateMap;
    }

    /**
     * Looks up planId as a product id in the details map. Stores and returns the result, which is
     * null when no product has that id.
     */
    public ProductDetails setRegisterPurchaseProduct(String planId) {
        EpLog.d();
        mRegisterPurchaseProduct = mProductDetailsMap.get(planId);
        return mRegisterPurchaseProduct;
    }

    /**
     * Dismisses any dialog this instance is still showing. When the current purchase has exactly
     * one product, it asks whether to open Play's subscription management page for it; otherwise
     * it only shows the not-subscribed message.
     */
    public void startSubscriptionPage(Activity activity) {
        if (mSubscriptionDialog != null && mSubscriptionDialog.isShowing()){
            mSubscriptionDialog.dismiss();
        }
        if (mCurrentPurchase != null && mCurrentPurchase.getProducts().size() == 1){
            mSubscriptionDialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                    .setMessage(R.string.subscription_open_url_subscribed_message)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        // The Play subscriptions page is addressed by the purchased product id and
                        // this app's package name, read when the user presses OK.
                        Uri uri = Uri.parse(String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", mCurrentPurchase.getProducts().get(0), activity.getPackageName()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            mSubscriptionDialog.show();
        } else {
            mSubscriptionDialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                    .setMessage(R.string.subscription_purchase_plan_unsubscribed_message)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            mSubscriptionDialog.show();
        }
    }
}
