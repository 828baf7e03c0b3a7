/*
 * Reads the user's subscription state from the document server and stores plan, status, store and
 * per-plan quotas in MySharedPreferences. It also reacts to two plan changes: it announces an
 * ending campaign, and when a free user moves to a paid plan it merges locally modified
 * handwriting documents. initialSync either acknowledges a pending purchase token or requests the
 * subscribed plan. A plan result then requests the plan list, and only after the quota is saved is
 * the registered OnSyncListener told of success. One static instance shares the current activity
 * and preferences, which getInstance sets, so getInstance must be called before any other method.
 */
package com.epson.pocketdocument.documentserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.epson.flipview.FvDocumentFormat;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.SubscriptionActivity;
import com.epson.pocketdocument.activities.campaign.CampaignInformActivity;
import com.epson.pocketdocument.billing.BillingUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionSync {
    /**
     * Created lazily by getInstance; the activity and preferences beside it are static too, so
     * every caller shares whichever activity called getInstance last.
     */
    private static SubscriptionSync sDocumentSync;
    private static Activity sActivity;
    private static MySharedPreferences sSharedPreference;
    /**
     * Non-null while the merge dialog is showing, so repeated plan results don't stack a second
     * dialog; the dismiss listener sets it back to null.
     */
    private AlertDialog mMergeHandwriteDialog = null;

    /**
     * Handles the subscribed-plan reply; it reads the previously stored plan and status before
     * overwriting them, and that order is what makes the campaign-expiry check below possible.
     */
    private final DocumentServerConnection.OnSubscriptionListener mOnSubscriptionListener =
            new DocumentServerConnection.OnSubscriptionListener() {
                @Override
                public void onSuccess(
                        BillingUtil.SubscriptionPlan newPlan,
                        BillingUtil.SubscriptionStatus newStatus,
                        BillingUtil.SubscriptionStore newStore) {
                    // Show Campaign expiration Dialog even if the expiration of campaign
                    // is detected in this method.
                    if (sSharedPreference.getAccountSettingsDone()) {
                        BillingUtil.SubscriptionPlan oldPlan = sSharedPreference.getSubscriptionPlan();
                        BillingUtil.SubscriptionStatus oldStatus = sSharedPreference.getSubscriptionStatus();
                        // Fires only on the transition: old plan CAMPAIGN and not yet disabled,
                        // new plan FREE or new status DISABLED. For example, old CAMPAIGN not
                        // disabled and new FREE launches the inform screen; once the stored status
                        // is DISABLED, later replies skip it.
                        if (oldPlan == BillingUtil.SubscriptionPlan.CAMPAIGN &&
                                oldStatus != BillingUtil.SubscriptionStatus.DISABLED &&
                                (newPlan == BillingUtil.SubscriptionPlan.FREE || newStatus == BillingUtil.SubscriptionStatus.DISABLED)) {
                            // Show Campaign Inform Dialog
                            final Intent intent = new Intent(sActivity, CampaignInformActivity.class);
                            intent.putExtra(CampaignInformActivity.INTENT_KEY_LAUNCH_MODE, CampaignInformActivity.LaunchMode.LAUNCH_INFORM);
                            sActivity.startActivityForResult(intent, 0);
                            sSharedPreference.setAskShowingCampaignExpirationDialogAgain(true);
                            // A background thread waits 100 ms and then posts the inhibit call to
                            // the UI thread, so it runs after the inform activity has been
                            // started; an interrupt is rethrown on that thread as a
                            // RuntimeException.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(100);
                                        sActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity.inhibitShowingCampaignExpirationDialog();
                                            }
                                        });

                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }).start();
                        }
                    }

                    // Saved only after the comparison above; from here getSubscriptionPlan returns
                    // the new plan, which the plan-list listener relies on to pick the quota.
                    sSharedPreference.setSubscriptionPlanStatusStore(newPlan,newStatus,newStore);


                    // If the plan changed from [Free] to a paid plan, handwriting merge is required
                    if (sSharedPreference.getFreeToPaymentMergeOnGoing()
                        && newPlan != BillingUtil.SubscriptionPlan.FREE) {
                        // The list is read once here and captured by the OK handler, so the merge
                        // works on this snapshot even if files change while the dialog is open.
                        LocalFiles localFiles = new LocalFiles(sActivity);
                        List<FvDocumentFormat> modifiedDocuments = localFiles.getLocallyModifiedDocumentList();
                        if (modifiedDocuments.isEmpty()) {
                            // With nothing to merge the flag is cleared at once, so later plan
                            // replies skip this block entirely.
                            sSharedPreference.setFreeToPaymentMergeOnGoing(false);
                        } else {
                            if (mMergeHandwriteDialog == null) {
                                mMergeHandwriteDialog = new AlertDialog.Builder(sActivity, R.style.DialogTheme)
                                        .setMessage(R.string.subscription_merge_handwrite_when_plan_changed_message)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The merge continues asynchronously in the
                                                        // document-list callback; when the current activity
                                                        // is SubscriptionActivity it is finished right after
                                                        // the merge is started.
                                                        startFreeToPaymentHandwriteMerge(modifiedDocuments);
                                                        if (sActivity instanceof SubscriptionActivity) {
                                                            sActivity.finish();
                                                        }
                                                    }
                                                })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                mMergeHandwriteDialog = null;
                                            }
                                        })
                                        .show();
                            }
                        }
                    }

                    // The plan list is requested on every successful reply, whether or not a merge
                    // began, so OnSyncListener.onSuccess is reported only after the quota has been
                    // updated.
                    DocumentServerConnection connection = new DocumentServerConnection();
                    connection.setOnPlanListListener(mOnPlanListListener);
                    connection.requestPlanList(sSharedPreference.getAccessToken());
                }

                @Override
                public void onFail(DocumentServerConnection.Error error) {
                    // Every error is treated alike and reported as a plain onFail.
                    switch (error) {
                        default:
                            if (mOnSyncListener != null) {
                                mOnSyncListener.onFail();
                            }
                    }
                }
            };
    /**
     * Turns the server's plan list into a map from plan name to quota and picks the quota for the
     * stored plan.
     */
    private final DocumentServerConnection.OnPlanListReceiveListener mOnPlanListListener =
            new DocumentServerConnection.OnPlanListReceiveListener() {
                @Override
                public void onSuccess(JSONArray plans) {
                    BillingUtil.SubscriptionPlan plan = sSharedPreference.getSubscriptionPlan();
                    long serverQuota = sSharedPreference.getServerQuota();
                    Map<String, Long> planMap = new HashMap<String, Long>();
                    // An entry that isn't an object or lacks "plan" or "quota" throws
                    // JSONException and is skipped; the remaining entries are still read.
                    for (int index = 0; index < plans.length(); index++) {
                        JSONObject iObj;
                        try {
                            iObj = plans.getJSONObject(index);
                            String keyPlan = iObj.getString("plan");
                            long quota = iObj.getLong("quota");
                            planMap.put(keyPlan, quota);
                            if (keyPlan.equals(plan.plan)) {
                                // serverQuota starts from the stored value, so if no entry matches
                                // the current plan the previous quota is kept.
                                serverQuota = quota;
                            }
                        } catch (JSONException ignored) {
                        }
                    }

                    // A disabled subscription gets the "free" quota, otherwise the matched quota,
                    // and the result is never below 1. For example, a matched quota of 0 is stored
                    // as 1, and a disabled status with free quota 500 stores 500.
                    serverQuota = Math.max(1L, sSharedPreference.getSubscriptionStatus() == BillingUtil.SubscriptionStatus.DISABLED ? planMap.get("free") : serverQuota);
                    sSharedPreference.setQuotaMap(planMap);
                    sSharedPreference.setServerQuota(serverQuota);

                    if (mOnSyncListener != null) {
                        mOnSyncListener.onSuccess();
                    }
                }

                @Override
                public void onFail(DocumentServerConnection.Error error) {
                    switch (error) {
                        default:
                            if (mOnSyncListener != null) {
                                mOnSyncListener.onFail();
                            }
                    }
                }
            };

    /**
     * A received campaign list is simply stored; failures are ignored.
     */
    DocumentServerConnection.OnCampaignListReceiveListener mOnCampaignListReceiveListener =
            new DocumentServerConnection.OnCampaignListReceiveListener() {
                @Override
                public void onSuccess(List<DocumentServerConnection.CampaignInfo> campaignList) {
                    sSharedPreference.setCampaignInfos(campaignList);
                }

                @Override
                public void onFail(DocumentServerConnection.Error error) {
                    switch (error) {
                        default:
                            //noop
                    }
                }
            };

    /**
     * Only one listener is held; setOnSyncListener replaces it, and null disables the callbacks.
     */
    private OnSyncListener mOnSyncListener = null;

    private SubscriptionSync() {
    }

    /**
     * Synchronized so concurrent callers get one instance. When a different activity is passed,
     * the preferences are rebuilt for it and all later dialogs and launches target that activity.
     */
    public static synchronized SubscriptionSync getInstance(Activity activity) {
        if (sDocumentSync == null) {
            sDocumentSync = new SubscriptionSync();
        }

        if (sActivity != activity) {
            sActivity = activity;
            sSharedPreference = new MySharedPreferences(activity);
        }
        return sDocumentSync;
    }

    public void initialSync() {
        DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        // A non-empty token means a purchase the server hasn't acknowledged yet; in that branch
        // neither the subscribed plan nor the campaign list is requested here.
        final String unsentPurchaseToken = sSharedPreference.getUnsentPurchaseToken();

        if (!unsentPurchaseToken.isEmpty()) {
            documentServerConnection.setOnPurchaseAcknowledgeListener(new DocumentServerConnection.OnPurchaseAcknowledgeListener() {
                @Override
                public void onSuccess() {
                    final DocumentServerConnection documentServerConnection = new DocumentServerConnection();
                    // Tells the server about the completed purchase using the current access
                    // token.
                    documentServerConnection.requestPurchasedPush(sSharedPreference.getAccessToken());

                    // Clear server near-full and full notice flags
                    sSharedPreference.setServerNearFullNoticed(false);
                    sSharedPreference.setServerFullNoticed(false);

                    // Re-requests the subscription plan after 3 seconds; this thread is never started
                    Thread purchasedPushThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            documentServerConnection.setOnSubscriptionListener(mOnSubscriptionListener);
                            documentServerConnection.requestSubscribedPlan(sSharedPreference.getAccessToken());
                        }
                    });
                    // The token is cleared only after a successful acknowledgement, so after a
                    // failure the next initialSync tries the acknowledgement again.
                    sSharedPreference.setUnsentPurchaseToken("");
                }

                @Override
                public void onFail(DocumentServerConnection.Error error) {
                    switch (error) {
                        // With an expired token the document sync runs when the current activity
                        // is MainActivity; the unsent token is kept for a later retry.
                        case ERROR_TOKEN_EXPIRED:
                            if (sActivity instanceof MainActivity) {
                                DocumentSync.getInstance((MainActivity) sActivity).sync();
                            }
                            break;
                        default:
                            // The dialog is built through a main-looper Handler so it is created
                            // on the UI thread whatever thread delivered the failure; OK finishes
                            // the activity.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(sActivity, R.style.DialogTheme)
                                            .setMessage(R.string.subscription_failed_to_register_purchase_token_message)
                                            .setPositiveButton(R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            sActivity.finish();
                                                        }
                                                    })
                                            .show();
                                }
                            });
                            break;
                    }
                }
            });
            documentServerConnection.requestPurchaseAcknowledge(sSharedPreference.getAccessToken(), unsentPurchaseToken);
        } else {
            documentServerConnection.setOnSubscriptionListener(mOnSubscriptionListener);
            documentServerConnection.requestSubscribedPlan(sSharedPreference.getAccessToken());

            // Campaign information is refreshed only on this branch, alongside the plan request.
            requestCampaignList();

        }
    }

    /**
     * Fetches the server's document list, records usage, sizes and timestamps, then copies or
     * holds the modified local documents and queues the copies for upload.
     */
    private void startFreeToPaymentHandwriteMerge(List<FvDocumentFormat> modifiedDocuments) {
        // get server information, decide which documents are to be copied and which are to be deleted
        DocumentServerConnection dsc = new DocumentServerConnection();
        dsc.setOnDocumentListReceiveListener(new DocumentServerConnection.OnDocumentListReceiveListener() {
            @Override
            public void onDocumentListReceiveSuccess(List<DocumentServerConnection.DocumentIdSizeDate> documents) {
                Map<String, Long> documentSizeMap = new HashMap<String, Long>();
                Map<String, String> timeStampMap = new HashMap<String, String>();
                Set<String> documentIdOnServerSet = new HashSet<String>();
                // Usage is the sum of all server document sizes; for example, two documents of 100
                // and 250 bytes give 350.
                long usage = 0;
                // calc current server usage
                for (DocumentServerConnection.DocumentIdSizeDate record : documents) {
                    usage += record.size;
                    documentIdOnServerSet.add(record.id);
                    documentSizeMap.put(record.id, record.size);
                    timeStampMap.put(record.id, record.date);
                }
                // record current server usage
                sSharedPreference.setServerUsageByte(usage);
                sSharedPreference.setServerTimeStampMap(timeStampMap);
                sSharedPreference.setDocumentSizeOnServer(documentSizeMap);

                LocalFiles localFiles = new LocalFiles(sActivity);
                // Split modified documents into thumbnail-mode ones and copy candidates
                List<FvDocumentFormat> duplicateCandidates = new LinkedList<FvDocumentFormat>();
                List<FvDocumentFormat> thumbnailModes = new LinkedList<FvDocumentFormat>();
                for (FvDocumentFormat modifiedDocument : modifiedDocuments) {
                    // Thumbnail-mode documents are passed to holdThumbnailModeDocuments, while all
                    // others are copied against the set of ids already on the server.
                    if (modifiedDocument.isInThumbnailMode()) {
                        thumbnailModes.add(modifiedDocument);
                    } else {
                        duplicateCandidates.add(modifiedDocument);
                    }
                }
                List<FvDocumentFormat> createdDocuments = localFiles.copyDuplicatedDocuments(documentIdOnServerSet, duplicateCandidates);
                localFiles.holdThumbnailModeDocuments(thumbnailModes);

                // delete the original modified documents
                for (FvDocumentFormat modifiedDocument : modifiedDocuments) {
                    LocalFiles.deleteFile(modifiedDocument.getDocumentDirPath());
                }

                // Send copied documents to server
                List<String> requestedSendIds = new LinkedList<String>();
                for (FvDocumentFormat createdDocument : createdDocuments) {
                    // Ids are stored as strings, built by concatenating the numeric document id
                    // onto an empty string.
                    requestedSendIds.add("" + createdDocument.getDocumentId());
                }
                // The ids are recorded as pending before sending starts, so they stay listed for
                // upload even if sending fails.
                sSharedPreference.addToBeSentToServerIds(requestedSendIds);

                DocumentSync.sendDocumentsStatic(createdDocuments);

                // flag off
                sSharedPreference.setFreeToPaymentMergeOnGoing(false);
            }

            @Override
            public void onDocumentListReceiveFail(DocumentServerConnection.Error error) {
                // Only a message is shown; nothing local has been copied or deleted at this point.
                new AlertDialog.Builder(sActivity, R.style.DialogTheme)
                        .setMessage(R.string.subscription_merge_handwrite_when_plan_changed_message_error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        dsc.requestDocumentList(sSharedPreference.getAccessToken());
    }

    /**
     * Public so callers can refresh campaign data on their own; the result goes only to
     * preferences.
     */
    public void requestCampaignList() {
        DocumentServerConnection dsc = new DocumentServerConnection();
        dsc.setOnCampaignListListener(mOnCampaignListReceiveListener);
        dsc.requestCampaignList();
    }

    /**
     * Reports the end of the plan and plan-list sequence started by initialSync.
     */
    public interface OnSyncListener {
        void onSuccess();

        void onFail();
    }

    public void setOnSyncListener(OnSyncListener listener) {
        mOnSyncListener = listener;
    }

}
