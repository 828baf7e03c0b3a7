/*
 * Receives Firebase data messages and turns them into document sync actions and print progress
 * notices, which are routed through the MainActivity registered by setMainActivity. Each data
 * value is parsed as JSON and dispatched on its operation field. Start, Progress, Cancel and End
 * update per-document counters and call DocumentSync; Update triggers a full sync, a
 * whole-document download or a partial download; Purchased resyncs subscriptions. The counters and
 * last-message fields are static, are shared with the helper methods below, and are guarded by
 * sStartEndCheckLock. A new push token is saved and then registered with the document server.
 */
package com.epson.pocketdocument.documentserver;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase のメッセージを受信して処理する
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /** オペレーションを表すキー */
    public static final String KEY_OPERATION = "operation";
    /** デバイスIDを表すキー */
    public static final String KEY_DEVICE_ID = "device_id";
    /** ドキュメントIDを表すキー */
    public static final String KEY_DOCUMENT_ID = "document_id";
    /** 全体更新かそうでないかを表すキー */
    public static final String KEY_UPDATE_WHOLE = "update_whole";
    /** 部分更新の対象ファイルのリストのキー */
    public static final String KEY_UPDATE_FILES = "update_files";
    /**
     * 更新のオペレーションである
     */
    public static final String OPERATION_UPDATE = "Update";
    /**
     * 購入のオペレーションである
     */
    public static final String OPERATION_PURCHASED = "Purchased";
    /**
     * These extra keys are read from print messages; if a key is missing, its field keeps its
     * default of an empty string or 0.
     */
    private static final String KEY_CURRENT_DOCUMENT = "current_document";
    private static final String KEY_PRINTED_PDF_PAGE_INDEX = "printed_pdf_page_index";
    private static final String KEY_REMAINING_JOBS_ON_UPLOADER = "remaining_jobs_on_uploader";
    private static final String OPERATION_START = "Start";
    private static final String OPERATION_PROGRESS = "Progress";
    private static final String OPERATION_CANCEL = "Cancel";
    private static final String OPERATION_END = "End";
    /**
     * Holds, per document, the count of Starts not yet matched by a Cancel or End; a document
     * absent from both maps is balanced.
     */
    private static final HashMap<String, Integer> sStartEndCheckerPositive = new HashMap<>();
    /**
     * Holds, per document, the count of Cancels or Ends that arrived before their Start, so that a
     * late Start cancels one of them instead of reporting a new print start.
     */
    private static final HashMap<String, Integer> sStartEndCheckerNegative = new HashMap<>();
    private static MainActivity sMainActivity;

    /** PC Driver Startの数 */
    private static int sStartCount = 0;

    private static final Object sStartEndCheckLock = new Object();

    /**
     * These fields record the last accepted message and are used only to drop a Start that repeats
     * the previous one; the page index is stored but never compared.
     */
    private static String sLastOperation = "";
    private static String sLastCurrentDocument = "";
    private static int sLastPrintedPdfPageIndex = 0;
    private static int sLastRemainingJobsOnUploader = 0;
    private static final Object sLastReceivedDataLock = new Object();

    /**
     * MainActivity がそのとき存在するときはそれを設定
     * @param activity  存在すれば MainActivity、存在しなければ null
     */
    static public void setMainActivity( MainActivity activity) {
        sMainActivity = activity;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is handled, and a message with no data entries is ignored.
        if (remoteMessage.getData().size() > 0) {
            handleNow(remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(String token) {
        final MySharedPreferences sharedPreferences = new MySharedPreferences(this);
        // アカウント設定が完了していないとき
        if (!sharedPreferences.getAccountSettingsDone()) {
            // The token is not saved in this case, so nothing is registered for it here.
            return;
        }

        final DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        // The token is saved before registration, so it is kept even if the server call fails.
        sharedPreferences.setDeviceToken(token);

        // デバイスIDをサーバーに登録
        final Handler UiHandler = new Handler(Looper.getMainLooper());
        // The listener and the registration request are both set up on the main thread.
        UiHandler.post(new Runnable() {
            @Override
            public void run() {
                documentServerConnection.setOnDeviceIdRegisterListener(new DocumentServerConnection.OnDeviceIdRegisterListener() {
                    @Override
                    public void onDeviceIdRegisterSuccess() {
                        // 正しく登録できたので何もすることなし
                    }

                    @Override
                    public void onDeviceIdRegisterFail(DocumentServerConnection.Error error) {
                        // A failed registration sets the renewed flag in preferences; a successful
                        // one leaves the flag untouched.
                        sharedPreferences.setDeviceTokenRenewed(true);
                    }
                });
                documentServerConnection.registerDeviceId(sharedPreferences.getAccessToken(), sharedPreferences.getUserId(),
                        sharedPreferences.getDeviceId(), token);
            }
        });
    }

    /**
     * Handling of the whole batch ends, not just the current value, when JSON parsing fails, a
     * duplicate Start is seen, or an Update came from this device. A finishing activity skips only
     * the current value.
     */
    private void handleNow(Map<String, String> data) {
        // メインアクティビティがないとき、ドキュメントのマージ中のときは何もしない
        if (sMainActivity == null) {
            return;
        }
        // While documents are being merged, every incoming message is dropped rather than queued.
        if (sMainActivity.getSharedPreferences().getMergeDocumentsOnGoing()) {
            return;
        }

        for (String value : data.values()) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(value);
            } catch (JSONException exception) {
                exception.printStackTrace();
                // 現時点では何もしない
                return;
            }
            // Each field is read in its own try block, so a missing field falls back to its
            // default without dropping the message.
            String operation = "";
            String currentDocument = "";
            int printedPdfPageIndex = 0;
            int remainingJobsOnUploader = 0;
            try {
                operation = jsonObject.getString(KEY_OPERATION);
            } catch (JSONException e) {
                // ignore
            }
            try {
                currentDocument = jsonObject.getString(KEY_CURRENT_DOCUMENT);
            } catch (JSONException e) {
                // ignore
            }
            try {
                printedPdfPageIndex = jsonObject.getInt(KEY_PRINTED_PDF_PAGE_INDEX);
            } catch (JSONException e) {
                // ignore
            }
            try {
                remainingJobsOnUploader = jsonObject.getInt(KEY_REMAINING_JOBS_ON_UPLOADER);
            } catch (JSONException e) {
                // ignore
            }

            // 同じStartを重複して受け取った場合は除外する
            synchronized (sStartEndCheckLock) {
                // Example: a Start for document a with 2 remaining jobs, followed by the same
                // Start again, has the second one dropped even if its page index changed. Any
                // other operation received in between resets the comparison.
                if (sLastOperation.equals(OPERATION_START) &&
                    operation.equals(OPERATION_START) &&
                    currentDocument.equals(sLastCurrentDocument) &&
                    // printedPdfPageIndexはチェックに使用しない
                    remainingJobsOnUploader == sLastRemainingJobsOnUploader) {
                    return;
                }
                // The last-message fields are updated before the MainActivity check below, so a
                // message skipped there still counts for duplicate detection.
                sLastOperation = operation;
                sLastCurrentDocument = currentDocument;
                sLastPrintedPdfPageIndex = printedPdfPageIndex;
                sLastRemainingJobsOnUploader = remainingJobsOnUploader;
            }

            // MainActivity がないか破棄される途中のとき
            if (sMainActivity == null || sMainActivity.isFinishing()) {
                continue;
            }

            // Start と Cancel/End の対応を数えながら PC ドライバー印刷の状態を通知する
            if (operation.equals(OPERATION_START)) {
                synchronized (sStartEndCheckLock) {
                    ++sStartCount;
                    // A repeat Start for a document that already has an outstanding Start raises
                    // its count and notifies DocumentSync again.
                    if (sStartEndCheckerPositive.containsKey(currentDocument)) {
                        sStartEndCheckerPositive.put(currentDocument, sStartEndCheckerPositive.get(currentDocument) + 1);
                        DocumentSync.getInstance(sMainActivity).startPcDriverPrint(currentDocument, remainingJobsOnUploader);
                    } else {
                        // When a Start arrives after its Cancel or End, one early count is
                        // consumed and no print start is reported. For example, End then Start for
                        // document a leaves a in neither map.
                        if (sStartEndCheckerNegative.containsKey(currentDocument)) {
                            // 現在の数を -1 する
                            if (sStartEndCheckerNegative.get(currentDocument) <= 1) {
                                sStartEndCheckerNegative.remove(currentDocument);
                            } else {
                                sStartEndCheckerNegative.put(currentDocument, sStartEndCheckerNegative.get(currentDocument) - 1);
                            }
                        } else {
                            sStartEndCheckerPositive.put(currentDocument, 1);
                            DocumentSync.getInstance(sMainActivity).startPcDriverPrint(currentDocument, remainingJobsOnUploader);
                        }
                    }
                }
            } else if (operation.equals(OPERATION_PROGRESS)) {
                synchronized (sStartEndCheckLock) {
                    // Progress is reported only while a Start for that document is outstanding;
                    // progress for any other document is dropped.
                    if (sStartEndCheckerPositive.containsKey(currentDocument)) {
                        DocumentSync.getInstance(sMainActivity).progressPcDriverPrint(currentDocument, printedPdfPageIndex, remainingJobsOnUploader);
                    }
                }
            } else if (operation.equals(OPERATION_CANCEL)) {
                synchronized (sStartEndCheckLock) {
                    // A Cancel lowers sStartCount and, if no Start is outstanding for the
                    // document, records an early count instead.
                    --sStartCount;
                    // 対応する Start がすでに受け取り済みか？
                    if (sStartEndCheckerPositive.containsKey(currentDocument)) {
                        if (sStartEndCheckerPositive.get(currentDocument) <= 1) {
                            sStartEndCheckerPositive.remove(currentDocument);
                        } else {
                            sStartEndCheckerPositive.put(currentDocument, sStartEndCheckerPositive.get(currentDocument) - 1);
                        }
                    } else {
                        // sStartEndCheckerNegative を +1 する
                        if (sStartEndCheckerNegative.containsKey(currentDocument)) {
                            sStartEndCheckerNegative.put(currentDocument, sStartEndCheckerNegative.get(currentDocument) + 1);
                        } else {
                            sStartEndCheckerNegative.put(currentDocument, 1);
                        }
                    }
                }
                // cancelPcDriverPrint runs outside the lock and for every Cancel, whether or not a
                // Start was seen.
                DocumentSync.getInstance(sMainActivity).cancelPcDriverPrint();
            } else if (operation.equals(OPERATION_END)) {
                // An End is reported to DocumentSync before the counters change, and regardless of
                // whether a Start was seen.
                DocumentSync.getInstance(sMainActivity).endPcDriverPrint(currentDocument, remainingJobsOnUploader);
                synchronized (sStartEndCheckLock) {
                    if (sStartEndCheckerPositive.containsKey(currentDocument)) {
                        if (sStartEndCheckerPositive.get(currentDocument) <= 1) {
                            sStartEndCheckerPositive.remove(currentDocument);
                        } else {
                            sStartEndCheckerPositive.put(currentDocument, sStartEndCheckerPositive.get(currentDocument) - 1);
                        }
                    } else if (sStartEndCheckerNegative.containsKey(currentDocument)) {
                        // sStartEndCheckerNegative を +1 する
                        sStartEndCheckerNegative.put(currentDocument, sStartEndCheckerNegative.get(currentDocument) + 1);
                    } else {
                        sStartEndCheckerNegative.put(currentDocument, 1);
                    }
                }
            } else if (operation.equals(OPERATION_UPDATE)) {
                // 自身のデバイスからの更新通知は無視する
                try {
                    // A message from this device ends handling of the whole batch; if device_id is
                    // missing, the exception is ignored and the update proceeds.
                    if (sMainActivity != null && jsonObject.getString(KEY_DEVICE_ID).equals(sMainActivity.getSharedPreferences().getDeviceId())) {
                        return;
                    }
                } catch (JSONException exception) {
                    // ignore
                }
                String documentId = "";
                boolean updateWhole = false;
                JSONArray updateFiles = new JSONArray();
                try {
                    documentId = jsonObject.getString(KEY_DOCUMENT_ID);
                } catch (JSONException e) {
                    // ignore
                }
                try {
                    updateWhole = jsonObject.getBoolean(KEY_UPDATE_WHOLE);
                } catch (JSONException e) {
                    // ignore
                }
                try {
                    updateFiles = jsonObject.getJSONArray(KEY_UPDATE_FILES);
                } catch (JSONException e) {
                    // ignore
                }
                // ドキュメントIDがないときは全体を同期する
                if (documentId.isEmpty()) {
                    DocumentSync.getInstance(sMainActivity).sync();
                    // ドキュメント全体をダウンロードする
                } else if (updateWhole) {
                    // updateWhole is consulted only when a document id is present.
                    List<Pair<String, String>> list = new LinkedList<>();
                    // The whole document is downloaded; a null server time stamp stores none.
                    list.add(new Pair<>(documentId, null));
                    DocumentSync.getInstance(sMainActivity).queueDownloadList(list);
                    // 部分的に更新
                } else {
                    // Empty file names are skipped and duplicates collapse in the set; an entry
                    // that cannot be read is logged and skipped.
                    Set<String> updatedSet = new HashSet<>();
                    for (int i = 0; i < updateFiles.length(); i++) {
                        try {
                            String filename = updateFiles.get(i).toString();
                            if (!filename.isEmpty()) {
                                updatedSet.add(filename);
                            }
                        } catch (JSONException e) {
                            // ないので無視
                            e.printStackTrace();
                        }
                    }
                    // 更新されたファイルのみ取得する
                    DocumentSync.getInstance(sMainActivity).requestPartialDocument(documentId, updatedSet);
                }
            } else if (operation.equals(OPERATION_PURCHASED)) {
                // A purchase notice triggers a subscription sync; any operation not matched above
                // is ignored.
                SubscriptionSync.getInstance(sMainActivity).initialSync();
            }
        }
    }


    /**
     * すべてのポケットドキュメント アップローダープリントが終了しているとき、実行
     */
    public static void doIfAllPcDriverProgressDone(Runnable runnable) {
        // The runnable runs synchronously while the lock is held, so the counters cannot change
        // during it; it runs only if both maps are empty.
        synchronized (sStartEndCheckLock) {
            if (sStartEndCheckerPositive.isEmpty() && sStartEndCheckerNegative.isEmpty()) {
                runnable.run();
            }
        }
    }

    /**
     * ポケットドキュメント アップローダープリントが始まって、まだ終了していないとき、実行
     */
    public static void doIfAllPcDriverProgressNotDone(Runnable runnable) {
        // The runnable runs when either map has an entry, meaning a Start is still outstanding or
        // an early Cancel or End is still waiting for its Start.
        synchronized (sStartEndCheckLock) {
            if (!sStartEndCheckerPositive.isEmpty() || !sStartEndCheckerNegative.isEmpty()) {
                runnable.run();
            }
        }
    }

    /**
     * PC ドライバー印刷の Start の数を取得する
     */
    public static int getPcDriverStartCount() {
        // The count can be negative when more Cancels than Starts have been counted.
        synchronized (sStartEndCheckLock) {
            return sStartCount;
        }
    }

    /**
     * Only the counter is reset; the per-document maps and the last-message fields keep their
     * state.
     */
    public static void resetPcDriverStartCount() {
        synchronized (sStartEndCheckLock) {
            sStartCount = 0;
        }
    }

    public static void resetStartEndCheck() {
        synchronized (sStartEndCheckLock) {
            // Clearing both maps lets doIfAllPcDriverProgressDone run its runnable on the next
            // call; sStartCount and the last-message fields are left unchanged.
            sStartEndCheckerPositive.clear();
            sStartEndCheckerNegative.clear();
        }
    }


}
