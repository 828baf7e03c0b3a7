/*
 * Keeps document folders and favorites in step with the document server through a singleton bound
 * to the current MainActivity. Uploads, updates and deletes are queues: a start method pops one
 * entry, a connection listener finishes it and calls the start method again, and the ids are
 * mirrored in shared preferences so sync() can rebuild the queues. Downloads are queued by server
 * id and timestamp and drained by one background thread that unpacks each pack into the documents
 * folder. A sync checks the user, flushes the pending queues, fetches the server list, prunes
 * local documents, queues downloads and may ask to free server space.
 */
package com.epson.pocketdocument.documentserver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.FvScene;
import com.epson.pocketdocument.Favorite;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.SubscriptionActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.documentserver.DocumentServerConnection.DocumentIdSizeDate;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.scenes.DocumentListScene;
import com.epson.pocketdocument.scenes.DocumentViewScene;
import com.epson.pocketdocument.scenes.FavoriteScene;
import com.epson.pocketdocument.scenes.PinnedDocumentViewScene;
import com.epson.pocketdocument.scenes.PrintMultipleScene;
import com.epson.pocketdocument.scenes.PrintSingleScene;
import com.epson.pocketdocument.scenes.SettingsScene;
import com.epson.pocketdocument.widgets.MyFloatingWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class DocumentSync {
    /**
     * Folder under the tmp path that holds the finished pack file of each upload or update, named
     * by document id; the send and update listeners delete that file as soon as the server
     * answers, whether it succeeded or failed.
     */
    private static final String TMP_DIR_NAME = "toBeSentDocumentTmp";
    /**
     * Scratch folder under the tmp path where a document is copied before packing; uploads and
     * updates share it, which is why mFileOperationForSendSemaphore lets only one of them work in
     * it at a time.
     */
    private static final String WORK_DIR_NAME = "toBeSentDocumentWork";
    /**
     * Byte limit of 1,000,000: a partial update pack below it is sent as is, a larger one is
     * replaced by a full pack, and the update listener names the changed paths in its push only
     * for updates below it.
     */
    private static final long DOCUMENT_SERVER_MAX_UPDATE_SIZE = 1000000;
    private static final long DOCUMENT_SERVER_MAX_PARTIAL_DOWNLOAD_SIZE = 1000000;
    /**
     * When the room left on the server (quota minus usage) drops below 200,000,000 bytes,
     * autoDeleteServerDocuments shows the near-full alert, but only while the stored near-full
     * noticed flag is still false.
     */
    private static final long DOCUMENT_SERVER_AUTO_DELETE_ALERT_THRESHOLD = 200000000;
    private static final long DOCUMENT_SERVER_AUTO_DELETE_ALERT_THRESHOLD_FOR_DEBUG = 20000000;
    /**
     * How long, 60 s, the push timeout thread waits for the next PC driver message before it hides
     * the progress and reports an incomplete push.
     */
    private static final long PROGRESS_TIMEOUT = 60 * 1000;
    /**
     * Minimum time, 2 s, that the global progress stays on screen, measured by the queue helper
     * thread in queueDownloadList from mSyncStartTime.
     */
    private static final long PROGRESS_MIN_KEEP_TIME = 2000;
    /**
     * Static state shared by every method and listener: getInstance creates the instance once and
     * replaces the activity, preferences and floating widget whenever a different MainActivity
     * asks for it.
     */
    private static DocumentSync sDocumentSync = null;
    private static MainActivity sMainActivity = null;
    private static MySharedPreferences sSharedPreference = null;
    private static MyFloatingWidget sMyFloatingWidget = null;
    /**
     * One permit, so only one upload or update thread packs into the shared work and tmp folders
     * at a time; the worker acquires it before touching the folders, and it is released by the
     * send or update listener callback or by the worker's own failure branch.
     */
    private Semaphore mFileOperationForSendSemaphore = new Semaphore(1);
    /**
     * Thread running mPushTimeoutRunnable; interrupting it cancels the pending timeout, and the PC
     * driver methods replace it with a new thread to restart the 60 s wait.
     */
    private Thread mPushTimeoutThread = new Thread();
    /**
     * Download queue keyed by server id with the server timestamp as value, so queuing an id that
     * is already waiting only replaces its stamp; the map is also the lock for both download maps.
     */
    private Map<String, String> mToBeDownloadDocumentIdServerTimeStamps = new HashMap<>();
    /**
     * Ids that doDownload has taken off the queue, with the stamp they were fetched for;
     * queueDownloadList reads it so a repeat of a running download is not added to the total, and
     * doDownload clears it when its loop ends.
     */
    private Map<String, String> mDownloadStartedDocumentIdServerTimeStamps = new HashMap<>();
    /**
     * Progress shown as n of total: mDownloadCount grows for each document fetched,
     * mTotalDownloadCount for each newly queued id; both go back to zero at the end of doDownload
     * and in interruptDownload.
     */
    private int mDownloadCount = 0;
    private int mTotalDownloadCount = 0;
    /**
     * Thread running mDownloadRunnableForSync; queue helper threads join it while holding
     * mDownloadThreadLock before replacing it, so one download loop runs at a time.
     */
    private Thread mDownloadThread = new Thread();
    private final Object mDownloadThreadLock = new Object();
    /**
     * Reference time in elapsedRealtime milliseconds for PROGRESS_MIN_KEEP_TIME.
     */
    private long mSyncStartTime = 0;
    /**
     * Server ids this device has just uploaded, updated or queued for deletion; the list handler
     * skips them when choosing downloads and syncLocalDocuments takes the server stamp for them,
     * until doDownload ends or the queue helper finds nothing to download.
     */
    private Set<String> mIgnoreDownloadDocuments = new HashSet<>();
    /**
     * The open server full or favorites over quota dialog, or null; a new one is shown only while
     * this is null, so repeated quota checks do not stack dialogs.
     */
    private AlertDialog mServerFullDialog = null;
    /**
     * Each flag is true while its failure dialog is on screen and is reset by that dialog's
     * dismiss listener, so a burst of failures of one kind opens one dialog.
     */
    private boolean mReceiveDocumentListFailDialogShown = false;
    private boolean mSendDocumentFailDialogShown = false;
    private boolean mDeleteDocumentFailDialogShown = false;
    private boolean mSendFavoriteFailDialogShown = false;
    private boolean mDownloadFailDialogShown = false;
    private boolean mImcompletePushFailDialogShown = false;

    /**
     * Handles the server list requested by sync(): local state is pruned and recorded first, then
     * the documents that need fetching are queued.
     */
    private DocumentServerConnection.OnDocumentListReceiveListener mOnDocumentListReceiveListenerForSync = new DocumentServerConnection.OnDocumentListReceiveListener() {
        @Override
        public void onDocumentListReceiveSuccess(List<DocumentIdSizeDate> documentIdSizeDateList) {
            // Runs before the download filter so the timestamp and size maps in preferences
            // already hold this list when checkServerTimeStampUpdated is asked about each id.
            syncLocalDocuments(documentIdSizeDateList);

            List<Pair<String, String>> idServerTimeStamps = new LinkedList<>();
            for (DocumentIdSizeDate documentIdSizeDate : documentIdSizeDateList) {
                // Asked for every listed id, even those the other conditions reject, so each
                // answer is taken against the timestamp map syncLocalDocuments has just written.
                boolean isNewDocument = sSharedPreference.checkServerTimeStampUpdated(documentIdSizeDate.id);
                // A document is fetched only when its stamp changed and nothing local is in flight
                // for it: not just changed by this device, not waiting to be sent, not waiting for
                // an update and not waiting for deletion; otherwise the server copy would
                // overwrite local changes the server has not received yet.
                if (!mIgnoreDownloadDocuments.contains(documentIdSizeDate.id) &&
                        !sSharedPreference.getToBeSentToServerIds().contains(documentIdSizeDate.id) &&
                        !sSharedPreference.getToBeUpdatedIdAndPaths().stream().anyMatch(idAndPath -> idAndPath.first.equals("" + documentIdSizeDate.id)) &&
                        !sSharedPreference.getToBeDeletedFromServerIds().contains(documentIdSizeDate.id) && isNewDocument) {
                    idServerTimeStamps.add(new Pair<>(documentIdSizeDate.id, documentIdSizeDate.date));
                }
            }
            // queueDownloadList narrows the list again to ids missing locally or whose stored
            // stamp differs, then starts the download thread.
            queueDownloadList(idServerTimeStamps);
        }

        @Override
        public void onDocumentListReceiveFail(DocumentServerConnection.Error error) {
            // An expired token starts a fresh sign-in for the stored login type; any other error
            // asks the server for its status, so the user sees either the server's own status text
            // or a generic failure.
            if (error == DocumentServerConnection.Error.ERROR_TOKEN_EXPIRED) {
                if (sSharedPreference.getLoginType().equals("login_type_google")) {
                    MyGoogleSignIn.signIn(sMainActivity, 7);
                } else if (sSharedPreference.getLoginType().equals("login_type_apple")) {
                    MyAppleSignIn.signIn(sMainActivity, 13);
                } else { // Unknown login type: fall back to Google sign-in
                    sSharedPreference.setLoginType("login_type_google");
                    MyGoogleSignIn.signIn(sMainActivity, 7);
                }
            } else {
                // The status request decides which dialog appears; each of its three outcomes also
                // hides the PC driver and global progress so the screen does not stay on a sync
                // that has stopped.
                DocumentServerConnection documentServerConnection = new DocumentServerConnection();
                documentServerConnection.setOnStatusGainListener(new DocumentServerConnection.OnStatusGainListener() {
                    @Override
                    public void onAvailableStatusGainSuccess() {
                        // Status callbacks come from the connection, so dialogs and widget changes
                        // are posted to the UI thread.
                        sMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // in order not to pop up many dialogs
                                if (!mReceiveDocumentListFailDialogShown) {
                                    mReceiveDocumentListFailDialogShown = true;
                                    new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                            .setMessage(R.string.account_failed_to_get_document_list)
                                            .setPositiveButton(R.string.ok, null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    mReceiveDocumentListFailDialogShown = false;
                                                }
                                            })
                                            .show();
                                }

                                sMyFloatingWidget.hidePcDriverPrint();
                                sMyFloatingWidget.hideGlobalProgress();
                            }
                        });
                    }

                    // The server reports a state other than available; its text is shown as the
                    // message, without the one-dialog guard used for the generic failure.
                    @Override
                    public void onOtherStatusGainSuccess(String status) {
                        sMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                        .setTitle(R.string.server_current_status)
                                        .setMessage(status)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();

                                sMyFloatingWidget.hidePcDriverPrint();
                                sMyFloatingWidget.hideGlobalProgress();
                            }
                        });
                    }

                    // The status itself could not be read, so the generic document list failure is
                    // shown, once at a time.
                    @Override
                    public void onStatusGainFail(DocumentServerConnection.Error error) {
                        sMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // in order not to pop up many dialogs
                                if (!mReceiveDocumentListFailDialogShown) {
                                    mReceiveDocumentListFailDialogShown = true;
                                    new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                            .setMessage(R.string.account_failed_to_get_document_list)
                                            .setPositiveButton(R.string.ok, null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    mReceiveDocumentListFailDialogShown = false;
                                                }
                                            })
                                            .show();
                                }

                                sMyFloatingWidget.hidePcDriverPrint();
                                sMyFloatingWidget.hideGlobalProgress();
                            }
                        });
                    }
                });
                documentServerConnection.gainStatusAndSchedule();
            }
        }
    };

    /**
     * Ids waiting to be uploaded, in order; the list is also the lock for the queue. A document
     * changed while it is being uploaded is queued again at the head.
     */
    private final LinkedList<Long> mToBeSentDocumentIds = new LinkedList<>();
    /**
     * Id whose pack is being uploaded, or null once the queue has drained; guarded by
     * mCurrentlySentDocumentIdLock and read by sendDocuments and updateDocument to catch edits
     * made during an upload.
     */
    private Long mCurrentlySentDocumentId = null;
    private final Object mCurrentlySentDocumentIdLock = new Object();
    /**
     * Completes one upload started by startSendDocument and then either sends the next queued id
     * or, when the queue is empty, finishes the batch.
     */
    private DocumentServerConnection.OnDocumentSendListener mOnDocumentSendListener = new DocumentServerConnection.OnDocumentSendListener() {
        @Override
        public void onDocumentSendSuccess(String serverId) {
            // The scratch copy and this document's pack are both removed before the permit is
            // released, so the next upload or update starts with empty folders.
            LocalFiles localFiles = new LocalFiles(sMainActivity);
            LocalFiles.deleteFile(localFiles.getTmpPath() + "/" + WORK_DIR_NAME);
            LocalFiles.deleteFile(localFiles.getTmpPath() + "/" + TMP_DIR_NAME + "/" + serverId);
            mFileOperationForSendSemaphore.release();

            MySharedPreferences mySharedPreferences = new MySharedPreferences(sMainActivity);
            // The id leaves the persistent send list only after the server confirmed it; after a
            // failure it stays there, and the next sync() sends it again.
            mySharedPreferences.removeToBeSentToServerId(serverId);
            // Marks the id as this device's own change so the next server list does not download
            // it back.
            mIgnoreDownloadDocuments.add(serverId);

            // Holding the queue lock keeps sendDocuments from adding an id between the empty check
            // and the choice between ending the batch and sending the next one.
            synchronized (mToBeSentDocumentIds) {
                if (mToBeSentDocumentIds.isEmpty()) {
                    synchronized (mCurrentlySentDocumentIdLock) {
                        mCurrentlySentDocumentId = null;
                    }

                    // End of batch: the server is asked to push an update notice, then a full sync
                    // runs so local stamps and sizes follow the new server state.
                    new DocumentServerConnection().requestUpdatePush(sSharedPreference.getAccessToken(), sSharedPreference.getDeviceId());
                    sync();

                    // Example: if the last upload began 300 ms ago, the thread sleeps 450 ms, so
                    // the upload progress stays up for at least 750 ms in total.
                    long resultTime = SystemClock.elapsedRealtime() - mSendStartedTime;
                    if (resultTime < 750) { // Keep the progress shown for at least 750 ms
                        try {
                            Thread.sleep(750 - resultTime);
                        } catch (InterruptedException interruptedException) {
                            ;
                        }
                    }
                    // A successful batch resets the informed flag so the next failure is reported
                    // again, then the quota is checked because the upload used server space.
                    sSharedPreference.setSyncFailedInformed(false);
                    autoDeleteServerDocuments();

                    sMainActivity.getFloatingWidget().hidePcDriverPrint();
                } else {
                    // Runs on the listener's thread while the queue lock is held, so the next id
                    // is popped before any other caller can change the queue.
                    startSendDocument();
                }
            }
        }

        // Cleans up and releases the permit exactly like the success path, but the id stays in the
        // persistent send list for a later retry.
        @Override
        public void onDocumentSendFail(String serverId, DocumentServerConnection.Error error) {
            LocalFiles localFiles = new LocalFiles(sMainActivity);
            LocalFiles.deleteFile(localFiles.getTmpPath() + "/" + WORK_DIR_NAME);
            LocalFiles.deleteFile(localFiles.getTmpPath() + "/" + TMP_DIR_NAME + "/" + serverId);
            mFileOperationForSendSemaphore.release();

            // Expired token: sync() checks the user again, which either leads to a new sign-in or
            // resends the pending list from preferences.
            if (error == DocumentServerConnection.Error.ERROR_TOKEN_EXPIRED) {
                sync();
            } else {
                sMainActivity.getFloatingWidget().hidePcDriverPrint();
                // The persistent informed flag limits the report to one until a later success
                // clears it; the field flag only keeps two such dialogs from being open together.
                if (!sSharedPreference.getSyncFailedInformed()) {
                    if (!mSendDocumentFailDialogShown) {
                        mSendDocumentFailDialogShown = true;
                        new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                .setMessage(R.string.sync_upload_failed)
                                .setPositiveButton(R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        mSendDocumentFailDialogShown = false;
                                    }
                                })
                                .show();
                    }

                    sSharedPreference.setSyncFailedInformed(true);
                }
            }
        }
    };
    /**
     * elapsedRealtime at which the current upload started; the send listener uses it to keep the
     * progress visible for at least 750 ms.
     */
    private long mSendStartedTime = 0;

    /**
     * Update queue of document id and the relative paths to upload for it; the list itself is the
     * lock.
     */
    private final LinkedList<Pair<Long, Set<String>>> mToBeUpdatedDocumentIdAndRelativePathLists = new LinkedList<>();
    /**
     * Completes a partial or full update started by startUpdateDocument, then starts the next one
     * or, once the queue is empty, runs a sync and a quota check.
     */
    private DocumentServerConnection.OnDocumentUpdateListener mOnDocumentUpdateListener = new DocumentServerConnection.OnDocumentUpdateListener() {
        @Override
        public void onDocumentUpdateSuccess(String serverId, Set<String> relativePathSet, long updateSize) {
            LocalFiles localFiles = new LocalFiles(sMainActivity);
            LocalFiles.deleteFile(localFiles.getTmpPath() + "/" + WORK_DIR_NAME);
            LocalFiles.deleteFile(localFiles.getTmpPath() + "/" + TMP_DIR_NAME + "/" + serverId);
            mFileOperationForSendSemaphore.release();

            MySharedPreferences mySharedPreferences = new MySharedPreferences(sMainActivity);
            // Same bookkeeping as an upload: the pending update entry is removed from preferences
            // and the id is marked as this device's own change.
            mySharedPreferences.removeToBeUpdatedIdAndPath(serverId);
            mIgnoreDownloadDocuments.add(serverId);

            // Any path ending in pdf, in any letter case, makes the push a plain one, as does an
            // update of 1,000,000 bytes or more; for example two small xml files give a push
            // naming those two paths, while a changed pdf gives a plain push.
            boolean pdfChangeIncluded = false;
            for (String relativePath : relativePathSet) {
                if (relativePath.toLowerCase().endsWith("pdf")) {
                    pdfChangeIncluded = true;
                    break;
                }
            }

            DocumentServerConnection documentServerConnection = new DocumentServerConnection();
            if (updateSize < DOCUMENT_SERVER_MAX_UPDATE_SIZE && !pdfChangeIncluded) {
                documentServerConnection.requestUpdatePush(sSharedPreference.getAccessToken(),
                        sSharedPreference.getDeviceId(),
                        serverId,
                        relativePathSet);
            } else {
                documentServerConnection.requestUpdatePush(sSharedPreference.getAccessToken(),
                        sSharedPreference.getDeviceId());
            }

            // When no update is queued a sync and quota check follow; otherwise the next update
            // starts on this thread.
            synchronized (mToBeUpdatedDocumentIdAndRelativePathLists) {
                if (mToBeUpdatedDocumentIdAndRelativePathLists.isEmpty()) {
                    sync();
                    sSharedPreference.setSyncFailedInformed(false);
                    autoDeleteServerDocuments();
                } else {
                    startUpdateDocument();
                }
            }
        }

        @Override
        public void onDocumentUpdateFail(String serverId, DocumentServerConnection.Error error) {
            LocalFiles localFiles = new LocalFiles(sMainActivity);
            LocalFiles.deleteFile(localFiles.getTmpPath() + "/" + WORK_DIR_NAME);
            LocalFiles.deleteFile(localFiles.getTmpPath() + "/" + TMP_DIR_NAME + "/" + serverId);
            mFileOperationForSendSemaphore.release();

            if (error == DocumentServerConnection.Error.ERROR_TOKEN_EXPIRED) {
                sync();
            } else if (error == DocumentServerConnection.Error.ERROR_NOT_FOUND) {
                // The server no longer has the document, so the pending update is removed from
                // preferences instead of being kept for a later sync, and the queue moves on.
                sSharedPreference.removeToBeUpdatedIdAndPath(serverId);
                startUpdateDocument();
            } else {
                sMainActivity.getFloatingWidget().hidePcDriverPrint();
                if (!sSharedPreference.getSyncFailedInformed()) {
                    if (!mSendDocumentFailDialogShown) {
                        mSendDocumentFailDialogShown = true;
                        new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                .setMessage(R.string.sync_upload_failed)
                                .setPositiveButton(R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        mSendDocumentFailDialogShown = false;
                                    }
                                })
                                .show();
                    }

                    sSharedPreference.setSyncFailedInformed(true);
                }
            }
        }
    };

    /**
     * Server ids waiting to be deleted, in order; the list is also its lock.
     */
    private final LinkedList<String> mToBeDeletedDocumentIds = new LinkedList<>();
    private final Object mDeleteWatcherLock = new Object();
    /**
     * Runs the three-second delete notice; interrupting it before it wakes means the notice never
     * appears.
     */
    private Thread mDeleteWatcher = new Thread();
    private DocumentServerConnection.OnDocumentDeleteListener mOnDocumentDeleteListener = new DocumentServerConnection.OnDocumentDeleteListener() {
        @Override
        public void onDocumentDeleteSuccess(String serverId) {
            MySharedPreferences mySharedPreferences = sMainActivity.getSharedPreferences();
            // The id leaves the persistent delete list only after the server confirmed the delete.
            mySharedPreferences.removeToBeDeletedFromServerIds(serverId);

            synchronized (mToBeDeletedDocumentIds) {
                // Last delete of the batch: other devices are notified, a sync runs, the pending
                // notice is cancelled and the progress is hidden.
                if (mToBeDeletedDocumentIds.isEmpty()) {
                    new DocumentServerConnection().requestUpdatePush(sSharedPreference.getAccessToken(), sSharedPreference.getDeviceId());
                    sync();
                    mDeleteWatcher.interrupt();
                    sMainActivity.getFloatingWidget().hidePcDriverPrint();
                } else {
                    startDeleteDocument();
                }
            }
        }

        @Override
        public void onDocumentDeleteFail(String serverId, DocumentServerConnection.Error error) {
            // Any failure stops the notice timer; the branches below decide what the user is told
            // instead.
            mDeleteWatcher.interrupt();

            // A document the server no longer has counts as deleted and is dropped; an expired
            // token goes through sync(), which requeues the persistent delete list.
            if (error == DocumentServerConnection.Error.ERROR_NOT_FOUND) {
                sSharedPreference.removeToBeDeletedFromServerIds(serverId);
                startDeleteDocument();
            } else if (error == DocumentServerConnection.Error.ERROR_TOKEN_EXPIRED) {
                sync();
            } else {
                synchronized (mToBeDeletedDocumentIds) {
                    // Put back at the end of the in-memory queue; the id also stays in the
                    // persistent delete list.
                    mToBeDeletedDocumentIds.add(serverId);
                }
                sMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!sSharedPreference.getSyncFailedInformed()) {
                            if (!mDeleteDocumentFailDialogShown) {
                                mDeleteDocumentFailDialogShown = true;

                                new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                        .setMessage(R.string.sync_delete_failed)
                                        .setPositiveButton(R.string.ok, null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                mDeleteDocumentFailDialogShown = false;
                                            }
                                        })
                                        .show();
                            }

                            sSharedPreference.setSyncFailedInformed(true);
                        }
                    }
                });
            }
        }
    };

    /**
     * Body of mPushTimeoutThread: if no PC driver message interrupts it within PROGRESS_TIMEOUT,
     * it hides both progress displays, resets the messaging service's start and end check and
     * reports an incomplete push, once at a time.
     */
    private Runnable mPushTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(PROGRESS_TIMEOUT);
            } catch (InterruptedException interruptedException) {
                // Interrupted means a message arrived or the timer was replaced, so nothing is
                // reported.
                return;
            }
            sMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sMyFloatingWidget.hidePcDriverPrint();
                    sMyFloatingWidget.hideGlobalProgress();
                    MyFirebaseMessagingService.resetStartEndCheck();
                    if (!mImcompletePushFailDialogShown) {
                        mImcompletePushFailDialogShown = true;
                        new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                .setMessage(R.string.sync_incompleted_push)
                                .setPositiveButton(R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        mImcompletePushFailDialogShown = false;
                                    }
                                })
                                .show();
                    }
                }
            });
        }
    };

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private DocumentSync() {
    }

    /**
     * Synchronized so concurrent first calls create one instance. Passing a different activity
     * rebinds the statics used by every method and listener, including those of requests already
     * in flight.
     */
    public static synchronized DocumentSync getInstance(MainActivity activity) {
        if (sDocumentSync == null) {
            sDocumentSync = new DocumentSync();
        }

        if (sMainActivity != activity) {
            sMainActivity = activity;
            sSharedPreference = sMainActivity.getSharedPreferences();
            sMyFloatingWidget = sMainActivity.getFloatingWidget();
        }

        return sDocumentSync;
    }

    /**
     * Closes scenes whose documents are no longer stored locally, in order: the top print scene,
     * then a pinned view and the document view beneath it or a plain document view, then the tab
     * focus. The stack is read again after each step, so closing a print scene exposes the view
     * below it to the next check.
     */
    private void finishScenesIfDocumentDeleted() {
        LocalFiles localFiles = new LocalFiles(sMainActivity);
        List<FvDocumentFormat> documentFormatList = localFiles.getDocumentList();
        FvScene topScene = sMainActivity.getFvSurfaceView().getCurrentScene();
        if (topScene instanceof PrintSingleScene) {
            PrintSingleScene printSingleScene = (PrintSingleScene) topScene;
            FvDocumentFormat documentFormat = printSingleScene.getDocumentFormat();
            if (!documentFormatList.contains(documentFormat)) {
                topScene.finish();
            }
        } else if (topScene instanceof PrintMultipleScene) {
            PrintMultipleScene printMultipleScene = (PrintMultipleScene) topScene;
            Set<FvDocumentFormat> documentFormats = printMultipleScene.getDocumentFormats();
            if (documentFormats.stream().anyMatch(documentFormat -> !documentFormatList.contains(documentFormat))) {
                topScene.finish();
            }
        }
        FvScene topSceneAfterDelete = sMainActivity.getFvSurfaceView().getCurrentScene();
        if (topSceneAfterDelete instanceof PinnedDocumentViewScene) {
            // The last scene of the stack is taken as the document view that owns the pinned one;
            // the cast relies on a pinned view only being opened over a DocumentViewScene.
            DocumentViewScene bottomScene = (DocumentViewScene) sMainActivity.getFvSurfaceView().getLastScene();
            FvDocumentFormat pinnedDocumentFormat = ((PinnedDocumentViewScene) topSceneAfterDelete).getDocumentFormat();
            FvDocumentFormat bottomDocumentFormat = bottomScene.getDocumentFormat();
            // The pinned view closes if either its document or the one below is gone; the bottom
            // view then closes as well when its own document is gone, or else rebuilds its pinned
            // panel and books because the pinned set may have shrunk.
            if (!documentFormatList.contains(pinnedDocumentFormat) || !documentFormatList.contains(bottomDocumentFormat)) {
                topSceneAfterDelete.finish();
            }
            if (!documentFormatList.contains(bottomDocumentFormat)) {
                bottomScene.finish();
            } else {
                bottomScene.setupPinnedDocumentPanel();
                bottomScene.arrangePinnedBooks();
            }
        } else if (topSceneAfterDelete instanceof DocumentViewScene) {
            FvDocumentFormat documentViewDocFormat = ((DocumentViewScene) topSceneAfterDelete).getDocumentFormat();
            if (!documentFormatList.contains(documentViewDocFormat)) {
                topSceneAfterDelete.finish();
            }
        }
        // A print scene updates the tab focus only when no document view is on the stack, since
        // otherwise it belongs to that view rather than to a tab.
        boolean documentViewExists = false;
        for (FvScene fvScene : sMainActivity.getFvSurfaceView().getSceneStack()) {
            if (fvScene instanceof DocumentViewScene) {
                documentViewExists = true;
                break;
            }
        }
        FvScene currentScene = sMainActivity.getFvSurfaceView().getCurrentScene();
        if (currentScene != null && currentScene instanceof DocumentListScene ||
                currentScene instanceof FavoriteScene ||
                currentScene instanceof SettingsScene ||
                (currentScene instanceof PrintSingleScene || currentScene instanceof PrintMultipleScene) && !documentViewExists) {
            sMainActivity.getFloatingWidget().updateTabFabFocus(currentScene.getClass());
        }
    }

    /**
     * Applies a fresh server list: records usage, sizes and timestamps in preferences, deletes
     * local folders of documents the server no longer lists, then refreshes scenes on the UI
     * thread.
     */
    private void syncLocalDocuments(final List<DocumentIdSizeDate> allDocuments) {
        Set<String> serverDocuments = null;
        MySharedPreferences sharedPreferences = sMainActivity.getSharedPreferences();
        Set<String> toBeDeletedFromServerIds = sharedPreferences.getToBeDeletedFromServerIds();
        Map<String, Long> documentSizeOnServer = new HashMap<>();
        Map<String, String> serverTimeStampMap = new HashMap<>();
        serverDocuments = new HashSet<>();
        long serverUsageByte = 0;
        for (DocumentIdSizeDate receivedIDSizeTimeStamp : allDocuments) {
            // Usage sums every listed document, including those waiting for deletion, because the
            // server still holds them; the known ids and the size map leave those out.
            serverUsageByte += receivedIDSizeTimeStamp.size;
            if (!toBeDeletedFromServerIds.contains(receivedIDSizeTimeStamp.id)) {
                serverDocuments.add(receivedIDSizeTimeStamp.id);
                documentSizeOnServer.put(receivedIDSizeTimeStamp.id, receivedIDSizeTimeStamp.size);
                // The server stamp is taken for ids this device just changed or never stamped; for
                // the others the stored stamp is kept, and in this class it moves forward only
                // through doDownload and the partial download listener.
                if (mIgnoreDownloadDocuments.contains(receivedIDSizeTimeStamp.id) || sSharedPreference.getServerTimeStamp(receivedIDSizeTimeStamp.id).isEmpty()) {
                    serverTimeStampMap.put(receivedIDSizeTimeStamp.id, receivedIDSizeTimeStamp.date);
                } else {
                    serverTimeStampMap.put(receivedIDSizeTimeStamp.id, sSharedPreference.getServerTimeStamp(receivedIDSizeTimeStamp.id));
                }
            }
        }
        sSharedPreference.setServerUsageByte(serverUsageByte);
        sSharedPreference.setServerTimeStampMap(serverTimeStampMap);
        sSharedPreference.setDocumentSizeOnServer(documentSizeOnServer);
        Set<String> toBeSentToServerIds = sMainActivity.getSharedPreferences().getToBeSentToServerIds();
        LocalFiles localFiles = new LocalFiles(sMainActivity);
        List<FvDocumentFormat> localDocuments = localFiles.getDocumentList();
        for (FvDocumentFormat document : localDocuments) {
            // A local document is deleted when the server does not list it, it is not waiting to
            // be uploaded, and it either has no previous stamp or its stamp reads as updated;
            // startSendDocument gives a first upload a non-empty previous stamp, so for it only
            // the updated check decides.
            if (!serverDocuments.contains("" + document.getDocumentId()) && !toBeSentToServerIds.contains("" + document.getDocumentId()) &&
                    (sSharedPreference.getPreviousServerTimeStamp("" + document.getDocumentId()).isEmpty() || sSharedPreference.checkServerTimeStampUpdated("" + document.getDocumentId()))) {
                LocalFiles.deleteFile(document.getDocumentDirPath());
                // Favorites may still show the removed document, so each favorite scene on the
                // stack drops its footer menu and dialog and reloads.
                for (FvScene scene : sMainActivity.getFvSurfaceView().getSceneStack()) {
                    if (scene instanceof FavoriteScene) {
                        FavoriteScene favoriteScene = (FavoriteScene) scene;
                        favoriteScene.cancelFooterMenu();
                        favoriteScene.dismissAlertDialog();
                        favoriteScene.updateDirectoryDocumentAdapter(null, true);
                    }
                }
            }
        }

        // Final copy for the UI runnable; if any selected document is missing from the server ids,
        // the app returns to a fresh document list.
        Set<String> finalServerDocuments = serverDocuments;
        sMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sMainActivity.getGlobalVariables().maintainPinnedDocuments(new LocalFiles(sMainActivity));
                finishScenesIfDocumentDeleted();

                FvScene fvScene = sMainActivity.getFvSurfaceView().getCurrentScene();
                if (fvScene instanceof DocumentListScene) {
                    DocumentListScene documentListScene = (DocumentListScene) fvScene;
                    documentListScene.updateDocumentFormatAdapter();
                } else if (fvScene instanceof DocumentViewScene || fvScene instanceof PrintSingleScene || fvScene instanceof PrintMultipleScene) {
                    for (FvDocumentFormat selectedDocument : sMainActivity.getGlobalVariables().selectedDocuments) {
                        if (!finalServerDocuments.contains("" + selectedDocument.getDocumentId())) {
                            sMainActivity.startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Full sync entry point. The stored user is checked with a 10 s timeout; if it exists, the
     * persistent delete, upload and update lists are flushed, the server list is requested, and
     * favorites and subscription state are synced.
     */
    public void sync() {
        DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        documentServerConnection.setOnCheckUserIdReceiveListener(new DocumentServerConnection.OnCheckUserIdReceiveListener() {
            @Override
            public void onUserIdFound(String userId) {
                LocalFiles localFiles = new LocalFiles(sMainActivity);

                DocumentSync documentSync = DocumentSync.getInstance(sMainActivity);
                MySharedPreferences sp = new MySharedPreferences(sMainActivity);
                Set<String> toBeDeletedFromServerIdSet = sp.getToBeDeletedFromServerIds();
                // Deletes go first and their ids join the ignore set, so the list received
                // afterwards does not queue them for download.
                documentSync.deleteDocuments(new LinkedList<>(toBeDeletedFromServerIdSet));
                mIgnoreDownloadDocuments.addAll(toBeDeletedFromServerIdSet);

                // Send local documents that are queued for upload
                Set<String> documentPathSet = new MySharedPreferences(sMainActivity).getToBeSentToServerIds();
                LinkedList<FvDocumentFormat> documentFormatToBeSent = new LinkedList<>();
                for (String documentId : documentPathSet) {
                    try {
                        // Ids that are not numbers are skipped with a printed trace, and ids
                        // without a local folder are left out of this pass.
                        FvDocumentFormat documentFormat = localFiles.getDocumentFormat(Long.parseLong(documentId));
                        if (documentFormat != null) {
                            documentFormatToBeSent.add(documentFormat);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                documentSync.sendDocuments(documentFormatToBeSent);
                documentSync.updateDocuments(new MySharedPreferences(sMainActivity).getToBeUpdatedIdAndPaths());
                DocumentServerConnection documentServerConnection = new DocumentServerConnection();
                // The list is requested right after the uploads are queued, not after they finish;
                // ids still in the send list are kept out of the downloads by the list handler.
                documentServerConnection.setOnDocumentListReceiveListener(mOnDocumentListReceiveListenerForSync);
                documentServerConnection.requestDocumentList(sSharedPreference.getAccessToken());

                syncFavorite();

                SubscriptionSync subscriptionSync = SubscriptionSync.getInstance(sMainActivity);
                subscriptionSync.initialSync();
            }

            @Override
            public void onUserIdNotFound(String userId) {
                // The user is not on the server: clear the account information
                sSharedPreference.setAccessToken("");
                sSharedPreference.setUserId("");
                sSharedPreference.setDeviceId("");
                sSharedPreference.setUserMailAddress("");
                sSharedPreference.setAccountSettingsDone(false);
                sSharedPreference.setCampaignExpirationTime(0);
                sSharedPreference.setAskShowingCampaignExpirationDialogAgain(false);
                // The subscription is set back to the free plan, enabled, so no paid plan stays
                // attached to the cleared account.
                sSharedPreference.setSubscriptionPlanStatusStore(BillingUtil.SubscriptionPlan.FREE, BillingUtil.SubscriptionStatus.ENABLED, BillingUtil.SubscriptionStore.EPSON);
                new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                        .setMessage(R.string.account_resign_fail_no_user)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

            @Override
            public void onError(DocumentServerConnection.Error error) {
                // Same handling as the list listener's failure: expired token means a new sign-in,
                // anything else a status check with one of three outcomes.
                if (error == DocumentServerConnection.Error.ERROR_TOKEN_EXPIRED) {
                    if (sSharedPreference.getLoginType().equals("login_type_google")) {
                        MyGoogleSignIn.signIn(sMainActivity, 7);
                    } else if (sSharedPreference.getLoginType().equals("login_type_apple")) {
                        MyAppleSignIn.signIn(sMainActivity, 13);
                    } else { // Unknown login type: fall back to Google sign-in
                        sSharedPreference.setLoginType("login_type_google");
                        MyGoogleSignIn.signIn(sMainActivity, 7);
                    }
                } else {
                    DocumentServerConnection documentServerConnection = new DocumentServerConnection();
                    documentServerConnection.setOnStatusGainListener(new DocumentServerConnection.OnStatusGainListener() {
                        @Override
                        public void onAvailableStatusGainSuccess() {
                            sMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // in order not to pop up many dialogs
                                    if (!mReceiveDocumentListFailDialogShown) {
                                        mReceiveDocumentListFailDialogShown = true;
                                        new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                                .setMessage(R.string.account_failed_to_get_document_list)
                                                .setPositiveButton(R.string.ok, null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        mReceiveDocumentListFailDialogShown = false;
                                                    }
                                                })
                                                .show();
                                    }

                                    sMyFloatingWidget.hidePcDriverPrint();
                                    sMyFloatingWidget.hideGlobalProgress();
                                }
                            });
                        }

                        @Override
                        public void onOtherStatusGainSuccess(String status) {
                            sMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                            .setTitle(R.string.server_current_status)
                                            .setMessage(status)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();

                                    sMyFloatingWidget.hidePcDriverPrint();
                                    sMyFloatingWidget.hideGlobalProgress();
                                }
                            });
                        }

                        @Override
                        public void onStatusGainFail(DocumentServerConnection.Error error) {
                            sMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // in order not to pop up many dialogs
                                    if (!mReceiveDocumentListFailDialogShown) {
                                        mReceiveDocumentListFailDialogShown = true;
                                        new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                                .setMessage(R.string.account_failed_to_get_document_list)
                                                .setPositiveButton(R.string.ok, null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        mReceiveDocumentListFailDialogShown = false;
                                                    }
                                                })
                                                .show();
                                    }

                                    sMyFloatingWidget.hidePcDriverPrint();
                                    sMyFloatingWidget.hideGlobalProgress();
                                }
                            });
                        }
                    });
                    documentServerConnection.gainStatusAndSchedule();
                }
            }
        });
        // The user check gives up after 10 s.
        documentServerConnection.setTimeout(10 * 1000);
        documentServerConnection.checkUserId(sSharedPreference.getAccessToken(), sSharedPreference.getUserId());
    }

    /**
     * Checks server usage against the quota and picks documents to delete. Quotas are stored in GB
     * and scaled by 1,000,000,000; maxQuota is the largest plan in the quota map, so a quota below
     * it means a bigger plan exists and the dialogs offer it. Deletion takes the smallest ids
     * first and spares favorites unless favorites alone exceed the quota.
     */
    public void autoDeleteServerDocuments() {
        long finalQuotaInByte = sSharedPreference.getServerQuota() * 1000L * 1000L * 1000L;
        // Null entries are skipped; an empty map gives 0, so no larger plan is offered.
        long maxQuota = sSharedPreference.getQuotaMap().values().stream().reduce(0L, (acc, quota) -> quota == null ? acc : Math.max(acc, quota * 1000L * 1000L * 1000L));
        Set<FvDocumentFormat> toBeDeletedDocuments = new HashSet<>();
        List<String> toBeDeletedIds = new LinkedList<>();
        LocalFiles localFiles = new LocalFiles(sMainActivity);
        Set<String> favoriteIds = Favorite.getInstance(sMainActivity).getAllDocuments();

        long favoriteUsage = 0;
        Map<String, Long> documentSizeOnServer = new HashMap<>();
        // Sizes come from the map stored with the last server list; favorite usage counts only
        // favorites that exist locally.
        for (FvDocumentFormat document : localFiles.getDocumentList()) {
            String documentId = "" + document.getDocumentId();
            long size = sSharedPreference.getDocumentSizeOnServer(documentId);
            documentSizeOnServer.put(documentId, size);
            if (favoriteIds.contains(documentId)) {
                favoriteUsage += size;
            }
        }
        LinkedList<FvDocumentFormat> sortedDocuments = new LinkedList<>(localFiles.getDocumentList());
        // Negating compare(o2, o1) gives ascending document id, so pop() hands out the smallest id
        // first.
        Comparator<FvDocumentFormat> comparator = new Comparator<FvDocumentFormat>() {
            @Override
            public int compare(FvDocumentFormat o1, FvDocumentFormat o2) {
                return -Long.compare(o2.getDocumentId(), o1.getDocumentId());
            }
        };
        Collections.sort(sortedDocuments, comparator);
        long serverUsageByte = sSharedPreference.getServerUsageByte();
        // Example: a quota of 5 is 5,000,000,000 bytes; with 4,900,000,000 used, delta is
        // 100,000,000, below the 200,000,000 threshold, so the near-full alert appears if it has
        // not been noticed.
        long delta = finalQuotaInByte - serverUsageByte;
        // Being over quota marks the near-full notice as done, so only the over-quota handling
        // below talks to the user.
        if (delta < 0) {
            sSharedPreference.setServerNearFullNoticed(true);
        }
        if (delta < DOCUMENT_SERVER_AUTO_DELETE_ALERT_THRESHOLD &&
                !sSharedPreference.getServerNearFullNoticed()) {
            sSharedPreference.setServerNearFullNoticed(true);
            sMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                            .setTitle(R.string.subscription_server_near_full_title);
                    // Apple sign-in users get their own message; only Google sign-in users get a
                    // button that opens the subscription screen.
                    if (finalQuotaInByte < maxQuota) {
                        if (sSharedPreference.getLoginType().equals("login_type_apple")) {
                            alertDialogBuilder.setMessage(R.string.subscription_server_near_full_apple_message);
                        } else {
                            alertDialogBuilder.setMessage(R.string.subscription_server_near_full_message);
                        }
                    } else {
                        alertDialogBuilder.setMessage(R.string.subscription_server_near_100gb_message);
                    }
                    if (finalQuotaInByte < maxQuota && sSharedPreference.getLoginType().equals("login_type_google")) {
                        alertDialogBuilder
                                .setPositiveButton(R.string.settings_subscription, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(sMainActivity, SubscriptionActivity.class);
                                        sMainActivity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null);
                    } else {
                        alertDialogBuilder.setNegativeButton(R.string.ok, null);
                    }
                    alertDialogBuilder.show();
                }
            });
        }

        // Favorites alone exceed the quota, so deleting other documents cannot be enough and the
        // user must agree to lose favorites too.
        if (finalQuotaInByte - favoriteUsage < 0) {
            long finalServerUsageByte = serverUsageByte;
            Set<String> finalFavoriteIds = favoriteIds;
            Runnable runnable;
            sMainActivity.runOnUiThread(runnable = new Runnable() {
                @Override
                public void run() {
                    // A second sorted list for the favorite pass, since the first pass empties
                    // sortedDocuments.
                    LinkedList<FvDocumentFormat> tmpDocumentList = new LinkedList<>(localFiles.getDocumentList());
                    Collections.sort(tmpDocumentList, comparator);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                            .setTitle(R.string.subscription_server_favorite_over_title);
                    if (finalQuotaInByte < maxQuota) {
                        if (sSharedPreference.getLoginType().equals("login_type_apple")) {
                            alertDialogBuilder.setMessage(R.string.subscription_server_favorite_over_apple_message);
                            alertDialogBuilder.setPositiveButton(R.string.subscription_server_full_finish_app, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sMainActivity.finish();
                                }
                            });
                        } else {
                            alertDialogBuilder.setMessage(R.string.subscription_server_favorite_over_message);
                            alertDialogBuilder.setPositiveButton(R.string.settings_subscription, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mServerFullDialog = null;
                                    Intent intent = new Intent(sMainActivity, SubscriptionActivity.class);
                                    sMainActivity.startActivity(intent);
                                }
                            });
                        }
                    } else {
                        alertDialogBuilder.setMessage(R.string.subscription_server_favorite_100gb_message);
                    }
                    alertDialogBuilder.setNegativeButton(R.string.subscription_server_favorite_over_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mServerFullDialog = null;

                            sSharedPreference.setServerFullNoticed(true);

                            long serverUsageByte = finalServerUsageByte;
                            // First pass removes non-favorites, smallest id first, while usage
                            // stays above the quota; an id missing from the size map counts as
                            // zero bytes.
                            while (serverUsageByte > finalQuotaInByte) {
                                try {
                                    FvDocumentFormat documentFormat = sortedDocuments.pop();
                                    String documentId = "" + documentFormat.getDocumentId();
                                    if (!finalFavoriteIds.contains(documentId)) {
                                        toBeDeletedDocuments.add(documentFormat);
                                        toBeDeletedIds.add(documentId);
                                        Long fileSize = documentSizeOnServer.get(documentId);
                                        serverUsageByte -= fileSize == null ? 0 : fileSize;
                                    }
                                } catch (NoSuchElementException noSuchElementException) {
                                    break;
                                }
                            }

                            long documentSize = 0;
                            // Second pass removes favorites, again smallest id first, until usage
                            // is at or below the quota or the list runs out.
                            while (serverUsageByte > finalQuotaInByte) {
                                try {
                                    FvDocumentFormat documentFormat = tmpDocumentList.pop();
                                    String documentId = "" + documentFormat.getDocumentId();
                                    if (finalFavoriteIds.contains(documentId)) {
                                        toBeDeletedDocuments.add(documentFormat);
                                        toBeDeletedIds.add(documentId);
                                        Long fileSize = documentSizeOnServer.get(documentId);
                                        documentSize = fileSize == null ? 0 : fileSize;
                                        serverUsageByte -= documentSize;
                                    }
                                } catch (NoSuchElementException noSuchElementException) {
                                    break;
                                }
                            }
                            // Deletion starts on the server and the ids are stored so an
                            // interrupted batch resumes on the next sync.
                            sDocumentSync.deleteDocuments(toBeDeletedIds);
                            sSharedPreference.addToBeDeletedFromServerIds(toBeDeletedIds);
                        }
                    });

                    // Not cancelable, so the user must press one of the buttons.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mServerFullDialog = null;
                        }
                    });
                    // Only one over-quota dialog at a time; the dismiss listener clears the
                    // reference.
                    if (mServerFullDialog == null) {
                        mServerFullDialog = alertDialogBuilder.show();
                    }
                }
            });
        } else if (delta < 0) {
            // Once the user has accepted automatic deletion, later checks delete without asking.
            // Example: quota 1,000,000,000, usage 1,300,000,000, id 1 of 300,000,000 bytes not a
            // favorite, id 2 a favorite: popping id 1 leaves exactly the quota, so only id 1 is
            // deleted.
            if (sSharedPreference.getServerFullNoticed()) {
                while (serverUsageByte > finalQuotaInByte) {
                    try {
                        FvDocumentFormat documentFormat = sortedDocuments.pop();
                        String documentId = "" + documentFormat.getDocumentId();
                        if (!favoriteIds.contains(documentId)) {
                            toBeDeletedDocuments.add(documentFormat);
                            toBeDeletedIds.add(documentId);
                            Long fileSize = documentSizeOnServer.get(documentId);
                            serverUsageByte -= fileSize == null ? 0 : fileSize;
                        }
                    } catch (NoSuchElementException noSuchElementException) {
                        break;
                    }
                }
            } else {
                Set<String> finalFavoriteIds1 = favoriteIds;
                Set<FvDocumentFormat> finalToBeDeletedDocuments = toBeDeletedDocuments;
                List<String> finalToBeDeletedIds = toBeDeletedIds;
                long finalServerUsageByte1 = serverUsageByte;
                Runnable runnable;
                sMainActivity.runOnUiThread(runnable = new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                .setTitle(R.string.subscription_server_full_title);
                        if (finalQuotaInByte < maxQuota) {
                            if (sSharedPreference.getLoginType().equals("login_type_apple")) {
                                alertDialogBuilder.setMessage(R.string.subscription_server_full_apple_message);
                                alertDialogBuilder.setPositiveButton(R.string.subscription_server_full_finish_app, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sMainActivity.finish();
                                    }
                                });
                            } else {
                                alertDialogBuilder.setMessage(R.string.subscription_server_full_message);
                                alertDialogBuilder.setPositiveButton(R.string.settings_subscription, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(sMainActivity, SubscriptionActivity.class);
                                        sMainActivity.startActivity(intent);
                                    }
                                });
                            }
                        } else {
                            alertDialogBuilder.setMessage(R.string.subscription_server_100gb_message);
                            if (sSharedPreference.getLoginType().equals("login_type_apple")) {
                                alertDialogBuilder.setPositiveButton(R.string.subscription_server_full_finish_app, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sMainActivity.finish();
                                    }
                                });
                            }
                        }

                        // Agreeing sets the server full noticed flag, which sends later over-quota
                        // checks down the silent branch above.
                        alertDialogBuilder.setNegativeButton(R.string.subscription_server_full_auto_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sSharedPreference.setServerFullNoticed(true);
                                long serverUsageByte = finalServerUsageByte1;
                                while (serverUsageByte > finalQuotaInByte) {
                                    try {
                                        FvDocumentFormat documentFormat = sortedDocuments.pop();
                                        String documentId = "" + documentFormat.getDocumentId();
                                        if (!finalFavoriteIds1.contains(documentId)) {
                                            finalToBeDeletedDocuments.add(documentFormat);
                                            finalToBeDeletedIds.add(documentId);
                                            Long fileSize = documentSizeOnServer.get(documentId);
                                            serverUsageByte -= fileSize == null ? 0 : fileSize;
                                        }
                                    } catch (NoSuchElementException noSuchElementException) {
                                        break;
                                    }
                                }

                                sDocumentSync.deleteDocuments(finalToBeDeletedIds);
                                sSharedPreference.addToBeDeletedFromServerIds(finalToBeDeletedIds);
                            }
                        });

                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mServerFullDialog = null;
                            }
                        });
                        if (mServerFullDialog == null) {
                            mServerFullDialog = alertDialogBuilder.show();
                        }
                    }
                });
            }
        }

        // Removes local folders of documents picked by the silent branch; picks made in a dialog
        // are added later on the UI thread, after this line has run.
        toBeDeletedDocuments.forEach(document -> LocalFiles.deleteFile(document.getDocumentDirPath()));
        sMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sMainActivity.getGlobalVariables().maintainPinnedDocuments(new LocalFiles(sMainActivity));
                finishScenesIfDocumentDeleted();

                List<FvDocumentFormat> documentList = localFiles.getDocumentList();
                FvScene fvScene = sMainActivity.getFvSurfaceView().getCurrentScene();
                if (fvScene instanceof DocumentListScene) {
                    DocumentListScene documentListScene = (DocumentListScene) fvScene;
                    documentListScene.updateDocumentFormatAdapter();
                } else if (fvScene instanceof DocumentViewScene || fvScene instanceof PrintSingleScene || fvScene instanceof PrintMultipleScene) {
                    for (FvDocumentFormat selectedDocument : sMainActivity.getGlobalVariables().selectedDocuments) {
                        if (!documentList.stream().anyMatch(document -> document.getDocumentId() == selectedDocument.getDocumentId())) {
                            sMainActivity.startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                            break;
                        }
                    }
                }
            }
        });
        // An empty list returns at once in deleteDocuments; otherwise server deletion starts and
        // the ids are stored.
        sDocumentSync.deleteDocuments(toBeDeletedIds);
        sSharedPreference.addToBeDeletedFromServerIds(toBeDeletedIds);
    }

    /**
     * Pops the next queued id and uploads its full pack on a worker thread; an empty queue hides
     * the upload progress and runs sync() instead.
     */
    private void startSendDocument() {
        mSendStartedTime = SystemClock.elapsedRealtime();
        Long currentDocumentId;
        synchronized (mToBeSentDocumentIds) {
            try {
                synchronized (mCurrentlySentDocumentIdLock) {
                    // The id is popped and published as current under both locks, so sendDocuments
                    // and updateDocument never see it in neither place.
                    mCurrentlySentDocumentId = mToBeSentDocumentIds.pop();
                    currentDocumentId = mCurrentlySentDocumentId;
                }
            } catch (NoSuchElementException e) {
                sMainActivity.getFloatingWidget().hidePcDriverPrint();
                sync();
                return;
            }

            // Counts the popped document plus those still waiting, for example 3 when two remain.
            sMainActivity.getFloatingWidget().updatePcDriverPrintUpload(mToBeSentDocumentIds.size() + 1);
        }

        LocalFiles localFiles = new LocalFiles(sMainActivity);
        FvDocumentFormat document = localFiles.getDocumentFormat(currentDocumentId);
        // The folder is gone, so its pending send and update entries are removed and the next id
        // is tried.
        if (document == null) {
            MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
            sharedPreferences.removeToBeSentToServerId("" + currentDocumentId);
            sharedPreferences.removeToBeUpdatedIdAndPath("" + currentDocumentId);
            startSendDocument();
            return;
        }
        final Long finalDocumentId = currentDocumentId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until no other upload or update uses the scratch folders; the permit
                    // comes back through the send listener or the failure branch below.
                    mFileOperationForSendSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                LocalFiles.deleteFile(localFiles.getTmpPath() + "/" + WORK_DIR_NAME);

                // Its return value is not read; a pack that produced no file shows up when the
                // file is opened below.
                pack(document.getDocumentDirPath(),
                        localFiles.getTmpPath() + "/" + WORK_DIR_NAME + "/" + document.getDocumentId(),
                        localFiles.getTmpPath() + "/" + TMP_DIR_NAME + "/" + document.getDocumentId());

                File sendFile = new File(localFiles.getTmpPath() + "/" + TMP_DIR_NAME + "/" + document.getDocumentId());

                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(sendFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    mFileOperationForSendSemaphore.release();
                    MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
                    sharedPreferences.removeToBeSentToServerId("" + finalDocumentId);
                    sharedPreferences.removeToBeUpdatedIdAndPath("" + finalDocumentId);
                    startSendDocument();
                    return;
                }

                MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
                // A full upload carries any pending partial update, so that entry is removed.
                sharedPreferences.removeToBeUpdatedIdAndPath("" + finalDocumentId);
                String oldServerTimeStamp = sharedPreferences.getServerTimeStamp("" + finalDocumentId);
                // A document with no stored stamp gets the marker WAIT_FOR_NEWLY_UPLOADED as its
                // previous stamp; one that already has a stamp gets an empty previous stamp.
                sharedPreferences.setPreviousServerTimeStamp("" + finalDocumentId, oldServerTimeStamp.isEmpty() ? "WAIT_FOR_NEWLY_UPLOADED" : "");
                DocumentServerConnection documentServerConnection = new DocumentServerConnection();
                documentServerConnection.setTimeout(10 * 1000);
                documentServerConnection.setOnDocumentSendListener(mOnDocumentSendListener);
                // The result arrives at mOnDocumentSendListener, which also releases the permit.
                documentServerConnection.sendDocument(sSharedPreference.getAccessToken(), "" + document.getDocumentId(), fileInputStream);
            }
        }).start();
    }

    /**
     * Reaches the instance without an activity; does nothing until getInstance has created it.
     */
    public static void sendDocumentsStatic(List<FvDocumentFormat> documentFormatToBeSent) {
        if (sDocumentSync != null) {
            sDocumentSync.sendDocuments(documentFormatToBeSent);
        }
    }

    /**
     * Queues documents for upload, records them in preferences and starts a sender thread;
     * thumbnail-mode documents are neither queued nor stored, and an empty input or an empty queue
     * starts nothing.
     */
    public void sendDocuments(List<FvDocumentFormat> documentFormatToBeSent) {
        if (documentFormatToBeSent.isEmpty()) {
            return;
        }

        LinkedList<String> documentIdList = new LinkedList<>();
        for (FvDocumentFormat format : documentFormatToBeSent) {
            if (!format.isInThumbnailMode()) {
                documentIdList.add("" + format.getDocumentId());
            }
        }

        synchronized (mToBeSentDocumentIds) {
            // A document that is being sent right now is queued again at the head of the queue
            for (FvDocumentFormat format : documentFormatToBeSent) {
                synchronized (mCurrentlySentDocumentIdLock) {
                    if (mCurrentlySentDocumentId != null && mCurrentlySentDocumentId.equals(format.getDocumentId())) {
                        mToBeSentDocumentIds.addFirst(format.getDocumentId());
                    }
                }
                if (!mToBeSentDocumentIds.contains(format.getDocumentId())) {
                    if (!format.isInThumbnailMode()) {
                        // Stores all non-thumbnail ids of this call, not only the current one,
                        // each time a new id is queued.
                        sSharedPreference.addToBeSentToServerIds(documentIdList);

                        mToBeSentDocumentIds.add(format.getDocumentId());
                    }
                }
            }
            // Nothing is waiting, so no send thread is started.
            if (mToBeSentDocumentIds.isEmpty()) {
                return;
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms until the floating widget reports resumed, so the progress
                // display exists before the upload starts; an interrupt ends the thread with a
                // RuntimeException.
                while (!sMainActivity.getFloatingWidget().isResumed()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                sMainActivity.getFloatingWidget().showPcDriverPrint();
                startSendDocument();
            }
        }).start();
    }

    /**
     * Uploads the given documents again as full sends through sendDocuments.
     */
    public void overwriteDocuments(List<FvDocumentFormat> documentFormatToBeSent) {
        List<String> documentIds = new LinkedList<>();
        for (FvDocumentFormat format : documentFormatToBeSent) {
            documentIds.add("" + format.getDocumentId());
        }
        sendDocuments(documentFormatToBeSent);
    }

    /**
     * Pops one id and path set and uploads it on a worker thread: a partial pack when it is under
     * DOCUMENT_SERVER_MAX_UPDATE_SIZE, otherwise a full pack. Each call may start its own thread;
     * the semaphore runs their file work one at a time.
     */
    public void startUpdateDocument() {
        Pair<Long, Set<String>> nextPair = null;
        synchronized (mToBeUpdatedDocumentIdAndRelativePathLists) {
            try {
                nextPair = mToBeUpdatedDocumentIdAndRelativePathLists.pop();
            } catch (NoSuchElementException e) {
                return;
            }
        }

        LocalFiles localFiles = new LocalFiles(sMainActivity);
        Pair<Long, Set<String>> finalNextPair = nextPair;
        FvDocumentFormat document = localFiles.getDocumentFormat(nextPair.first);
        // The folder is gone, so the pending update is removed and the next pair is tried.
        if (document == null) {
            MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
            sharedPreferences.removeToBeUpdatedIdAndPath("" + finalNextPair.first);
            startUpdateDocument();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mFileOperationForSendSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                String workDirPath = localFiles.getTmpPath() + "/" + WORK_DIR_NAME + "/" + document.getDocumentId();
                String outputPath = localFiles.getTmpPath() + "/" + TMP_DIR_NAME + "/" + document.getDocumentId();
                File sendFile = new File(outputPath);

                try {
                    LocalFiles.deleteFile(workDirPath);
                    // A failed copy is treated like a missing file: the permit is released, the
                    // pending update removed and the next pair started.
                    boolean copied = LocalFiles.copyDirectory(document.getDocumentDirPath(), workDirPath);
                    if (!copied) {
                        throw new FileNotFoundException();
                    }

                    sendFile.getParentFile().mkdirs();
                    sendFile.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(sendFile);
                    // Each non-empty relative path becomes one entry; a path whose file no longer
                    // exists is written with size 0 and no content.
                    for (String relativePath : finalNextPair.second) {
                        if (!relativePath.isEmpty()) {
                            packAndAppend(workDirPath, relativePath, fileOutputStream);
                        }
                    }
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    mFileOperationForSendSemaphore.release();
                    MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
                    sharedPreferences.removeToBeUpdatedIdAndPath("" + finalNextPair.first);
                    startUpdateDocument();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    mFileOperationForSendSemaphore.release();
                    MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
                    sharedPreferences.removeToBeUpdatedIdAndPath("" + finalNextPair.first);
                    startUpdateDocument();
                    return;
                }

                long size = 0;
                Path path = Paths.get(sendFile.getAbsolutePath());
                try {
                    size = Files.size(path);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    mFileOperationForSendSemaphore.release();
                    MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
                    sharedPreferences.removeToBeUpdatedIdAndPath("" + finalNextPair.first);
                    startUpdateDocument();
                    return;
                }

                // Example: changed pages packing to 400,000 bytes go as a partial update; a pack
                // of 1,500,000 bytes is deleted and the whole document is packed and sent with
                // updateDocument.
                if (size < DOCUMENT_SERVER_MAX_UPDATE_SIZE) {
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(sendFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        mFileOperationForSendSemaphore.release();
                        MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
                        sharedPreferences.removeToBeUpdatedIdAndPath("" + finalNextPair.first);
                        startUpdateDocument();
                        return;
                    }

                    sSharedPreference.setPreviousServerTimeStamp("" + document.getDocumentId(), sSharedPreference.getServerTimeStamp("" + document.getDocumentId()));
                    DocumentServerConnection documentServerConnection = new DocumentServerConnection();
                    documentServerConnection.setOnDocumentUpdateListener(mOnDocumentUpdateListener);
                    documentServerConnection.updatePartialDocument(sSharedPreference.getAccessToken(),
                            "" + document.getDocumentId(),
                            finalNextPair.second,
                            fileInputStream);
                } else {
                    LocalFiles.deleteFile(workDirPath);
                    LocalFiles.deleteFile(outputPath);

                    pack(document.getDocumentDirPath(),
                            workDirPath,
                            outputPath);

                    sendFile = new File(outputPath);
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(sendFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        mFileOperationForSendSemaphore.release();
                        MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
                        sharedPreferences.removeToBeUpdatedIdAndPath("" + finalNextPair.first);
                        startUpdateDocument();
                        return;
                    }

                    sSharedPreference.setPreviousServerTimeStamp("" + document.getDocumentId(), sSharedPreference.getServerTimeStamp("" + document.getDocumentId()));
                    DocumentServerConnection documentServerConnection = new DocumentServerConnection();
                    documentServerConnection.setOnDocumentUpdateListener(mOnDocumentUpdateListener);
                    documentServerConnection.updateDocument(sSharedPreference.getAccessToken(), "" + document.getDocumentId(), fileInputStream);
                }
            }
        }).start();
    }

    /**
     * Accepts the id as text; a non-numeric id prints a trace and is ignored.
     */
    public void updateDocument(String serverId, Set<String> relativePathSet) {
        long id = 0;
        try {
            id = Long.parseLong(serverId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        updateDocument(id, relativePathSet);
    }

    /**
     * Routes one document change: an empty path set is ignored, a document being uploaded is sent
     * again in full, a document waiting for a full upload needs nothing more, and anything else is
     * stored in the persistent update list and queued.
     */
    public void updateDocument(Long documentId, Set<String> relativePathSet) {
        if (relativePathSet.isEmpty()) {
            return;
        }

        // If the document is being sent right now, send it again instead of updating it
        synchronized (mCurrentlySentDocumentIdLock) {
            if (mCurrentlySentDocumentId != null && mCurrentlySentDocumentId.equals(documentId)) {
                String filePath = new LocalFiles().getDocumentsPath() + File.separator + documentId;
                List<FvDocumentFormat> documentFormatList = new LinkedList<>();
                documentFormatList.add(new FvDocumentFormat(filePath));
                sendDocuments(documentFormatList);
                return;
            }
        }

        // The pending full upload will carry this change as well.
        if (sSharedPreference.getToBeSentToServerIds().contains("" + documentId)) {
            return;
        }

        // Update document
        sSharedPreference.addToBeUpdatedIdAndPaths("" + documentId, relativePathSet);
        // Reads back the stored entry for this id, so the queued pair holds the set as kept in
        // preferences after the add; if no entry matches, an empty set is queued.
        Set<String> finalRelativePathSet = new HashSet<>();
        for (Pair<String, Set<String>> pair : sSharedPreference.getToBeUpdatedIdAndPaths()) {
            if (pair.first.equals("" + documentId)) {
                finalRelativePathSet = pair.second;
                break;
            }
        }
        synchronized (mToBeUpdatedDocumentIdAndRelativePathLists) {
            mToBeUpdatedDocumentIdAndRelativePathLists.add(new Pair<>(documentId, finalRelativePathSet));
        }
        startUpdateDocument();
    }

    /**
     * Requeues persistent update entries during sync(); entries with no paths or still waiting for
     * a full upload are skipped, and non-numeric ids are skipped after being stored.
     */
    public void updateDocuments(Set<Pair<String, Set<String>>> idAndPathSet) {
        synchronized (mToBeUpdatedDocumentIdAndRelativePathLists) {
            for (Pair<String, Set<String>> idAndPath : idAndPathSet) {
                if (!idAndPath.second.isEmpty() && !sSharedPreference.getToBeSentToServerIds().contains(idAndPath.first)) {
                    // Update document
                    sSharedPreference.addToBeUpdatedIdAndPaths(idAndPath.first, idAndPath.second);
                    Set<String> finalRelativePathSet = new HashSet<>();
                    for (Pair<String, Set<String>> pair : sSharedPreference.getToBeUpdatedIdAndPaths()) {
                        if (pair.first.equals(idAndPath.first)) {
                            finalRelativePathSet = pair.second;
                            break;
                        }
                    }
                    long id = 0;
                    try {
                        id = Long.parseLong(idAndPath.first);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    mToBeUpdatedDocumentIdAndRelativePathLists.add(new Pair<>(id, finalRelativePathSet));
                }
            }
        }
        startUpdateDocument();
    }

    /**
     * A properties change becomes an update of the single path getPropertiesPath returns, unless a
     * full upload of the document is pending.
     */
    public void updateDocumentProperties(FvDocumentFormat documentFormat) {
        if (sSharedPreference.getToBeSentToServerIds().contains("" + documentFormat.getDocumentId())) {
            return;
        }

        Set<String> singleton = new HashSet<>();
        singleton.add(documentFormat.getPropertiesPath());
        updateDocument(documentFormat.getDocumentId(), singleton);
    }

    /**
     * Sends one delete request for the head of the queue; the delete listener calls back here for
     * the next id.
     */
    private void startDeleteDocument() {
        String nextDocument = null;
        synchronized (mToBeDeletedDocumentIds) {
            try {
                nextDocument = mToBeDeletedDocumentIds.pop();
            } catch (NoSuchElementException e) {
                return;
            }
        }

        DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        documentServerConnection.setOnDocumentDeleteListener(mOnDocumentDeleteListener);
        documentServerConnection.deleteDocument(sSharedPreference.getAccessToken(), nextDocument);
    }

    /**
     * Starts deleting server ids: their pending uploads and updates are removed first so a later
     * sync does not send them, a notice watcher starts if none is running, and the ids join the
     * queue.
     */
    public void deleteDocuments(List<String> serverIds) {
        if (serverIds.isEmpty()) {
            return;
        }

        MySharedPreferences sharedPreferences = new MySharedPreferences(sMainActivity);
        sharedPreferences.removeToBeSentToServerIds(serverIds);
        sharedPreferences.removeToBeUpdatedIdAndPaths(serverIds);

        // Tell the user when deleting takes longer than three seconds
        synchronized (mDeleteWatcherLock) {
            // Only one watcher runs; ids added while it sleeps share its three-second timer.
            if (!mDeleteWatcher.isAlive()) {
                mDeleteWatcher = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        sMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                        .setMessage(R.string.sync_delete_may_take_long_time)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                                sMainActivity.getFloatingWidget().showPcDriverPrint();
                            }
                        });
                    }
                });
                mDeleteWatcher.start();
            }
        }

        synchronized (mToBeDeletedDocumentIds) {
            mToBeDeletedDocumentIds.addAll(serverIds);
        }
        startDeleteDocument();
    }

    /**
     * Uploads the whole favorites structure as JSON; on success the server is asked to notify
     * other devices, on failure one dialog appears until the informed flag is cleared.
     */
    public void sendFavorite(Favorite favorite) {
        DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        documentServerConnection.setOnSendFavoriteListener(new DocumentServerConnection.OnSendFavoriteListener() {
            @Override
            public void onSendFavoriteSuccess() {
                new DocumentServerConnection().requestUpdatePush(sSharedPreference.getAccessToken(), sSharedPreference.getDeviceId());
            }

            @Override
            public void onSendFavoriteFail(DocumentServerConnection.Error error) {
                if (!sSharedPreference.getSyncFailedInformed()) {
                    if (!mSendFavoriteFailDialogShown) {
                        mSendFavoriteFailDialogShown = true;
                        new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                .setMessage(R.string.sync_upload_favorite_failed)
                                .setPositiveButton(R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        mSendFavoriteFailDialogShown = false;
                                    }
                                })
                                .show();
                    }

                    sSharedPreference.setSyncFailedInformed(true);
                }
            }
        });
        documentServerConnection.sendFavorite(sSharedPreference.getAccessToken(), sSharedPreference.getUserId(), favorite.toJSONObject());
    }

    /**
     * Server favorites win: when they differ, the local copy is replaced, moved to the root folder
     * and saved, and open favorite scenes reload. Not found means the server has none yet, so the
     * local copy is uploaded.
     */
    public void syncFavorite() {
        DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        documentServerConnection.setOnReceiveFavoriteListener(new DocumentServerConnection.OnReceiveFavoriteListener() {
            @Override
            public void onReceiveFavoriteSuccess(JSONObject jsonObject) {
                Favorite localFavorite = Favorite.getInstance(sMainActivity);
                if (!localFavorite.isEqualTo(jsonObject)) {
                    localFavorite.readJson(jsonObject);
                    localFavorite.changeDirectoryToRoot();
                    localFavorite.save();
                    for (FvScene scene : sMainActivity.getFvSurfaceView().getSceneStack()) {
                        if (scene instanceof FavoriteScene) {
                            FavoriteScene favoriteScene = (FavoriteScene) scene;
                            favoriteScene.cancelFooterMenu();
                            favoriteScene.dismissAlertDialog();
                            favoriteScene.updateDirectoryDocumentAdapter(null, true);
                        }
                    }
                }
            }

            @Override
            public void onReceiveFavoriteFail(DocumentServerConnection.Error error) {
                if (error == DocumentServerConnection.Error.ERROR_NOT_FOUND) {
                    Favorite localFavorite = Favorite.getInstance(sMainActivity);
                    sendFavorite(localFavorite);
                } else if (!sSharedPreference.getSyncFailedInformed()) {
                    new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                            .setMessage(R.string.sync_receive_favorite_failed)
                            .setPositiveButton(R.string.ok, null)
                            .show();

                    sSharedPreference.setSyncFailedInformed(true);
                }
            }
        });
        documentServerConnection.requestFavorite(sSharedPreference.getAccessToken(), sSharedPreference.getUserId());
    }

    /**
     * Unlike syncFavorite both sides are kept: the server JSON is written to a tmp file, merged
     * into the local favorites, and the merged result is uploaded.
     */
    public void mergeFavorite() {
        DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        documentServerConnection.setOnReceiveFavoriteListener(new DocumentServerConnection.OnReceiveFavoriteListener() {
            @Override
            public void onReceiveFavoriteSuccess(JSONObject jsonObject) {
                LocalFiles localFiles = new LocalFiles(sMainActivity);
                Favorite localFavorite = Favorite.getInstance(sMainActivity);
                if (!localFavorite.isEqualTo(jsonObject)) {
                    String serverFavoritePath = localFiles.getTmpPath() + "/serverFavorite.json";
                    try (PrintWriter writer = new PrintWriter(new FileWriter(serverFavoritePath));) {
                        writer.write(jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The merge runs even when writing the file failed; the exception is only
                    // printed.
                    localFavorite.merge(serverFavoritePath);
                    sendFavorite(localFavorite);
                }
            }

            @Override
            public void onReceiveFavoriteFail(DocumentServerConnection.Error error) {
                if (error == DocumentServerConnection.Error.ERROR_NOT_FOUND) {
                    Favorite localFavorite = Favorite.getInstance(sMainActivity);
                    sendFavorite(localFavorite);
                } else if (!sSharedPreference.getSyncFailedInformed()) {
                    new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                            .setMessage(R.string.sync_receive_favorite_failed)
                            .setPositiveButton(R.string.ok, null)
                            .show();

                    sSharedPreference.setSyncFailedInformed(true);
                }
            }
        });
        documentServerConnection.requestFavorite(sSharedPreference.getAccessToken(), sSharedPreference.getUserId());
    }

    /**
     * Stops the download loop and waits for it to end, then empties both download maps and the
     * counters. The interrupt wakes the loop's semaphore wait, and join blocks the caller until
     * the loop has exited.
     */
    public void interruptDownload() {
        mDownloadThread.interrupt();
        try {
            mDownloadThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (mToBeDownloadDocumentIdServerTimeStamps) {
            mToBeDownloadDocumentIdServerTimeStamps.clear();
        }
        synchronized (mDownloadStartedDocumentIdServerTimeStamps) {
            mDownloadStartedDocumentIdServerTimeStamps.clear();
        }
        mDownloadCount = 0;
        mTotalDownloadCount = 0;
    }

    /**
     * Cancels any running timeout and starts a new 60 s wait.
     */
    public void startTimeoutThread() {
        mPushTimeoutThread.interrupt();
        mPushTimeoutThread = new Thread(mPushTimeoutRunnable);
        mPushTimeoutThread.start();
    }

    /**
     * The start of a PC driver job shows its progress and cancels the timeout.
     */
    public void startPcDriverPrint(String jobName, int totalPageCount) {
        sMyFloatingWidget.showPcDriverPrint(jobName, totalPageCount);
        mPushTimeoutThread.interrupt();
    }

    /**
     * Each progress message cancels the timeout and restarts it through
     * doIfAllPcDriverProgressNotDone, so the timeout measures the silence between messages.
     */
    public void progressPcDriverPrint(String jobName, int pageCount, int remainingPages) {
        sMyFloatingWidget.updatePcDriverPrint(jobName, pageCount, remainingPages);
        mPushTimeoutThread.interrupt();
        MyFirebaseMessagingService.doIfAllPcDriverProgressNotDone(new Runnable() {
            @Override
            public void run() {
                mPushTimeoutThread = new Thread(mPushTimeoutRunnable);
                mPushTimeoutThread.start();
            }
        });
    }

    /**
     * When no pages remain a sync fetches the result; otherwise the widget shows the remaining
     * pages. The timeout is then cancelled and restarted as for a progress message.
     */
    public void endPcDriverPrint(String jobName, int remainingPages) {
        if (remainingPages <= 0) {
            getInstance(sMainActivity).sync();
        } else {
            sMyFloatingWidget.updatePcDriverPrint(jobName, -1, remainingPages);
        }
        mPushTimeoutThread.interrupt();
        MyFirebaseMessagingService.doIfAllPcDriverProgressNotDone(new Runnable() {
            @Override
            public void run() {
                mPushTimeoutThread = new Thread(mPushTimeoutRunnable);
                mPushTimeoutThread.start();
            }
        });
    }

    /**
     * Cancels a job: the sync and hiding run through doIfAllPcDriverProgressDone, the timeout
     * restart through doIfAllPcDriverProgressNotDone.
     */
    public void cancelPcDriverPrint() {
        MyFirebaseMessagingService.doIfAllPcDriverProgressDone(new Runnable() {
            @Override
            public void run() {
                DocumentSync.getInstance(sMainActivity).sync();
                sMyFloatingWidget.hidePcDriverPrint();
                sMyFloatingWidget.hideGlobalProgress();
            }
        });
        mPushTimeoutThread.interrupt();
        MyFirebaseMessagingService.doIfAllPcDriverProgressNotDone(new Runnable() {
            @Override
            public void run() {
                mPushTimeoutThread = new Thread(mPushTimeoutRunnable);
                mPushTimeoutThread.start();
            }
        });
    }

    /**
     * Deletes each descendant of the document folder that the pack did not list, compared against
     * the paths extract recorded, so the folder ends up with only the files the sender had.
     */
    private void deleteNonExistingFiles(LocalFiles localFiles, String documentId, Set<String> relativePathSet) {
        for (String dirPath : LocalFiles.listAllDescendants(localFiles.getDocumentsPath() + File.separator + documentId)) {
            if (!relativePathSet.contains(dirPath)) {
                LocalFiles.deleteFile(dirPath);
            }
        }
    }

    /**
     * Unpacks a pack into the documents folder named after the pack file and returns that folder's
     * absolute path. Malformed or truncated input stops the unpack where it is, keeping the files
     * written so far. With deleteBeforeExtract, unlisted files are removed at each early or normal
     * end but not after an I/O exception; only a clean end logs the analytics event.
     */
    private String extract(String sourcePath, boolean deleteBeforeExtract, boolean maintainProperties) {
        LocalFiles localFiles = new LocalFiles(sMainActivity);
        FileInputStream fileInputStream = null;
        String documentId = "";
        Set<String> relativePathSet = new HashSet<>();
        try {
            File pack = new File(sourcePath);
            String fileName = pack.getName();
            File destinationDir = new File(localFiles.getDocumentsPath() + File.separator + fileName);
            destinationDir.mkdirs();

            // Set before any reading, so every exit, exceptions included, returns the folder path.
            documentId = destinationDir.getAbsolutePath();
            fileInputStream = new FileInputStream(pack);
            int readByte = 0;
            // Each entry is a relative path and a decimal size, each ended by '\n', followed by the file content
            while (true) {
                // Example entry: the bytes page1.png, newline, 5, newline, HELLO give relativePath
                // page1.png, fileSize 5 and five content bytes, after which the next entry begins.
                String relativePath = "";
                do {
                    byte[] dt = new byte[1];
                    readByte = fileInputStream.read(dt);
                    if (readByte <= 0) {
                        // End of the pack
                        if (deleteBeforeExtract) {
                            deleteNonExistingFiles(localFiles, fileName, relativePathSet);
                        }
                        logEvent(destinationDir);
                        return documentId;
                    }
                    if (dt[0] == '\n') {
                        break;
                    }

                    // Path bytes must lie between 0x21 and 0x7F, which excludes spaces; Java bytes
                    // are signed, so any byte of 0x80 or more is negative and also ends the
                    // unpack.
                    if (dt[0] >= 0x21 && dt[0] <= 0x7F) {
                        relativePath += (char) (dt[0]);
                    } else {
                        if (deleteBeforeExtract) {
                            deleteNonExistingFiles(localFiles, fileName, relativePathSet);
                        }
                        return documentId;
                    }
                } while (true);

                // Backslash separators become slashes so such paths still unpack into subfolders.
                relativePath = relativePath.replace('\\', '/');

                // The size is read as decimal digits up to a newline, for example 4096 followed by
                // a newline gives 4096; any other byte, or the end of the stream, ends the unpack.
                int fileSize = 0;
                do {
                    byte[] dt = new byte[1];
                    readByte = fileInputStream.read(dt);
                    if (readByte > 0) {
                        if (dt[0] == '\n') {
                            break;
                        } else if (dt[0] >= '0' && dt[0] <= '9') {
                            fileSize = fileSize * 10 + (dt[0] - '0');
                        } else {
                            if (deleteBeforeExtract) {
                                deleteNonExistingFiles(localFiles, fileName, relativePathSet);
                            }
                            return documentId;
                        }
                    } else {
                        if (deleteBeforeExtract) {
                            deleteNonExistingFiles(localFiles, fileName, relativePathSet);
                        }
                        return documentId;
                    }
                } while (true);

                String destinationFilePath = localFiles.getDocumentsPath() + File.separator + fileName + File.separator + relativePath;
                File destinationFile = new File(destinationFilePath);
                // A path that resolves outside the document folder, such as one climbing out with
                // .., gets no file; its content is still read and discarded so the next entry
                // stays aligned.
                boolean insideDocument = isInsideDirectory(destinationDir, destinationFile);
                if (insideDocument) {
                    relativePathSet.add(destinationFilePath);
                    destinationFile.getParentFile().mkdirs();
                }
                FileOutputStream fileOutputStream = null;
                // When maintainProperties is false, as for the free plan in doDownload, an
                // existing file ending in properties.xml keeps its local content; new files and
                // all other files are written.
                if (insideDocument && ((!new File(destinationFilePath).exists()) || maintainProperties || !destinationFilePath.toLowerCase().endsWith("properties.xml"))) {
                    fileOutputStream = new FileOutputStream(destinationFilePath);
                }
                byte[] buffer = new byte[4096];
                int len = 0;
                while (fileSize > 0) {
                    // Reads at most 4096 bytes and never past this entry's size, so the stream
                    // ends up exactly at the next header.
                    len = fileInputStream.read(buffer, 0, Math.min(4096, fileSize));
                    // End of stream inside an entry: the partly written file is closed and the
                    // unpack stops.
                    if (len < 0) {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (deleteBeforeExtract) {
                            deleteNonExistingFiles(localFiles, fileName, relativePathSet);
                        }
                        return documentId;
                    } else {
                        if (fileOutputStream != null) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                    }

                    fileSize -= len;
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
        return documentId;
    }

    /**
     * Canonical paths resolve .. and links; the trailing separator keeps a sibling such as docs/12
     * from matching a base of docs/1.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Builds a full pack: copies the document to the work folder, strips extra changes from the
     * copy for free or disabled plans, then writes each file under it as path, size and content.
     * Returns false if the copy or any write fails. Synchronized on the instance together with
     * packAndAppend.
     */
    private synchronized boolean pack(String sourceDirectory, String workDirectory, String outputPath) {
        LocalFiles localFiles = new LocalFiles(sMainActivity);

        File workDir = new File(workDirectory);
        File output = new File(outputPath);
        if (workDir.exists()) {
            LocalFiles.deleteFile(workDirectory);
        }
        if (output.exists()) {
            LocalFiles.deleteFile(outputPath);
        }

        boolean copied = LocalFiles.copyDirectory(sourceDirectory, workDirectory);
        if (!copied) {
            return false;
        }
        if (sSharedPreference.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.FREE ||
                sSharedPreference.getSubscriptionStatus() == BillingUtil.SubscriptionStatus.DISABLED) {
            // Only the copy is stripped and written back under the work folder's parent; the
            // document folder itself is not rewritten here.
            FvDocumentFormat documentFormat = new FvDocumentFormat(workDirectory);
            documentFormat.stripAdditionalChanges();
            documentFormat.writeDocument(new File(workDirectory).getParentFile().getAbsolutePath());
        }

        OutputStream packOutputStream = null;
        try {
            new File(outputPath).getParentFile().mkdirs();
            final OutputStream fileOutputStream = new FileOutputStream(outputPath);
            packOutputStream = fileOutputStream;
            final Path workPath = Paths.get(workDirectory);
            Files.walkFileTree(
                    workPath,
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(
                                Path path,
                                BasicFileAttributes basicFileAttributes)
                                throws IOException {

                            Path relativePath = workPath.relativize(path);
                            fileOutputStream.write(relativePath.toString().getBytes(StandardCharsets.UTF_8));
                            fileOutputStream.write("\n".getBytes(StandardCharsets.UTF_8));
                            // The size comes before the content so extract knows where the file
                            // ends; a 5 byte file gives its path, a newline, 5, a newline and then
                            // the 5 bytes.
                            fileOutputStream.write(("" + Files.size(path)).getBytes(StandardCharsets.UTF_8));
                            fileOutputStream.write("\n".getBytes(StandardCharsets.UTF_8));

                            FileInputStream fileInputStream = new FileInputStream(path.toFile());
                            byte[] buf = new byte[4096];
                            int len = 0;
                            while (true) {
                                len = fileInputStream.read(buf, 0, buf.length);
                                if (len < 0) {
                                    break;
                                } else {
                                    fileOutputStream.write(buf, 0, len);
                                }
                            }
                            fileInputStream.close();

                            return FileVisitResult.CONTINUE;
                        }
                    });
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            if (packOutputStream != null) {
                try {
                    packOutputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Appends one entry for a partial update; a missing file is written as size 0 with no content,
     * so the entry still names the path. Write errors are only printed, leaving the caller to send
     * whatever was written.
     */
    private synchronized void packAndAppend(String workDirectory, String relativePath, OutputStream fileOutputStream) {
        LocalFiles localFiles = new LocalFiles(sMainActivity);
        FileInputStream fileInputStream = null;
        try {
            fileOutputStream.write(relativePath.toString().getBytes(StandardCharsets.UTF_8));
            File targetFile = new File(workDirectory + "/" + relativePath);
            Path actualPath = Paths.get(workDirectory + "/" + relativePath);
            fileOutputStream.write("\n".getBytes(StandardCharsets.UTF_8));
            if (new File(workDirectory + "/" + relativePath).exists()) {
                fileOutputStream.write(("" + Files.size(actualPath)).getBytes(StandardCharsets.UTF_8));
                fileOutputStream.write("\n".getBytes(StandardCharsets.UTF_8));

                fileInputStream = new FileInputStream(targetFile);
                byte[] buf = new byte[4096];
                int len = 0;
                while (true) {
                    len = fileInputStream.read(buf, 0, buf.length);
                    if (len < 0) {
                        break;
                    } else {
                        fileOutputStream.write(buf, 0, len);
                    }
                }
                fileInputStream.close();
            } else {
                fileOutputStream.write(("0\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Logs analytics for a document received from the PC: its page count, time of day and weekday,
     * how many of the newest documents in a row share its title, and once per rolling day the
     * count received in the previous window.
     */
    private void logEvent(File filesDir) {
        FvDocumentFormat documentFormat = new FvDocumentFormat(filesDir.getPath());
        String documentTitle = documentFormat.getTitle();
        // Sorted by id then reversed, so the newest ids come first and counting stops at the first
        // other title; titles A, A, B from the newest down give 2 for a document titled A.
        List<FvDocumentFormat> documentFormatList = new LocalFiles(sMainActivity).getDocumentList().stream().sorted(Comparator.comparing(doc -> doc.getDocumentId())).collect(Collectors.toList());
        Collections.reverse(documentFormatList);
        int sameTitleCount = 0;
        for (FvDocumentFormat doc : documentFormatList) {
            if (doc.getTitle().equals(documentTitle)) {
                sameTitleCount++;
            } else {
                break;
            }
        }
        TreeMap<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> stringParameterMap = new TreeMap<>();
        stringParameterMap.put(MyFirebaseAnalytics.StringParameterKey.Frequency, MyFirebaseAnalytics.StringParameter.frequencyParameterOf(documentFormat.getTotalNumberOfPages()));
        stringParameterMap.put(MyFirebaseAnalytics.StringParameterKey.TimeOfDay, MyFirebaseAnalytics.getCurrentTimeOfDay());
        stringParameterMap.put(MyFirebaseAnalytics.StringParameterKey.DayOfWeek, MyFirebaseAnalytics.getCurrentDayOfWeek());
        Map<MyFirebaseAnalytics.IntParameterKey, Integer> intParameterMap = new TreeMap<>();
        intParameterMap.put(MyFirebaseAnalytics.IntParameterKey.TotalCount, documentFormat.getTotalNumberOfPages());
        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.ReceiveFromPC,
                stringParameterMap,
                intParameterMap);
        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.RepeatedlyReceiveFromPC,
                MyFirebaseAnalytics.StringParameterKey.Frequency,
                MyFirebaseAnalytics.StringParameter.frequencyParameterOf(sameTitleCount));

        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime restarts at boot, so a stored time later than now also opens a new
        // window; 86,400,000 ms is 24 hours.
        if (now < sSharedPreference.getInADayFirstReceivedTime() || sSharedPreference.getInADayFirstReceivedTime() + 86400000 < now) {
            if (sSharedPreference.getInADayReceivedDocumentCount() > 0) {
                MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.InADayReceivedDocumentCount,
                        MyFirebaseAnalytics.StringParameterKey.Frequency,
                        MyFirebaseAnalytics.StringParameter.frequencyParameterOf(sSharedPreference.getInADayReceivedDocumentCount()));
                sSharedPreference.clearInADayReceivedDocumentCount();
            }
            sSharedPreference.updateInADayFirstReceivedTime();
        }
        sSharedPreference.incrementInADayReceivedDocumentCount();
    }

    /**
     * Refreshes every scene a new or changed document touches, on the UI thread, then shows the
     * local near-full warning to users who have neither been told about wipeout nor finished
     * account settings.
     */
    private void maintainScenesWithNewDocument(FvDocumentFormat documentFormat) {
        sMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                sMainActivity.updateDocumentList();

                for (FvScene scene : sMainActivity.getFvSurfaceView().getSceneStack()) {
                    if (scene instanceof DocumentViewScene) {
                        DocumentViewScene documentViewScene = (DocumentViewScene) scene;
                        documentViewScene.refreshDocument(documentFormat);
                        // Only the view showing this document rebuilds its handwriting canvas.
                        if (documentViewScene.getDocumentFormat().equals(documentFormat)) {
                            documentViewScene.prepareHandwriteCanvasKeepingButton();
                        }
                    } else if (scene instanceof DocumentListScene) {
                        DocumentListScene dlScene = (DocumentListScene) scene;
                        dlScene.updateDocumentFormatAdapter(true);
                    } else if (scene instanceof FavoriteScene) {
                        FavoriteScene fvScene = (FavoriteScene) scene;
                        fvScene.updateDirectoryDocumentAdapter();
                    }
                }

                if (!sSharedPreference.getDocumentWipeoutInformed() &&
                        !sSharedPreference.getAccountSettingsDone() &&
                        new LocalFiles().getLocalDocumentNearFull(Favorite.getInstance(sMainActivity), sSharedPreference)) {
                    sMainActivity.showLocalDocumentNearFull();
                }
            }
        });
    }

    /**
     * Download loop run on mDownloadThread: takes one id at a time, fetches its pack into the tmp
     * folder, unpacks it and refreshes textures and scenes until the queue is empty. A failed
     * fetch, or an interrupt noticed after a fetch, returns at once and skips the reset and quota
     * check at the end.
     */
    private void doDownload() {
        LocalFiles localFiles = new LocalFiles(sMainActivity);
        while (true) {
            boolean downloadStarted = false;
            String serverId = "";
            String serverTimeStamp = "";
            synchronized (mToBeDownloadDocumentIdServerTimeStamps) {
                if (mToBeDownloadDocumentIdServerTimeStamps.isEmpty()) {
                    break;
                }
                // Takes whichever entry the HashMap yields first; the order among queued ids is
                // not defined.
                for (Map.Entry<String, String> idServerTimeStamp : mToBeDownloadDocumentIdServerTimeStamps.entrySet()) {
                    serverId = idServerTimeStamp.getKey();
                    serverTimeStamp = idServerTimeStamp.getValue();
                    mDownloadStartedDocumentIdServerTimeStamps.put(serverId, serverTimeStamp);
                    downloadStarted = true;
                    break;
                }
                if (downloadStarted) {
                    mToBeDownloadDocumentIdServerTimeStamps.remove(serverId);
                }
            }

            mDownloadCount++;
            sMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sMainActivity.getFloatingWidget().showPcDriverPrint();
                    sMyFloatingWidget.updatePcDriverPrintDownload(mDownloadCount, mTotalDownloadCount);
                }
            });
            // One-shot latch: the first acquire takes the only permit, the second blocks until a
            // receive callback releases it, which turns the asynchronous request into a blocking
            // call for this thread.
            final Semaphore downloadSemaphore = new Semaphore(1);
            final DocumentServerConnection documentServerConnection = new DocumentServerConnection();
            documentServerConnection.setOnDocumentReceiveListener(new DocumentServerConnection.OnDocumentReceiveListener() {
                @Override
                public void onDocumentReceiveSuccess(final String serverId) {
                    // Written by the callback before the release and read by the loop after the
                    // second acquire, which the semaphore orders.
                    mDownloadSuccessful = true;
                    downloadSemaphore.release();
                }

                @Override
                public void onDocumentReceiveFail(DocumentServerConnection.Error error) {
                    mDownloadSuccessful = false;
                    downloadSemaphore.release();
                    sMyFloatingWidget.hidePcDriverPrint();
                    sMyFloatingWidget.hideGlobalProgress();

                    if (!mDownloadFailDialogShown) {
                        mDownloadFailDialogShown = true;
                        sMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(sMainActivity, R.style.DialogTheme)
                                        .setMessage(R.string.import_download_failed)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                mDownloadFailDialogShown = false;
                                            }
                                        })
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        });
                    }
                }
            });
            // The pack lands in the tmp folder under the server id and is removed after a
            // successful unpack.
            File file = new File(localFiles.getTmpPath() + File.separator + serverId);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                break;
            }
            try {
                downloadSemaphore.acquire();
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the loop and runs the cleanup after it.
                break;
            }
            documentServerConnection.setTimeout(10 * 1000);
            documentServerConnection.requestDocument(sSharedPreference.getAccessToken(),
                    serverId,
                    fileOutputStream);
            try {
                downloadSemaphore.acquire();
            } catch (InterruptedException e) {
                break;
            }
            // The fail callback already hid the progress and reported the error; the remaining
            // queued ids stay in the map.
            if (!mDownloadSuccessful) {
                return;
            }
            // Checked before the timestamp is stored and before extraction, so interruptDownload
            // can stop the thread before the stamp or the document folder is touched.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // The stamp is stored only after the pack arrived, so a failed download still has the
            // old stamp and is chosen again by the next list.
            if (serverTimeStamp != null) {
                sSharedPreference.addServerTimeStamp(serverId, serverTimeStamp);
            }
            // Paid and enabled plans keep the sender's properties and remove files missing from
            // the pack; free or disabled plans keep existing properties.xml files and leave extra
            // files in place.
            boolean maintainProperties;
            if (sSharedPreference.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.FREE ||
                    sSharedPreference.getSubscriptionStatus() == BillingUtil.SubscriptionStatus.DISABLED) { // free tier
                maintainProperties = false;
            } else {
                maintainProperties = true;
            }
            String docId = extract(file.getAbsolutePath(), maintainProperties, maintainProperties);
            FvDocumentFormat documentFormat = new FvDocumentFormat(docId);
            documentFormat.setDataFormatVersion("0.5");
            // Marks the document as coming from the PC driver, stamps its last access in seconds
            // since the epoch and takes it out of thumbnail mode before writing it.
            documentFormat.setSource(FvDocumentFormat.Source.FromPcDriver);
            long sec_since_epoch = System.currentTimeMillis() / 1000;
            documentFormat.setLastAccessTime(sec_since_epoch);
            documentFormat.exitThumbnailMode();
            documentFormat.writeDocument(localFiles.getDocumentsPath());

            // A received document that matches one being merged from thumbnail mode is copied to a
            // new id, merged with that folder and uploaded under the new id. The new id counts
            // down from id minus 1 past ids used on the server, in documents or in the merging
            // folder; id 1000 with 999 taken locally gives 998.
            if (localFiles.getOnMergingThumbnailModeDocumentList().contains(documentFormat)) {
                String fromDocId = localFiles.getOnMergingThumbnailModeDocumentsPath() + "/" + documentFormat.getDocumentId();
                long newId = documentFormat.getDocumentId() - 1;
                while (sSharedPreference.getServerDocuments().contains(newId) ||
                        (new File(localFiles.getDocumentsPath() + "/" + newId).exists()) ||
                        (new File(localFiles.getOnMergingThumbnailModeDocumentsPath() + "/" + newId).exists())) {
                    newId--;
                }
                String destDocId = localFiles.getDocumentsPath() + "/" + newId;
                LocalFiles.copyDirectory(docId, destDocId);
                LocalFiles.copyDirectory(fromDocId, destDocId);
                LocalFiles.deleteFile(fromDocId);
                FvDocumentFormat newDocumentFormat = new FvDocumentFormat(destDocId);
                newDocumentFormat.exitThumbnailMode();
                // The device model is appended to the title so the merged copy is told apart from
                // the received one.
                newDocumentFormat.setTitle(newDocumentFormat.getTitle() + " (" + Build.MODEL + ")");
                newDocumentFormat.setLastAccessTime(sec_since_epoch);
                newDocumentFormat.writeDocument(localFiles.getDocumentsPath());

                List<FvDocumentFormat> singleton = new LinkedList<>();
                singleton.add(newDocumentFormat);
                sendDocuments(singleton);
            }

            FvTexturePool fvTexturePool = sMainActivity.getFvSurfaceView().getTexturePool();
            // Both texture variants of every page are refreshed so old page images are not shown.
            for (int i = 0; i < documentFormat.getTotalNumberOfPages(); i++) {
                fvTexturePool.updateTexture(new FvDocumentSource(documentFormat, i, false, MyPdfRenderer.getInstance()));
                fvTexturePool.updateTexture(new FvDocumentSource(documentFormat, i, true, MyPdfRenderer.getInstance()));
            }

            file.delete();

            // Local storage limits are applied after each download.
            localFiles.wipeOutOrMakeThumbnailOverflowedDocuments(new MySharedPreferences(sMainActivity), Favorite.getInstance(sMainActivity));

            maintainScenesWithNewDocument(documentFormat);
        }

        // Reached only when the queue empties or the loop breaks: the ignore set is cleared so
        // later lists may download this device's documents again, and the quota is checked.
        mDownloadStartedDocumentIdServerTimeStamps.clear();
        mIgnoreDownloadDocuments.clear();
        mDownloadCount = 0;
        mTotalDownloadCount = 0;
        sSharedPreference.setSyncFailedInformed(false);
        autoDeleteServerDocuments();
    }

    /**
     * Result of the last receive callback, read by doDownload after its semaphore wait.
     */
    private boolean mDownloadSuccessful = true;
    /**
     * Body of mDownloadThread: the push timeout is paused for the downloads and restarted
     * afterwards, and through doIfAllPcDriverProgressDone it is stopped again with the start count
     * reset and progress hidden.
     */
    private Runnable mDownloadRunnableForSync = new Runnable() {
        @Override
        public void run() {
            mPushTimeoutThread.interrupt();
            doDownload();
            startTimeoutThread();
            MyFirebaseMessagingService.doIfAllPcDriverProgressDone(new Runnable() {
                @Override
                public void run() {
                    mPushTimeoutThread.interrupt();
                    mDownloadCount = 0;
                    MyFirebaseMessagingService.resetPcDriverStartCount();
                    sMyFloatingWidget.hidePcDriverPrint();
                }
            });
        }
    };

    /**
     * Keeps the pairs whose id has no local folder or whose stored stamp differs from the listed
     * one; a local id whose stored stamp equals the listed stamp is dropped.
     */
    private List<Pair<String, String>> extractToBeDownloadedIdServerTimeStamps(List<Pair<String, String>> serverIdServerTimeStampPairs) {
        LocalFiles localFiles = new LocalFiles(sMainActivity);
        List<FvDocumentFormat> localDocuments = localFiles.getDocumentList();

        Set<String> localDocumentIds = new HashSet<>();
        for (FvDocumentFormat localDocument : localDocuments) {
            localDocumentIds.add(localDocument.getDocumentId() + "");
        }

        List<Pair<String, String>> returnValue = new ArrayList<>();
        for (final Pair<String, String> idServerTimeStampPair : serverIdServerTimeStampPairs) {
            String oldServerTimeStamp = sSharedPreference.getServerTimeStamp(idServerTimeStampPair.first);
            if (!localDocumentIds.contains(idServerTimeStampPair.first) || !oldServerTimeStamp.equals(idServerTimeStampPair.second)) {
                returnValue.add(idServerTimeStampPair);
            }
        }

        return returnValue;
    }

    /**
     * Single-id form of queueDownloadList, with the same filtering and queuing.
     */
    public void queueDownloadList(String serverId, String serverTimeStamp) {
        List<Pair<String, String>> serverIdTimeStampPairs = new LinkedList<>();
        serverIdTimeStampPairs.add(new Pair<>(serverId, serverTimeStamp));
        queueDownloadList(serverIdTimeStampPairs);
    }

    /**
     * Adds pairs to the download queue, then starts a helper thread that launches the download
     * loop once the previous loop has ended.
     */
    public void queueDownloadList(List<Pair<String, String>> serverIdTimeStampPairs) {
        synchronized (mToBeDownloadDocumentIdServerTimeStamps) {
            serverIdTimeStampPairs = extractToBeDownloadedIdServerTimeStamps(serverIdTimeStampPairs);
            for (Pair<String, String> serverIdServertimeStamp : serverIdTimeStampPairs) {
                // The total grows only for ids not already waiting and not already being fetched
                // at the same stamp, and a null stamp is always counted; the put below still
                // replaces any queued stamp.
                if (!mToBeDownloadDocumentIdServerTimeStamps.containsKey(serverIdServertimeStamp.first) &&
                        (serverIdServertimeStamp.second == null || !serverIdServertimeStamp.second.equals(mDownloadStartedDocumentIdServerTimeStamps.get(serverIdServertimeStamp.first)))) {
                    mTotalDownloadCount++;
                }
                mToBeDownloadDocumentIdServerTimeStamps.put(serverIdServertimeStamp.first, serverIdServertimeStamp.second);
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is held from the join until the replacement of mDownloadThread, so
                // helpers take turns and only one download loop runs at a time.
                synchronized (mDownloadThreadLock) {
                    try {
                        mDownloadThread.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (mToBeDownloadDocumentIdServerTimeStamps) {
                        if (mToBeDownloadDocumentIdServerTimeStamps.isEmpty()) {
                            // Nothing is left to download, so the ignore set is cleared here as
                            // doDownload would have done.
                            mIgnoreDownloadDocuments.clear();
                            return;
                        }
                    }
                    mDownloadThread = new Thread(mDownloadRunnableForSync);
                    mDownloadThread.start();
                }
                // Keep the progress shown for at least PROGRESS_MIN_KEEP_TIME since the sync started
                long resultTime = SystemClock.elapsedRealtime() - mSyncStartTime;
                if (resultTime < PROGRESS_MIN_KEEP_TIME) {
                    try {
                        Thread.sleep(PROGRESS_MIN_KEEP_TIME - resultTime);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                sMyFloatingWidget.hideGlobalProgress();
            }
        }).start();
    }

    /**
     * Fetches only the given paths of a document straight into its local folder; the result goes
     * to mOnPartialDocumentReceiveListener.
     */
    public void requestPartialDocument(String documentId, Set<String> relativePathSet) {
        DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        String documentsPath = new LocalFiles(sMainActivity).getDocumentsPath();
        String documentDirPath = documentsPath + "/" + documentId;
        documentServerConnection.setOnPartialDocumentReceiveListener(mOnPartialDocumentReceiveListener);
        documentServerConnection.requestPartialDocument(sSharedPreference.getAccessToken(), documentId, relativePathSet, documentDirPath);
    }

    /**
     * The one listener for checkDuplicatedDocument results; while it is null the results are
     * dropped.
     */
    private OnCheckDuplicatedDocumentListener mOnCheckDuplicatedDocumentListener = null;

    /**
     * Results of checkDuplicatedDocument; both callbacks are posted to the UI thread.
     */
    public interface OnCheckDuplicatedDocumentListener {
        public void onCheckDuplicatedDocumentSuccess(List<DocumentIdSizeDate> serverDocuments, List<FvDocumentFormat> localDocuments);

        public void onCheckDuplicatedDocumentFail(DocumentServerConnection.Error error);
    }

    /**
     * After a partial download, refreshes textures and scenes, then fetches the server list again
     * to update usage, sizes and this document's stamp without running a full sync; failures of
     * the partial download are ignored.
     */
    private DocumentServerConnection.OnPartialDocumentReceiveListener mOnPartialDocumentReceiveListener = new DocumentServerConnection.OnPartialDocumentReceiveListener() {
        @Override
        public void onPartialDocumentReceiveSuccess(String documentId, Set<String> relativePathSet) {
            String documentsPath = new LocalFiles(sMainActivity).getDocumentsPath();
            String documentDirPath = documentsPath + "/" + documentId;
            FvDocumentFormat documentFormat = new FvDocumentFormat(documentDirPath);

            FvTexturePool fvTexturePool = sMainActivity.getFvSurfaceView().getTexturePool();
            for (int i = 0; i < documentFormat.getTotalNumberOfPages(); i++) {
                fvTexturePool.updateTexture(new FvDocumentSource(documentFormat, i, false, MyPdfRenderer.getInstance()));
                fvTexturePool.updateTexture(new FvDocumentSource(documentFormat, i, true, MyPdfRenderer.getInstance()));
            }

            maintainScenesWithNewDocument(documentFormat);

            DocumentServerConnection documentServerConnection = new DocumentServerConnection();
            documentServerConnection.setOnDocumentListReceiveListener(new DocumentServerConnection.OnDocumentListReceiveListener() {
                @Override
                public void onDocumentListReceiveSuccess(List<DocumentIdSizeDate> documentIdSizeDateList) {
                    Set<String> toBeDeletedFromServerIds = sMainActivity.getSharedPreferences().getToBeDeletedFromServerIds();
                    Map<String, Long> documentSize = new HashMap<>();
                    long totalSize = 0;
                    for (DocumentIdSizeDate documentIdSizeDate : documentIdSizeDateList) {
                        totalSize += documentIdSizeDate.size;
                        // Usage counts every listed document, while the size map leaves out ids
                        // waiting for deletion, as in syncLocalDocuments.
                        if (!toBeDeletedFromServerIds.contains(documentIdSizeDate.id)) {
                            documentSize.put(documentIdSizeDate.id, documentIdSizeDate.size);
                        }
                        if (documentIdSizeDate.id.equals(documentId)) {
                            // Only this document's stamp is replaced, so its stored stamp matches
                            // the server after the partial download.
                            sSharedPreference.setServerTimeStamp(documentId, documentIdSizeDate.date);
                        }
                    }
                    sSharedPreference.setServerUsageByte(totalSize);
                    sSharedPreference.setDocumentSizeOnServer(documentSize);
                }

                @Override
                public void onDocumentListReceiveFail(DocumentServerConnection.Error error) {
                    if (error == DocumentServerConnection.Error.ERROR_TOKEN_EXPIRED) {
                        sync();
                    }
                }
            });
            documentServerConnection.requestDocumentList(sSharedPreference.getAccessToken());
        }

        @Override
        public void onPartialDocumentReceiveFail(DocumentServerConnection.Error error) {
        }
    };

    public void setOnCheckDuplicatedDocumentListener(OnCheckDuplicatedDocumentListener listener) {
        mOnCheckDuplicatedDocumentListener = listener;
    }

    /**
     * Fetches the server list, stores usage, timestamps and sizes, and reports the local documents
     * that also exist on the server. Unlike syncLocalDocuments it keeps ids waiting for deletion
     * and replaces every stored stamp with the server's.
     */
    public void checkDuplicatedDocument() {
        DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        documentServerConnection.setOnDocumentListReceiveListener(new DocumentServerConnection.OnDocumentListReceiveListener() {
            @Override
            public void onDocumentListReceiveSuccess(List<DocumentIdSizeDate> documentIdSizeDateList) {
                Map<String, Long> documentSize = new HashMap<>();
                Map<String, String> serverTimeStampMap = new HashMap<>();
                Set<String> localDuplicatableDocuments = new HashSet<>();
                long totalSize = 0;
                for (DocumentIdSizeDate documentIdSizeDate : documentIdSizeDateList) {
                    totalSize += documentIdSizeDate.size;
                    localDuplicatableDocuments.add(documentIdSizeDate.id);
                    documentSize.put(documentIdSizeDate.id, documentIdSizeDate.size);
                    serverTimeStampMap.put(documentIdSizeDate.id, documentIdSizeDate.date);
                }
                sSharedPreference.setServerUsageByte(totalSize);
                sSharedPreference.setServerTimeStampMap(serverTimeStampMap);
                sSharedPreference.setDocumentSizeOnServer(documentSize);

                List<FvDocumentFormat> documentFormatList = new LocalFiles(sMainActivity).getDocumentList();
                for (Iterator<FvDocumentFormat> iter = documentFormatList.iterator(); iter.hasNext(); ) {
                    FvDocumentFormat documentFormat = iter.next();
                    if (!localDuplicatableDocuments.contains("" + documentFormat.getDocumentId())) {
                        iter.remove();
                    }
                }

                // The listener field is read when the list arrives, so a listener set after the
                // request still receives the result.
                if (mOnCheckDuplicatedDocumentListener != null) {
                    sMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOnCheckDuplicatedDocumentListener.onCheckDuplicatedDocumentSuccess(documentIdSizeDateList, documentFormatList);
                        }
                    });
                }
            }

            @Override
            public void onDocumentListReceiveFail(DocumentServerConnection.Error error) {
                if (mOnCheckDuplicatedDocumentListener != null) {
                    sMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOnCheckDuplicatedDocumentListener.onCheckDuplicatedDocumentFail(error);
                        }
                    });
                }
            }
        });
        documentServerConnection.requestDocumentList(sSharedPreference.getAccessToken());
    }
}
