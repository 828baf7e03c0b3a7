/*
 * Application subclass that also serves as a process-wide holder, reachable through static
 * accessors once onCreate has stored the instance and context. onCreate registers for process
 * lifecycle events, prepares PDFBox and runs the ESC/P-R driver setup while holding an
 * EscprReserver reservation. It also keeps state passed between activities and scenes: the main
 * activity, pending PDF and image imports, a graceful-import flag and the active ImportScene. On
 * process start an NfcDetectionHandler is built from mainActivity if none exists, and on process
 * stop it is dropped, so it is rebuilt at the next start.
 */
package com.epson.pocketdocument;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.epson.flipview.FvActivity;
import com.epson.flipview.widgets.FvScene;
import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.pocketdocument.printer.EscprReserver;
import com.epson.pocketdocument.scenes.ImportScene;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.util.List;

/**
 * Application
 */
public class ManhattanApplication extends Application implements LifecycleObserver {

    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static ManhattanApplication mAppInstance;
    public static Context mAppContext;

    public Activity mainActivity = null;

    public Activity capturedActivity = null;

    private boolean mNfcCapable = false;

    public NfcDetectionHandler nfcDetectionHandler = null;

    public boolean shouldStopPdfExportingByUserRequest = false;

    public boolean nowOnMemoryLow = false;

    private boolean preventDocumentViewSceneToFinishMainActivity = false;

    /**
     * Null means nothing is waiting; hasWaitingTobeImportedPdfUris tests only for null, so an
     * empty list still counts as waiting.
     */
    private List<Uri> mWaitingTobeImportedPdfUris = null;

    private List<Pair<Uri, Integer>> mWaitingTobeImportedImages = null;

    private boolean mIsInGracefulImporting = false;

    private ImportScene mWorkingImportScene = null;

    // -----------------
    // Getter
    // -----------------

    public static ManhattanApplication getInstance() {
        return mAppInstance;
    }

    public static ManhattanApplication get() {
        // Relies on mAppContext from onCreate; before that, get(null) throws a
        // NullPointerException.
        return get(mAppContext);
    }

    /**
     * The method to get this <code>Application</code> instance from all of your components.
     *
     * @param context Application context
     * @return This <code>Application</code> instance
     */
    public static ManhattanApplication get(final Context context) {
        // The cast works only when this class is the process's Application class, otherwise it
        // throws ClassCastException.
        return (ManhattanApplication) context.getApplicationContext();
    }

    public boolean canNfcHandle() {
        return mNfcCapable;
    }

    public void requestPreventDocumentViewSceneToFinishMainActivity() {
        // Only ever set to true here; nothing in this class resets it.
        this.preventDocumentViewSceneToFinishMainActivity = true;
    }

    public boolean preventedDocumentViewSceneToFinishMainActivity() {
        return this.preventDocumentViewSceneToFinishMainActivity;
    }

    public void forceFinishPreviousScenes() {
        if (mainActivity == null) {
            Log.d("ManhattanApplication", "# MainActivity no yet ready");
            return;
        }
        // Throws ClassCastException if mainActivity is not an FvActivity.
        FvActivity mainActivity = (FvActivity) this.mainActivity;
        for (FvScene scene : mainActivity.getFvSurfaceView().getSceneStack()) {
            scene.finish();
        }
    }

    public List<Uri> getWaitingTobeImportedPdfUris() {
        return this.mWaitingTobeImportedPdfUris;
    }

    public void setWaitingTobeImportedPdfUris(List<Uri> imported) {
        this.mWaitingTobeImportedPdfUris = imported;
    }

    public void clearWaitingTobeImportedPdfUris() {
        this.mWaitingTobeImportedPdfUris = null;
    }

    public boolean hasWaitingTobeImportedPdfUris() {
        return (null != this.mWaitingTobeImportedPdfUris);
    }

    public List<Pair<Uri, Integer>> getWaitingTobeImportedImages() {
        return mWaitingTobeImportedImages;
    }

    public void setWaitingTobeImportedImages(List<Pair<Uri, Integer>> imported) {
        this.mWaitingTobeImportedImages = imported;
    }

    public void clearWaitingTobeImportedImages() {
        this.mWaitingTobeImportedImages = null;
    }

    public boolean hasWaitingTobeImportedImages() {
        return null != this.mWaitingTobeImportedImages;
    }

    public void setIsInGracefulImporting(boolean isInGracefulImportingArg) {
        this.mIsInGracefulImporting = isInGracefulImportingArg;
    }

    public boolean isInGracefulImporting() {
        return this.mIsInGracefulImporting;
    }

    public void setWorkingImportScene(ImportScene importScene) {
        this.mWorkingImportScene = importScene;
    }

    public ImportScene getWorkingImportScene() {
        return this.mWorkingImportScene;
    }

    // -----------------
    // onCreate
    // -----------------

    @Override
    public void onCreate() {
        super.onCreate();

        mAppInstance = this;
        mAppContext = getApplicationContext();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // PdfBox-Android loads its resources through this before any PDF is read or written.
        PDFBoxResourceLoader.init(getApplicationContext());

        EscprLib escprLib = null;
        try {
            // If the wait is interrupted, escprLib stays null and driver setup is skipped, yet
            // release below still runs.
            escprLib = EscprReserver.blockingReserve();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (escprLib != null) {
            try {
                // Any failure while getting the path or starting the driver is printed and
                // swallowed, so application startup goes on.
                LocalFiles files = new LocalFiles(this);
                String escprPath = files.getEscprPath();
                escprLib.init_driver(this, escprPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        EscprReserver.release();
    }

    public void initNfcDetectionHandler() {
        // Does nothing while mainActivity is null, leaving the handler null and mNfcCapable
        // unchanged.
        if (mainActivity != null) {
            this.nfcDetectionHandler = new NfcDetectionHandler(mainActivity);
            // mNfcCapable copies isEnabled once, at creation.
            this.mNfcCapable = this.nfcDetectionHandler.isEnabled;
        }
    }

    public void initNfcDetectionHandler(Activity activity) {
        if (activity != null) {
            // Unlike the no-argument version, this one also records the activity it was given.
            this.capturedActivity = activity;
            this.nfcDetectionHandler = new NfcDetectionHandler(activity);
            this.mNfcCapable = this.nfcDetectionHandler.isEnabled;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {
        Log.d("ManhattanApplication", "### ON_START");
        // Builds a handler only if none exists, so one created earlier through the Activity
        // overload is kept.
        if (nfcDetectionHandler == null) {
            this.initNfcDetectionHandler();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopped() {
        Log.d("ManhattanApplication", "### ON_STOP");
        if (this.nfcDetectionHandler != null) {
            // mNfcCapable is left as it was, so canNfcHandle keeps returning the last value until
            // a handler is built again.
            this.nfcDetectionHandler = null;
        }
    }
}
