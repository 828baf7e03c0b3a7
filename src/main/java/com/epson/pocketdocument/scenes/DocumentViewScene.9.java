package com.epson.pocketdocument.scenes;

import android.graphics.Bitmap;
import android.util.Pair;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class DocumentViewScene extends FvScene implements FvWidget.OnTapListener, FvWidget.OnLongPressListener, FvWidget.OnUpListener, FvWidget.OnStylusUpListener, FvWidget.OnScrollVerticalListener, FvMenu.OnMenuTapListener, FvLinkingBookPanelDual.OnLeftPageLongPressListener, FvLinkingBookPanelDual.OnRightPageLongPressListener, FvLinkingBookPanel.OnCurrentPageChangedListener, FvLinkingBookPanelDual.OnCurrentPageChangedListener, FvBook.OnPageTapListener, PinnedDocumentPanel.OnCloseButtonTapListener, FvBook.OnPageLongTapListener, FvBook.OnPageLiftUpFixedListener, NfcDetectionHandler.OnNfcTagDetectedListener {
    protected MainActivity mMainActivity = new MainActivity();

    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);

    private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
    private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
    private final FvImageButton mLiftUpThumbnailButton = new FvImageButton();
    private final FvImageButton mLiftDownThumbnailButton = new FvImageButton();
    private final FvImageButton mNormalThumbnailButton = new FvImageButton();
    private final FvImageButton mSunkThumbnailButton = new FvImageButton();
    private final FvImageButton mSinglePageButton = new FvImageButton();
    private final FvImageButton mDualPageButton = new FvImageButton();
    private final FvImageButton mOddAtLeftButton = new FvImageButton();
    private final FvImageButton mOddAtRightButton = new FvImageButton();
    private final FvImageButton mPrintButton = new FvImageButton();
    private final FvImageButton mLongPressMenuButton = new FvImageButton();
    private final FvImageButton mRemoveHandwriteButton = new FvImageButton();
    private final FvImageButton mPenSelectedButton = new FvImageButton();
    private final FvImageButton mPenButton = new FvImageButton();

    private enum ViewMode {
        VIEW_MODE_SINGLE,
        VIEW_MODE_DUAL,
    }

    public enum Brush {
        BRUSH_THIN_BLACK,
        BRUSH_THICK_BLACK,
        BRUSH_THIN_RED,
        BRUSH_THICK_RED,
        BRUSH_MARKER_YELLOW,
        BRUSH_MARKER_MAGENTA,
        BRUSH_ERASER,
        BRUSH_POINTER,
    }

    private Brush mCurrentBrush = Brush.BRUSH_THIN_BLACK;
    private Brush mBrushWhenPageShown = Brush.BRUSH_THIN_BLACK;
    private final FvImageButton mCurrentPenButton = new FvImageButton();

    private final MyPdfRenderer mPdfRenderer = MyPdfRenderer.getInstance();
    private boolean mIsNowHandwriting = false;
    private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;

    private Integer mWriteHandwrittenBitmapCount = 0;
    private Long mTmpHandwriteBitmapId = 0L;
    /**
     * Created here but not started; interrupting a thread that was never started has no effect in
     * Java, so the first down or save is harmless.
     */
    private Thread mAutoSaveHandwriteThread = new Thread(mAutoSaveHandwriteRunnable);

    protected FvDocumentFormat mDocument = null;
    private FvHandWriteCanvas mHandwriteCanvas = null;
    // first is the left page handwrite canvas, second is the right page
    private Pair<FvHandWriteCanvas, FvHandWriteCanvas> mDualHandwriteCanvas = new Pair<FvHandWriteCanvas, FvHandWriteCanvas>(null, null);

    /**
     * The same brush goes to all three canvas slots, including those of the view mode not
     * currently in use.
     */
    public void setBrush(Brush brush) {
        setBrush(mHandwriteCanvas, brush);
        setBrush(mDualHandwriteCanvas.first, brush);
        setBrush(mDualHandwriteCanvas.second, brush);
    }

    private void setHandwriteOnUpDownListener(FvWidget widget) {
        widget.setOnUpListener(new FvWidget.OnUpListener() {
            public boolean onUp(FvWidget widget, FvMotionEvent e) {
                // Each lift interrupts the previous auto-save thread and starts a new one, so only
                // the thread started after the latest stroke keeps running.
                mAutoSaveHandwriteThread.interrupt();
                mAutoSaveHandwriteThread = new Thread(mAutoSaveHandwriteRunnable);
                mAutoSaveHandwriteThread.start();

                return false;
            }
        });

        widget.setOnDownListener(new FvWidget.OnDownListener() {
            public boolean onDown(FvWidget widget, FvMotionEvent e) {
                // A new touch interrupts the pending auto-save thread, so it is interrupted for
                // the whole time a stroke is being drawn.
                mAutoSaveHandwriteThread.interrupt();
                return false;
            }
        });
    }

    private void setHandwriteOnStylusUpDownListener(FvWidget widget) {
        widget.setOnStylusUpListener(new FvWidget.OnStylusUpListener() {
            public boolean onStylusUp(FvWidget widget, FvMotionEvent e) {
                mAutoSaveHandwriteThread.interrupt();
                mAutoSaveHandwriteThread = new Thread(mAutoSaveHandwriteRunnable);
                mAutoSaveHandwriteThread.start();

                return false;
            }
        });

        widget.setOnStylusDownListener(new FvWidget.OnStylusDownListener() {
            public boolean onStylusDown(FvWidget widget, FvMotionEvent e) {
                mAutoSaveHandwriteThread.interrupt();
                return false;
            }
        });
    }

    private void prepareHandwriteCanvasSingle() {
        FvPage currentPage = mMainPanel.getCurrentPage();
        if (currentPage == null) {
            return;
        }
        FvAbstractImageSource textureSource = currentPage.getTextureSource();
        if (!(textureSource instanceof FvDocumentSource)) {
            return;
        }

        FvDocumentSource fvDocumentSource = (FvDocumentSource) textureSource;
        int pageIndex = fvDocumentSource.getPageIndex();
        FvDocumentFormat documentFormat = mDocument;
        Bitmap handwriteBitmap = documentFormat.getHandwrittenBitmap(fvDocumentSource.getPageIndex());
        FvDocumentSource documentSource = new FvDocumentSource(documentFormat, pageIndex, false, mPdfRenderer);

        // Every path between lockDrawing and unlockDrawing must reach the unlock; the early
        // returns above happen before the lock is taken.
        mMainPanel.lockDrawing();
        // The current page can change between reading its texture source above and taking the
        // drawing lock. The canvas is attached only if the panel still shows the same page index.
        if (mMainPanel.getCurrentPageIndex() == pageIndex) {
            if (handwriteBitmap == null) {
                // No saved handwriting exists for this page, so a new canvas is created with 2048
                // in place of a bitmap.
                mHandwriteCanvas = mMainPanel.prepareHandwriteCanvas(2048, documentSource, documentFormat.getBlendMode(pageIndex));
            } else {
                mHandwriteCanvas = mMainPanel.prepareHandwriteCanvas(handwriteBitmap, documentSource, documentFormat.getBlendMode(pageIndex));
            }
            if (mHandwriteCanvas != null) {
                // When using the stylus, fingers don't draw
                mHandwriteCanvas.setAcceptFinger(!mSharedPreferences.getStylusModeEnabled());
                setBrush(mCurrentBrush);
                absorbTouchEvent(mHandwriteCanvas, !mSharedPreferences.getStylusModeEnabled());
            }
        }

        // This block runs even when the index check above failed, so it then applies to the canvas
        // from the previous call. In stylus mode only stylus up and down restart auto-save. In
        // finger mode both finger and stylus events do.
        if (mHandwriteCanvas != null) {
            if (mSharedPreferences.getStylusModeEnabled()) {
                setHandwriteOnStylusUpDownListener(mHandwriteCanvas);
            } else {
                setHandwriteOnUpDownListener(mHandwriteCanvas);
                setHandwriteOnStylusUpDownListener(mHandwriteCanvas);
            }
        }

        mMainPanel.unlockDrawing();
    }

    private void prepareHandwriteCanvasDual() {
        FvPage currentLeftPage = mDualPanel.getCurrentLeftPage();
        FvPage currentRightPage = mDualPanel.getCurrentRightPage();

        FvAbstractImageSource leftTextureSource = (currentLeftPage == null) ? null : currentLeftPage.getTextureSource();
        FvAbstractImageSource rightTextureSource = (currentRightPage == null) ? null : currentRightPage.getTextureSource();

        FvDocumentSource fvDocumentSourceLeft = (leftTextureSource instanceof FvDocumentSource) ? (FvDocumentSource) leftTextureSource : null;
        FvDocumentSource fvDocumentSourceRight = (rightTextureSource instanceof FvDocumentSource) ? (FvDocumentSource) rightTextureSource : null;
        FvDocumentFormat documentFormat = mDocument;

        // -1 marks a side whose page is missing or is not a document page. Such a side falls back
        // to multiplication blending below.
        int leftPageIndex = (fvDocumentSourceLeft == null) ? -1 : fvDocumentSourceLeft.getPageIndex();
        int rightPageIndex = (fvDocumentSourceRight == null) ? -1 : fvDocumentSourceRight.getPageIndex();

        // getHandwrittenBitmap is reached with -1 for a side without a document page, whenever
        // mDocument is non-null.
        Bitmap leftHandwriteBitmap = (documentFormat == null) ? null : documentFormat.getHandwrittenBitmap(leftPageIndex);
        Bitmap rightHandwriteBitmap = (documentFormat == null) ? null : documentFormat.getHandwrittenBitmap(rightPageIndex);
        // A side gets a document source only if its page shows a document; it is built with the
        // flag false, as in the single-page case.
        FvDocumentSource leftDocumentSource = (fvDocumentSourceLeft == null) ? null : new FvDocumentSource(documentFormat, leftPageIndex, false, mPdfRenderer);
        FvDocumentSource rightDocumentSource = (fvDocumentSourceRight == null) ? null : new FvDocumentSource(documentFormat, rightPageIndex, false, mPdfRenderer);
        FvHandWriteCanvas.BlendMode leftBlendMode = (leftPageIndex < 0) ? FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION : documentFormat.getBlendMode(leftPageIndex);
        FvHandWriteCanvas.BlendMode rightBlendMode = (rightPageIndex < 0) ? FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION : documentFormat.getBlendMode(rightPageIndex);

        mDualPanel.lockDrawing();
        // Both the left and the right index must still match the pages read before the lock;
        // otherwise neither canvas is replaced.
        if (mDualPanel.getCurrentLeftPageIndex() == leftPageIndex) {
            if (mDualPanel.getCurrentRightPageIndex() == rightPageIndex) {
                // カレントページ番号を確認し、ビットマップ割り当て実行
                mDualHandwriteCanvas = mDualPanel.prepareHandwriteCanvas(leftHandwriteBitmap, leftDocumentSource, leftBlendMode,
                        rightHandwriteBitmap, rightDocumentSource, rightBlendMode, 2048);
                FvHandWriteCanvas leftHandwriteCanvas = mDualHandwriteCanvas.first;
                FvHandWriteCanvas rightHandwriteCanvas = mDualHandwriteCanvas.second;

                // When using the stylus, fingers don't draw
                if (leftHandwriteCanvas != null) {
                    leftHandwriteCanvas.setAcceptFinger(!mSharedPreferences.getStylusModeEnabled());
                    absorbTouchEvent(leftHandwriteCanvas, !mSharedPreferences.getStylusModeEnabled());
                    if (mSharedPreferences.getStylusModeEnabled()) {
                        setHandwriteOnStylusUpDownListener(leftHandwriteCanvas);
                    } else {
                        setHandwriteOnUpDownListener(leftHandwriteCanvas);
                        setHandwriteOnStylusUpDownListener(leftHandwriteCanvas);
                    }
                }
                if (rightHandwriteCanvas != null) {
                    rightHandwriteCanvas.setAcceptFinger(!mSharedPreferences.getStylusModeEnabled());
                    absorbTouchEvent(rightHandwriteCanvas, !mSharedPreferences.getStylusModeEnabled());
                    if (mSharedPreferences.getStylusModeEnabled()) {
                        setHandwriteOnStylusUpDownListener(rightHandwriteCanvas);
                    } else {
                        setHandwriteOnUpDownListener(rightHandwriteCanvas);
                        setHandwriteOnStylusUpDownListener(rightHandwriteCanvas);
                    }
                }

                // Applied after both canvases exist, because setBrush(Brush) pushes the brush to
                // the single canvas and to both dual canvases.
                setBrush(mCurrentBrush);
            }
        }
        mDualPanel.unlockDrawing();
    }

    /**
     * The handwriting flag is read before the canvas is prepared. If handwriting was off at that
     * point, endHandwrite is called afterwards, so preparing a canvas here does not leave
     * handwriting on.
     */
    public void prepareHandwriteCanvasKeepingButton() {
        boolean isNowHandwriting = mIsNowHandwriting;
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            prepareHandwriteCanvasSingle();
        } else {
            prepareHandwriteCanvasDual();
        }
        if (!isNowHandwriting) {
            endHandwrite();
        }
    }

    private void prepareHandwriteCanvas() {
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE) {
            prepareHandwriteCanvasSingle();
        } else {
            prepareHandwriteCanvasDual();
        }
    }

    /**
     * The auto-save thread is interrupted first; then all three canvases are saved. A canvas is
     * skipped if it is null or unmodified, or if its page is null or not a document page.
     */
    private void saveCurrentHandwriteCanvasIfUpdated() {
        mAutoSaveHandwriteThread.interrupt();
        saveHandwriteCanvasIfUpdated(mHandwriteCanvas, mMainPanel.getCurrentPage());
        saveHandwriteCanvasIfUpdated(mDualHandwriteCanvas.first, mDualPanel.getCurrentLeftPage());
        saveHandwriteCanvasIfUpdated(mDualHandwriteCanvas.second, mDualPanel.getCurrentRightPage());
    }

    private void saveHandwriteCanvasIfUpdated(FvHandWriteCanvas handwriteCanvas, FvPage page) {
        if (handwriteCanvas != null) {
            if (handwriteCanvas.isModified()) {
                if (page != null) {
                    FvAbstractImageSource textureSource = page.getTextureSource();
                    if (textureSource instanceof FvDocumentSource) {
                        final Bitmap handwriteBitmap = handwriteCanvas.getBitmap();
                        FvDocumentSource fvDocumentSource = (FvDocumentSource) textureSource;
                        final FvDocumentSource documentSourceHandwrite =
                                new FvDocumentSource(fvDocumentSource.getDocumentFormat(), fvDocumentSource.getPageIndex(), true, fvDocumentSource.getPdfRenderer());

                        final FvDocumentFormat documentFormat = fvDocumentSource.getDocumentFormat();
                        // The modified flag is cleared here, on the calling thread, before the
                        // background write starts. A second save call made before that write
                        // finishes therefore skips this canvas, and only strokes drawn after this
                        // point mark it modified again.
                        handwriteCanvas.resetModified();
                        final FvTexturePool texturePool = this.getSurfaceView().getTexturePool();
                        // Counts writes in progress; the worker thread lowers it again after the
                        // texture update.
                        synchronized (mWriteHandwrittenBitmapCount) {
                            mWriteHandwrittenBitmapCount++;
                        }
                        if (texturePool != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    long tmpFileId = 0;
                                    String tmpHandwritePath = "";
                                    // Each write takes its own id, so concurrent writes never
                                    // share a temporary file, e.g. three saves in a row use
                                    // tmpHandwrite0, tmpHandwrite1 and tmpHandwrite2.
                                    synchronized (mTmpHandwriteBitmapId) {
                                        tmpFileId = mTmpHandwriteBitmapId;
                                        mTmpHandwriteBitmapId++;
                                    }
                                    tmpHandwritePath = mLocalFiles.getTmpPath() + "/tmpHandwrite" + tmpFileId;
                                    // A false result means the temporary-file route could not be
                                    // used, and the bitmap is written again directly.
                                    boolean isTmpFileReadable = documentFormat.writeHandwrittenBitmap(mSharedPreferences.getDeviceId(), documentSourceHandwrite.getPageIndex(), handwriteBitmap, tmpHandwritePath);
                                    // Fall back to writing without the temporary file
                                    if (isTmpFileReadable == false) {
                                        documentFormat.writeHandwrittenBitmap(mSharedPreferences.getDeviceId(), documentSourceHandwrite.getPageIndex(), handwriteBitmap);
                                    }

                                    // Upload happens only when account settings are done, the plan
                                    // is not FREE and the status is not DISABLED. The document
                                    // properties, the page's handwriting file and its thumbnail
                                    // are sent together.
                                    if (mSharedPreferences.getAccountSettingsDone()
                                            && (mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE)
                                            && (mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED)) {
                                        Set<String> pathToBeUploaded = new HashSet<>();
                                        pathToBeUploaded.add(documentFormat.getPropertiesPath());
                                        pathToBeUploaded.add(documentFormat.getHandwritePathRelative(documentSourceHandwrite.getPageIndex()));
                                        pathToBeUploaded.add(documentFormat.getHandwriteThumbnailPathRelative(documentSourceHandwrite.getPageIndex()));
                                        DocumentSync.getInstance(mMainActivity).updateDocument(Long.valueOf(documentFormat.getDocumentId()), pathToBeUploaded);
                                    }
                                    // The texture is refreshed only after the bitmap is written.
                                    // This source is built with the flag set to true, unlike the
                                    // false used when preparing canvases.
                                    texturePool.updateTexture(documentSourceHandwrite);
                                    synchronized (mWriteHandwrittenBitmapCount) {
                                        mWriteHandwrittenBitmapCount--;
                                    }
                                }
                            }).start();
                        }

                        // Analytics are logged on the calling thread right away, whether or not
                        // the background write has finished. The brush logged is the one in use
                        // when the page was shown, not the current one.
                        TreeMap<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> stringParameters = new TreeMap<>();
                        stringParameters.put(MyFirebaseAnalytics.StringParameterKey.ScreenSize, MyFirebaseAnalytics.getScreenSizeParameter(mMainActivity));
                        stringParameters.put(MyFirebaseAnalytics.StringParameterKey.DocumentSource, MyFirebaseAnalytics.getDocumentSourceParameter(documentFormat));
                        stringParameters.put(MyFirebaseAnalytics.StringParameterKey.HandwriteType, MyFirebaseAnalytics.getHandwriteTypeParameter(mSharedPreferences));
                        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.SaveHandwrite, stringParameters, null);
                        MyFirebaseAnalytics.logSelectBrushEvent(mBrushWhenPageShown.name());
                    }
                }
            }
        }
    }

    /**
     * Each listener returns absorb. With it set to true, a finger stroke on the canvas reports
     * scroll, double tap and long press gestures as handled. In stylus mode it is false, and
     * finger gestures pass on to the panel.
     */
    private void absorbTouchEvent(FvHandWriteCanvas handwriteCanvas, final boolean absorb) {
        handwriteCanvas.setOnScrollListener(new FvWidget.OnScrollListener() {
            @Override
            public boolean onScroll(FvWidget w, FvMotionEvent e1, FvMotionEvent e2, float distanceX, float distanceY) {
                return absorb;
            }

            @Override
            public boolean onScrollEnd(FvWidget w, FvMotionEvent e1, FvMotionEvent e2) {
                return absorb;
            }

            @Override
            public boolean onScrollEndFling(FvWidget w, FvMotionEvent e1, FvMotionEvent e2, float velocityX, float velocityY) {
                return absorb;
            }
        });
        handwriteCanvas.setOnScrollHorizontalListener(new FvWidget.OnScrollHorizontalListener() {
            @Override
            public boolean onScrollHorizontal(FvWidget w, FvMotionEvent e1, FvMotionEvent e2, float distanceX) {
                return absorb;
            }

            @Override
            public boolean onScrollHorizontalEnd(FvWidget w, FvMotionEvent e1, FvMotionEvent e2) {
                return absorb;
            }

            @Override
            public boolean onScrollHorizontalEndFling(FvWidget w, FvMotionEvent e1, FvMotionEvent e2, float velocityX) {
                return absorb;
            }
        });
        handwriteCanvas.setOnDoubleTapListener(new FvWidget.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(FvWidget w, FvMotionEvent e) {
                return absorb;
            }
        });
        handwriteCanvas.setOnLongPressListener(new FvWidget.OnLongPressListener() {
            @Override
            public boolean onLongPress(FvWidget w, FvMotionEvent e) {
                return absorb;
            }
        });
        handwriteCanvas.setOnLongTapListener(new FvWidget.OnLongTapListener() {
            @Override
            public boolean onLongTap(FvWidget w, FvMotionEvent e) {
                return absorb;
            }
        });
    }

    private void hideAllFabs() {
        FabDirector.hide(mOddAtLeftButton);
        FabDirector.hide(mOddAtRightButton);
        FabDirector.hide(mSinglePageButton);
        FabDirector.hide(mDualPageButton);
        FabDirector.hide(mSunkThumbnailButton);
        FabDirector.hide(mNormalThumbnailButton);
        FabDirector.hide(mLiftUpThumbnailButton);
        FabDirector.hide(mLiftDownThumbnailButton);
        // With the fixed pen selection setting, the pen buttons are hidden at the bottom;
        // otherwise they are collapsed at once.
        if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
            hidePenFabsOnTheBottom();
        } else {
            collapsePenFabsNow();
        }
        FabDirector.hide(mCurrentPenButton);
        FabDirector.hide(mPenButton);
        FabDirector.hide(mPenSelectedButton);
        FabDirector.hide(mRemoveHandwriteButton);
        FabDirector.hide(mLongPressMenuButton);
        FabDirector.hide(mPrintButton);
    }

}
