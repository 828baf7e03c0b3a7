/*
 * Hosts the app's scene-based surface and routes every launch, sign-in, sync, capture and import
 * path through it. Each incoming intent goes through startAppropriateScene, which reads a
 * launch-mode extra (or an NFC NDEF action), records a GlobalVariables.LaunchMode and starts a
 * splash, list, viewer or account scene. Account sign-in is a chain of server callbacks: access
 * token, user id, user-id check or registration, Firebase messaging token, device-id registration.
 * The chain ends in checkServerDocument, which settles local and server duplicates and starts
 * sync, and each failing step hides the global progress and shows a failure dialog. Results from
 * other activities come back by request code in onActivityResult, or through the image and PDF
 * launchers, and go to listeners that callers register first. Shared state lives in
 * MySharedPreferences (tokens, ids, merge-in-progress flag), the single initial-sync thread field,
 * and static campaign-dialog flags toggled by onResume and onPause.
 */
package com.epson.pocketdocument.activities;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.epson.flipview.FvActivity;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvWidget;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.FvScene;
import com.epson.mobilephone.common.license.InfoDisplayActivity;
import com.epson.mobilephone.common.license.LicenseTopActivity;
import com.epson.mobilephone.common.license.UserSurveyInvitationActivity;
import com.epson.pocketdocument.Favorite;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.campaign.CampaignAutoSearchActivity;
import com.epson.pocketdocument.activities.campaign.CampaignInformActivity;
import com.epson.pocketdocument.activities.campaign.CampaignTopActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.documentserver.MyAppleSignIn;
import com.epson.pocketdocument.documentserver.MyFirebaseMessagingService;
import com.epson.pocketdocument.documentserver.MyGoogleSignIn;
import com.epson.pocketdocument.documentserver.SubscriptionSync;
import com.epson.pocketdocument.guide.InformationNotificator;
import com.epson.pocketdocument.license.ManhattanLicenseInfo;
import com.epson.pocketdocument.license.ManhattanUserSurveyInfo;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.scenes.BrowseAllHintScene;
import com.epson.pocketdocument.scenes.DocumentListScene;
import com.epson.pocketdocument.scenes.DocumentViewScene;
import com.epson.pocketdocument.scenes.ImportScene;
import com.epson.pocketdocument.scenes.SelectStandAloneModeScene;
import com.epson.pocketdocument.scenes.SettingsScene;
import com.epson.pocketdocument.scenes.SplashScene;
import com.epson.pocketdocument.scenes.StylusDetectionScene;
import com.epson.pocketdocument.utilities.Tools;
import com.epson.pocketdocument.widgets.MyFloatingWidget;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Extends FvActivity, whose surface view (mSurfaceView / getFvSurfaceView) holds the scene stack
 * that startScene works on; this activity attaches its own MyFloatingWidget to that view the first
 * time it finds none set.
 */
public class MainActivity extends FvActivity {
    /**
     * Five minutes in milliseconds, 5 * 60 * 1000 = 300000; printLatest5MinuteDocuments subtracts
     * it from the current time before converting to seconds.
     */
    public static final long TIME_SPAN_5_MINUTES = 5 * 60 * 1000;

    /**
     * Request codes for startActivityForResult, matched by the switch in onActivityResult, so each
     * value in this list must stay distinct; REQUEST_CODE_GA_SELECTION falls through into the
     * REQUEST_CODE_GA_SELECTION_FROM_SETTINGS block.
     */
    public static final int REQUEST_CODE_LICENSE_CHECK = 1;
    public static final int REQUEST_CODE_QRCODE_SCAN = 2;
    public static final int REQUEST_CODE_LICENSE_DISPLAY = 3;
    public static final int REQUEST_CODE_EXPORT_DOCUMENT = 4;
    public static final int REQUEST_CODE_GA_SELECTION = 5;
    public static final int REQUEST_CODE_GOOGLE_SIGN_UP = 6;
    /**
     * The RE_ codes mark a repeat sign-in after a token expired; the suffix tells onActivityResult
     * which operation to resume once a fresh token is confirmed for the same user.
     */
    public static final int REQUEST_CODE_RE_GOOGLE_SIGN_IN_FOR_SYNC = 7;
    public static final int REQUEST_CODE_RE_GOOGLE_SIGN_IN_FOR_CHECK_DUPLICATED_DOCUMENT= 8;
    public static final int REQUEST_CODE_RE_GOOGLE_SIGN_IN_FOR_RESIGN= 9;
    public static final int REQUEST_CODE_GA_SELECTION_FROM_SETTINGS = 10;
    public static final int REQUEST_CODE_TAKE_PHOTO = 11;
    public static final int REQUEST_CODE_APPLE_SIGN_UP = 12;
    public static final int REQUEST_CODE_RE_APPLE_SIGN_IN_FOR_SYNC = 13;
    public static final int REQUEST_CODE_RE_APPLE_SIGN_IN_FOR_CHECK_DUPLICATED_DOCUMENT = 14;
    public static final int REQUEST_CODE_RE_APPLE_SIGN_IN_FOR_RESIGN = 15;
    public static final int REQUEST_CODE_SMART_PANEL_SCAN = 16;

    /**
     * Extra keys read by startAppropriateScene; INTENT_KEY_LAUNCH_MODE carries one of the
     * LAUNCH_MODE_ values below, and a missing or unknown value takes the standard path.
     */
    public static final String INTENT_KEY_LAUNCH_MODE = "launch_mode";
    public static final String INTENT_KEY_NFC_TAG_CONTENT = "nfc_tag_content";
    public static final String INTENT_KEY_GOOGLE_ID_TOKEN = "google_id_token";
    public static final String INTENT_KEY_MODE_IMAGE_IMPORT = "mode_image_import";
    public static final String INTENT_KEY_IMAGE_LIST = "image_list";
    public static final String INTENT_KEY_IMAGE_ROTATION_LIST = "image_rotation_list";
    /**
     * Long array of document ids from an import; exactly one id opens that document in the viewer,
     * while none or several go to the document list.
     */
    public static final String INTENT_KEY_IMPORTED_DOCUMENT_ID_ARRAY = "imported_document_id";

    /**
     * Launch-mode values compared with equals in startAppropriateScene; LAUNCH_MODE_NFC_TAG is
     * also written into the intent by that method itself when an NDEF-discovered intent arrives.
     */
    public static final String LAUNCH_MODE_NFC_TAG = "nfc_tag";
    public static final String LAUNCH_MODE_IMPORT = "import";
    public static final String LAUNCH_MODE_IMPORT_FROM_FAB = "import_from_fab";
    public static final String LAUNCH_MODE_GOOGLE_SIGN_IN = "google_sign_in";
    public static final String LAUNCH_MODE_GOOGLE_SIGN_IN_FOR_CAMPAIGN = "google_sign_in_for_campaign";
    public static final String LAUNCH_MODE_RESIGN = "resign";
    public static final String LAUNCH_MODE_SIGN_OUT = "sign_out";
    public static final String LAUNCH_MODE_APPLE_SIGN_IN = "apple_sign_in";

    /**
     * Callback interfaces a caller hands to this activity before an external activity or picker is
     * started; the activity keeps the latest one in a field and calls it when the matching result
     * arrives.
     */
    public interface OnQrReadListener {
        void onQrRead(String text);
    }
    public interface OnPhotoTakenListener {
        void onPhotoTaken(Uri uri);
    }

    public interface OnImageChosenListener {
        void onImageChosen(List<Uri> uriList);
    }

    public interface OnPdfChosenListener {
        void onPdfChosen(List<Uri> uriList);
    }

    public interface OnScanViaSmartPanelListener {
        void onScan(List<Uri> uriList);
    }

    /**
     * Each listener field is replaced by its setter or request method and is not reset after a
     * result is delivered, so the next result of the same kind goes to whichever listener was
     * registered last.
     */
    private OnQrReadListener mOnQrReadListener = null;
    private OnPhotoTakenListener mOnPhotoTakenListener = null;
    /**
     * FileProvider content URI of the empty JPEG that doTakePhoto creates; the camera writes into
     * it, and the REQUEST_CODE_TAKE_PHOTO handler returns early while it is null.
     */
    private Uri mPhotoUri = null;
    private OnImageChosenListener mOnImageChosenListener = null;
    private OnPdfChosenListener mOnPdfChosenListener = null;
    private OnScanViaSmartPanelListener mOnScanViaSmartPanelListener = null;
    /**
     * Folder under the public DCIM directory where camera captures are created; both doTakePhoto
     * and the take-photo result handler build file paths from it.
     */
    public static final String DCIM_SUBDIR = "EpsonPocketDocument";


    /**
     * Milliseconds passed to showGlobalProgress by initialSync; the sync thread then sleeps
     * INITIAL_SYNC_KEEP_TIME = 600 + 1000 = 1600 ms before hiding the indicator and syncing.
     */
    private long INITIAL_SYNC_DELAY = 600;
    private long INITIAL_SYNC_KEEP_TIME = INITIAL_SYNC_DELAY + 1000;
    /**
     * Created lazily by getSharedPreferences, which onCreate calls before anything else runs; most
     * methods read the field directly and depend on that first call having happened.
     */
    private MySharedPreferences mMySharedPreferences = null;
    /**
     * Per-activity launch mode, current document and scan flag, exposed through getGlobalVariables
     * and written by the launch branches below.
     */
    private final GlobalVariables mGlobalVariables = new GlobalVariables();
    /**
     * Overlay for the tab FABs and the global progress indicator; it is attached to the surface
     * view by onResume or by the import paths, whichever runs first, each guarded by a null check.
     */
    private MyFloatingWidget mFloatingWidget = new MyFloatingWidget();
    /**
     * Non-null while an initialSync wait thread is pending; initialSync ignores calls while it is
     * set, and onResume skips its retry sync while it is set.
     */
    private Thread mInitialSyncThread = null;
    /**
     * Starts false; isGotPinnedDocumentIdList returns false on its first call per instance and
     * true on every later call.
     */
    private boolean pinnedDocumentIdListReturned;
    /**
     * Static so it outlives this instance; set by inhibitShowingCampaignExpirationDialog or by
     * onPause after onResume launched the inform screen, cleared by any other onPause, and checked
     * in onResume before launching the repeat expiration reminder.
     */
    private static boolean sAskShowingCampaignExpirationDialogAgainShown;
    /**
     * Local file that the REQUEST_CODE_EXPORT_DOCUMENT handler copies into the document the user
     * picked; it must be set through setExportFilepath before that request returns.
     */
    String mExportFilepath = "";
    /**
     * True only during a campaign-triggered sign-in; registerDeviceId then skips the success
     * dialog, and the campaign submission is later resumed or aborted, both of which clear it.
     */
    private boolean mIsNowSignInForCampaign = false;

    /**
     * Static one-shot request read and cleared by onResume, which may show the after-joined dialog
     * one second later.
     */
    private static boolean sShowAfterJoinedCampaignDialogRequested;
    /**
     * Set when onResume actually launches the repeat reminder; onPause turns it into the static
     * shown flag so the resume that follows the inform screen's return does not launch it again.
     */
    private boolean mAskShowingCampaignExpirationDialogAgainShownShouldBeTrue = false;

    /**
     * Listener for REQUEST_CODE_QRCODE_SCAN; it is called only when the scan returns non-null
     * contents.
     */
    public void setOnQrReadListener(OnQrReadListener listener) { mOnQrReadListener = listener;}

    /**
     * Creates the wrapper on the first call and returns the same instance afterwards; this
     * no-argument method does not override Activity.getSharedPreferences(String, int).
     */
    public MySharedPreferences getSharedPreferences() {
        if(mMySharedPreferences == null) {
            mMySharedPreferences = new MySharedPreferences(this);
        }
        return mMySharedPreferences;
    }

    public GlobalVariables getGlobalVariables() { return mGlobalVariables; }

    public MyFloatingWidget getFloatingWidget() {
        return mFloatingWidget;
    }

    /**
     * Suppresses the repeat expiration reminder on the next onResume; the onPause after it resets
     * the flag unless that resume launched the reminder.
     */
    public static void inhibitShowingCampaignExpirationDialog() {
        sAskShowingCampaignExpirationDialogAgainShown = true;
    }

    /**
     * Asks the next onResume of this activity to show the after-joined-campaign dialog; the static
     * field is read and cleared there.
     */
    public static void setShowAfterJoinedCampaignDialogRequested(final boolean showAfterJoinedCampaignDialogRequested) {
        sShowAfterJoinedCampaignDialogRequested = showAfterJoinedCampaignDialogRequested;
    }

    /**
     * Test-and-set: returns the previous value and then marks the flag, so the first call returns
     * false and every later call returns true.
     */
    public boolean isGotPinnedDocumentIdList() {
        boolean ret = pinnedDocumentIdListReturned;
        pinnedDocumentIdListReturned = true;
        return ret;
    }

    /**
     * Must be called before the export picker result arrives, because that handler opens this path
     * with FileInputStream.
     */
    public void setExportFilepath(String exportFilepath) {
        mExportFilepath = exportFilepath;
    }

    /**
     * Prepares shared state and local folders, then routes the launch intent;
     * startAppropriateScene reads mMySharedPreferences, so getSharedPreferences has to run earlier
     * in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MainActivityのインスタンスをMyFirebaseMessagingServiceに持たせる
        MyFirebaseMessagingService.setMainActivity(this);

        // When the app is reopened from recents the original intent comes back with its extras;
        // removing the launch mode keeps a stale NFC, import or sign-in/out action from running
        // again, so the standard path is taken.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            getIntent().removeExtra(INTENT_KEY_LAUNCH_MODE);
        }

        {
            // getSupportActionBar returns null when the theme has no action bar, hence the check
            // before hiding it.
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.hide();
            }
        }
        MySharedPreferences sharedPreferences = getSharedPreferences();

        // Flags the Ver200 notice for returning users: a last launched version code above 0, or
        // any counted import, together with a last code below 15. Example: last code 12 sets it;
        // last code 0 with 3 imports sets it; last code 15 does not.
        if ((sharedPreferences.getLastLaunchedVersionCode() > 0 || sharedPreferences.getLaunchCountImport() > 0) &&
                sharedPreferences.getLastLaunchedVersionCode() < 15) {
            sharedPreferences.setVer200NoticeRequired(true);
        }

        // Publishes this instance on the application object so components outside the activity can
        // reach it.
        ManhattanApplication.getInstance().mainActivity = this;

        // Creates each working folder up front; mkdirs returns false without an error when a
        // folder already exists, so repeated launches do no harm.
        LocalFiles localFiles = new LocalFiles(this);
        localFiles.getTmpFile().mkdirs();
        localFiles.getCacheFile().mkdirs();
        localFiles.getDocumentsFile().mkdirs();
        localFiles.getExportFile().mkdirs();
        localFiles.getDownloadFile().mkdirs();
        localFiles.getEscprFile().mkdirs();

        startAppropriateScene(getIntent());
    }

    /**
     * Routes intents delivered to an already running instance through the same launch-mode logic
     * as onCreate; getIntent is not replaced, so the method reads only the intent passed in.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startAppropriateScene(intent);
    }

    /**
     * Prints each local document that has never been printed and whose document id, compared as
     * epoch seconds, falls within the last five minutes. Example: now = 1,000,000,000,000 ms gives
     * a cutoff of (1,000,000,000,000 − 300,000) / 1000 = 999,999,700, so a document with id
     * 999,999,800 and print count 0 is selected, one with id 999,999,600 is not.
     */
    public void printLatest5MinuteDocuments(EpsonPrinter epsonPrinter) {
        LocalFiles localFiles = new LocalFiles(this);

        // Holds the cutoff five minutes before now, in seconds, for comparison with document ids
        // below.
        long nowEpochSecond = (System.currentTimeMillis() - TIME_SPAN_5_MINUTES) / 1000;
        Set<FvDocumentFormat> selectedDocuments = new HashSet<>();
        for(FvDocumentFormat fvDocumentFormat : localFiles.getDocumentList()) {
            if(fvDocumentFormat.getPrintCount() <= 0 &&
                    fvDocumentFormat.getDocumentId() >= nowEpochSecond) {
                selectedDocuments.add(fvDocumentFormat);
            }
        }
        // With nothing selected only an explanatory dialog appears; runOnUiThread runs it at once
        // on the UI thread and posts it from any other thread.
        if(selectedDocuments.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                            .setMessage(R.string.print_latest_5_minute_documents_not_exist)
                            .setPositiveButton(R.string.ok, null)
                            .show();

                }
            });
            return;
        }

        // Job building and submission run on a worker thread; one PrintJob is queued per document,
        // listing every page as a (document, page index) pair.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int totalPagesOfSelectedDocuments = 0;
                for(FvDocumentFormat fvDocumentFormat : selectedDocuments) {
                    LinkedList<Pair<FvDocumentFormat, Integer>> pages = new LinkedList<>();
                    for(int i=0 ; i<fvDocumentFormat.getTotalNumberOfPages() ; i++) {
                        pages.add(new Pair<>(fvDocumentFormat, i));
                    }
                    String documentTitle = fvDocumentFormat.getTitle();
                    // Job names are cut to at most 30 characters: a 45-character title keeps its
                    // first 30, a 12-character title stays whole.
                    documentTitle = documentTitle.substring(0, Math.min(documentTitle.length(), 30));
                    PrintJob printJob = new PrintJob(epsonPrinter, documentTitle, pages, true);
                    PrintForegroundService.print(MainActivity.this, printJob);
                    totalPagesOfSelectedDocuments += fvDocumentFormat.getTotalNumberOfPages();

                    // Both events are logged once per selected document, not once per call.
                    MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In5Minutes);
                    MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_In36Hours);
                }
                // Summary event after the loop: with two documents of 3 and 4 pages it reports 2
                // documents and 7 pages, passed twice, tagged with the five-minute route.
                MyFirebaseAnalytics.logPrintEvent(1, selectedDocuments.size(), totalPagesOfSelectedDocuments, totalPagesOfSelectedDocuments, MyFirebaseAnalytics.StringParameter.PrintedVia_5mins);
            }
        }).start();
    }
    /**
     * Warns that local documents are close to the auto-wipe limit. The message shows 90% of the
     * limit, truncated, and the limit itself: with getAutoWipe() = 50 it contains 45 and 50. The
     * dialog is not cancelable, so the user must choose settings or OK.
     */
    public void showLocalDocumentNearFull() {
        // Marked before the dialog appears, so the import paths treat the warning as given even if
        // the user leaves without choosing.
        mMySharedPreferences.setDocumentWipeoutInformed(true);
        LocalFiles localFiles = new LocalFiles();
        Favorite favorite = Favorite.getInstance(this);
        String message =
                getString(R.string.import_near_filecount_full_prefix) +
                        (int) (mMySharedPreferences.getAutoWipe() * 0.9) +
                        getString(R.string.import_near_filecount_full_infix) +
                        mMySharedPreferences.getAutoWipe() +
                        getString(R.string.import_near_filecount_full_suffix);
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setMessage(message)
                .setNegativeButton(R.string.import_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings button: nothing happens when settings or the browse-all hint
                        // scene is already current; otherwise SettingsScene starts with showFabs
                        // true only if the tab FABs are shown or showing, and only then is the
                        // settings tab focused.
                        FvScene currentScene = mSurfaceView.getCurrentScene();
                        if(!(currentScene instanceof SettingsScene) && !(currentScene instanceof BrowseAllHintScene)) {
                            Bundle sceneParameter = new Bundle();
                            if(mFloatingWidget.getTabFabsVisibilityStatus() != FvWidget.VisibilityStatus.SHOWN &&
                                    mFloatingWidget.getTabFabsVisibilityStatus() != FvWidget.VisibilityStatus.SHOWING) {
                                sceneParameter.putBoolean("showFabs", false);
                            } else {
                                mFloatingWidget.updateTabFabFocus(SettingsScene.class);
                                sceneParameter.putBoolean("showFabs", true);
                            }
                            startScene(SettingsScene.class, sceneParameter);
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK applies the wipe-or-thumbnail handling to documents over the limit,
                        // then refreshes the list scene if it is current so its entries match the
                        // files.
                        localFiles.wipeOutOrMakeThumbnailOverflowedDocuments(mMySharedPreferences, favorite);

                        FvScene currentScene = mSurfaceView.getCurrentScene();
                        if(currentScene instanceof DocumentListScene) {
                            ((DocumentListScene)currentScene).updateDocumentFormatAdapter(true);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shows SYNCING, then after a fixed wait hides it and runs a full DocumentSync from the worker
     * thread. Calls made while a wait is pending are dropped, so the several launch and result
     * paths that call this method never queue a second sync. An interrupt during the wait clears
     * the field and skips the sync.
     */
    public void initialSync() {
        if(mInitialSyncThread == null) {
            mFloatingWidget.showGlobalProgress("SYNCING", INITIAL_SYNC_DELAY);
            mInitialSyncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sleeps 1600 ms, 1000 ms longer than the delay given to
                        // showGlobalProgress.
                        Thread.sleep(INITIAL_SYNC_KEEP_TIME);
                    } catch (InterruptedException ignore) {
                        mInitialSyncThread = null;
                        return;
                    }
                    // Only hiding the indicator goes to the UI thread; sync() itself is called
                    // from this worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFloatingWidget.hideGlobalProgress();
                        }
                    });
                    DocumentSync.getInstance(MainActivity.this).sync();
                    // Cleared after sync() returns, so a later initialSync or the retry in
                    // onResume can start again.
                    mInitialSyncThread = null;
                }
            });
            mInitialSyncThread.start();
        }
    }

    /**
     * Decides what an intent shows. PDFs still waiting to be imported take priority over any
     * launch mode: the method waits for them and ends on the document list. Otherwise the
     * launch-mode extra selects one branch; each branch records a GlobalVariables.LaunchMode,
     * starts a scene where needed and begins any network work the mode requires.
     */
    private void startAppropriateScene(Intent intent) {
        // A printer's tag (the manifest's NDEF_DISCOVERED filter) is the nfc_tag launch mode; not
        // again when the app is relaunched from history.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // Turns the tag into the same extras an explicit NFC launch carries, so the NFC branch
            // below handles both kinds of intent.
            intent.putExtra(INTENT_KEY_LAUNCH_MODE, LAUNCH_MODE_NFC_TAG).putExtra(INTENT_KEY_NFC_TAG_CONTENT,
                    Tools.parseNdefContent(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)));
        }
        String launchMode = intent.getStringExtra(INTENT_KEY_LAUNCH_MODE);
        // While PDFs are still waiting to be imported, a worker polls once per second until none
        // remain; the graceful-importing flag lets dispatchKeyEvent turn a Back release into
        // stopping the working ImportScene.
        if(ManhattanApplication.getInstance().hasWaitingTobeImportedPdfUris()) {
            ManhattanApplication.getInstance().setIsInGracefulImporting(true);
            Runnable waitRunnable = new Runnable() {
                @Override
                public void run() {
                    while(ManhattanApplication.getInstance().hasWaitingTobeImportedPdfUris()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupted wait finishes the activity instead of continuing to
                            // the list.
                            finish();
                            return;
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Back on the UI thread the importing flag is cleared first, so later
                            // Back presses behave normally, and then the IMPORTING indicator is
                            // hidden.
                            ManhattanApplication.getInstance().setIsInGracefulImporting(false);

                            mFloatingWidget.hideGlobalProgress();

                            // Attached here as well as in onResume, whichever runs first; the null
                            // check keeps a widget that is already set.
                            if (getFvSurfaceView().getFloatingWidget() == null) {
                                getFvSurfaceView().setFloatingWidget(mFloatingWidget);
                            }

                            // Signed-in users get each imported id queued for upload, skipping ids
                            // whose document cannot be loaded, before initialSync starts.
                            if(mMySharedPreferences.getAccountSettingsDone()) {
                                long [] importedDocumentIdArray = intent.getLongArrayExtra(INTENT_KEY_IMPORTED_DOCUMENT_ID_ARRAY);
                                if(importedDocumentIdArray != null) {
                                    LocalFiles localFiles = new LocalFiles(MainActivity.this);
                                    for(long documentId : importedDocumentIdArray) {
                                        // nullの場合は取り込みが失敗しているのでサーバーに上げようがない
                                        if(localFiles.getDocumentFormat(documentId) != null) {
                                            mMySharedPreferences.addToBeSentToServerId("" + documentId);
                                        }
                                    }
                                }
                                initialSync();
                            }

                            startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                        }
                    });
                }
            };
            // The indicator is posted to the UI thread before the worker starts, and the method
            // returns at once, so no launch-mode branch runs for this intent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFloatingWidget.showGlobalProgress("IMPORTING");
                }
            });
            Thread thread = new Thread(waitRunnable);
            thread.start();
            return;
        }

        // Import mode: exactly one imported id opens that document in the viewer; a missing array,
        // no ids or several ids go to the list instead.
        if (LAUNCH_MODE_IMPORT.equals(launchMode)) {
                mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_IMPORT;
                long [] importedDocumentIdArray = intent.getLongArrayExtra(INTENT_KEY_IMPORTED_DOCUMENT_ID_ARRAY);
                if((importedDocumentIdArray != null) && (importedDocumentIdArray.length == 1)) {
                    mGlobalVariables.currentDocument = new LocalFiles(MainActivity.this).getDocumentFormat(importedDocumentIdArray[0]);
                    // A null format means the single import failed; OK on the dialog finishes the
                    // activity and no scene is started.
                    if (mGlobalVariables.currentDocument == null) {
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setMessage(R.string.import_bad_pdf)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        // Signed-in users upload just this document at once through
                        // DocumentSync.sendDocuments rather than through initialSync.
                        if(mMySharedPreferences.getAccountSettingsDone()) {
                            LinkedList<FvDocumentFormat> documentFormats = new LinkedList<>();
                            documentFormats.add(mGlobalVariables.currentDocument);
                            DocumentSync.getInstance(this).sendDocuments(documentFormats);
                        }
                        startScene(DocumentViewScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                    }
                } else {
                    if (getFvSurfaceView().getFloatingWidget() == null) {
                        getFvSurfaceView().setFloatingWidget(mFloatingWidget);
                    }
                    // Same queue-then-sync steps as the pending-import path; failed ids (null
                    // format) are skipped because there is no document to upload.
                    if(mMySharedPreferences.getAccountSettingsDone()) {
                        if(importedDocumentIdArray != null) {
                            LocalFiles localFiles = new LocalFiles(this);
                            for(long documentId : importedDocumentIdArray) {
                                // nullの場合は取り込みが失敗しているのでサーバーに上げようがない
                                if(localFiles.getDocumentFormat(documentId) != null) {
                                    mMySharedPreferences.addToBeSentToServerId("" + documentId);
                                }
                            }
                        }
                        initialSync();
                    }
                    startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                }
                // The near-full warning is offered once, only to users without an account, after
                // either import outcome has started its scene.
                if(!mMySharedPreferences.getDocumentWipeoutInformed()) {
                    if(!mMySharedPreferences.getAccountSettingsDone()) {
                        boolean localDocumentNearFull = new LocalFiles().getLocalDocumentNearFull(Favorite.getInstance(this), mMySharedPreferences);
                        if (localDocumentNearFull) {
                            showLocalDocumentNearFull();
                        }
                    }
                }
        } else if (LAUNCH_MODE_IMPORT_FROM_FAB.equals(launchMode)) {
            // Import started from inside the app counts as a standard launch; there is no id list
            // to queue, so signed-in users only get initialSync before the same near-full check.
            mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_STANDARD;
            if (getFvSurfaceView().getFloatingWidget() == null) {
                getFvSurfaceView().setFloatingWidget(mFloatingWidget);
            }
            if(mMySharedPreferences.getAccountSettingsDone()) {
                initialSync();
            }
            startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
            if(!mMySharedPreferences.getDocumentWipeoutInformed()) {
                if(!mMySharedPreferences.getAccountSettingsDone()) {
                    boolean localDocumentNearFull = new LocalFiles().getLocalDocumentNearFull(Favorite.getInstance(this), mMySharedPreferences);
                    if (localDocumentNearFull) {
                        showLocalDocumentNearFull();
                    }
                }
            }
        } else if (LAUNCH_MODE_NFC_TAG.equals(launchMode)) {
            // Builds a printer from the tag record and, once the online/offline choice has been
            // made, prints recent unprinted documents; a record that yields a null printer prints
            // nothing. The mode goes back to standard right away, and the splash starts only when
            // no scene exists yet, so a tag read while the app is open keeps the current screen.
            mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_NFC_TAG;
            String nfcTagRecord = intent.getStringExtra(INTENT_KEY_NFC_TAG_CONTENT);
            EpsonPrinter epsonPrinter = EpsonPrinter.createPrinter(nfcTagRecord);
            if(mMySharedPreferences.getSelectOnlineOfflineDone() && epsonPrinter != null) {
                printLatest5MinuteDocuments(epsonPrinter);
            }
            mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_STANDARD;
            if(mSurfaceView.getCurrentScene() == null) {
                startScene(SplashScene.class, null);
            }
        } else if (LAUNCH_MODE_GOOGLE_SIGN_IN.equals(launchMode)) {
            // Shows the list if the online/offline choice was already made, otherwise the
            // mode-selection scene, then starts Google sign-up; its result returns as
            // REQUEST_CODE_GOOGLE_SIGN_UP and the SYNCING indicator stays until the chain ends.
            mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_SIGN_IN;
            if(mMySharedPreferences.getSelectOnlineOfflineDone()) {
                startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                getFloatingWidget().updateTabFabFocus(DocumentListScene.class);
            } else {
                startScene(SelectStandAloneModeScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
            }
            getFloatingWidget().showGlobalProgress("SYNCING");
            MyGoogleSignIn.signUp(MainActivity.this, REQUEST_CODE_GOOGLE_SIGN_UP);
        } else if (LAUNCH_MODE_GOOGLE_SIGN_IN_FOR_CAMPAIGN.equals(launchMode)) {
            // The id token arrives ready in the intent, so no sign-in UI is shown; without a token
            // this branch does nothing further, not even a scene start.
            mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_SIGN_IN;
             String googleIdToken = intent.getStringExtra(INTENT_KEY_GOOGLE_ID_TOKEN);
            if (googleIdToken != null) {
                mFloatingWidget.showGlobalProgress("SYNCING");

                mIsNowSignInForCampaign = true;
                // The token exchange starts one second later on this thread's looper, and is
                // skipped if the activity is finishing by then.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!MainActivity.this.isFinishing()) {
                            requestAccessTokenForGoogleId(googleIdToken);
                        }
                    }
                }, 1000);
            }
        } else if(LAUNCH_MODE_APPLE_SIGN_IN.equals(launchMode)) {
            // Same steps as the Google branch, but the Apple login activity is launched and its
            // result returns as REQUEST_CODE_APPLE_SIGN_UP.
            mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_SIGN_IN;
            if(mMySharedPreferences.getSelectOnlineOfflineDone()) {
                startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                getFloatingWidget().updateTabFabFocus(DocumentListScene.class);
            } else {
                startScene(SelectStandAloneModeScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
            }
            getFloatingWidget().showGlobalProgress("SYNCING");
            MyAppleSignIn.signIn(MainActivity.this, REQUEST_CODE_APPLE_SIGN_UP);
        } else if (LAUNCH_MODE_SIGN_OUT.equals(launchMode)) {
            // Shows the list with SYNCING, then asks the server to drop this device's id;
            // deleteDeviceId ends either in signOut or in a retry dialog.
            mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_SIGN_OUT;
            startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
            getFloatingWidget().showGlobalProgress("SYNCING");
            getFloatingWidget().updateTabFabFocus(DocumentListScene.class);

            deleteDeviceId(mMySharedPreferences.getDeviceId());
        } else if (LAUNCH_MODE_RESIGN.equals(launchMode)) {
            // Uses the sign-out launch mode as well, then hands account removal to
            // DocumentServerConnection.resign with this activity.
            mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_SIGN_OUT;
            startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
            getFloatingWidget().showGlobalProgress("SYNCING");
            getFloatingWidget().updateTabFabFocus(DocumentListScene.class);
            DocumentServerConnection connection = new DocumentServerConnection();
            connection.resign(this);
        } else {
            // Standard launch: signed-in users sync at once, others only fetch the campaign list.
            // The splash starts only on an empty surface, so a plain intent to a running instance
            // leaves the current scene in place.
            mGlobalVariables.launchMode = GlobalVariables.LaunchMode.LAUNCH_MODE_STANDARD;
            if(mMySharedPreferences.getAccountSettingsDone()) {
                DocumentSync.getInstance(this).sync();
            } else {
                // キャンペーンのリスト取ってくるだけ
                SubscriptionSync.getInstance(this).requestCampaignList();
            }
            if(mSurfaceView.getCurrentScene() == null) {
                startScene(SplashScene.class, null);
            }
        }
    }

    /**
     * First link of the sign-in chain: trades a Google id token for a server access token, stores
     * it and continues with requestUserId, which reads the token back from preferences. A failure,
     * including the connection timeout set to 10000, hides the progress and shows the login-failed
     * dialog.
     */
    private void requestAccessTokenForGoogleId(String googleIdToken) {
        DocumentServerConnection connection = new DocumentServerConnection();
        connection.setOnAccessTokenReceiveListener(new DocumentServerConnection.OnAccessTokenReceiveListener() {
            @Override
            public void onAccessTokenReceiveSuccess(String accessToken) {
                mMySharedPreferences.setAccessToken(accessToken);
                requestUserId();
            }
            @Override
            public void onAccessTokenReceiveFail(DocumentServerConnection.Error error) {
                mFloatingWidget.hideGlobalProgress();
                new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.account_login_fail)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        connection.setTimeout(10000);
        connection.requestAccessTokenForGoogleId(googleIdToken);
    }
    /**
     * Same first link as the Google variant, for the id token returned by the Apple login
     * activity.
     */
    private void requestAccessTokenForAppleId(String appleIdToken) {
        DocumentServerConnection connection = new DocumentServerConnection();
        connection.setOnAccessTokenReceiveListener(new DocumentServerConnection.OnAccessTokenReceiveListener() {
            @Override
            public void onAccessTokenReceiveSuccess(String accessToken) {
                mMySharedPreferences.setAccessToken(accessToken);
                requestUserId();
            }
            @Override
            public void onAccessTokenReceiveFail(DocumentServerConnection.Error error) {
                mFloatingWidget.hideGlobalProgress();
                new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.account_login_fail)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        connection.setTimeout(10000);
        connection.requestAccessTokenForAppleId(appleIdToken);
    }

    /**
     * Re-authenticates after an expired token without repeating the account setup: the new token
     * is stored only if the server reports the user id already stored, and then runnable resumes
     * the interrupted operation. When a different non-empty id is stored, the user can sign in
     * again with the same request code or cancel and see the failure dialog; a null or empty
     * stored id accepts any user.
     */
    private void requestAccessTokenAgainForGoogleId(String googleIdToken, Runnable runnable, int requestCode) {
        DocumentServerConnection connection = new DocumentServerConnection();
        connection.setOnAccessTokenReceiveListener(new DocumentServerConnection.OnAccessTokenReceiveListener() {
            @Override
            public void onAccessTokenReceiveSuccess(String accessToken) {
                // The same connection is reused for the user-id query, and its listener is set
                // only once the token has arrived.
                connection.setOnUserIdReceiveListener(new DocumentServerConnection.OnUserIdReceiveListener() {
                    @Override
                    public void onUserIdReceiveSuccess(String userId) {
                        String userIdInSharedPreference = mMySharedPreferences.getUserId();
                        // Example: stored id "u1" with server id "u2" leads to the mismatch dialog
                        // and the new token is not stored; a stored "" accepts "u2".
                        if((userIdInSharedPreference != null) && (!userIdInSharedPreference.isEmpty()) && (!userIdInSharedPreference.equals(userId))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                            .setMessage(R.string.account_login_fail_different_user)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    MyGoogleSignIn.signIn(MainActivity.this, requestCode);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    mFloatingWidget.hideGlobalProgress();
                                                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                                            .setMessage(R.string.account_login_fail)
                                                            .setPositiveButton(R.string.ok, null)
                                                            .show();
                                                }
                                            })
                                            .show();
                                }
                            });
                        } else {
                            // Stored before runnable runs, so the resumed operation finds the new
                            // token in preferences.
                            mMySharedPreferences.setAccessToken(accessToken);
                            if(runnable != null) {
                                runnable.run();
                            }
                        }
                    }
                    @Override
                    public void onUserIdReceiveFail(DocumentServerConnection.Error error) {
                        mFloatingWidget.hideGlobalProgress();
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setMessage(R.string.account_login_fail)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
                connection.requestUserId(accessToken);
            }
            @Override
            public void onAccessTokenReceiveFail(DocumentServerConnection.Error error) {
                mFloatingWidget.hideGlobalProgress();
                new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.account_login_fail)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        connection.setTimeout(10000);
        connection.requestAccessTokenForGoogleId(googleIdToken);
    }

    /**
     * Apple counterpart of requestAccessTokenAgainForGoogleId; after a user mismatch the retry
     * reopens the Apple login with the same request code.
     */
    private void requestAccessTokenAgainForAppleId(String appleIdToken, Runnable runnable, int requestCode) {
        DocumentServerConnection connection = new DocumentServerConnection();
        connection.setOnAccessTokenReceiveListener(new DocumentServerConnection.OnAccessTokenReceiveListener() {
            @Override
            public void onAccessTokenReceiveSuccess(String accessToken) {
                connection.setOnUserIdReceiveListener(new DocumentServerConnection.OnUserIdReceiveListener() {
                    @Override
                    public void onUserIdReceiveSuccess(String userId) {
                        String userIdInSharedPreference = mMySharedPreferences.getUserId();
                        if((userIdInSharedPreference != null) && (!userIdInSharedPreference.isEmpty()) && (!userIdInSharedPreference.equals(userId))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                            .setMessage(R.string.account_login_fail_different_user)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    MyAppleSignIn.signIn(MainActivity.this, requestCode);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    mFloatingWidget.hideGlobalProgress();
                                                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                                            .setMessage(R.string.account_login_fail)
                                                            .setPositiveButton(R.string.ok, null)
                                                            .show();
                                                }
                                            })
                                            .show();
                                }
                            });
                        } else {
                            mMySharedPreferences.setAccessToken(accessToken);
                            if(runnable != null) {
                                runnable.run();
                            }
                        }
                    }
                    @Override
                    public void onUserIdReceiveFail(DocumentServerConnection.Error error) {
                        mFloatingWidget.hideGlobalProgress();
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setMessage(R.string.account_login_fail)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
                connection.requestUserId(accessToken);
            }
            @Override
            public void onAccessTokenReceiveFail(DocumentServerConnection.Error error) {
                mFloatingWidget.hideGlobalProgress();
                new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.account_login_fail)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        connection.setTimeout(10000);
        connection.requestAccessTokenForAppleId(appleIdToken);
    }

    /**
     * Second link: asks for the user id with the stored access token; on success it queues every
     * local document id for upload, saves the id and continues with checkUserId.
     */
    private void requestUserId() {
        DocumentServerConnection connection = new DocumentServerConnection();
        connection.setOnUserIdReceiveListener(new DocumentServerConnection.OnUserIdReceiveListener() {
            @Override
            public void onUserIdReceiveSuccess(String userId) {
                LocalFiles localFiles = new LocalFiles(MainActivity.this);
                List<FvDocumentFormat> documentFormatList = localFiles.getDocumentList();
                for(FvDocumentFormat documentFormat : documentFormatList) {
                    mMySharedPreferences.addToBeSentToServerId("" + documentFormat.getDocumentId());
                }
                mMySharedPreferences.setUserId(userId);
                checkUserId(userId);
            }
            @Override
            public void onUserIdReceiveFail(DocumentServerConnection.Error error) {
                mFloatingWidget.hideGlobalProgress();
                new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.account_login_fail)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        connection.setTimeout(10000);
        connection.requestUserId(mMySharedPreferences.getAccessToken());
    }

    /**
     * Third link: a user the server knows goes straight to requestDeviceId, an unknown one is
     * registered first; both paths meet in requestDeviceId.
     */
    private void checkUserId(String userId) {
        DocumentServerConnection connection = new DocumentServerConnection();
        connection.setOnCheckUserIdReceiveListener(new DocumentServerConnection.OnCheckUserIdReceiveListener() {
            @Override
            public void onUserIdFound(String userId) {
                requestDeviceId();
            }
            @Override
            public void onUserIdNotFound(String userId) {
                registerUser(userId);
            }
            @Override
            public void onError(DocumentServerConnection.Error error) {
                mFloatingWidget.hideGlobalProgress();
                new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.account_login_fail)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        connection.setTimeout(10000);
        connection.checkUserId(mMySharedPreferences.getAccessToken(), userId);
    }

    /**
     * Registers a first-time user with the stored token and then continues exactly like a known
     * user.
     */
    private void registerUser(String userId) {
        DocumentServerConnection connection = new DocumentServerConnection();
        connection.setOnUserRegisterListener(new DocumentServerConnection.OnUserRegisterListener() {
            @Override
            public void onUserRegisterSuccess() {
                requestDeviceId();
            }
            @Override
            public void onUserRegisterFail(DocumentServerConnection.Error error) {
                mFloatingWidget.hideGlobalProgress();
                new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.account_login_fail)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        connection.setTimeout(10000);
        connection.registerUser(mMySharedPreferences.getAccessToken(), userId);
    }

    /**
     * Fourth link: fetches the Firebase Cloud Messaging token asynchronously; success passes it to
     * registerDeviceId, failure ends the chain on the UI thread with the device-id failure dialog.
     */
    private void requestDeviceId() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    String deviceToken = task.getResult();
                    registerDeviceId(deviceToken);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFloatingWidget.hideGlobalProgress();
                            new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                    .setMessage(R.string.account_login_fail_get_device_id)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Blocks the calling thread until each document directory no longer exists, checking every 100
     * ms; it returns only after all are gone, and an interrupt during a sleep is ignored and
     * polling goes on.
     */
    private void waitForAllDeleted(List<FvDocumentFormat> documentFormatList) {
        for (FvDocumentFormat fvDocumentFormat : documentFormatList) {
            File file = new File(fvDocumentFormat.getDocumentDirPath());
            for (; ; ) {
                if (!file.exists()) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Ends a campaign sign-in by clearing the flag and, after the non-cancelable OK, starts the
     * campaign top activity and then the auto-search activity, so the latter lands on top.
     */
    private void resumeCampaignSubmission() {
        mIsNowSignInForCampaign = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme);
        builder.setCancelable(false);
        builder.setMessage(R.string.campaign_resume_submission);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(MainActivity.this, CampaignTopActivity.class);
                startActivity(intent);
                Intent startAutoSearchIntent = new Intent(MainActivity.this, CampaignAutoSearchActivity.class);
                startActivity(startAutoSearchIntent);
            }
        });
        builder.show();
    }

    /**
     * Ends a campaign sign-in with the message whose string resource id is passed in; the flag is
     * cleared first, so later callbacks treat the sign-in as ordinary.
     */
    private void abortCampaignSubmission(final int id) {
        mIsNowSignInForCampaign = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme);
        builder.setCancelable(false);
        builder.setMessage(id);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Runs after sign-in or re-sign-in: asks DocumentSync which local documents also exist on the
     * server, merges favorites, then uploads everything when there are no duplicates or lets the
     * user keep the server, local or both copies. Any choice whose projected size exceeds
     * 1,000,000,000 first asks whether to start sync or log out. An expired token re-signs in with
     * the stored login type and returns here.
     */
    public void checkServerDocument() {
        final DocumentSync documentSync = DocumentSync.getInstance(this);
        documentSync.setOnCheckDuplicatedDocumentListener(new DocumentSync.OnCheckDuplicatedDocumentListener() {
            @Override
            public void onCheckDuplicatedDocumentSuccess(
                    List<DocumentServerConnection.DocumentIdSizeDate> serverDocuments,
                    List<FvDocumentFormat> duplicatedDocuments) {

                // Favorites are merged before any dialog, so they are combined even if the user
                // later logs out.
                DocumentSync.getInstance(MainActivity.this).mergeFavorite();

                LocalFiles localFiles = new LocalFiles(MainActivity.this);
                // Duplicated and server sizes are summed from sizes stored in preferences per id,
                // while the local size is computed from the local files of every document.
                long duplicatedDataSize = 0L;
                for (FvDocumentFormat fvDocumentFormat : duplicatedDocuments) {
                    duplicatedDataSize += mMySharedPreferences.getDocumentSizeOnServer(fvDocumentFormat.getDocumentId() + "");
                }
                long serverDataSize = 0L;
                for (DocumentServerConnection.DocumentIdSizeDate documentIdSizeDate : serverDocuments) {
                    serverDataSize += mMySharedPreferences.getDocumentSizeOnServer(documentIdSizeDate.id);
                }
                List<String> localDocumentIdList = new LinkedList<>();
                for (FvDocumentFormat fvDocumentFormat : localFiles.getDocumentList()) {
                    localDocumentIdList.add(fvDocumentFormat.getDocumentId() + "");
                }
                long localDataSize = localFiles.calcDocumentFileSize(localDocumentIdList);

                // 重複選択ナシ
                if (duplicatedDocuments.isEmpty()) {
                    // No duplicates: the subscription plan is fetched and stored first, because
                    // the campaign checks below read plan and status from preferences.
                    DocumentServerConnection connection = new DocumentServerConnection();
                    final long finalServerDataSize = serverDataSize;
                    connection.setOnSubscriptionListener(new DocumentServerConnection.OnSubscriptionListener() {
                        @Override
                        public void onSuccess(BillingUtil.SubscriptionPlan plan, BillingUtil.SubscriptionStatus status, BillingUtil.SubscriptionStore store) {
                            mMySharedPreferences.setSubscriptionPlanStatusStore(plan, status, store);

                            mMySharedPreferences.setMergeDocumentsOnGoing(false);
                            // Example: 700,000,000 on the server plus 400,000,000 locally is
                            // 1,100,000,000, over the limit, so the user must confirm or log out;
                            // 500,000,000 plus 400,000,000 proceeds at once.
                            if (finalServerDataSize + localDataSize > 1_00_00_00_00L) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme);
                                builder.setCancelable(false);
                                builder.setMessage(R.string.sync_heavy_data_alert);
                                builder.setPositiveButton(R.string.sync_start, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        List<FvDocumentFormat> localDocumentList = localFiles.getDocumentList();
                                        List<String> localDocumentIds = new LinkedList<>();
                                        for(FvDocumentFormat fvDocumentFormat : localDocumentList) {
                                            localDocumentIds.add("" + fvDocumentFormat.getDocumentId());
                                        }
                                        {
                                            // Uploads every local document and starts initialSync,
                                            // then for a campaign sign-in a non-free plan that is
                                            // not disabled aborts the submission, and any other
                                            // plan resumes it.
                                            documentSync.sendDocuments(localDocumentList);
                                            initialSync();
                                            mFloatingWidget.updateTabFabFocus(DocumentListScene.class);
                                            startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                                            if(mIsNowSignInForCampaign) {
                                                if(mMySharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE &&
                                                        mMySharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
                                                    abortCampaignSubmission(R.string.campaign_abort_submission_due_to_plan);
                                                } else {
                                                    resumeCampaignSubmission();
                                                }
                                            }
                                        }
                                    }
                                });
                                // Logging out from the size warning relaunches this activity with
                                // CLEAR_TOP and the sign-out mode; a campaign sign-in is aborted
                                // first.
                                builder.setNegativeButton(R.string.account_logout, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if(mIsNowSignInForCampaign) {
                                            abortCampaignSubmission(R.string.campaign_abort_submission);
                                        }
                                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra(MainActivity.INTENT_KEY_LAUNCH_MODE, MainActivity.LAUNCH_MODE_SIGN_OUT);
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            } else {
                                // Under the limit no dialog appears; a campaign sign-in keeps the
                                // current scene and resumes or aborts, while an ordinary sign-in
                                // focuses and starts the list.
                                List<FvDocumentFormat> localDocumentList = localFiles.getDocumentList();
                                List<String> localDocumentIds = new LinkedList<>();
                                for(FvDocumentFormat fvDocumentFormat : localDocumentList) {
                                    localDocumentIds.add("" + fvDocumentFormat.getDocumentId());
                                }
                                documentSync.sendDocuments(localDocumentList);
                                initialSync();
                                if(mIsNowSignInForCampaign) {
                                    if(mMySharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE &&
                                            mMySharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED) {
                                        abortCampaignSubmission(R.string.campaign_abort_submission_due_to_plan);
                                    } else {
                                        resumeCampaignSubmission();
                                    }
                                } else {
                                    mFloatingWidget.updateTabFabFocus(DocumentListScene.class);
                                    startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                                }
                            }
                        }

                        @Override
                        public void onFail(DocumentServerConnection.Error error) {
                            // Failing to read the plan clears both the merge flag and the
                            // account-done flag before the failure dialog, so the app no longer
                            // counts the account as set up.
                            mMySharedPreferences.setMergeDocumentsOnGoing(false);
                            mMySharedPreferences.setAccountSettingsDone(false);
                            mFloatingWidget.hideGlobalProgress();
                            new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                    .setMessage(R.string.account_login_fail)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    });
                    connection.requestSubscribedPlan(mMySharedPreferences.getAccessToken());
                } else {
                    // Dialog text is the instruction, a blank line, then one duplicated title per
                    // line.
                    String alertText = getString(R.string.account_choose_duplicated_document_treatment) + "\n";
                    for (FvDocumentFormat fvDocumentFormat : duplicatedDocuments) {
                        alertText += "\n";
                        alertText += fvDocumentFormat.getTitle();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme);
                    builder.setCancelable(false);
                    builder.setMessage(alertText);
                    final long finalServerDataSize = serverDataSize;
                    final long finalDuplicatedDataSize = duplicatedDataSize;
                    // Keep server: duplicated ids leave the upload queue, the local copies are
                    // deleted and awaited, then initialSync runs. The projected size subtracts the
                    // duplicates' server size, since those documents remain only once.
                    builder.setPositiveButton(R.string.account_keep_server_document, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            List<String> duplicatedIdToBeRemove = new LinkedList<>();
                            for (FvDocumentFormat fvDocumentFormat : duplicatedDocuments) {
                                duplicatedIdToBeRemove.add(fvDocumentFormat.getDocumentId() + "");
                            }
                            mMySharedPreferences.removeToBeSentToServerIds(duplicatedIdToBeRemove);
                            // Example: server 800,000,000, local 400,000,000, duplicates
                            // 300,000,000 gives 900,000,000, under the limit, so deletion and sync
                            // start without asking.
                            if (finalServerDataSize + localDataSize - finalDuplicatedDataSize > 1_00_00_00_00L) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme);
                                builder.setCancelable(false);
                                builder.setMessage(R.string.sync_heavy_data_alert);
                                builder.setPositiveButton(R.string.sync_start, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        for (FvDocumentFormat fvDocumentFormat : duplicatedDocuments) {
                                            LocalFiles.deleteFile(fvDocumentFormat.getDocumentDirPath());
                                        }
                                        // Deletions are awaited before the flag is cleared and
                                        // initialSync starts, so the sync runs with the local
                                        // folders already gone.
                                        waitForAllDeleted(duplicatedDocuments);
                                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                                        initialSync();
                                        mFloatingWidget.updateTabFabFocus(DocumentListScene.class);
                                        startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                                    }
                                });
                                builder.setNegativeButton(R.string.account_logout, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra(MainActivity.INTENT_KEY_LAUNCH_MODE, MainActivity.LAUNCH_MODE_SIGN_OUT);
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            } else {
                                for (FvDocumentFormat fvDocumentFormat : duplicatedDocuments) {
                                    LocalFiles.deleteFile(fvDocumentFormat.getDocumentDirPath());
                                }
                                waitForAllDeleted(duplicatedDocuments);
                                mMySharedPreferences.setMergeDocumentsOnGoing(false);
                                initialSync();
                                mFloatingWidget.updateTabFabFocus(DocumentListScene.class);
                                startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                            }
                        }
                    });
                    final long serverDataSizeForKeepLocal = serverDataSize;
                    // Keep local: the local copies are passed to overwriteDocuments and no
                    // initialSync is started; under the limit the list starts before that call.
                    builder.setNegativeButton(R.string.account_keep_local_document, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (serverDataSizeForKeepLocal + localDataSize - finalDuplicatedDataSize > 1_00_00_00_00L) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme);
                                builder.setCancelable(false);
                                builder.setMessage(R.string.sync_heavy_data_alert);
                                builder.setPositiveButton(R.string.sync_start, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        documentSync.overwriteDocuments(duplicatedDocuments);
                                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                                        mFloatingWidget.updateTabFabFocus(DocumentListScene.class);
                                        startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                                    }
                                });
                                builder.setNegativeButton(R.string.account_logout, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra(MainActivity.INTENT_KEY_LAUNCH_MODE, MainActivity.LAUNCH_MODE_SIGN_OUT);
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            } else {
                                mMySharedPreferences.setMergeDocumentsOnGoing(false);
                                mFloatingWidget.updateTabFabFocus(DocumentListScene.class);
                                startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                                documentSync.overwriteDocuments(duplicatedDocuments);
                            }
                        }
                    });
                    // Keep both: duplicates are copied as new local documents, the originals are
                    // deleted and awaited, and the copies go to overwriteDocuments.
                    builder.setNeutralButton(R.string.account_keep_both_document, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // No subtraction here, because both versions remain: server
                            // 700,000,000 plus local 400,000,000 asks first even when duplicates
                            // make up 300,000,000 of it.
                            if (serverDataSizeForKeepLocal + localDataSize > 1_00_00_00_00L) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme);
                                builder.setCancelable(false);
                                builder.setMessage(R.string.sync_heavy_data_alert);
                                builder.setPositiveButton(R.string.sync_start, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Set<String> serverIdSet = new HashSet<>();
                                        for (DocumentServerConnection.DocumentIdSizeDate documentIdSizeDate : serverDocuments) {
                                            serverIdSet.add(documentIdSizeDate.id);
                                        }
                                        // copyDuplicatedDocuments receives the set of server ids,
                                        // and its returned list, not the deleted originals, is
                                        // what overwriteDocuments is given.
                                        List<FvDocumentFormat> newLocalDocumentList = localFiles.copyDuplicatedDocuments(serverIdSet, duplicatedDocuments);
                                        for (FvDocumentFormat fvDocumentFormat : duplicatedDocuments) {
                                            LocalFiles.deleteFile(fvDocumentFormat.getDocumentDirPath());
                                        }
                                        waitForAllDeleted(duplicatedDocuments);
                                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                                        mFloatingWidget.updateTabFabFocus(DocumentListScene.class);
                                        startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                                        documentSync.overwriteDocuments(newLocalDocumentList);
                                    }
                                });
                                builder.setNegativeButton(R.string.account_logout, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra(MainActivity.INTENT_KEY_LAUNCH_MODE, MainActivity.LAUNCH_MODE_SIGN_OUT);
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            } else {
                                Set<String> serverIdSet = new HashSet<>();
                                for (DocumentServerConnection.DocumentIdSizeDate documentIdSizeDate : serverDocuments) {
                                    serverIdSet.add(documentIdSizeDate.id);
                                }
                                List<FvDocumentFormat> newLocalDocumentList = localFiles.copyDuplicatedDocuments(serverIdSet, duplicatedDocuments);
                                for (FvDocumentFormat fvDocumentFormat : duplicatedDocuments) {
                                    LocalFiles.deleteFile(fvDocumentFormat.getDocumentDirPath());
                                }
                                waitForAllDeleted(duplicatedDocuments);
                                mMySharedPreferences.setMergeDocumentsOnGoing(false);
                                mFloatingWidget.updateTabFabFocus(DocumentListScene.class);
                                startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                                documentSync.overwriteDocuments(newLocalDocumentList);
                            }
                        }
                    });
                    // Every button dismisses this dialog, so a campaign sign-in that met
                    // duplicates ends with the abort message whichever copy is kept.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if(mIsNowSignInForCampaign) {
                                abortCampaignSubmission(R.string.campaign_abort_submission);
                            }
                        }
                    });
                    builder.show();
                }
            }
            @Override
            public void onCheckDuplicatedDocumentFail(DocumentServerConnection.Error error) {
                // An expired token starts a re-sign-in whose request code brings control back
                // here; an unknown login type is stored as Google before signing in with Google.
                if (error == DocumentServerConnection.Error.ERROR_TOKEN_EXPIRED) {
                    if (mMySharedPreferences.getLoginType().equals("login_type_google")) {
                        MyGoogleSignIn.signIn(MainActivity.this, REQUEST_CODE_RE_GOOGLE_SIGN_IN_FOR_CHECK_DUPLICATED_DOCUMENT);
                    } else if (mMySharedPreferences.getLoginType().equals("login_type_apple")) {
                        MyAppleSignIn.signIn(MainActivity.this, REQUEST_CODE_RE_APPLE_SIGN_IN_FOR_CHECK_DUPLICATED_DOCUMENT);
                    } else {
                        // ログイン種別が不明な場合はGoogleとして再サインインする
                        mMySharedPreferences.setLoginType("login_type_google");
                        MyGoogleSignIn.signIn(MainActivity.this, REQUEST_CODE_RE_GOOGLE_SIGN_IN_FOR_CHECK_DUPLICATED_DOCUMENT);
                    }
                } else {
                    // Any other failure offers only Retry, which calls this method again; the
                    // dialog cannot be cancelled.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.account_failed_to_get_duplicated_documents_ver_up);
                    builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkServerDocument();
                        }
                    });
                    builder.show();
                }
            }
        });
        // The listener is set on the shared DocumentSync instance before the check starts, so its
        // results reach the callbacks above.
        documentSync.checkDuplicatedDocument();
    }

    /**
     * Last link: a fresh random UUID becomes this device's id, is saved, and is registered with
     * the messaging token under the stored user. Success marks the account as set up and logs
     * LogIn; a campaign sign-in goes straight to checkServerDocument, an ordinary one after a
     * success dialog that starts the list if needed and records the online/offline choice as done.
     */
    private void registerDeviceId(String deviceToken) {
        DocumentServerConnection connection = new DocumentServerConnection();
        connection.setOnDeviceIdRegisterListener(new DocumentServerConnection.OnDeviceIdRegisterListener() {
            @Override
            public void onDeviceIdRegisterSuccess() {
                if(mIsNowSignInForCampaign) {
                    // A campaign sign-in hides the indicator and skips the success dialog.
                    mFloatingWidget.hideGlobalProgress();
                    checkServerDocument();
                } else {
                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                            .setMessage(R.string.account_login_success)
                            .setPositiveButton(R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (!(mSurfaceView.getCurrentScene() instanceof DocumentListScene)) {
                                        startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                                        getFloatingWidget().updateTabFabFocus(DocumentListScene.class);
                                    }
                                    mMySharedPreferences.setSelectOnlineOfflineDone(true);
                                    mFloatingWidget.hideGlobalProgress();
                                    checkServerDocument();
                                }
                            })
                            .show();
                }
                // Set right after the dialog is shown, before the user dismisses it, so
                // checkServerDocument later runs with the account already marked as set up.
                mMySharedPreferences.setAccountSettingsDone(true);
                MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.LogIn);
            }
            @Override
            public void onDeviceIdRegisterFail(DocumentServerConnection.Error error) {
                mFloatingWidget.hideGlobalProgress();
                new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.account_login_fail_register_device_id)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        // The new id is saved before the request, so it stays in preferences even when
        // registration fails.
        String deviceId = UUID.randomUUID().toString();
        mMySharedPreferences.setDeviceId(deviceId);
        connection.registerDeviceId(mMySharedPreferences.getAccessToken(), mMySharedPreferences.getUserId(), deviceId, deviceToken);
    }

    /**
     * Sign-out path: confirms the stored user still exists, deletes deviceId on the server and
     * then calls signOut; a user the server does not know is signed out locally without the
     * delete. Failures offer retry with the same id, forced local sign-out, or cancel, which
     * finishes the activity only while a merge is pending.
     */
    private void deleteDeviceId(String deviceId) {
        DocumentServerConnection documentServerConnection = new DocumentServerConnection();
        documentServerConnection.setOnCheckUserIdReceiveListener(new DocumentServerConnection.OnCheckUserIdReceiveListener() {
            @Override
            public void onUserIdFound(String userId) {
                documentServerConnection.setOnDeviceIdDeleteListener(new DocumentServerConnection.OnDeviceIdDeleteListener() {
                    @Override
                    public void onDeviceIdDeleteSuccess() {
                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                        signOut();
                    }
                    @Override
                    public void onDeviceIdDeleteFail(DocumentServerConnection.Error error) {
                        // An expired token starts DocumentSync.sync before the retry dialog
                        // appears.
                        if (error == DocumentServerConnection.Error.ERROR_TOKEN_EXPIRED) {
                            DocumentSync.getInstance(MainActivity.this).sync();
                        }
                        mFloatingWidget.hideGlobalProgress();
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setCancelable(false)
                                .setMessage(R.string.account_login_fail_delete_device_id)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteDeviceId(deviceId);
                                    }
                                })
                                .setNeutralButton(R.string.account_logout_force, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                                        signOut();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel leaves the account signed in; while a merge is
                                        // still pending it finishes the activity instead.
                                        if (mMySharedPreferences.getMergeDocumentsOnGoing()) {
                                            finish();
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                });
                documentServerConnection.deleteDeviceId(mMySharedPreferences.getAccessToken(), mMySharedPreferences.getUserId(), deviceId);
            }
            @Override
            public void onUserIdNotFound(String userId) {
                signOut();
            }
            @Override
            public void onError(DocumentServerConnection.Error error) {
                // Same expired-token handling and choices as the delete failure, for a failed user
                // check.
                if (error == DocumentServerConnection.Error.ERROR_TOKEN_EXPIRED) {
                    DocumentSync.getInstance(MainActivity.this).sync();
                }
                mFloatingWidget.hideGlobalProgress();
                new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                        .setMessage(R.string.account_login_fail_delete_device_id)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteDeviceId(deviceId);
                            }
                        })
                        .setNeutralButton(R.string.account_logout_force, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mMySharedPreferences.setMergeDocumentsOnGoing(false);
                                signOut();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mMySharedPreferences.getMergeDocumentsOnGoing()) {
                                    finish();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
        documentServerConnection.setTimeout(10000);
        documentServerConnection.checkUserId(mMySharedPreferences.getAccessToken(), mMySharedPreferences.getUserId());
    }

    /**
     * Clears the stored token, user id, device id, e-mail and account flag, resets campaign state
     * and the plan to free/enabled, and deletes documents held locally only in thumbnail mode; OK
     * on the confirmation shows the list.
     */
    private void signOut() {
        mMySharedPreferences.setAccessToken("");
        mMySharedPreferences.setUserId("");
        mMySharedPreferences.setDeviceId("");
        mMySharedPreferences.setUserMailAddress("");
        mMySharedPreferences.setAccountSettingsDone(false);
        mMySharedPreferences.setCampaignExpirationTime(0L);
        mMySharedPreferences.setAskShowingCampaignExpirationDialogAgain(false);
        mMySharedPreferences.setSubscriptionPlanStatusStore(BillingUtil.SubscriptionPlan.FREE, BillingUtil.SubscriptionStatus.ENABLED, BillingUtil.SubscriptionStore.EPSON);

        // サムネイルモードのドキュメントはローカルから削除する
        LocalFiles localFiles = new LocalFiles();
        for(FvDocumentFormat df : localFiles.getDocumentList()) {
            if(df.isInThumbnailMode()) {
                LocalFiles.deleteFile(df.getDocumentDirPath());
            }
        }

        mFloatingWidget.hideGlobalProgress();
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setMessage(R.string.account_logout_success)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                        getFloatingWidget().updateTabFabFocus(DocumentListScene.class);
                    }
                })
                .show();
    }

    /**
     * Dispatches results of activities started with startActivityForResult; codes without a case,
     * such as REQUEST_CODE_LICENSE_DISPLAY or the 0 used for the campaign inform screens, do
     * nothing. The one-tap client is fetched once, and each Google case does nothing while it is
     * null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SignInClient oneTapClient = MyGoogleSignIn.getOneTapClient();
        switch (requestCode) {
            // Accepted licence: returning users count a normal launch and see the list, with
            // initialSync only when InformationNotificator.manage returns true and an account
            // exists; first-time users continue with startGaSelectionDisplayActivity. Declining
            // finishes the activity.
            case REQUEST_CODE_LICENSE_CHECK:
                if (resultCode == RESULT_OK) {
                    if (mMySharedPreferences.getSelectOnlineOfflineDone()) {
                        int launchCountNormal = mMySharedPreferences.getLaunchCountNormal();
                        mMySharedPreferences.setLaunchCountNormal(launchCountNormal + 1);
                        startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                        if(InformationNotificator.manage(this) && mMySharedPreferences.getAccountSettingsDone()) {
                            initialSync();
                        }
                    } else {
                        startGaSelectionDisplayActivity();
                    }
                } else {
                    finish();
                }
                break;
            case REQUEST_CODE_QRCODE_SCAN:
                // ZXing parses the scan result; a cancelled scan gives null contents and the
                // listener is not called.
                IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
                if (result != null && result.getContents() != null) {
                    if(mOnQrReadListener != null) {
                        mOnQrReadListener.onQrRead(result.getContents());
                    }
                }
                break;
            // Copies the file at mExportFilepath into the document the user picked, 1024 bytes at
            // a time; read returns -1 at the end, which stops the loop, and an IOException is only
            // printed while finally closes both streams.
            case REQUEST_CODE_EXPORT_DOCUMENT:
                if(resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    OutputStream out = null;
                    FileInputStream exportFileInputStream = null;
                    try {
                        out = getContentResolver().openOutputStream(uri);
                        exportFileInputStream = new FileInputStream(mExportFilepath);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = exportFileInputStream.read(buf, 0, buf.length)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (exportFileInputStream != null) {
                            try {
                                exportFileInputStream.close();
                            } catch (IOException ignore) {
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }
                break;

            // Cancelling the first-run screen reopens it, so the flow does not continue without a
            // choice; any other result falls through.
            case REQUEST_CODE_GA_SELECTION:
                if (resultCode == RESULT_CANCELED) {
                    startGaSelectionDisplayActivity();
                    break;
                }
                // fall through
            case REQUEST_CODE_GA_SELECTION_FROM_SETTINGS:
                // Both entry points record the choice as made; only the first-run entry continues,
                // to the list for returning users or to StylusDetectionScene otherwise.
                mMySharedPreferences.setGaSettingsDone(true);

                if (requestCode == REQUEST_CODE_GA_SELECTION) {
                    if (mMySharedPreferences.getSelectOnlineOfflineDone()) {
                        int launchCountNormal = mMySharedPreferences.getLaunchCountNormal();
                        mMySharedPreferences.setLaunchCountNormal(launchCountNormal + 1);
                        startScene(DocumentListScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                        if(InformationNotificator.manage(this) && mMySharedPreferences.getAccountSettingsDone()) {
                            initialSync();
                        }
                    } else {
                        startScene(StylusDetectionScene.class, null, FvScene.StartMode.START_MODE_CLEAR);
                    }
                }
                break;

            // The one-tap result yields a Google id token; the login type and, when present, the
            // account e-mail are stored before requestAccessTokenForGoogleId starts the chain. A
            // missing token or an ApiException, only logged by status code, clears the merge flag,
            // hides the progress and shows the Google failure dialog.
            case REQUEST_CODE_GOOGLE_SIGN_UP:
                if (oneTapClient != null) {
                    try {
                        SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                        String idToken = credential.getGoogleIdToken();
                        if (idToken !=  null) {
                            mMySharedPreferences.setLoginType("login_type_google");
                            String email = credential.getId();
                            if(email !=  null) {
                                mMySharedPreferences.setUserMailAddress(email);
                            }
                            requestAccessTokenForGoogleId(idToken);
                        } else {
                            mMySharedPreferences.setMergeDocumentsOnGoing(false);
                            mFloatingWidget.hideGlobalProgress();
                            new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                    .setTitle(R.string.account_failed_to_login_google_title)
                                    .setMessage(R.string.account_failed_to_login_google_message)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    } catch (ApiException e) {
                        switch (e.getStatusCode()) {
                            case CommonStatusCodes.CANCELED:
                                Log.d(TAG, "One-tap dialog was closed.");
                                break;
                            case CommonStatusCodes.NETWORK_ERROR:
                                Log.d(TAG, "One-tap encountered a network error.");
                                break;
                            default:
                                Log.d(TAG, "Couldn't get credential from result."
                                        + e.getLocalizedMessage());
                                break;
                        }
                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                        mFloatingWidget.hideGlobalProgress();
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setTitle(R.string.account_failed_to_login_google_title)
                                .setMessage(R.string.account_failed_to_login_google_message)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
                break;
            // Re-sign-in after sync met an expired token: once the same user is confirmed, work
            // resumes only if InformationNotificator.manage returns true, with checkServerDocument
            // while a merge is pending for a set-up account and a plain sync otherwise.
            case REQUEST_CODE_RE_GOOGLE_SIGN_IN_FOR_SYNC:
                if (oneTapClient != null) {
                    try {
                        SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                        String idToken = credential.getGoogleIdToken();
                        if (idToken !=  null) {
                            requestAccessTokenAgainForGoogleId(idToken, new Runnable() {
                                @Override
                                public void run() {
                                    if(InformationNotificator.manage(MainActivity.this)) {
                                        if (mMySharedPreferences.getAccountSettingsDone()) {
                                            if (mMySharedPreferences.getMergeDocumentsOnGoing()) {
                                                checkServerDocument();
                                            } else {
                                                DocumentSync.getInstance(MainActivity.this).sync();
                                            }
                                        } else {
                                            DocumentSync.getInstance(MainActivity.this).sync();
                                        }
                                    }
                                }
                            }, requestCode);
                        } else {
                            mMySharedPreferences.setMergeDocumentsOnGoing(false);
                            mFloatingWidget.hidePcDriverPrint();
                            new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                    .setTitle(R.string.account_failed_to_login_google_title)
                                    .setMessage(R.string.account_failed_to_login_google_message)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    } catch (ApiException e) {
                        switch (e.getStatusCode()) {
                            case CommonStatusCodes.CANCELED:
                                Log.d(TAG, "One-tap dialog was closed.");
                                break;
                            case CommonStatusCodes.NETWORK_ERROR:
                                Log.d(TAG, "One-tap encountered a network error.");
                                break;
                            default:
                                Log.d(TAG, "Couldn't get credential from result."
                                        + e.getLocalizedMessage());
                                break;
                        }
                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setTitle(R.string.account_failed_to_login_google_title)
                                .setMessage(R.string.account_failed_to_login_google_message)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        mFloatingWidget.hidePcDriverPrint();
                    }
                }
                break;
            // Re-sign-in for the duplicate check: success resumes checkServerDocument, and both a
            // missing token (after OK) and an ApiException also return to checkServerDocument with
            // whatever token is stored.
            case REQUEST_CODE_RE_GOOGLE_SIGN_IN_FOR_CHECK_DUPLICATED_DOCUMENT:
                if (oneTapClient != null) {
                    try {
                        SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                        String idToken = credential.getGoogleIdToken();
                        if (idToken !=  null) {
                            requestAccessTokenAgainForGoogleId(idToken, new Runnable() {
                                @Override
                                public void run() {
                                    checkServerDocument();
                                }
                            }, requestCode);
                        } else {
                            mMySharedPreferences.setMergeDocumentsOnGoing(false);
                            mFloatingWidget.hidePcDriverPrint();
                            new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                    .setTitle(R.string.account_failed_to_login_google_title)
                                    .setMessage(R.string.account_failed_to_login_google_message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkServerDocument();
                                        }
                                    })
                                    .show();
                        }
                    } catch (ApiException e) {
                        switch (e.getStatusCode()) {
                            case CommonStatusCodes.CANCELED:
                                Log.d(TAG, "One-tap dialog was closed.");
                                break;
                            case CommonStatusCodes.NETWORK_ERROR:
                                Log.d(TAG, "One-tap encountered a network error.");
                                break;
                            default:
                                Log.d(TAG, "Couldn't get credential from result."
                                        + e.getLocalizedMessage());
                                break;
                        }
                        mFloatingWidget.hidePcDriverPrint();
                        checkServerDocument();
                    }
                }
                break;
            // Re-sign-in for account removal: after the same-user check a new connection requests
            // resign again.
            case REQUEST_CODE_RE_GOOGLE_SIGN_IN_FOR_RESIGN:
                if (oneTapClient != null) {
                    try {
                        SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                        String idToken = credential.getGoogleIdToken();
                        if (idToken !=  null) {
                            requestAccessTokenAgainForGoogleId(idToken, new Runnable() {
                                @Override
                                public void run() {
                                    // サーバー上のデータ削除処理を要求
                                    DocumentServerConnection connection2 = new DocumentServerConnection();
                                    connection2.resign(MainActivity.this);

                                }
                            }, requestCode);
                        } else {
                            mMySharedPreferences.setMergeDocumentsOnGoing(false);
                            mFloatingWidget.hideGlobalProgress();
                            new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                    .setTitle(R.string.account_failed_to_login_google_title)
                                    .setMessage(R.string.account_failed_to_login_google_message)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    } catch (ApiException e) {
                        switch (e.getStatusCode()) {
                            case CommonStatusCodes.CANCELED:
                                Log.d(TAG, "One-tap dialog was closed.");
                                break;
                            case CommonStatusCodes.NETWORK_ERROR:
                                Log.d(TAG, "One-tap encountered a network error.");
                                break;
                            default:
                                Log.d(TAG, "Couldn't get credential from result."
                                        + e.getLocalizedMessage());
                                break;
                        }
                        mFloatingWidget.hideGlobalProgress();
                    }
                }
                break;
            // The Apple login activity returns its id token in the extras under
            // AppleLoginActivity.EXTRA_KEY_ID_TOKEN; RESULT_OK with extras starts the chain,
            // anything else ends with the Apple failure dialog.
            case REQUEST_CODE_APPLE_SIGN_UP: {
                if(resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if(bundle != null) {
                        mMySharedPreferences.setLoginType("login_type_apple");
                        String idToken = bundle.getString(AppleLoginActivity.EXTRA_KEY_ID_TOKEN);
                        requestAccessTokenForAppleId(idToken);
                    } else {
                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                        mFloatingWidget.hideGlobalProgress();
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setTitle(R.string.account_failed_to_login_apple_title)
                                .setMessage(R.string.account_failed_to_login_apple_message)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        return;
                    }
                } else {
                    mMySharedPreferences.setMergeDocumentsOnGoing(false);
                    mFloatingWidget.hideGlobalProgress();
                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                            .setTitle(R.string.account_failed_to_login_apple_title)
                            .setMessage(R.string.account_failed_to_login_apple_message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                break;
            }
            // Apple re-sign-in for sync resumes with a plain DocumentSync.sync, without the
            // InformationNotificator check used on the Google side.
            case REQUEST_CODE_RE_APPLE_SIGN_IN_FOR_SYNC: {
                if(resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if(bundle != null) {
                        String idToken = bundle.getString(AppleLoginActivity.EXTRA_KEY_ID_TOKEN);
                        requestAccessTokenAgainForAppleId(idToken, new Runnable() {
                            @Override
                            public void run() {
                                DocumentSync.getInstance(MainActivity.this).sync();
                            }
                        }, requestCode);
                    } else {
                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                        mFloatingWidget.hideGlobalProgress();
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setTitle(R.string.account_failed_to_login_apple_title)
                                .setMessage(R.string.account_failed_to_login_apple_message)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                } else {
                    mMySharedPreferences.setMergeDocumentsOnGoing(false);
                    mFloatingWidget.hideGlobalProgress();
                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                            .setTitle(R.string.account_failed_to_login_apple_title)
                            .setMessage(R.string.account_failed_to_login_apple_message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                break;
            }
            // When the login activity does not return RESULT_OK, OK on the failure dialog retries
            // checkServerDocument; RESULT_OK without extras only shows the dialog.
            case REQUEST_CODE_RE_APPLE_SIGN_IN_FOR_CHECK_DUPLICATED_DOCUMENT: {
                if(resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if(bundle != null) {
                        String idToken = bundle.getString(AppleLoginActivity.EXTRA_KEY_ID_TOKEN);
                        requestAccessTokenAgainForAppleId(idToken, new Runnable() {
                            @Override
                            public void run() {
                                checkServerDocument();
                            }
                        }, requestCode);
                    } else {
                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                        mFloatingWidget.hideGlobalProgress();
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setTitle(R.string.account_failed_to_login_apple_title)
                                .setMessage(R.string.account_failed_to_login_apple_message)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                } else {
                    mMySharedPreferences.setMergeDocumentsOnGoing(false);
                    mFloatingWidget.hideGlobalProgress();
                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                            .setTitle(R.string.account_failed_to_login_apple_title)
                            .setMessage(R.string.account_failed_to_login_apple_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkServerDocument();
                                }
                            })
                            .show();
                }
                break;
            }
            // Apple re-sign-in for account removal resumes with resign on a new connection, like
            // the Google path.
            case REQUEST_CODE_RE_APPLE_SIGN_IN_FOR_RESIGN: {
                if(resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if(bundle != null) {
                        String idToken = bundle.getString(AppleLoginActivity.EXTRA_KEY_ID_TOKEN);
                        requestAccessTokenAgainForAppleId(idToken, new Runnable() {
                            @Override
                            public void run() {
                                DocumentServerConnection connection = new DocumentServerConnection();
                                connection.resign(MainActivity.this);
                            }
                        }, requestCode);
                    } else {
                        mMySharedPreferences.setMergeDocumentsOnGoing(false);
                        mFloatingWidget.hideGlobalProgress();
                        new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                .setTitle(R.string.account_failed_to_login_apple_title)
                                .setMessage(R.string.account_failed_to_login_apple_message)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                } else {
                    mMySharedPreferences.setMergeDocumentsOnGoing(false);
                    mFloatingWidget.hideGlobalProgress();
                    new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                            .setTitle(R.string.account_failed_to_login_apple_title)
                            .setMessage(R.string.account_failed_to_login_apple_message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                break;
            }
            // A null mPhotoUri means doTakePhoto created no target, so the result is ignored. The
            // path is rebuilt under DCIM/DCIM_SUBDIR from the last segment of the URI path; a
            // cancelled capture deletes that empty placeholder, a successful one hands the URI to
            // the listener.
            case REQUEST_CODE_TAKE_PHOTO:
                if(mPhotoUri == null) {
                    return;
                }
                String photoFilename = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM + "/" + DCIM_SUBDIR
                ) + "/" + new File(mPhotoUri.getPath()).getName();
                if (resultCode == RESULT_OK) {
                    if (mOnPhotoTakenListener != null) {
                        mOnPhotoTakenListener.onPhotoTaken(mPhotoUri);
                    }
                } else {
                    File f = new File(photoFilename);
                    f.delete();
                }
                break;
                // A successful scan passes the URI list from the FILE_NAME extra to the listener;
                // otherwise the scan flag is cleared and a current DocumentViewScene takes drawing
                // input again, undoing what scanViaSmartPanel set.
                case REQUEST_CODE_SMART_PANEL_SCAN:
                    if (resultCode == RESULT_OK) {
                        ArrayList<Uri> list = data.getParcelableArrayListExtra("FILE_NAME");
                        if (mOnScanViaSmartPanelListener != null) {
                            mOnScanViaSmartPanelListener.onScan(list);
                        }
                    } else {
                        mGlobalVariables.nowOnSmartPanelScan = false;
                        FvScene fvScene = mSurfaceView.getCurrentScene();
                        if (fvScene instanceof DocumentViewScene) {
                            ((DocumentViewScene)fvScene).setPanelIgnoresDrawing(false);
                        }
                    }
                    break;
        }
    }

    /**
     * Refreshes every DocumentListScene in the stack, not only the current one, so a list below
     * another scene is already up to date when the user returns to it.
     */
    public void updateDocumentList() {
        for (FvScene fvScene : getFvSurfaceView().getSceneStack()) {
            if (fvScene instanceof DocumentListScene) {
                ((DocumentListScene) fvScene).updateDocumentFormatAdapter();
            }
        }
    }

    /**
     * Opens the licence screen; its result drives the first-run path in the
     * REQUEST_CODE_LICENSE_CHECK case.
     */
    public void startLicenseCheckActivity() {
        startActivityForResult(LicenseTopActivity.getStartIntent(MainActivity.this, new ManhattanLicenseInfo(), null), REQUEST_CODE_LICENSE_CHECK);
    }

    /**
     * Shows one licence item; its request code has no case in onActivityResult.
     */
    public void startLicenseDisplayActivity(int licenseItem) {
        startActivityForResult(InfoDisplayActivity.getStartIntent(MainActivity.this, new ManhattanLicenseInfo(), licenseItem), REQUEST_CODE_LICENSE_DISPLAY);
    }

    /**
     * First-run variant: licence and survey info go to LicenseTopActivity, and a cancel reopens
     * it.
     */
    public void startGaSelectionDisplayActivity() {
        startActivityForResult(LicenseTopActivity.getStartIntent(MainActivity.this, new ManhattanLicenseInfo(), new ManhattanUserSurveyInfo()), REQUEST_CODE_GA_SELECTION);
    }

    /**
     * Settings variant: opens the survey invitation, and its result only records the choice as
     * made.
     */
    public void startGaSelectionDisplayActivityFromSettings() {
        startActivityForResult(UserSurveyInvitationActivity.getStartIntent(this, new ManhattanUserSurveyInfo(), new ManhattanLicenseInfo()), REQUEST_CODE_GA_SELECTION_FROM_SETTINGS);
    }

    /**
     * Creates an empty, uniquely named JPEG under DCIM/DCIM_SUBDIR, exposes it through this
     * package's FileProvider authority and asks a camera app to write into it. mkdir creates only
     * the last folder level. When no camera activity resolves nothing is launched, though
     * mPhotoUri already holds the new URI.
     */
    private void doTakePhoto() {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/" + DCIM_SUBDIR);
        if(!storageDir.exists()){
            storageDir.mkdir();
        }
        File file;
        long epochSeconds = System.currentTimeMillis() / 1000;
        // Names are the current epoch seconds, raised by one until unused: if 1000.jpg exists,
        // 1001.jpg is tried.
        for(;;) {
            file = new File(storageDir + "/" + epochSeconds + ".jpg");
            if(!file.exists()) {
                break;
            }
            epochSeconds++;
        }

        try {
            // The empty file is created right away, so a later capture cannot choose the same
            // name.
            OutputStream os = new FileOutputStream(file);
            os.close();
            file.setLastModified(System.currentTimeMillis());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, MainActivity.REQUEST_CODE_TAKE_PHOTO);
        }
    }

    /**
     * Permission request code, matched only in onRequestPermissionsResult; sharing the value 1
     * with REQUEST_CODE_LICENSE_CHECK is harmless because permission results arrive through a
     * different callback.
     */
    private static int REQUEST_CODE_PERMISSION_TAKE_PHOTO = 1;
    /**
     * Needs the camera permission plus a storage permission that depends on the SDK:
     * READ_MEDIA_IMAGES from TIRAMISU on, WRITE_EXTERNAL_STORAGE before it. With both granted it
     * captures at once, otherwise onRequestPermissionsResult continues; the listener is stored
     * first so either path reaches it.
     */
    public void takePhoto(OnPhotoTakenListener listener) {
        mOnPhotoTakenListener = listener;
        String permissionStorage = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCameraStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionStorageStatus = ContextCompat.checkSelfPermission(this, permissionStorage);

        if(permissionCameraStatus == PackageManager.PERMISSION_GRANTED &&
                permissionStorageStatus == PackageManager.PERMISSION_GRANTED) {
            // Ok, permissions is OK
            doTakePhoto();
            return;
        }

        // No permission, request permissions
        LinkedList<String> plist = new LinkedList<>();
        // Only missing permissions are requested: with the camera granted and storage denied, the
        // array holds just the storage permission.
        if(permissionCameraStatus != PackageManager.PERMISSION_GRANTED) {
            plist.add(Manifest.permission.CAMERA);
        }
        if(permissionStorageStatus != PackageManager.PERMISSION_GRANTED) {
            plist.add(permissionStorage);
        }
        String[] permissionRequests = new String[plist.size()];
        plist.toArray(permissionRequests);
        ActivityCompat.requestPermissions(this, permissionRequests, REQUEST_CODE_PERMISSION_TAKE_PHOTO);
    }

    /**
     * Opens the document picker for images with multiple selection; the result arrives in
     * mChooseImageActivityResultLauncher, not in onActivityResult.
     */
    public void chooseImage(OnImageChosenListener listener) {
        mOnImageChosenListener = listener;
        Intent intent;
        intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        mChooseImageActivityResultLauncher.launch(intent);
    }
    /**
     * Same as chooseImage for PDFs, additionally limited to openable documents.
     */
    public void choosePdf(OnPdfChosenListener listener) {
        mOnPdfChosenListener = listener;
        Intent intent = new Intent();
        intent.setType("application/pdf");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        mChoosePdfActivityResultLauncher.launch(intent);
    }
    /**
     * Launches an external scan app through its scan action when its installed versionCode is at
     * least 4070200; a missing app or an older one shows a dialog whose button opens its store
     * page. Before launching, a current DocumentViewScene stops taking drawing input and the scan
     * flag is set; a cancelled scan undoes both.
     */
    public void scanViaSmartPanel(OnScanViaSmartPanelListener listener) {
        mOnScanViaSmartPanelListener = listener;
        boolean accept = false;
        String message = getString(R.string.scan_smart_panel_not_install_message);
        String btnMsg = getString(R.string.scan_smart_panel_install);
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which keeps
            // the not-installed text; an installed but older package switches to the update text.
            if (4070200 <= getPackageManager().getPackageInfo("com.epson.epsonsmart", PackageManager.GET_META_DATA).versionCode) {
                accept = true;
            } else {
                message = getString(R.string.scan_smart_panel_lower_version_message);
                btnMsg = getString(R.string.scan_smart_panel_update);
            }
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!accept) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(btnMsg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.epson.epsonsmart"));
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();
            dialog.show();
            // Shows the button text as written instead of in capitals; the button exists only
            // after show.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        } else {
            FvScene fvScene = mSurfaceView.getCurrentScene();
            if (fvScene instanceof DocumentViewScene) {
                mGlobalVariables.nowOnSmartPanelScan = true;
                ((DocumentViewScene)fvScene).setPanelIgnoresDrawing(true);
            }
            Intent intent = new Intent("com.epson.epsonsmart.scan.v1");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("PACKAGE_NAME", getPackageName());
            startActivityForResult(intent, REQUEST_CODE_SMART_PANEL_SCAN);
        }
    }

    /**
     * Collects picked image URIs: a single pick comes in getData, a multiple pick in the ClipData.
     * A result other than RESULT_OK or a null intent returns without calling the listener.
     * Registered as a field initialiser, so registration happens during construction, before the
     * activity starts, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> mChooseImageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    List<Uri> uriList = new LinkedList<>();
                    if(result.getResultCode() != RESULT_OK) {
                        return;
                    }
                    Intent resultData = result.getData();
                    if(resultData == null) {
                        return;
                    }
                    Uri uri = resultData.getData();
                    if(uri == null) {
                        ClipData clipData = resultData.getClipData();
                        // When getData is null the ClipData items are read in order, so two picked
                        // images give a two-element list.
                        for(int i=0 ; i<clipData.getItemCount() ; i++) {
                            uriList.add(clipData.getItemAt(i).getUri());
                        }
                    } else {
                        uriList.add(uri);
                    }
                    if(mOnImageChosenListener != null) {
                        mOnImageChosenListener.onImageChosen(uriList);
                    }
                }
            });

    /**
     * Identical to the image launcher, but reports to mOnPdfChosenListener.
     */
    ActivityResultLauncher<Intent> mChoosePdfActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    List<Uri> uriList = new LinkedList<>();
                    if(result.getResultCode() != RESULT_OK) {
                        return;
                    }
                    Intent resultData = result.getData();
                    if(resultData == null) {
                        return;
                    }
                    Uri uri = resultData.getData();
                    if(uri == null) {
                        ClipData clipData = resultData.getClipData();
                        for(int i=0 ; i<clipData.getItemCount() ; i++) {
                            uriList.add(clipData.getItemAt(i).getUri());
                        }
                    } else {
                        uriList.add(uri);
                    }
                    if(mOnPdfChosenListener != null) {
                        mOnPdfChosenListener.onPdfChosen(uriList);
                    }
                }
            });

    /**
     * Captures only when the result array is non-empty and every requested permission was granted;
     * the platform delivers an empty array when the request is interrupted, which counts as denial
     * here. Denial shows a non-cancelable dialog whose second button opens this app's settings
     * page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_CODE_PERMISSION_TAKE_PHOTO) {
            boolean ok = true;
            for(int i=0 ; i<grantResults.length ; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                }
            }
            if(grantResults.length > 0 && ok) {
                doTakePhoto();
            } else {
                new androidx.appcompat.app.AlertDialog.Builder(this, R.style.DialogTheme)
                        .setTitle(R.string.camera_unavailable)
                        .setMessage(R.string.document_view_permissions_required_to_take_photo)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .setNegativeButton(R.string.setting, (dialog, which) -> {
                            String packageUri = "package:" + getPackageName();
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse(packageUri));
                            startActivity(intent);
                        })
                        .show();
            }
        }
    }

    /**
     * Runs on every return to the foreground: resets the low-memory flag, attaches the floating
     * widget once, initialises NFC detection, logs the Main event with time of day, weekday and
     * screen size, re-registers a renewed messaging token, retries a failed sync, and schedules
     * the campaign dialogs whose conditions hold.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Cleared here and set again by onLowMemory or onTrimMemory.
        ManhattanApplication.getInstance().nowOnMemoryLow = false;
        // Runs only while no widget is attached; on devices with totalMem at most 2,147,483,648
        // bytes the texture pool cap is set to 314,572,800 bytes.
        if (getFvSurfaceView().getFloatingWidget() == null) {
            getFvSurfaceView().setFloatingWidget(mFloatingWidget);
            // 搭載メモリが2GB以下の端末ではテクスチャメモリの上限を下げる
            ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            if(activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
                if(memoryInfo.totalMem <= 1024L * 1024L * 1024L * 2L) {
                    FvTexturePool.setMaxTextureMemorySize(1024L * 1024L * 300L);
                }
            }
        }

        ManhattanApplication.getInstance().initNfcDetectionHandler(this);

        TreeMap<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> params = new TreeMap<>();
        params.put(MyFirebaseAnalytics.StringParameterKey.TimeOfDay, MyFirebaseAnalytics.getCurrentTimeOfDay());
        params.put(MyFirebaseAnalytics.StringParameterKey.DayOfWeek, MyFirebaseAnalytics.getCurrentDayOfWeek());
        params.put(MyFirebaseAnalytics.StringParameterKey.ScreenSize, MyFirebaseAnalytics.getScreenSizeParameter(this));
        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Main, params, null);

        // A renewed messaging token is registered again under the stored device id; only success
        // clears the flag, so a failure is retried on the next resume.
        if (mMySharedPreferences.getDeviceTokenRenewed()) {
            DocumentServerConnection connection = new DocumentServerConnection();
            connection.setOnDeviceIdRegisterListener(new DocumentServerConnection.OnDeviceIdRegisterListener() {
                @Override
                public void onDeviceIdRegisterSuccess() {
                    mMySharedPreferences.setDeviceTokenRenewed(false);
                }
                @Override
                public void onDeviceIdRegisterFail(DocumentServerConnection.Error error) {
                }
            });
            connection.registerDeviceId(mMySharedPreferences.getAccessToken(), mMySharedPreferences.getUserId(), mMySharedPreferences.getDeviceId(), mMySharedPreferences.getDeviceToken());
        }

        // A sync failure the user was told about is retried unless an initialSync wait is pending;
        // the flag is cleared in either case.
        if (mMySharedPreferences.getSyncFailedInformed() && mInitialSyncThread == null) {
            DocumentSync documentSync = DocumentSync.getInstance(this);
            documentSync.sync();
        }
        mMySharedPreferences.setSyncFailedInformed(false);

        // Consumes the request once; the dialog appears one second later only if settings is
        // current or at least one local document exists, and not if the activity is finishing by
        // then.
        if(sShowAfterJoinedCampaignDialogRequested) {
            sShowAfterJoinedCampaignDialogRequested = false;
            if((mSurfaceView.getCurrentScene() instanceof SettingsScene) ||
                    !new LocalFiles().getDocumentList().isEmpty()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!MainActivity.this.isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme)
                                    .setPositiveButton(R.string.close, null);
                            LayoutInflater layoutInflater = MainActivity.this.getLayoutInflater();
                            View contentView = layoutInflater.inflate(R.layout.dialog_after_joined_campaign, null);
                            builder.setView(contentView);
                            Button button = contentView.findViewById(R.id.howto_button);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://campaign.example/2024/howto/"));
                                    startActivity(intent);
                                }
                            });
                            builder.show();
                        }
                    }
                }, 1000);
            }
        }

        // Expiry warning shown once: for a set-up account on a non-disabled campaign plan with a
        // known expiry, days left = (expiry − now) / 86,400 seconds, truncated. Example: 5 days 20
        // hours left gives 5, inside 2 to 10, so it is shown; 1 day 23 hours gives 1 and is not.
        if(!mMySharedPreferences.getCampaignExpirationSoonDialogShown()) {
            long epochSeconds = System.currentTimeMillis() / 1000;
            long campaignExpirationTime = mMySharedPreferences.getCampaignExpirationTime();
            if(mMySharedPreferences.getAccountSettingsDone() &&
                    mMySharedPreferences.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.CAMPAIGN &&
                    mMySharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED &&
                    campaignExpirationTime > 0) {
                int daysLeft = (int) (((campaignExpirationTime - epochSeconds) / 60 / 60) / 24);
                if (daysLeft >= 2 && daysLeft <= 10) {
                    // A worker polls every 100 ms until a non-splash scene is current, then
                    // launches the pre-inform screen on the UI thread and marks it shown; an
                    // interrupt abandons it.
                    new Thread(() -> {
                        FvSurfaceView fvSurfaceView = getFvSurfaceView();
                        for(;;) {
                            FvScene fvScene = fvSurfaceView.getCurrentScene();
                            if(fvScene != null && !(fvScene instanceof SplashScene)) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignore) {
                                return;
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!MainActivity.this.isFinishing()) {
                                    mMySharedPreferences.setCampaignExpirationSoonDialogShown(true);
                                    Intent intent = new Intent(MainActivity.this, CampaignInformActivity.class);
                                    intent.putExtra(CampaignInformActivity.INTENT_KEY_LAUNCH_MODE, CampaignInformActivity.LaunchMode.LAUNCH_PREINFORM);
                                    MainActivity.this.startActivityForResult(intent, 0);
                                }
                            }
                        });
                    }).start();
                }
            }
        }
        // Repeat reminder requested in preferences: launched after the splash in the same way,
        // unless the static flag says it was just shown or was inhibited.
        if(mMySharedPreferences.getAskShowingCampaignExpirationDialogAgain()) {
            if(!sAskShowingCampaignExpirationDialogAgainShown) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FvSurfaceView fvSurfaceView = getFvSurfaceView();
                        for(;;) {
                            FvScene fvScene = fvSurfaceView.getCurrentScene();
                            if(fvScene != null && !(fvScene instanceof SplashScene)) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignore) {
                                return;
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!MainActivity.this.isFinishing()) {
                                    Intent intent = new Intent(MainActivity.this, CampaignInformActivity.class);
                                    intent.putExtra(CampaignInformActivity.INTENT_KEY_LAUNCH_MODE, CampaignInformActivity.LaunchMode.LAUNCH_INFORM);
                                    MainActivity.this.startActivityForResult(intent, 0);
                                    // Tells onPause to set the static flag, so the resume after
                                    // the inform screen returns does not launch it again.
                                    mAskShowingCampaignExpirationDialogAgainShownShouldBeTrue = true;
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets the shared low-memory flag on the application object; onResume clears it.
     */
    @Override
    public void onLowMemory() {
        ManhattanApplication.getInstance().nowOnMemoryLow = true;
        Log.d("DocumentViewScene", "# onLowMemory");
        super.onLowMemory();
    }

    /**
     * Each listed trim level, the three running levels and BACKGROUND, MODERATE and COMPLETE, sets
     * the same low-memory flag; other levels such as UI_HIDDEN only log.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.d("DocumentViewScene", "# onTrimMemory");
        switch(level) {
            case TRIM_MEMORY_COMPLETE:
                Log.d("DocumentViewScene", "# onTrimMemory : TRIM_MEMORY_COMPLETE");
                ManhattanApplication.getInstance().nowOnMemoryLow = true;
                break;
            case TRIM_MEMORY_MODERATE:
                Log.d("DocumentViewScene", "# onTrimMemory : TRIM_MEMORY_MODERATE");
                ManhattanApplication.getInstance().nowOnMemoryLow = true;
                break;
            case TRIM_MEMORY_BACKGROUND:
                Log.d("DocumentViewScene", "# onTrimMemory : TRIM_MEMORY_BACKGROUND");
                ManhattanApplication.getInstance().nowOnMemoryLow = true;
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                Log.d("DocumentViewScene", "# onTrimMemory : TRIM_MEMORY_RUNNING_MODERATE");
                ManhattanApplication.getInstance().nowOnMemoryLow = true;
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                Log.d("DocumentViewScene", "# onTrimMemory : TRIM_MEMORY_RUNNING_LOW");
                ManhattanApplication.getInstance().nowOnMemoryLow = true;
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.d("DocumentViewScene", "# onTrimMemory : TRIM_MEMORY_RUNNING_CRITICAL");
                ManhattanApplication.getInstance().nowOnMemoryLow = true;
                break;
            default:
                Log.d("DocumentViewScene", "# onTrimMemory : other reason");
                break;
        }
        // Should be called last
        super.onTrimMemory(level);
    }

    /**
     * Turns the hand-off from onResume into the static flag for exactly one resume; any other
     * pause clears the static flag, which also ends an inhibitShowingCampaignExpirationDialog
     * request.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mAskShowingCampaignExpirationDialogAgainShownShouldBeTrue) {
            mAskShowingCampaignExpirationDialogAgainShownShouldBeTrue = false;
            sAskShowingCampaignExpirationDialogAgainShown = true;
        } else {
            sAskShowingCampaignExpirationDialogAgainShown = false;
        }
    }

    /**
     * Before finishing, calls hidePcDriverPrintImmediately on the floating widget and interrupts
     * any DocumentSync download.
     */
    @Override
    public void finish() {
        mFloatingWidget.hidePcDriverPrintImmediately();
        DocumentSync.getInstance(this).interruptDownload();
        super.finish();
    }

    /**
     * While PDFs are still importing, releasing Back stops the working ImportScene and consumes
     * the event; without such a scene, and for other keys or the key-down, the event is handled
     * normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(ManhattanApplication.getInstance().isInGracefulImporting()) {
                ImportScene importScene = ManhattanApplication.getInstance().getWorkingImportScene();
                if(importScene != null) {
                    importScene.forceStopImporting();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
