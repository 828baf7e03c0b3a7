/*
 * Shows the user's subscription state and lets them buy, change or cancel a monthly Basic or
 * Premium plan. onResume shows a progress bar, blocks touches and starts a background thread. That
 * thread waits, loads the stored plan, status and store, then connects a new Billing. When Billing
 * reports its product query, a SubscriptionSync runs on the main thread, and its callback re-reads
 * the stored state and calls setupUi. setupUi switches the layout between the purchased and
 * not-purchased forms. onClick re-reads the same stored state before acting on the purchase,
 * change-plan, cancellation or web-console button, so the shared fields always come from
 * preferences first.
 */
package com.epson.pocketdocument.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.epson.flipview.FvDocumentFormat;
import com.epson.pocketdocument.Favorite;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.billing.Billing;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.documentserver.SubscriptionSync;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One onClick serves every registered view, including the two radio buttons; a radio click only
 * reloads the stored state because it matches none of the button branches.
 */
public class SubscriptionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Replaced by a fresh instance on each resume; onDestroy ends the connection of whichever
     * instance is current at that moment.
     */
    private Billing mBilling = new Billing();
    /**
     * Filled only from onPurchaseQuery when both the product list and the purchased map are
     * non-null.
     */
    private Map<String, Billing.SkuState> mSkuStateMap = null;

    MySharedPreferences mSharedPreferences;

    private LinearLayout mPlanListView;
    private LinearLayout mPlanSelectView;
    private TextView mPromotionText;
    /**
     * These three defaults hold until the background runnable or onClick loads the stored values.
     */
    private BillingUtil.SubscriptionPlan mPurchasedPlan = BillingUtil.SubscriptionPlan.FREE;
    private BillingUtil.SubscriptionStatus mPurchasedStatus = BillingUtil.SubscriptionStatus.DISABLED;
    private BillingUtil.SubscriptionStore mPurchasedStore = BillingUtil.SubscriptionStore.GOOGLE_PLAY;
    private TextView mSubscriptionStatus = null;
    private TextView mSubscriptionPlan = null;
    private TextView mSubscriptionPlanWherePurchased = null;
    private TextView mSubscriptionPrice = null;
    private TextView mBillingNotice = null;

    private Button mWebConsoleButton = null;
    /**
     * Set to MONTHLY whenever the purchased test passes and never reset in this class, so it can
     * stay MONTHLY after a later test fails.
     */
    private BillingUtil.GooglePlayBasicPlan purchasedPlan;

    private LinearLayout mPurchaseLayout = null;

    private Button mPurchaseButton = null;

    private TextView mConfirmAccountTextLabel = null;
    private Button mChangePlanButton = null;
    private Button mCancellationButton = null;

    private RadioGroup mPlanMonthlyRadioGroup = null;
    private RadioButton mBasicRadioButton = null;
    private RadioButton mPremiumRadioButton = null;

    private ProgressBar mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        mSharedPreferences = new MySharedPreferences(this);

        mPlanListView = findViewById(R.id.plan_list_view);
        mPlanSelectView = findViewById(R.id.plan_select_view);
        mPromotionText = findViewById(R.id.promotion_text);
        mSubscriptionStatus = findViewById(R.id.subscription_status);
        mSubscriptionPlan = findViewById(R.id.subscription_plan);
        mSubscriptionPlanWherePurchased = findViewById(R.id.subscription_plan_where_purchased);
        mSubscriptionPrice = findViewById(R.id.subscription_price);
        mBillingNotice = findViewById(R.id.billing_notice);
        mPurchaseLayout = findViewById(R.id.purchase_layout);

        mConfirmAccountTextLabel = findViewById(R.id.confirm_account_description);

        // The address is wrapped in parentheses only when non-empty, so the caution text gets
        // either "(address)" or nothing; getUserMailAddress must not return null because isEmpty
        // is called on it.
        String mail = mSharedPreferences.getUserMailAddress();
        if(!mail.isEmpty()) {
            mail = "("+mail+")";
        }
        mConfirmAccountTextLabel.setText(getString(R.string.subscription_purchase_caution, mail));

        mPurchaseButton = findViewById(R.id.purchase_button);
        mPurchaseButton.setOnClickListener(this);

        mWebConsoleButton = findViewById(R.id.web_console_button);
        mWebConsoleButton.setOnClickListener(this);
        mChangePlanButton = findViewById(R.id.change_plan_button);
        mChangePlanButton.setOnClickListener(this);
        mCancellationButton = findViewById(R.id.cancellation_button);
        mCancellationButton.setOnClickListener(this);

        mBasicRadioButton = findViewById(R.id.basic_radio);
        mBasicRadioButton.setOnClickListener(this);
        mPremiumRadioButton = findViewById(R.id.premium_radio);
        mPremiumRadioButton.setOnClickListener(this);

        mPlanMonthlyRadioGroup = findViewById(R.id.plan_monthly_radio_group);
        // Any checked id other than premium_radio shows the Basic price, including -1 when the
        // group has no selection; setChecked calls in setupUi also fire this listener.
        mPlanMonthlyRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId)->{
            int textId;
            if (checkedId == R.id.premium_radio) {
                textId = R.string.subscription_plan_price_premium;
            } else {
                textId = R.string.subscription_plan_price_basic;
            }
            mSubscriptionPrice.setText(textId);

        });

        mProgressBar = findViewById(R.id.progress_bar);


    }

    /**
     * True only when the stored plan name is non-empty, the plan is neither FREE nor CAMPAIGN, and
     * the status is not DISABLED; for example BASIC with DISABLED_SOON counts as purchased.
     */
    private boolean mIsPurchased;

    @Override
    public void onResume(){
        super.onResume();
        // The progress bar and the untouchable window stay in place until the sync's onSuccess
        // clears them; onFail shows a dialog instead.
        mProgressBar.setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // A new Thread is built on every resume because a Thread object cannot be started twice.
        mWaitForSetupUiThread =  new Thread(mWaitForSetupUiRunnable);
        mWaitForSetupUiThread.start();

    }
    /**
     * Starts as an unstarted thread so that onPause always has a non-null thread to interrupt.
     */
    Thread mWaitForSetupUiThread = new Thread();

    @Override
    public void onPause() {
        // 待機スレッドを中断する
        mWaitForSetupUiThread.interrupt();
        super.onPause();
    }

    /**
     * Runs on a background thread. It waits 5000 ms, loads the stored purchase state, registers
     * the listeners of a fresh Billing and connects it. UI work is posted to the main looper.
     */
    private Runnable mWaitForSetupUiRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // This fixed delay runs before any state is read; if it is interrupted, the
                // runnable returns and no Billing is created on this resume.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }

            // 保存されている購入状態を読み込む
            mPurchasedPlan = mSharedPreferences.getSubscriptionPlan();
            mPurchasedStatus = mSharedPreferences.getSubscriptionStatus();
            mPurchasedStore = mSharedPreferences.getSubscriptionStore();
            // The same purchased test is repeated in both sync callbacks and in onClick, so the
            // four copies must be kept in step.
            mIsPurchased = (!mPurchasedPlan.plan.isEmpty() &&
                    mPurchasedPlan != BillingUtil.SubscriptionPlan.CAMPAIGN &&
                    mPurchasedPlan != BillingUtil.SubscriptionPlan.FREE &&
                    mPurchasedStatus != BillingUtil.SubscriptionStatus.DISABLED);
            if(mIsPurchased){
                purchasedPlan = BillingUtil.GooglePlayBasicPlan.MONTHLY;
            }

            // Only ever set to true in this class; a status that later changes leaves it true.
            if (mPurchasedStatus == BillingUtil.SubscriptionStatus.DISABLED_SOON){
                mDisabledSoon = true;
            }

            // 課金処理初期化
            mBilling = new Billing();

            // OK and USER_CANCELED are silent; any other code posts an error dialog to the main
            // looper, and the dialog's OK closes the activity. The isFinishing check skips the
            // dialog when the activity is already closing.
            mBilling.setOnBillingResponseListener((responseCode, debugMessage) -> {
                // 成功・ユーザーキャンセル以外はエラーとして通知する
                if (responseCode != BillingClient.BillingResponseCode.OK
                        && responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                new AlertDialog.Builder(SubscriptionActivity.this, R.style.DialogTheme)
                                        .setMessage(R.string.account_failed_to_get_subscription)
                                        .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                                        .show();
                            }
                        }
                    });
                }
            });

            // Of the listener methods, only onPurchaseQuery does anything; acknowledgement, token
            // registration and purchase updates are ignored here.
            mBilling.setOnBillingListener(new Billing.BillingListener() {
                @Override
                public void onPurchaseQuery(List<ProductDetails> productDetailsList, Map<String, Boolean> purchasedMap,
                        Map<String, Billing.SkuState> skuStateMap) {
                    // If either list is null nothing is posted, so the progress bar and the touch
                    // block set in onResume stay in place.
                    if (productDetailsList != null && purchasedMap != null) {
                        mSkuStateMap = skuStateMap;
                        try {
                            // This 3000 ms sleep runs on whatever thread Billing uses for the
                            // callback, before the sync is posted to the main thread.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        // サーバーと購入状態を同期してからUiを更新する
                        new Handler(Looper.getMainLooper()).post(() -> {
                            SubscriptionSync subscriptionSync = SubscriptionSync.getInstance(SubscriptionActivity.this);
                            subscriptionSync.setOnSyncListener(new SubscriptionSync.OnSyncListener() {
                                @Override
                                public void onSuccess() {
                                    // The listener is detached first, so the shared
                                    // SubscriptionSync instance stops calling back into this
                                    // activity.
                                    subscriptionSync.setOnSyncListener(null);
                                    // The state is re-read from preferences, so the UI reflects
                                    // what is stored after the sync and not the values loaded
                                    // before it.
                                    mPurchasedPlan = mSharedPreferences.getSubscriptionPlan();
                                    mPurchasedStatus = mSharedPreferences.getSubscriptionStatus();
                                    mPurchasedStore = mSharedPreferences.getSubscriptionStore();
                                    mIsPurchased = (!mPurchasedPlan.plan.isEmpty() &&
                                            mPurchasedPlan != BillingUtil.SubscriptionPlan.FREE &&
                                            mPurchasedPlan != BillingUtil.SubscriptionPlan.CAMPAIGN &&
                                            mPurchasedStatus != BillingUtil.SubscriptionStatus.DISABLED);
                                    if (mIsPurchased) {
                                        purchasedPlan = BillingUtil.GooglePlayBasicPlan.MONTHLY;
                                    }
                                    if (mPurchasedStatus == BillingUtil.SubscriptionStatus.DISABLED_SOON) {
                                        mDisabledSoon = true;
                                    }
                                    // The UI is built before touches are re-enabled, so the user
                                    // cannot tap controls that are still in their initial state.
                                    setupUi();
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onFail() {
                                    subscriptionSync.setOnSyncListener(null);
                                    mPurchasedPlan = mSharedPreferences.getSubscriptionPlan();
                                    mPurchasedStatus = mSharedPreferences.getSubscriptionStatus();
                                    mPurchasedStore = mSharedPreferences.getSubscriptionStore();
                                    mIsPurchased = (!mPurchasedPlan.plan.isEmpty() &&
                                            mPurchasedPlan != BillingUtil.SubscriptionPlan.FREE &&
                                            mPurchasedPlan != BillingUtil.SubscriptionPlan.CAMPAIGN &&
                                            mPurchasedStatus != BillingUtil.SubscriptionStatus.DISABLED);
                                    if (mIsPurchased) {
                                        purchasedPlan = BillingUtil.GooglePlayBasicPlan.MONTHLY;
                                    }
                                    if (mPurchasedStatus == BillingUtil.SubscriptionStatus.DISABLED_SOON) {
                                        mDisabledSoon = true;
                                    }
                                    // On failure the UI is still built from the stored state; the
                                    // dialog's OK then closes the activity.
                                    setupUi();
                                    new AlertDialog.Builder(SubscriptionActivity.this, R.style.DialogTheme)
                                            .setMessage(R.string.account_failed_to_get_subscription)
                                            .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                                            .show();
                                }
                            });
                            // Starting the sync is the last step of the posted task, after the
                            // listener has been set.
                            subscriptionSync.initialSync();
                        });
                    }
                }

                @Override
                public void onPurchaseAcknowledged() {
                }

                @Override
                public void onPurchaseTokenRegisterFail() {
                }

                @Override
                public void onPurchaseTokenRegisterSuccess() {
                }

                @Override
                public void onPurchaseUpdated(List<ProductDetails> productDetailsList, Map<String, Boolean> purchasedMap,
                        Map<String, Billing.SkuState> skuStateMap) {
                }
            });
            // The connection is started on the background thread after both listeners are
            // registered, so the query result reaches onPurchaseQuery.
            mBilling.startConnection(SubscriptionActivity.this);
        }
    };
    private boolean mDisabledSoon = false;

    /**
     * Builds one of two layouts, purchased or not purchased, then applies an Apple-login override
     * on top of either and finally re-enables the three action buttons.
     */
    private void setupUi() {
                TextView selectPlanTitle = findViewById(R.id.select_plan_title);

                if (mIsPurchased) {
                    // 購入済の状態
                    selectPlanTitle.setText(R.string.subscription_plan_select_text_3);

                    String basic = getString(R.string.subscription_product_basic);
                    String premium = getString(R.string.subscription_product_premium);
                    String basicPrice = getString(R.string.subscription_plan_price_basic);
                    String premiumPrice = getString(R.string.subscription_plan_price_premium);

                    String planName = "";
                    // The current plan's radio is greyed (0xff777777) and disabled, and the other
                    // is white and enabled; a purchased plan other than BASIC or PREMIUM leaves
                    // planName empty and the radios unchanged.
                    switch (mPurchasedPlan) {
                        case BASIC:
                            planName = basic + " " + basicPrice;
                            mBasicRadioButton.setTextColor(0xff777777);
                            mPremiumRadioButton.setTextColor(0xffffffff);
                            mBasicRadioButton.setEnabled(false);
                            mPremiumRadioButton.setEnabled(true);
                            break;
                        case PREMIUM:
                            planName = premium + " " + premiumPrice;
                            mBasicRadioButton.setTextColor(0xffffffff);
                            mPremiumRadioButton.setTextColor(0xff777777);
                            mBasicRadioButton.setEnabled(true);
                            mPremiumRadioButton.setEnabled(false);
                            break;
                    }
                    // プランの選択アイテムをどちらも選択されていない状態だった場合
                    int checkedId = mPlanMonthlyRadioGroup.getCheckedRadioButtonId();
                    if (-1 == checkedId) {
                        // Basicを選択する
                        mBasicRadioButton.setChecked(true);
                        checkedId = mBasicRadioButton.getId();
                    }

                    // 選択されている項目がEnableでない場合
                    if (!findViewById(checkedId).isEnabled()) {
                        // Basicが選択されていた場合
                        if (mBasicRadioButton.getId() == checkedId) {
                            // Premiumを選択する
                            mPremiumRadioButton.setChecked(true);
                        } else {
                            // Basicを選択する
                            mBasicRadioButton.setChecked(true);
                        }
                    }

                    mPromotionText.setVisibility(View.GONE);
                    mSubscriptionStatus.setText(R.string.subscription_plan_description_text_3);
                    mSubscriptionPlan.setVisibility(View.VISIBLE);
                    mSubscriptionPlan.setText(planName);
                    mSubscriptionPlanWherePurchased.setVisibility(View.VISIBLE);

                    /*サブスクリプション購入場所*/
                    boolean isGooglePlay = (mPurchasedStore == BillingUtil.SubscriptionStore.GOOGLE_PLAY);
                    String purchasedStrFormat = getString(R.string.subscription_purchased);
                    String purchasedStore;

                    if (isGooglePlay) {
                        purchasedStore = getString(R.string.subscription_purchased_google_play);
                    } else {
                        purchasedStore = getString(R.string.subscription_purchased_app_store);
                    }
                    // The store name is inserted into the format string from resources using the
                    // default locale.
                    mSubscriptionPlanWherePurchased.setText(String.format(purchasedStrFormat, purchasedStore));

                    mPurchaseLayout.setVisibility(View.GONE);
                    mChangePlanButton.setVisibility(View.VISIBLE);
                    mCancellationButton.setVisibility(View.VISIBLE);

                    mChangePlanButton.setEnabled(true);
                    mCancellationButton.setEnabled(true);

                    // debug用
                    Purchase purchase = mBilling.getCurrentPurchase();
                    // The block runs only with a current purchase whose token is non-empty;
                    // getProducts().get(0) then needs the purchase to list at least one product.
                    if (purchase != null && !purchase.getPurchaseToken().isEmpty()) {

                        final String linePurchaseToken = "PurchaseToken: " + purchase.getPurchaseToken();
                        final String lineOrderId = "OrderId: " + purchase.getOrderId();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
                        String strPurchaseTime = sdf.format(new Date(purchase.getPurchaseTime()));
                        final String linePurchaseTime = "PurchaseTime: " + strPurchaseTime;
                        final String linePackageName = "PackageName: " + purchase.getPackageName();
                        final String lineProductId = "ProductId: " + purchase.getProducts().get(0);
                        final String lineSignature = "Signature: " + purchase.getSignature();
                        final String lineDeveloperPayload = "DeveloperPayload: " + purchase.getDeveloperPayload();

                        final String purchaseInfo = linePurchaseToken + "\n\n" +
                                lineOrderId + "\n\n" +
                                linePurchaseTime + "\n\n" +
                                linePackageName + "\n\n" +
                                lineProductId + "\n\n" +
                                lineSignature + "\n\n" +
                                lineDeveloperPayload;

                    }

                    // 請求に関する通知取得
                    String billingNotice = getBillingNotice();
                    if (!billingNotice.isEmpty()) {
                        mBillingNotice.setText(billingNotice);
                        mBillingNotice.setVisibility(View.VISIBLE);
                    } else {
                        mBillingNotice.setVisibility(View.GONE);
                    }

                } else {
                    // 購入していない場合

                    // プランリスト
                    mPromotionText.setVisibility(View.VISIBLE);
                    mPlanListView.setVisibility(View.VISIBLE);
                    // アイコンと購入するの文字
                    mPlanSelectView.setVisibility(View.VISIBLE);

                    // Campaignプランを購入しているユーザーで、ステータスがDISABLEDでなかったら（有効なプランだったら）、そのことをメッセージにする。
                    if (mPurchasedPlan == BillingUtil.SubscriptionPlan.CAMPAIGN &&
                            mPurchasedStatus != BillingUtil.SubscriptionStatus.DISABLED) {

                        // 現在時刻（秒）
                        long currentTimestamp = System.currentTimeMillis() / 1000;
                        // キャンペーンの有効期限（秒）
                        long expirationTimestamp = mSharedPreferences.getCampaignExpirationTime();
                        // A stored expiration of 0 is treated as unknown, so the text without a
                        // day count is used.
                        if (0 == expirationTimestamp) {
                            mSubscriptionStatus.setText(getString(R.string.subscription_plan_description_text_campaign_without_remaining_days));
                        } else {
                            // Whole days are truncated: 200000 s left gives 200000 / 86400 = 2
                            // days; a past expiration gives a negative number, which is shown as
                            // 0.
                            int remainingDays = (int) ((expirationTimestamp - currentTimestamp) / 60 / 60 / 24);
                            // 残り日数を明記した文章に差し替える。
                            mSubscriptionStatus.setText(getString(R.string.subscription_plan_description_text_campaign, Math.max(remainingDays, 0)));
                        }
                    } else {
                        mSubscriptionStatus.setText(R.string.subscription_plan_description_text_2);
                    }
                    mSubscriptionPlan.setVisibility(View.GONE);
                    mSubscriptionPlanWherePurchased.setVisibility(View.GONE);
                    selectPlanTitle.setText(R.string.subscription_plan_select_text_1);
                    mBasicRadioButton.setEnabled(true);
                    mPremiumRadioButton.setEnabled(true);
                    mBasicRadioButton.setTextColor(0xffffffff);
                    mPremiumRadioButton.setTextColor(0xffffffff);
                    // When nothing is purchased, both radios are enabled and Basic is pre-checked,
                    // which also sets the Basic price text through the group listener.
                    mBasicRadioButton.setChecked(true);
                    mPurchaseLayout.setVisibility(View.VISIBLE);
                    mChangePlanButton.setVisibility(View.GONE);
                    mCancellationButton.setVisibility(View.GONE);
                    mPurchaseButton.setEnabled(true);
                }

                // getLoginType must not return null, since equals is called on it; the Apple
                // override runs after either branch and hides all purchase, change and cancel
                // controls.
                String loginType = mSharedPreferences.getLoginType();
                // Appleでログインしていた場合
                if (loginType.equals("login_type_apple")) {
                    // Appleユーザに対する表示
                    mPlanSelectView.setVisibility(View.GONE);
                    mSubscriptionPrice.setVisibility(View.GONE);
                    mBillingNotice.setVisibility(View.VISIBLE);
                    mBillingNotice.setText(R.string.subscription_billing_notice_with_apple);
                    mPurchaseLayout.setVisibility(View.GONE);
                    mChangePlanButton.setVisibility(View.GONE);
                    mCancellationButton.setVisibility(View.GONE);
                }

        // The buttons are enabled even when the Apple override has hidden them.
        enableButtons();
    }


    /**
     * Undoes the disabling done at the end of onClick; dialogs call it when the user answers them.
     */
    private void enableButtons() {
        mCancellationButton.setEnabled(true);
        mPurchaseButton.setEnabled(true);
        mChangePlanButton.setEnabled(true);
    }

    /**
     * Maps the checked radio to a plan and asks Billing for its replacement mode. UPGRADE and
     * DOWNGRADE each have a notice; any other mode, or no radio checked, returns an empty string,
     * which setupUi treats as "hide the notice".
     */
    private String getBillingNotice() {
        String billingNotice = "";

        int planSelectedId = getPlanSelectedId();
        if (planSelectedId != -1) {
            // BASIC is the fallback when the checked id matches neither radio.
            BillingUtil.SubscriptionPlan selectedPlan = BillingUtil.SubscriptionPlan.BASIC;
            if (planSelectedId == R.id.basic_radio) {
                // 「Basic/月」が選択されている場合
                selectedPlan = BillingUtil.SubscriptionPlan.BASIC;
            } else if (planSelectedId == R.id.premium_radio) {
                // 「Premium/月」が選択されている場合
                selectedPlan = BillingUtil.SubscriptionPlan.PREMIUM;
            }
                    ProductDetails productDetails = mBilling.getProductDetails(selectedPlan.productId);
                    BillingUtil.ChangePlanMode changePlanMode = mBilling.getReplacementMode(productDetails);
                    switch (changePlanMode) {
                        case UPGRADE:
                            billingNotice = getString(R.string.subscription_billing_notice_upgrade);
                            break;
                        case DOWNGRADE:
                            billingNotice = getString(R.string.subscription_billing_notice_downgrade);
                            break;
                        default:
                            break;
                    }
        }
        return billingNotice;
    }

    /**
     * 選択されているRadioButtonのIDを取得する。
     *
     * @return RadioButton#getId()
     */
    private int getPlanSelectedId() {
        // Returns -1 when no radio in the group is checked; callers test for -1.
        return mPlanMonthlyRadioGroup.getCheckedRadioButtonId();
    }


    @Override
    public void onClick(View v) {

        // 選択されているアイテムを取得する
        int checkedId = getPlanSelectedId();

        // 保存されている購入状態を読み込む
        mPurchasedPlan = mSharedPreferences.getSubscriptionPlan();
        mPurchasedStatus = mSharedPreferences.getSubscriptionStatus();
        mPurchasedStore = mSharedPreferences.getSubscriptionStore();
        mIsPurchased = (!mPurchasedPlan.plan.isEmpty() &&
                mPurchasedPlan != BillingUtil.SubscriptionPlan.FREE &&
                mPurchasedPlan != BillingUtil.SubscriptionPlan.CAMPAIGN &&
                mPurchasedStatus != BillingUtil.SubscriptionStatus.DISABLED);
        if(mIsPurchased){
            purchasedPlan = BillingUtil.GooglePlayBasicPlan.MONTHLY;
        }

        if (mPurchasedStatus == BillingUtil.SubscriptionStatus.DISABLED_SOON){
            mDisabledSoon = true;
        }


        if (v == mPurchaseButton){
            // With no plan selected, a dialog is shown and the method returns early, skipping the
            // button disabling at the end.
            if(-1 == checkedId){
                new AlertDialog.Builder(SubscriptionActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.subscription_unselected_plan_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                enableButtons();
                            }
                        })
                        .show();
                return;
            }
            BillingUtil.SubscriptionPlan target = null;
            BillingUtil.GooglePlayBasicPlan period = null;
            if (checkedId == R.id.basic_radio) {
                // 「Basic/月」が選択されている場合
                target = BillingUtil.SubscriptionPlan.BASIC;
                period = BillingUtil.GooglePlayBasicPlan.MONTHLY;
            } else if (checkedId == R.id.premium_radio) {
                // 「Premium/月」が選択されている場合
                target = BillingUtil.SubscriptionPlan.PREMIUM;
                period = BillingUtil.GooglePlayBasicPlan.MONTHLY;
            }

            if (null != target){

                // A purchase flow starts only when nothing is purchased; otherwise a dialog
                // explains that a plan is already subscribed.
                if(!mIsPurchased){
                    // An active campaign needs confirmation first: startPurchase runs only on the
                    // positive button, Cancel does nothing, and dismissing the dialog in either
                    // way re-enables the buttons.
                    if(mSharedPreferences.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.CAMPAIGN && (mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED)){
                        BillingUtil.SubscriptionPlan finalTarget = target;
                        BillingUtil.GooglePlayBasicPlan finalPeriod = period;
                        new AlertDialog.Builder(SubscriptionActivity.this, R.style.DialogTheme)
                                .setMessage(R.string.dialog_message_abort_campaign)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.subscription_purchase_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mBilling.startPurchase(SubscriptionActivity.this, mBilling.getProductDetails(finalTarget.productId), finalPeriod.planId);
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        enableButtons();
                                    }
                                })
                                .show();
                    }else {
                        mBilling.startPurchase(this, mBilling.getProductDetails(target.productId), period.planId);
                        enableButtons();

                    }
                }else {
                    new AlertDialog.Builder(SubscriptionActivity.this, R.style.DialogTheme)
                            .setMessage(R.string.subscription_purchase_plan_subscribed_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    enableButtons();
                                }
                            })
                            .show();
                }


            }
            }else if (v == mChangePlanButton) {

                // The change-plan branch uses the same early return as the purchase branch when no
                // radio is checked.
                if (-1 == checkedId) {
                    new AlertDialog.Builder(SubscriptionActivity.this, R.style.DialogTheme)
                            .setMessage(R.string.subscription_unselected_plan_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    enableButtons();
                                }
                            })
                            .show();
                    return;
                }

                BillingUtil.SubscriptionPlan target = null;
                BillingUtil.GooglePlayBasicPlan period = null;
                if (checkedId == R.id.basic_radio) {
                    // 「Basic/月」が選択されている場合
                    target = BillingUtil.SubscriptionPlan.BASIC;
                    period = BillingUtil.GooglePlayBasicPlan.MONTHLY;
                } else if (checkedId == R.id.premium_radio) {
                    // 「Premium/月」が選択されている場合
                    target = BillingUtil.SubscriptionPlan.PREMIUM;
                    period = BillingUtil.GooglePlayBasicPlan.MONTHLY;
                }

            if (target != null) {
                    // 選択されたプランが現在のプランではない場合
                    if (mPurchasedPlan != target) {

                        // 選択されたプランの割当容量
                        Long quotaInGigaByte = mSharedPreferences.getQuotaMap().get(target.plan);
                        Long allowedUsedCapacityInBytes = quotaInGigaByte != null ? quotaInGigaByte * 1000L * 1000L * 1000L : null;

                        // 割当容量が取得できた場合のみ容量を確認する
                        if (allowedUsedCapacityInBytes != null) {

                            LocalFiles mLocalFiles = new LocalFiles(this);
                            Set<String> favoriteSet = Favorite.getInstance(this).getAllDocuments();


                            // お気に入りドキュメントのサイズ
                            long allDocumentSize = 0L;

                            List<FvDocumentFormat> documentList = mLocalFiles.getDocumentList();
                            for (FvDocumentFormat document : documentList) {

                                // The document id is converted to a String so it matches the keys
                                // of the favorite set.
                                String tmpDocumentId = document.getDocumentId() + "";
                                // お気に入り（サーバーに登録されている）ドキュメントの時だけサイズを加算する
                                if (favoriteSet.contains(tmpDocumentId)) {
                                    // Only favorites are summed, each with its size stored for the
                                    // server copy.
                                    allDocumentSize += mSharedPreferences.getDocumentSizeOnServer(tmpDocumentId);
                                }
                            }

                            BillingUtil.SubscriptionPlan finalTarget = target;
                            BillingUtil.GooglePlayBasicPlan finalPeriod = period;
                            // お気に入りファイルのサイズが変更後の容量を超えている場合
                            if (allDocumentSize > allowedUsedCapacityInBytes) {

                                // モーダルを表示する
                                new AlertDialog.Builder(this, R.style.DialogTheme)
                                        .setMessage(R.string.subscription_billing_alert_delete_favorite)
                                        .setPositiveButton(R.string.subscription_button_delete_and_change, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mBilling.startChangePlanPurchase(SubscriptionActivity.this, mBilling.getProductDetails(finalTarget.productId), finalPeriod.planId);
                                                enableButtons();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                enableButtons();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();

                            } else if (mSharedPreferences.getServerUsageByte() > allowedUsedCapacityInBytes) {

                                // サーバーの使用量が変更後の容量を超えてしまう場合

                                // モーダルを表示する
                                new AlertDialog.Builder(this, R.style.DialogTheme)
                                        .setMessage(R.string.subscription_billing_alert_delete_document)
                                        .setPositiveButton(R.string.subscription_button_delete_and_change, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mBilling.startChangePlanPurchase(SubscriptionActivity.this, mBilling.getProductDetails(finalTarget.productId), finalPeriod.planId);
                                                enableButtons();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                enableButtons();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();

                            } else {

                                // When both checks pass, the change starts at once without a
                                // dialog.
                                mBilling.startChangePlanPurchase(this, mBilling.getProductDetails(target.productId), period.planId);

                            }
                        }else {
                            mBilling.startChangePlanPurchase(this, mBilling.getProductDetails(target.productId), period.planId);
                        }
                    } else {

                        new AlertDialog.Builder(SubscriptionActivity.this, R.style.DialogTheme)
                                .setMessage(R.string.subscription_change_plan_subscribed_message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        enableButtons();
                                    }
                                })
                                .show();
                    }

                }


            } else if (v == mCancellationButton) {

                // Cancellation only opens the subscription page through Billing; it does not
                // disable the buttons.
                mBilling.startSubscriptionPage(SubscriptionActivity.this);
            }
        // Purchase and change-plan clicks disable all three buttons, unless an early return ran.
        // Because show() returns at once, this runs before the user answers any dialog, and the
        // dialog's buttons re-enable them later.
        if (v == mPurchaseButton || v == mChangePlanButton) {
            mPurchaseButton.setEnabled(false);
            mChangePlanButton.setEnabled(false);
            mCancellationButton.setEnabled(false);
        } else if (v == mWebConsoleButton) {
            // The web console opens in an external viewer through ACTION_VIEW.
            Uri uri = Uri.parse("https://console.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        }



    @Override
    protected void onDestroy() {
        // Ends the connection of the current Billing, which is the one created on the latest
        // resume if the runnable got that far.
        if (null != mBilling) {
            mBilling.endConnection();
        }
        super.onDestroy();
    }
}
