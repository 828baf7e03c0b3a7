/*
 * Imports PDF files or images into the app's local documents and shows a book of page thumbnails
 * that fills in while each document is converted. onResumeFirst chooses the source: pending Uris
 * kept by ManhattanApplication when hosted by MainActivity, or, under ImportActivity, a PDF link
 * downloaded on a separate thread or the activity's Uri list after a storage permission check.
 * startImport runs ImportRunnable on a worker thread, which copies each Uri to a temp file, asks
 * for a password through dialogs it blocks on with semaphores, and calls
 * LocalFiles.createFvDocument with a listener that builds and refreshes the book's pages. After a
 * minimum on-screen time, finalizeImportScene shows failure dialogs, opens MainActivity or
 * finishes the scene. The UI thread and the worker share many fields, and ManhattanApplication's
 * pending list is rewritten after each file so a relaunch from history can resume.
 */
package com.epson.pocketdocument.scenes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.epson.flipview.FvActivity;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvImageBuilder;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvUtils;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvImageBuilderSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.flipview.widgets.FvMessagePages;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.Favorite;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.ImportActivity;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

/**
 * Scene hosted by either ImportActivity or MainActivity; many branches below check the concrete
 * type of mActivity to pick what happens after the import.
 */
public class ImportScene extends FvScene {
    /**
     * Intent extra read by startNextScene; when it equals IMPORT_MODE_FROM_FAB, MainActivity is
     * started in that mode without the imported document ids.
     */
    public static final String INTENT_KEY_IMPORT_MODE = "import_mode";
    public static final String IMPORT_MODE_FROM_FAB = "import_from_fab";
    /**
     * Bundle key read by importImageList; the value BLEND_MODE_ALPHA switches the eraser to alpha
     * blending, and any other value or no bundle keeps multiplication blending.
     */
    public static final String BUNDLE_KEY_BLEND_MODE = "blend_mode";
    public static final String BLEND_MODE_ALPHA = "blend_mode_alpha";

    /**
     * Milliseconds for the download progress widget's show and hide animation; the download
     * runnable sleeps KEEP_DOWNLOADING_DURATION, the same length, after hiding it so the animation
     * can finish before the import starts.
     */
    private static final int PROGRESS_SHOW_HIDE_DURATION = 1000;
    /**
     * Shortest sleep in milliseconds the import runnables take before leaving the scene, even when
     * KEEP_SCENE_DURATION has already passed.
     */
    private static final int TRANSIT_ACTIVITY_DELAY = 300;
    /**
     * Minimum milliseconds between startImport and leaving the scene, so a quick import still
     * shows its book briefly.
     */
    private static final int KEEP_SCENE_DURATION = 1200;
    /**
     * Minimum milliseconds the download step takes; a faster download is padded with a sleep.
     */
    private static final int KEEP_DOWNLOADING_DURATION = 1000;

    /**
     * Book height as a fraction of its width; adjustImportingBookSize uses it to cap the height.
     */
    private static final float BOOK_ASPECT_RATIO = 0.66f;
    /**
     * Book width as a fraction of the scene's width in dp.
     */
    private static final float BOOK_WIDTH_IN_FC = 0.9f;

    private static final int PROGRESS_RESOLUTION = 256;

    /**
     * Guards the lazy creation of sEmptyBitmap, which several thumbnail builders may attempt.
     */
    private static final Object sBitmapLock = new Object();

    /**
     * Length in pixels of the longer thumbnail side; the other side is scaled by the page aspect
     * ratio.
     */
    private static int THUMBNAIL_RESOLUTION = 256;

    /**
     * Holds a fresh ImportActivity only until setupUi replaces it with the activity the scene is
     * attached to; mLocalFiles below is built from this initial object.
     */
    private FvActivity mActivity = new ImportActivity();
    private FvTextLabel mTitleLabel = new FvTextLabel();
    private FvBook mImportingBook = new FvBook();
    /**
     * Shared white placeholder returned by every thumbnail builder until that page's thumbnail
     * file exists.
     */
    private static Bitmap sEmptyBitmap;
    /**
     * Empty-message placeholder so onGeometryChanged has a widget to size; onResumeFirst replaces
     * it with the downloading message for link imports.
     */
    private FvMessagePages mDownloadProgress = new FvMessagePages("", PROGRESS_RESOLUTION);
    private Thread mImportThread;
    private ImportRunnable mImportRunnable;
    /**
     * Title text without the file counter; incrementIndex appends " (i/n)" to it.
     */
    private String mTitleBody = "";
    /**
     * Starts at -1 so the first incrementIndex call, made before the first file, moves it to index
     * 0.
     */
    private int mCurrentUriIndex = -1;
    /**
     * Set in startImport and read by the import runnables to pad the scene's time on screen to
     * KEEP_SCENE_DURATION.
     */
    private long mImportStartedTime = 0;
    private long mDownloadStartedTime = 0;
    /**
     * PDF Uris still to import; importPdfList removes each one as it takes it.
     */
    private List<Uri> mPdfUriList = new ArrayList<>();
    private List<Pair<Uri, Integer>> mImageList = new ArrayList<>();
    /**
     * Total PDF count taken before the loop, so the title keeps its denominator while mPdfUriList
     * shrinks.
     */
    private int numOfTobeImportedPdfFiles = 0;
    /**
     * Stays null until an import method finishes its loop; finalizeImportScene reads its length to
     * tell if any document was saved.
     */
    private long[] mImportedDocumentIdArray = null;
    /**
     * Set only after an import passes its cancel check; onPause then interrupts the thread without
     * marking the run as canceled.
     */
    private boolean mImportIsFullySuccess = false;
    /**
     * Kept so onPause can leave the import running while a password prompt is open and onResume
     * can dismiss it after a cancel.
     */
    private AlertDialog mPasswordDialog = null;
    private AlertDialog mPasswordAgainDialog = null;

    /**
     * Receives progress from LocalFiles.createFvDocument; onStart rebuilds the book with one
     * placeholder per page and onProgress refreshes a page once its thumbnail is ready.
     */
    private LocalFiles.OnCreateFvDocumentProgressListener mFvDocumentProgressListener = new LocalFiles.OnCreateFvDocumentProgressListener() {
        @Override
        public void onStart(int totalNumberOfPages, final String firstPagePath, final String dirPath, final float topPageAspectRatio) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread so the book widget is changed only there; earlier
                    // pages from a previous document are dropped.
                    mImportingBook.clear();
                    // Each page reads its own file, e.g. dirPath "/d" gives "/d/thumbnails/0.jpg"
                    // for the first page and "/d/thumbnails/1.jpg" for the second.
                    String thumbnailDir = dirPath + File.separator + "thumbnails" + File.separator;
                    for (int i = 0; i < totalNumberOfPages; ++i) {
                        ImportingThumbnailBuilder builder = new ImportingThumbnailBuilder(topPageAspectRatio, thumbnailDir + i + ".jpg");
                        FvImageBuilderSource source = new FvImageBuilderSource(builder);
                        mImportingBook.addPage(source);
                    }
                }
            });
        }

        @Override
        public void onProgress(final int currentPageIndex, final int totalNumberOfPages, Bitmap image, float aspectRatio, int exifRotation) {
            // Runs on the thread that reports progress; only the gaze change below is posted to
            // the UI thread.
            FvSurfaceView svs = mActivity.getFvSurfaceView();
            FvTexturePool pool = svs.getTexturePool();
            FvPage page = mImportingBook.getPage(currentPageIndex);
            // When no page exists at this index the update is dropped; onStart adds pages only
            // once its posted runnable has run.
            if (page == null) return;
            FvAbstractImageSource source = page.getTextureSource();
            if (source instanceof FvImageBuilderSource) {
                FvImageBuilder builder = ((FvImageBuilderSource)source).getImageBuilder();
                if (builder instanceof ImportingThumbnailBuilder) {
                    ImportingThumbnailBuilder importingThumbnailBuilder = (ImportingThumbnailBuilder)builder;
                    // The builder's size and rotation are updated before the texture is refreshed,
                    // so the rebuilt texture uses the real page shape instead of the first page's
                    // ratio.
                    importingThumbnailBuilder.setAspectRatio(aspectRatio);
                    importingThumbnailBuilder.setExifRotation(exifRotation);
                    pool.updateTexture(source);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Keeps the current page near the right of the view, e.g. page 5 gives gaze 2,
                    // while pages 0 to 3 all give 0.
                    mImportingBook.setGazePositionX(Math.max(0, currentPageIndex - 3), false);
                }
            });
        }

        @Override
        public void onFinish() {

        }
    };

    private ArrayList<Uri> passwordlockedUriList = new ArrayList<>();
    private ArrayList<Uri> failedUriList = new ArrayList<>();
    private LocalFiles mLocalFiles = new LocalFiles(mActivity);
    private Thread mDownloadThread = new Thread();
    private AlertDialog mImportFailedNotationDialog = null;
    /**
     * Downloads the URL with a GET that follows redirects and writes the body to filepath; returns
     * true only when the response is HTTP 200 and copying ends without an exception.
     */
    private boolean downloadPdf(final URL url, final String filepath) {
        try{
            HttpURLConnection  connection = (HttpURLConnection)url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.connect();
            // Any status other than 200, including other 2xx codes, counts as a failed download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // Try-with-resources closes both streams, then the finally block disconnects, whether
            // or not copying throws.
            try (DataInputStream dis = new DataInputStream(connection.getInputStream());
                 DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filepath)))) {
                byte[] buffer = new byte[4096];
                int readSize = 0;
                // read returns -1 at the end of the body; each chunk is written with its real
                // length so the last partial buffer is not padded.
                while ((readSize = dis.read(buffer)) != -1) {
                    dos.write(buffer, 0, readSize);
                }
            } finally {
                connection.disconnect();
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the body of mDownloadThread: download, pad to KEEP_DOWNLOADING_DURATION, hide the
     * progress widget or show an error, wait for the hide animation, then start the import from
     * this same thread.
     */
    private Runnable createDownloadRunnable(final URL url, final String filepath) {
        return new Runnable() {
            public void run() {
                mDownloadStartedTime = SystemClock.elapsedRealtime();
                final boolean downloadSuccess = ImportScene.this.downloadPdf(url, filepath);
                long keep = 0;
                final long keepDuration = KEEP_DOWNLOADING_DURATION;
                long now = SystemClock.elapsedRealtime();
                // Example: a download that took 300 ms leaves keep at 700 ms, so the step lasts at
                // least 1000 ms; a 1500 ms download adds no wait.
                if (now - mDownloadStartedTime < keepDuration) {
                    keep = keepDuration - (now - mDownloadStartedTime);
                }
                if (keep > 0) {
                    try {
                        Thread.sleep(keep);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The target file's Uri is queued only when the download worked. On failure
                // the dialog's OK closes the activity.
                Uri fileUri = Uri.fromFile(new File(filepath));
                if (downloadSuccess) {
                    mPdfUriList.add(fileUri);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadSuccess) {
                            mDownloadProgress.hide(TransitionAnimationType.CUSTOM, PROGRESS_SHOW_HIDE_DURATION);
                        } else {
                            new AlertDialog.Builder(mActivity, R.style.DialogTheme)
                                    .setMessage(R.string.import_download_failed)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mActivity.finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
                // Waits as long as the hide animation so the progress widget is gone before the
                // import title and book appear.
                try {
                    Thread.sleep(KEEP_DOWNLOADING_DURATION);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (downloadSuccess) {
                    // startImport creates its own worker thread, so this download thread ends
                    // right after.
                    startImport();
                }
            }
        };
    }

    @Override
    public void onResumeFirst() {
        // An import canceled by an earlier pause is not restarted; the scene goes straight to
        // finalizing.
        if (mImportRunnable != null && mImportRunnable.canceled()) {
            finalizeImportScene();
            return;
        }
        // Must run first: it replaces mActivity with the real host, and every instanceof check
        // below depends on that.
        setupUi();
        if (mActivity instanceof MainActivity) {
            // Under MainActivity both pending lists come from the application; ImportRunnable
            // imports the PDFs if there are any, otherwise the images.
            mPdfUriList = ManhattanApplication.getInstance().getWaitingTobeImportedPdfUris();
            mImageList = ManhattanApplication.getInstance().getWaitingTobeImportedImages();
            startImport();
        } else if (mActivity instanceof ImportActivity) {
            ImportActivity activity = (ImportActivity) mActivity;
            // The user refused the storage permission, so nothing is imported.
            if (activity.getPermissionRefused()) return;

            if (!activity.getToBeImporteLink().isEmpty()) {
                // Only links ending in "pdf", in any letter case, are downloaded; other links get
                // the only-PDF dialog whose OK finishes the activity.
                if (activity.getToBeImporteLink().toLowerCase().endsWith("pdf")) {
                    // The local name is the text after the last slash, e.g. "a/b/doc.pdf" gives
                    // "doc.pdf".
                    String filename = activity.getToBeImporteLink().substring(
                            activity.getToBeImporteLink().lastIndexOf("/")+1);
                    File downloadFileDir = new LocalFiles(activity).getDownloadFile();
                    // The download directory is created before the thread writes into it.
                    if (!downloadFileDir.exists()) {
                        downloadFileDir.mkdirs();
                    }
                    try {
                        // new URL can throw MalformedURLException before the thread starts, so the
                        // dialog path below starts no download.
                        mDownloadThread
                                = new Thread(createDownloadRunnable(new URL(activity.getToBeImporteLink()),
                                new LocalFiles(activity).getDownloadPath() + "/" + filename));
                        mDownloadThread.start();
                        mDownloadProgress = new FvMessagePages(activity.getString(R.string.downloading_message), PROGRESS_RESOLUTION);
                        mDownloadProgress.setGeometry(getFcOffset(), getFcSize(), getAnchor());
                        // Hidden at once and then shown, so the message animates in from hidden.
                        mDownloadProgress.hideImmediately();
                        mDownloadProgress.setParent(this);
                        mDownloadProgress.show(TransitionAnimationType.CUSTOM, PROGRESS_SHOW_HIDE_DURATION);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        mImportFailedNotationDialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                                .setMessage(R.string.import_only_pdf_link)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .create();
                        mImportFailedNotationDialog.show();
                    }
                } else {
                    mImportFailedNotationDialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                            .setMessage(R.string.import_only_pdf_link)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            })
                            .create();
                    mImportFailedNotationDialog.show();
                }
            } else {
                // A relaunch from history resumes the Uris left pending by an earlier run instead
                // of the intent's list.
                if (activity.isActivityLaunchFromHistory()) {
                    mPdfUriList = ManhattanApplication.getInstance().getWaitingTobeImportedPdfUris();
                    if (ManhattanApplication.getInstance().hasWaitingTobeImportedPdfUris()) {
                        // Pending PDFs remain, so the flag is set and MainActivity is opened
                        // instead of importing here.
                        ManhattanApplication.getInstance().setIsInGracefulImporting(true);
                        startNextScene();
                        return;
                    } else {
                        finalizeImportScene();
                        return;
                    }
                }
                // A normal launch clears the flag left by a history relaunch.
                ManhattanApplication.getInstance().setIsInGracefulImporting(false);
                mPdfUriList = activity.getToBeImportedUriList();
                // Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES; earlier versions use
                // READ_EXTERNAL_STORAGE.
                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_IMAGES
                        : Manifest.permission.READ_EXTERNAL_STORAGE;
                // Only the first Uri with the "file" scheme decides: with the permission granted
                // the loop stops there, otherwise the permission is requested and this method
                // returns without starting the import.
                for (Uri uri : mPdfUriList) {
                    if (uri.getScheme().equals("file")) {
                        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                            activity.setPermissionRequested(true);
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{permission},
                                    ImportActivity.REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE);
                            return;
                        }
                        break;
                    }
                }
            }
            // Also reached on the link path; there the downloaded file is added to mPdfUriList
            // only by the download thread, which then calls startImport itself.
            startImport();
        }
    }

    /**
     * Each call replaces mImportRunnable and mImportThread, so cancel and interrupt in onPause and
     * dispatchKeyEvent affect only the latest run.
     */
    public void startImport(){
        mImportRunnable = new ImportRunnable();
        mImportThread = new Thread(mImportRunnable);
        mImportThread.start();
        // Set after the thread starts; the worker reads it only after its import loop, when the
        // value is in place.
        mImportStartedTime = SystemClock.elapsedRealtime();
    }

    /**
     * Adopts the attached activity as mActivity when it is an FvActivity and turns off every book
     * interaction, so the book only displays thumbnails.
     */
    private void setupUi() {
        Activity activity = getActivity();
        if (activity == null) return;
        if (!(activity instanceof FvActivity)) return;
        mActivity = (FvActivity) activity;
        mTitleLabel.setTextSize(Dimens.TEXT_SIZE_TITLE);
        mTitleLabel.setTextGravity(FvGravity.TOP_LEFT);
        mTitleLabel.setParent(this);
        mImportingBook.setPageSwapEnabled(false);
        mImportingBook.setPageFlipEnabled(false);
        mImportingBook.setPageHighlightEnabled(false);
        mImportingBook.setPageLiftUpEnabled(false);
        // Pages whose texture is not ready are drawn blank instead of being skipped.
        mImportingBook.drawsBlankWhenPageNotReady();
        mImportingBook.setParent(this);
    }

    /**
     * Advances the file counter shown in the title, e.g. with 3 files the first call gives "(1/3)"
     * and after the last file the guard keeps "(3/3)"; with a single file the title has no
     * counter.
     */
    private void incrementIndex() {
        if (mCurrentUriIndex < numOfTobeImportedPdfFiles-1) {
            mCurrentUriIndex++;
            if (numOfTobeImportedPdfFiles > 1) {
                mTitleLabel.setText(mTitleBody + " ("+(mCurrentUriIndex+1)+"/"+numOfTobeImportedPdfFiles+")");
            } else {
                mTitleLabel.setText(mTitleBody);
            }
            mTitleLabel.adjustWidth();
        }
    }

    /**
     * Sizes the book to 90% of the scene width under the title, capped at BOOK_ASPECT_RATIO of
     * that width and centered vertically below the title when the cap applies.
     */
    private void adjustImportingBookSize() {
        final FvDpSize size = getDpSize();
        mTitleLabel.setGeometry(
                new FvDpPoint(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT),
                new FvDpSize(0, 0),
                FvWidget.Anchor.TOP_LEFT);
        mTitleLabel.adjustSize();
        final float titleHeight = mTitleLabel.heightIn(Unit.UNIT_DP);
        final float availableWidth = size.width();
        // Space for the book is the scene height minus the title and a margin above and below it.
        final float availableHeight = size.height() - titleHeight - Dimens.MARGIN_DEFAULT * 2;
        final float bookWidth = availableWidth * ImportScene.BOOK_WIDTH_IN_FC;
        float bookHeight = availableHeight;
        float bookTop = titleHeight + Dimens.MARGIN_DEFAULT;
        float necessaryHeight = bookWidth * ImportScene.BOOK_ASPECT_RATIO;
        // Example with a 400x600 dp scene, a 40 dp title and a 16 dp margin: width 360, cap 237.6
        // is below 528, so the book is 237.6 high at top 40+(600-40-237.6)/2 = 201.2; a 800x400
        // scene keeps height 328 at top 56.
        if (necessaryHeight < bookHeight) {
            bookTop = titleHeight + (size.height() - titleHeight - necessaryHeight) / 2;
            bookHeight = necessaryHeight;
        }
        mImportingBook.setGeometry(new FvDpPoint(0, bookTop), new FvDpSize(bookWidth, bookHeight), FvWidget.Anchor.TOP);
    }

    @Override
    protected void onGeometryChanged() {
        adjustImportingBookSize();
        // Fractional coordinates: the progress widget is centered and takes 80% of the width and
        // 30% of the height.
        mDownloadProgress.setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(0.8f, 0.3f), FvWidget.Anchor.CENTER);
    }

    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);
        if (mImportRunnable != null && mImportRunnable.canceled()) {
            if (mPasswordDialog != null) {
                mPasswordDialog.dismiss();
            }
            if (mPasswordAgainDialog != null) {
                mPasswordAgainDialog.dismiss();
            }
            if (mActivity instanceof ImportActivity) {
                finalizeImportScene();
            } else if (mActivity instanceof MainActivity) {
                // Finishing the scene changes the children of the scenes base widget, which the
                // activity's onStart is still walking here, so it waits for the next loop.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finalizeImportSceneAndFinishScene();
                    }
                });
            }
        }
    }

    @Override
    public void onPause(boolean byActivity) {
        super.onPause(byActivity);
        // The link error dialog is dismissed so it does not outlive the paused activity.
        if (mImportFailedNotationDialog != null) {
            mImportFailedNotationDialog.dismiss();
        }
        if (mPasswordDialog != null && mPasswordDialog.isShowing()) {
            // Do nothing.
        } else if (mPasswordAgainDialog != null && mPasswordAgainDialog.isShowing()) {

        } else if (mImportThread != null) {
            mImportThread.interrupt();
            // A run that has already passed its cancel check keeps going to finalize; only the
            // interrupt is sent.
            if (!mImportIsFullySuccess) {
                mImportRunnable.cancel();
            }
        }
        FvSurfaceView svs = mActivity.getFvSurfaceView();
        // When no scene is shown on the surface view, the host activity is finished.
        if (svs == null || svs.getCurrentScene() == null) {
            mActivity.finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            mLocalFiles.forceStopCreateDocument();
            // startImport sets both fields together, so a non-null thread means the runnable
            // exists too.
            if (mImportThread != null) {
                mImportThread.interrupt();
                mImportRunnable.cancel();
            }
            if (mActivity instanceof ImportActivity) {
                mActivity.finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Stops LocalFiles document creation without marking the import runnable as canceled.
     */
    public void forceStopImporting() {
        mLocalFiles.forceStopCreateDocument();
    }

    /**
     * Finalizes and then moves on to MainActivity through startNextScene.
     */
    private void finalizeImportScene() {
        finalizeImportScene(true);
    }
    /**
     * Finalizes and then finishes only this scene, for use when MainActivity already hosts it.
     */
    private void finalizeImportSceneAndFinishScene() {
        finalizeImportScene(false);
    }
    /**
     * Trims or thumbnails documents beyond the local limit, refreshes MainActivity's list, then
     * shows a failure dialog if any Uri failed, or otherwise moves on as startNextScene asks.
     */
    private void finalizeImportScene(final boolean startNextScene) {
        mLocalFiles.wipeOutOrMakeThumbnailOverflowedDocuments(
                new MySharedPreferences(mActivity), Favorite.getInstance(mActivity));
        if (mActivity instanceof MainActivity) {
            ((MainActivity)mActivity).updateDocumentList();
        }
        if (failedUriList.size() > 0) {
            // Posted to the UI thread because this method is also called from the import worker.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Up to Android 8.1 (O_MR1) a failure always ends with finishing the scene and
                    // exiting the process.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                        new AlertDialog.Builder(mActivity, R.style.DialogTheme)
                                .setMessage(R.string.import_exit_by_failed)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        System.exit(0);
                                    }
                                })
                                .show();
                    } else {
                        int messageId = 0;
                        // The decrypt-failure message wins when any file was password locked;
                        // otherwise the all-failed message is used, even if other files imported.
                        if (passwordlockedUriList.size() > 0) {
                            messageId = R.string.import_failure_decrypt_pdf;
                        } else {
                            messageId = R.string.import_all_failed;
                        }

                        // No document was saved; OK finishes the scene and, when this run would
                        // have opened MainActivity, exits the process too.
                        if (mImportedDocumentIdArray.length == 0) {
                            new AlertDialog.Builder(mActivity, R.style.DialogTheme)
                                    .setMessage(messageId)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (startNextScene == true) {
                                                finish();
                                                System.exit(0);
                                            } else {
                                                finish();
                                            }
                                        }
                                    })
                                    .show();
                        }
                        else {
                            // Some documents were saved, so OK continues to MainActivity or just
                            // finishes the scene.
                            new AlertDialog.Builder(mActivity, R.style.DialogTheme)
                                    .setMessage(messageId)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (startNextScene == true) {
                                                startNextScene();
                                            } else {
                                                finish();
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            });
        }

        else if (startNextScene == true) {
            startNextScene();
        } else {
            if (mActivity instanceof MainActivity) {
                final MainActivity activity = (MainActivity) mActivity;
                final MySharedPreferences sharedPreferences = activity.getSharedPreferences();
                final LocalFiles localFiles = new LocalFiles(activity);

                // The near-full warning is checked only when the user has not been told about
                // document wipeout and has not finished account settings.
                if (sharedPreferences.getDocumentWipeoutInformed() == false
                        && sharedPreferences.getAccountSettingsDone() == false) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (localFiles.getLocalDocumentNearFull(
                                    Favorite.getInstance(activity),
                                    sharedPreferences)) {
                                activity.showLocalDocumentNearFull();
                            }
                        }
                    });
                }
            }
            finish();
        }
    }

    /**
     * Opens MainActivity on the UI thread, passing the imported document ids unless the import
     * came from the floating action button mode.
     */
    private void startNextScene() {
        runOnUiThread(new Runnable() {
            public void run() {
                String launchMode = mActivity.getIntent().getStringExtra(INTENT_KEY_IMPORT_MODE);
                if (IMPORT_MODE_FROM_FAB.equals(launchMode)) {
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    intent.putExtra("launch_mode", IMPORT_MODE_FROM_FAB);
                    mActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    intent.putExtra("launch_mode", "import");
                    intent.putExtra("imported_document_id", mImportedDocumentIdArray);
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Image source for one book page: decodes that page's thumbnail file when present, otherwise
     * returns the shared white bitmap, sized to the page's aspect ratio.
     */
    private class ImportingThumbnailBuilder extends FvImageBuilder {
        private int mWidth = 0;
        private int mHeight = 0;
        private int mExifRotation = 0;
        private String mFilepath = "";

        /**
         * The path argument is the page's own thumbnail path, as passed by onStart.
         */
        public ImportingThumbnailBuilder(float aspectRatio, final String firstPagePath) {
            synchronized (sBitmapLock) {
                if (sEmptyBitmap == null) {
                    sEmptyBitmap = Bitmap.createBitmap(
                            THUMBNAIL_RESOLUTION,
                            THUMBNAIL_RESOLUTION,
                            Bitmap.Config.ARGB_8888);
                    sEmptyBitmap.eraseColor(Color.WHITE);
                }
            }
            // The ratio is height over width with the longer side at 256, e.g. 0.7 gives 256x179
            // and 1.4 gives 182x256 after truncation.
            if (aspectRatio < 1.0f) {
                mWidth = THUMBNAIL_RESOLUTION;
                mHeight = (int)(THUMBNAIL_RESOLUTION*aspectRatio);
            } else {
                mWidth = (int)(THUMBNAIL_RESOLUTION/aspectRatio);
                mHeight = THUMBNAIL_RESOLUTION;
            }
            mFilepath = firstPagePath;
        }

        public void setExifRotation(int exifRotation) {
            mExifRotation = exifRotation;
        }

        /**
         * Same sizing as the constructor; onProgress calls it with each page's real ratio before
         * refreshing the texture.
         */
        public void setAspectRatio(float aspectRatio) {
            if (aspectRatio < 1.0f) {
                mWidth = THUMBNAIL_RESOLUTION;
                mHeight = (int)(THUMBNAIL_RESOLUTION*aspectRatio);
            } else {
                mWidth = (int)(THUMBNAIL_RESOLUTION/aspectRatio);
                mHeight = THUMBNAIL_RESOLUTION;
            }
        }

        @Override
        public Bitmap createImage() {
            // A page shows the white bitmap until its thumbnail file has been written.
            if (new File(mFilepath).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(mFilepath);
                if (mExifRotation == 0) {
                    return bitmap;
                } else {
                    // Pages with an EXIF rotation are turned by FvUtils before display.
                    bitmap = FvUtils.rotateImage(bitmap, mExifRotation);
                    return bitmap;
                }
            }

            return sEmptyBitmap;
        }

        @Override
        public int getResolution() {
            return THUMBNAIL_RESOLUTION;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public int hashCode() {
            return mFilepath.hashCode();
        }

        @Override
        public int compareToMe(FvImageBuilder builderX) {
            return mFilepath.compareTo(((ImportingThumbnailBuilder)builderX).mFilepath);
        }
    }

    /**
     * Worker for one import run; the cancel flag is set from the UI thread and checked between
     * files and before finalizing.
     */
    private class ImportRunnable implements Runnable {
        private boolean mIsCanceled = false;
        /**
         * One-permit semaphore the final step acquires and releases; importImageList holds it
         * while its bad-image dialog is open, so finalizing waits until that dialog closes.
         */
        private Semaphore mSemaphore = new Semaphore(1);

        public void cancel() {
            mIsCanceled = true;
        }

        public boolean canceled() {
            return mIsCanceled;
        }

        @Override
        public void run() {
            if (mPdfUriList != null && !mPdfUriList.isEmpty()) {
                mTitleBody = mActivity.getString(R.string.import_importing_pdf);
                mTitleLabel.setText(mTitleBody);
                mTitleLabel.adjustWidth();
                importPdfList();
            } else if (mImageList != null && !mImageList.isEmpty()) {
                mTitleBody = mActivity.getString(R.string.import_importing_image);
                mTitleLabel.setText(mTitleBody);
                mTitleLabel.adjustWidth();
                importImageList();
            }
        }

        /**
         *  1. Judge whether the pdf file is encrypted. When it is encrypted,
         *     it brings up alert dialogs.
         *  2. If a user does input a valid password for the file, the method
         *     gets decrypted pdf file and saves it.
         *  3. If it is not encrypted in the beginning, nothing happens.
         *  4. If a user cancels inputting the password, the method returns.
         */
        private boolean decryptPdfIfEncrypted(final String filepath) {
            //Verify pdf file
            PDDocument document = null;
            try {
                // Loads without a password; an InvalidPasswordException means the file needs one
                // and starts the prompt loop.
                document = PDDocument.load(new File(filepath));
            } catch (InvalidPasswordException e) {
                // Used as a handshake: the worker takes the only permit, posts a dialog, then
                // blocks on a second acquire until a button on the UI thread releases it.
                Semaphore passwordSemaphore = new Semaphore(1);
                while (true) {
                    try {
                        passwordSemaphore.acquire();
                    } catch (InterruptedException exception) {
                        return false;
                    }
                    // A one-element array lets the UI-thread click listener hand the typed
                    // password back to this thread.
                    final String[] password = new String[1];
                    password[0] = "";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                            builder.setMessage(R.string.import_password_request);
                            LayoutInflater layoutInflate = getActivity().getLayoutInflater();
                            View passwordView = layoutInflate.inflate(R.layout.dialog_password_input, null);
                            builder.setView(passwordView);
                            final EditText editText = passwordView.findViewById(R.id.textedit_password);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel leaves the password empty, which ends the method with
                                    // false below.
                                    password[0] = editText.getText().toString();
                                    passwordSemaphore.release();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    passwordSemaphore.release();
                                }
                            });
                            mPasswordDialog = builder.create();

                            // The OK button stays enabled until the first edit, so OK pressed on
                            // an empty field also returns an empty password and ends like Cancel.
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    if (editText.getText().toString().isEmpty()) {
                                        // getButton is valid here because the watcher only fires
                                        // after the dialog has been shown.
                                        mPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    } else {
                                        mPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });

                            mPasswordDialog.show();
                        }
                    });

                    try {
                        passwordSemaphore.acquire(); //wait for user inputs his password
                    } catch (InterruptedException e1) {
                        return false;
                    }
                    // Returns the permit so the next round of the loop can take it again.
                    passwordSemaphore.release();

                    if (password[0].isEmpty()) {
                        return false;
                    }

                    // Load pdf again
                    PDDocument decriptedDoc = null;
                    try {
                        // Opens with the password, removes all security and overwrites the temp
                        // file, so createFvDocument later reads an unencrypted copy.
                        decriptedDoc = PDDocument.load(new File(filepath), password[0]);
                        decriptedDoc.setAllSecurityToBeRemoved(true);
                        decriptedDoc.save(filepath);
                    } catch (InvalidPasswordException e1) {
                        // Wrong password: the same handshake waits for the user to acknowledge the
                        // notice before the loop asks again.
                        try {
                            passwordSemaphore.acquire();
                        } catch (InterruptedException exception) {
                            return false;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPasswordAgainDialog = (new AlertDialog.Builder(mActivity))
                                        .setTitle(R.string.import_invalid_password)
                                        .setMessage(R.string.import_password_request_again)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                passwordSemaphore.release();
                                            }
                                        })
                                        .create();
                                mPasswordAgainDialog.show();
                            }
                        });

                        try {
                            passwordSemaphore.acquire();
                        } catch (InterruptedException exception) {
                            return false;
                        }
                        passwordSemaphore.release();
                        // Ask for the password again.
                        continue;
                    } catch (IOException e1) {
                        // Any other read or save error ends with false, so the caller records the
                        // file as password locked.
                        return false;
                    } finally {
                        if (decriptedDoc != null) {
                            try {
                                decriptedDoc.close();
                            } catch (IOException e1) {
                                // Do nothing.
                            }
                        }
                    }
                    // The decrypted copy was saved; the finally block has already closed it.
                    return true;
                }
            } catch (IOException ex) {
                return true;
            } finally {
                // The first document is non-null only when it opened without a password.
                if (document != null) {
                    try {
                        document.close();
                    } catch (IOException e) {
                        // Do nothing.
                    }
                }
            }
            // Also reached when the file opens without a password, so an unencrypted PDF counts as
            // success and is left untouched. Any other load failure also returns true, so createFvDocument reports it.
            return true;
        }

        /**
         * Imports each PDF Uri in order, recording saved ids and failures, then pads the scene
         * time, clears the download directory and finalizes according to the host.
         */
        private void importPdfList() {
            mLocalFiles = new LocalFiles(mActivity);
            // Import from Uris.
            ArrayList<Long> savedIdList = new ArrayList();
            numOfTobeImportedPdfFiles = mPdfUriList.size();

            // A copy of the pending list is stored in the application so a relaunch from history
            // can resume where this run stopped.
            ArrayList<Uri> backup = new ArrayList(mPdfUriList.size());
            backup.addAll(mPdfUriList);
            ManhattanApplication.getInstance().setWaitingTobeImportedPdfUris(backup);

            ManhattanApplication.getInstance().setWorkingImportScene(ImportScene.this);
            // Shows "(1/n)" before the first file is processed.
            incrementIndex();
            Iterator<Uri> uriIterator = mPdfUriList.iterator();
            while (uriIterator.hasNext()) {
                // Interrupts and cancels are noticed only between files; a file in progress runs
                // to completion.
                if (Thread.currentThread().isInterrupted()) {
                    mIsCanceled = true;
                    break;
                }
                if (mIsCanceled) break;

                Uri uri = uriIterator.next();
                uriIterator.remove();

                Log.d("ImportScene", "# uri : "+uri);

                // Refreshed after each removal, e.g. with 3 Uris the stored list holds 2 while the
                // first file is processed, so that file is not resumed later.
                backup = new ArrayList(mPdfUriList.size());
                backup.addAll(mPdfUriList);
                ManhattanApplication.getInstance().setWaitingTobeImportedPdfUris(backup);

                String filepath = null;
                try {
                    filepath = mLocalFiles.saveAsTmpFile(uri);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    // A Uri that cannot be read stops the whole run without finalizing or clearing
                    // the pending list.
                    return;
                }

                FvDocumentFormat fvDoc = null;
                // A locked or unreadable file lands in passwordlockedUriList and, with fvDoc still
                // null, also in failedUriList below.
                boolean decryptSuccess = decryptPdfIfEncrypted(filepath);
                if(decryptSuccess == true) {
                    fvDoc = mLocalFiles.createFvDocument(filepath, mFvDocumentProgressListener);
                }
                else{
                    passwordlockedUriList.add(uri);
                }

                // The temp copy is deleted whether or not a document was created.
                LocalFiles.deleteFile(filepath);
                incrementIndex();

                if (fvDoc == null) {
                    failedUriList.add(uri);
                    continue;
                }

                savedIdList.add(fvDoc.getDocumentId());

                MySharedPreferences p = new MySharedPreferences(mActivity);
                // Documents are queued for the server only after account settings are done.
                if (p.getAccountSettingsDone()) {
                    p.addToBeSentToServerId("" + fvDoc.getDocumentId());
                }

                // One Import analytics event per saved document, with a page-count bucket, time of
                // day and day of week.
                MyFirebaseAnalytics.StringParameter frequency = MyFirebaseAnalytics.StringParameter.frequencyParameterOf(fvDoc.getTotalNumberOfPages());
                MyFirebaseAnalytics.StringParameter timeOfDay = MyFirebaseAnalytics.getCurrentTimeOfDay();
                MyFirebaseAnalytics.StringParameter dayOfWeek = MyFirebaseAnalytics.getCurrentDayOfWeek();
                TreeMap<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> parameters = new TreeMap<>();
                parameters.put(MyFirebaseAnalytics.StringParameterKey.Frequency, frequency);
                parameters.put(MyFirebaseAnalytics.StringParameterKey.TimeOfDay, timeOfDay);
                parameters.put(MyFirebaseAnalytics.StringParameterKey.DayOfWeek, dayOfWeek);
                MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Import, parameters, null);
            }

            // Also reached after a cancel break, so Uris not yet taken are dropped from the
            // pending list.
            ManhattanApplication.getInstance().clearWaitingTobeImportedPdfUris();

            mImportedDocumentIdArray = new long[savedIdList.size()];
            for (int i=0 ; i<savedIdList.size() ; ++i) {
                mImportedDocumentIdArray[i] = savedIdList.get(i);
            }
            long keep = 0;
            final long keepDuration = KEEP_SCENE_DURATION;
            long now = SystemClock.elapsedRealtime();
            // Example: started 400 ms ago gives keep 800, above 300, so it sleeps 800; started
            // 1100 ms ago gives keep 100, so it sleeps the 300 ms minimum.
            if (now - mImportStartedTime < keepDuration) {
                keep = keepDuration - (now - mImportStartedTime);
            }
            if (keep > TRANSIT_ACTIVITY_DELAY) {
                try {
                    Thread.sleep(keep);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                try {
                    Thread.sleep(TRANSIT_ACTIVITY_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
            }

            //To clear the download file
            File downloadFile = new LocalFiles(mActivity).getDownloadFile();
            // Removes plain files left in the download directory by a link download;
            // subdirectories are kept.
            if (downloadFile.exists()) {
                File[] childFiles = downloadFile.listFiles();
                for (File childFile : childFiles) {
                    if (childFile.isFile()) {
                        childFile.delete();
                    }
                }
            }

            // A cancel during the wait skips finalizing; onResume finalizes instead.
            if (mIsCanceled) return;
            mImportIsFullySuccess = true;
            // Waits while another holder has the permit, then hands it straight back.
            mSemaphore.acquireUninterruptibly();

            mSemaphore.release();

            // Under MainActivity, every id queued for the server is sent before the scene finishes
            // itself.
            if (mActivity instanceof ImportActivity) {
                finalizeImportScene();

            } else if (mActivity instanceof MainActivity) {

                LocalFiles localFiles = new LocalFiles(mActivity);
                DocumentSync documentSync = DocumentSync.getInstance((MainActivity) mActivity);

                Set<String> toBeSentServerIds = new MySharedPreferences(mActivity).getToBeSentToServerIds();
                LinkedList<FvDocumentFormat> toBeSentDocumentFormatList = new LinkedList<>();
                for (String idString : toBeSentServerIds) {
                    try {
                        toBeSentDocumentFormatList.add(localFiles.getDocumentFormat(Long.parseLong(idString)));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                documentSync.sendDocuments(toBeSentDocumentFormatList);

                finalizeImportSceneAndFinishScene();
            } else {
                finish();
            }
        }

        /**
         * Turns the whole image list into a single document; the pair from createFvDocument holds
         * the document and whether every image was usable.
         */
        private void importImageList() {
            mLocalFiles = new LocalFiles(mActivity);
            // Import from Uris.
            ArrayList<Long> savedIdList = new ArrayList();

            ManhattanApplication.getInstance().setWorkingImportScene(ImportScene.this);

            Bundle bundle = getBundle();
            // Multiplication blending for the eraser unless the bundle asks for alpha blending.
            FvHandWriteCanvas.BlendMode eraserBlendMode = FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION;
            if (bundle != null) {
                String blendModePolicy = bundle.getString(BUNDLE_KEY_BLEND_MODE);
                if (BLEND_MODE_ALPHA.equals(blendModePolicy)) {
                    eraserBlendMode = FvHandWriteCanvas.BlendMode.BLEND_MODE_ALPHA_BLENDING;
                }
            }

            Pair<FvDocumentFormat, Boolean> resultPair = mLocalFiles.createFvDocument(
                    mImageList, mFvDocumentProgressListener, eraserBlendMode );

            // A null result shows a dialog and finishes directly, without finalizing or counting a
            // failure. A null result from a cancel (thread interrupted) just ends the import.
            if (resultPair == null) {
                // An interrupted thread here means the import was canceled, so no dialog is shown.
                if (Thread.currentThread().isInterrupted()) return;
                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.DialogTheme)
                        .setMessage(R.string.import_failure_decrypt_pdf)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
                return; // failed
            }

            FvDocumentFormat fvDoc;
            fvDoc = resultPair.first;

            // Unusable images: the document folder is deleted and a bad-image dialog keeps
            // mSemaphore until it is dismissed, so finalizing waits for the user.
            if (!resultPair.second) {
                LocalFiles.deleteFile(fvDoc.getDocumentDirPath());

                mSemaphore.acquireUninterruptibly();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.DialogTheme)
                                .setMessage(R.string.import_bad_image);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mSemaphore.release();
                            }
                        });
                        builder.show();
                    }
                });
            }

            if (fvDoc == null) {
                // A missing document is recorded against the first image's Uri.
                failedUriList.add(mImageList.get(0).first);
            } else if (resultPair.second) {
                savedIdList.add(fvDoc.getDocumentId());

                MySharedPreferences p = new MySharedPreferences(mActivity);
                if (p.getAccountSettingsDone()) {
                    p.addToBeSentToServerId("" + fvDoc.getDocumentId());
                }
                // Under MainActivity the queued documents are sent here, before finalizing.
                if (mActivity instanceof MainActivity) {
                    DocumentSync documentSync = DocumentSync.getInstance((MainActivity) mActivity);
                    LocalFiles localFiles = new LocalFiles(mActivity);
                    Set<String> toBeSentServerIds = new MySharedPreferences(mActivity).getToBeSentToServerIds();
                    LinkedList<FvDocumentFormat> toBeSentDocumentFormatList = new LinkedList<>();
                    for (String idString : toBeSentServerIds) {
                        try {
                            toBeSentDocumentFormatList.add(localFiles.getDocumentFormat(Long.parseLong(idString)));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    documentSync.sendDocuments(toBeSentDocumentFormatList);
                }

                MyFirebaseAnalytics.StringParameter frequency = MyFirebaseAnalytics.StringParameter.frequencyParameterOf(fvDoc.getTotalNumberOfPages());
                MyFirebaseAnalytics.StringParameter timeOfDay = MyFirebaseAnalytics.getCurrentTimeOfDay();
                MyFirebaseAnalytics.StringParameter dayOfWeek = MyFirebaseAnalytics.getCurrentDayOfWeek();
                TreeMap<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> parameters = new TreeMap<>();
                parameters.put(MyFirebaseAnalytics.StringParameterKey.Frequency, frequency);
                parameters.put(MyFirebaseAnalytics.StringParameterKey.TimeOfDay, timeOfDay);
                parameters.put(MyFirebaseAnalytics.StringParameterKey.DayOfWeek, dayOfWeek);
                MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Import, parameters, null);
            }

            // The pending image list is cleared whether or not the document was saved.
            ManhattanApplication.getInstance().clearWaitingTobeImportedImages();

            mImportedDocumentIdArray = new long[savedIdList.size()];
            for (int i=0 ; i<savedIdList.size() ; ++i) {
                mImportedDocumentIdArray[i] = savedIdList.get(i);
            }
            long keep = 0;
            final long keepDuration = KEEP_SCENE_DURATION;
            long now = SystemClock.elapsedRealtime();
            if (now - mImportStartedTime < keepDuration) {
                // Same padding as importPdfList: at least 300 ms, and at least KEEP_SCENE_DURATION
                // since startImport.
                keep = keepDuration - (now - mImportStartedTime);
            }
            if (keep > TRANSIT_ACTIVITY_DELAY) {
                try {
                    Thread.sleep(keep);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                try {
                    Thread.sleep(TRANSIT_ACTIVITY_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
            }

            if (mIsCanceled) return;
            mImportIsFullySuccess = true;
            // Blocks until any bad-image dialog from above has been dismissed and released the
            // permit.
            mSemaphore.acquireUninterruptibly();

            mSemaphore.release();

            if (mActivity instanceof ImportActivity) {
                finalizeImportScene();
            } else if (mActivity instanceof MainActivity) {
                finalizeImportSceneAndFinishScene();
            } else {
                finish();
            }
        }
    }
}
