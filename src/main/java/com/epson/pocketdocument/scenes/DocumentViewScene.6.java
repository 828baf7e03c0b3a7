package com.epson.pocketdocument.scenes;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.List;
import java.util.TreeMap;

@SuppressWarnings("FieldCanBeLocal")
public class DocumentViewScene extends FvScene
        implements FvWidget.OnTapListener, FvWidget.OnLongPressListener, FvWidget.OnUpListener,
                FvWidget.OnStylusUpListener, FvWidget.OnScrollVerticalListener, FvMenu.OnMenuTapListener,
                FvLinkingBookPanelDual.OnLeftPageLongPressListener, FvLinkingBookPanelDual.OnRightPageLongPressListener,
                FvLinkingBookPanel.OnCurrentPageChangedListener, FvLinkingBookPanelDual.OnCurrentPageChangedListener,
                FvBook.OnPageTapListener, PinnedDocumentPanel.OnCloseButtonTapListener, FvBook.OnPageLongTapListener,
                FvBook.OnPageLiftUpFixedListener, NfcDetectionHandler.OnNfcTagDetectedListener
{
    /**
     * As TreeMap keys, brushes sort in declaration order, so reordering these constants changes
     * map iteration order.
     */
    public enum Brush
    {BRUSH_THIN_BLACK, BRUSH_THICK_BLACK, BRUSH_THIN_RED, BRUSH_THICK_RED, BRUSH_MARKER_YELLOW, BRUSH_MARKER_MAGENTA, BRUSH_ERASER, BRUSH_POINTER}

    private enum ThumbnailPosition {NORMAL_THUMBNAIL, SUNK_THUMBNAIL, LIFT_UP_THUMBNAIL}

    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);

    // サムネール操作のFvImageButton
    private final FvImageButton mLiftUpThumbnailButton = new FvImageButton();
    private final FvImageButton mLiftDownThumbnailButton = new FvImageButton();
    private final FvImageButton mSunkThumbnailButton = new FvImageButton();

    // FixedFly操作のFvImageButton
    private final FvImageButton mPenThinBlackButton = new FvImageButton();
    private final FvImageButton mPenThickBlackButton = new FvImageButton();
    private final FvImageButton mPenThinRedButton = new FvImageButton();
    private final FvImageButton mPenThickRedButton = new FvImageButton();
    private final FvImageButton mPenMarkerYellowButton = new FvImageButton();
    private final FvImageButton mPenMarkerMagentaButton = new FvImageButton();
    private final FvImageButton mPenEraserButton = new FvImageButton();
    private final FvImageButton mPenPointerButton = new FvImageButton();
    private final FvImageButton mPenSettingsButton = new FvImageButton();

    private ThumbnailPosition mPreviousThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
    private ThumbnailPosition mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;

    protected FvDocumentFormat mDocument = null;

    // サムネールを沈めたり浮かせたりする時に、FabDirectorを使う版。

    private void sinkThumbnailWithFabDirector() {

        // Already sunk means no relayout, no hiding and no delayed step, so repeated calls are
        // no-ops.
        if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) {
            return;
        }

        mPreviousThumbnailPosition = mCurrentThumbnailPosition;
        mCurrentThumbnailPosition = ThumbnailPosition.SUNK_THUMBNAIL;

        // サムネールの位置と大きさを変更する。
        arrangePanelAndThumbnail(false);

        // サムネールに追随するボタンを消す。
        mLiftDownThumbnailButton.hideImmediately();
        mSunkThumbnailButton.hideImmediately();

        // Sinking happens in two phases. First the thumbnail is placed without animation and its
        // buttons vanish at once. After about 500 ms the same state is applied again with
        // animation and the buttons are shown. Both phases must stay in this order.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Interruption is ignored, so the UI step below still runs, only earlier than
                    // planned.
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Whatever happened during the wait, the state is forced back to
                        // SUNK_THUMBNAIL here. If nothing changed, both the previous and the
                        // current position end as SUNK_THUMBNAIL.
                        mPreviousThumbnailPosition = mCurrentThumbnailPosition;
                        mCurrentThumbnailPosition = ThumbnailPosition.SUNK_THUMBNAIL;
                        arrangePanelAndThumbnail(true);
                        FabDirector.show(mSunkThumbnailButton);
                        FabDirector.show(mLiftUpThumbnailButton);
                    }
                });
            }
        }).start();
    }

    /**
     * Does nothing when already normal. The animation flag is passed straight to the layout step.
     */
    private void resetThumbnail(boolean dohmAnimation) {

        if (mCurrentThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) {
            return;
        }

        mPreviousThumbnailPosition = mCurrentThumbnailPosition;
        mCurrentThumbnailPosition = ThumbnailPosition.NORMAL_THUMBNAIL;
        arrangePanelAndThumbnail(dohmAnimation);
        mSunkThumbnailButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
        FabDirector.hide(mLiftUpThumbnailButton);
        FabDirector.hide(mLiftDownThumbnailButton);

    }

    /**
     * Only SUNK_THUMBNAIL is stored as Sunk. Any other position, including lift-up, is stored as
     * Normal. Landscape and portrait keep separate values. Every call writes the document, so
     * mDocument must be non-null.
     */
    private void saveThumbnailPosition() {

        if (settingsForLandscapeShouldBeApplied()) {
            mDocument.setThumbnailPositionForLandscape(mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL ? FvDocumentFormat.ThumbnailPosition.Sunk : FvDocumentFormat.ThumbnailPosition.Normal);
        }
        else {
            mDocument.setThumbnailPosition(mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL ? FvDocumentFormat.ThumbnailPosition.Sunk : FvDocumentFormat.ThumbnailPosition.Normal);
        }

        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
    }

    /**
     * This only acts while lifted up. Normal and sunk return at once. It goes back to whatever
     * position was recorded before the lift.
     */
    private void restoreThumbnail(boolean withAnimation) {

        if (mCurrentThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) return;
        if (mCurrentThumbnailPosition == ThumbnailPosition.SUNK_THUMBNAIL) return;

        mCurrentThumbnailPosition = mPreviousThumbnailPosition;
        arrangePanelAndThumbnail(withAnimation);

        // Returning to normal removes both lift buttons. Returning to sunk keeps the lift-up
        // button and only fades the lift-down one.
        if (mCurrentThumbnailPosition == ThumbnailPosition.NORMAL_THUMBNAIL) {
            FabDirector.hide(mLiftUpThumbnailButton);
            FabDirector.hide(mLiftDownThumbnailButton);
        }
        else {
            mLiftDownThumbnailButton.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
        }
    }

    // FixedFlyのFabを更新する。選択されたブラシのFabだけを強調する。
    private void updateFixedPenFabs(DocumentViewScene.Brush selectedBrush) {

        // 一旦全てを非選択状態にする。
        int fillColor = 0xffbfbfbf;
        int strokeColor = 0xffbfbfbf;
        mPenSettingsButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenPointerButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenEraserButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenMarkerMagentaButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenMarkerYellowButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenThickRedButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenThinRedButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenThickBlackButton.setColor(fillColor, fillColor, strokeColor, fillColor);
        mPenThinBlackButton.setColor(fillColor, fillColor, strokeColor, fillColor);

        // 選択されている色だけ選択状態にする。
        final int FILL_HIGHLIGHT_COLOR = 0xffffffff;
        final int STROKE_HIGHLIGHT_COLOR = 0xffffffff;

        if (selectedBrush == Brush.BRUSH_THIN_BLACK) {
            mPenThinBlackButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_THICK_BLACK) {
            mPenThickBlackButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_THIN_RED) {
            mPenThinRedButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_THICK_RED) {
            mPenThickRedButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_MARKER_MAGENTA) {
            mPenMarkerMagentaButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_MARKER_YELLOW) {
            mPenMarkerYellowButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_ERASER) {
            mPenEraserButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        else if (selectedBrush == Brush.BRUSH_POINTER) {
            mPenPointerButton.setColor(FILL_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR, STROKE_HIGHLIGHT_COLOR, FILL_HIGHLIGHT_COLOR);
        }
        requestRender();
    }

    // テキストとフォトのサンプル画像に、選択中の色と太さで線を描いて表示する。
    private void setSampleImage(ImageView textImageView, Bitmap textBitmap,
                                ImageView photoImageView, Bitmap photoBitmap,
                                int selectedColor, float brushWidthScale)
    {
        float maxL;

        /////////////////////////////
        // テキストの場合

        Bitmap textImage = textBitmap;

        // ImageViewとサンプル画像のアスペクト比から、線の太さを画像の座標系に換算する。
        if ((float) textImageView.getHeight() / (float) textImageView.getWidth() > (float) textImage.getHeight() / (float) textImage.getWidth()) {
            maxL = brushWidthScale * (float) textImage.getWidth() / (float) textImageView.getWidth();
        }
        else {
            maxL = brushWidthScale * (float) textImage.getHeight() / (float) textImageView.getHeight();
        }

        // Canvas needs a mutable bitmap. Copying also leaves the source sample untouched, so it
        // can be redrawn with the next colour.
        Bitmap bitmap = textImage.copy(textImage.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // MULTIPLY darkens what lies under the line, so the text sample keeps its text visible.
        // The photo sample below uses the default mode and paints over the image.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        paint.setColor(colorForMultiplication(selectedColor));
        paint.setStrokeWidth(maxL);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);  // アンチエイリアスをかける


        // <Path>
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Path path = new Path();
        // Points are fractions of the bitmap size, so the same curve fits any sample size. It runs
        // from (0.1, 0.1) to (0.9, 0.4). The photo sample must use the identical path.
        path.moveTo(width * 0.1f, height * 0.1f);
        path.cubicTo(width * 0.6f, height * 0.1f, width * 0.7f, height * 0.5f, width * 0.6f, height * 0.7f);
        path.cubicTo(width * 0.5f, height * 0.9f, width * 0.3f, height * 0.7f, width * 0.3f, height * 0.5f);
        path.cubicTo(width * 0.3f, height * 0.3f, width * 0.5f, height * 0.1f, width * 0.9f, height * 0.4f);

        canvas.drawPath(path, paint);
        // </Path>

        textImageView.setImageBitmap(bitmap);


        /////////////////////////////
        // フォトの場合

        Bitmap photoImage = photoBitmap;

        // ImageViewとサンプル画像のアスペクト比から、線の太さを画像の座標系に換算する。
        if ((float) photoImageView.getHeight() / (float) photoImageView.getWidth() > (float) photoImage.getHeight() / (float) photoImage.getWidth()) {
            maxL = brushWidthScale * (float) photoImage.getWidth() / (float) photoImageView.getWidth();
        }
        else {
            maxL = brushWidthScale * (float) photoImage.getHeight() / (float) photoImageView.getHeight();
        }

        bitmap = photoImage.copy(photoImage.getConfig(), true);
        canvas = new Canvas(bitmap);
        paint = new Paint();
        paint.setColor(selectedColor);
        paint.setStrokeWidth(maxL);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);  // アンチエイリアスをかける

        // <Path>
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        path = new Path();
        path.moveTo(width * 0.1f, height * 0.1f);
        path.cubicTo(width * 0.6f, height * 0.1f, width * 0.7f, height * 0.5f, width * 0.6f, height * 0.7f);
        path.cubicTo(width * 0.5f, height * 0.9f, width * 0.3f, height * 0.7f, width * 0.3f, height * 0.5f);
        path.cubicTo(width * 0.3f, height * 0.3f, width * 0.5f, height * 0.1f, width * 0.9f, height * 0.4f);

        canvas.drawPath(path, paint);
        // </Path>

        photoImageView.setImageBitmap(bitmap);
    }

    private void setupPatch(AlertDialog dialog, ImageButton imageButton, final int patchColor, final Brush[] selectedBrush,
                            final TreeMap<Brush, Integer> brushColorArray, final TreeMap<Brush, Float> brushWidthArray,
                            final ImageView textImageView, final Bitmap textBitmap, final ImageView photoImageView, final Bitmap photoBitmap,
                            final List<Pair<Integer, ImageButton>> patchButtonList)
    {
        // タッチされていない時のパッチの色を再設定
        Drawable drawable = imageButton.getBackground();
        if (drawable instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) drawable;
            shapeDrawable.getPaint().setColor(patchColor);
        }
        else if (drawable instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(patchColor);
        }
        else if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            colorDrawable.setColor(patchColor);
        }

        // パッチのサンプル表示
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // selectedBrush is a one-element array, so the brush is read at tap time, not when
                // the listener was set up. The width and colour maps must hold an entry for that
                // brush, or unboxing the missing value throws.
                brushColorArray.put(selectedBrush[0], patchColor);

                setSampleImage(textImageView, textBitmap, photoImageView, photoBitmap,
                        patchColor, brushWidthArray.get(selectedBrush[0]));

                // ダイアログと画面のFabを更新する。色が不透明でなければ半透明扱いにする。
                updatePenSelectFab(
                        dialog, selectedBrush[0],
                        brushColorArray.get(selectedBrush[0]),
                        brushWidthArray.get(selectedBrush[0]),
                        (brushColorArray.get(selectedBrush[0]) & 0xff000000) != 0xff000000
                );

                for (Pair<Integer, ImageButton> patchButton: patchButtonList) {
                    Drawable drawable = patchButton.second.getBackground();
                    if (imageButton == patchButton.second) {
                        continue;  // タップされているものは次の処理を行わない。
                    }
                    if (drawable instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                        gradientDrawable.setStroke(0, 0);  // 0をセットすると線は書かれない
                    }
                }

                // This drawable is the tapped patch's background, captured before the listener was
                // made, not the loop variable. Others are cleared first, then the tapped patch
                // gets the outline.
                if (drawable instanceof GradientDrawable) {
                    GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                    gradientDrawable.setStroke(10, 0xff333333);
                }
            }
        });
    }


    private void highlightPatch(int brushColor, List<Pair<Integer, ImageButton>> patchButtonList)
    {
        for (Pair<Integer, ImageButton> patchButton: patchButtonList) {
            Drawable drawable = patchButton.second.getBackground();
            if (drawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                // Integer == int unboxes, so colours compare by value. Every patch with that
                // colour is outlined, and backgrounds that are not GradientDrawable are left
                // alone.
                if (patchButton.first == brushColor) {
                    gradientDrawable.setStroke(10, 0xff333333);
                }
                else {
                    gradientDrawable.setStroke(0, 0);
                }
            }
        }
    }

    private void highlightBrushWidth(float brushWidth, List<Pair<Float, ImageView>> brushWidthButtonList)
    {
        for (Pair<Float, ImageView> brushWidthButton: brushWidthButtonList) {
            // Float == float unboxes and compares exactly, so the width must be the same value
            // stored in the list. No match hides every marker.
            if (brushWidthButton.first == brushWidth) {
                brushWidthButton.second.setVisibility(View.VISIBLE);
            }
            else {
                brushWidthButton.second.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * brushWidth is not used. Every marker is hidden.
     */
    private void unhighlightBrushWidth(float brushWidth, List<Pair<Float, ImageView>> brushWidthButtonList)
    {
        for (Pair<Float, ImageView> brushWidthButton: brushWidthButtonList) {
            brushWidthButton.second.setVisibility(View.INVISIBLE);
        }
    }

    private Bitmap createPenSelectDialogFabBitmap(int color, float brushWidthAtThisTime, boolean isMarker) {
        // The three-argument form always keeps the bitmap premultiplied.
        return createPenSelectDialogFabBitmap(color, brushWidthAtThisTime, isMarker, true);
    }

    private Bitmap createPenSelectDialogFabBitmap(int color, float brushWidthAtThisTime, boolean isMarker, boolean isBitmapTouchedAndEdited) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap bitmap, baseBitmap, fillBitmap, penMaskBitmap;
        Canvas canvas, fillBitmapCanvas;

        if (isMarker)
        {

            // <Markerの処理>

            bitmap = Bitmap.createBitmap(128,128, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);  // Canvas for drawing filled circle before drawing base bitmap.

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the resource's own pixel size, without density scaling, since it is
            // scaled into 128x128 anyway.
            options.inScaled = false;

            baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fab_pen_marker_base, options);

            // A white disc under the colour makes a translucent marker colour show as if laid over
            // white paper rather than over transparency.
            paint.setColor(0xffffffff);
            canvas.drawCircle(64, 64, 40, paint);

            paint.setColor(color);

            canvas.drawCircle(64, 64, 40, paint);

            // drawBitmap uses the paint's alpha. An opaque colour is reset here so a translucent
            // marker colour does not fade the base image.
            paint.setColor(0xffffffff);
            canvas.drawBitmap(baseBitmap, new Rect(0, 0, baseBitmap.getWidth() - 1, baseBitmap.getHeight() - 1), new Rect(0, 0, 127, 127), paint);
        }
        else  // not marker.
        {

            // <Pen(Thin and thick)の処理>

            bitmap = Bitmap.createBitmap(128,128, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            // <Firstly, draw the base layer of fab bitmap>
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fab_base, options);

            canvas.drawBitmap(baseBitmap, new Rect(0, 0, baseBitmap.getWidth() - 1, baseBitmap.getHeight() - 1), new Rect(0, 0, 127, 127), paint);

            // <Show pen>

            fillBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            // The whole square is filled with the colour. DST_IN then keeps it only where the pen
            // mask is opaque, which leaves a coloured pen shape.
            fillBitmap.eraseColor(color);

            penMaskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fab_pen_mask, options);
            fillBitmapCanvas = new Canvas(fillBitmap);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            fillBitmapCanvas.drawBitmap(penMaskBitmap, new Rect(0, 0, penMaskBitmap.getWidth() - 1, penMaskBitmap.getHeight() - 1), new Rect(0, 0, 127, 127), paint);

            // The paint is reused for the width bar below. Without this reset, DST_IN would cut
            // the canvas instead of drawing on it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            canvas.drawBitmap(fillBitmap, new Rect(0, 0, fillBitmap.getWidth() - 1, fillBitmap.getHeight() - 1), new Rect(0, 0, 127, 127), paint);
        }

        // <Show brush width>

        paint.setColor(color);
        // Example: width 10 gives 10 * 0.7 + 0.5 = 7.5, a bar from x 30 to 97 and y 92.25 to
        // 99.75. Width 0 still gives a 0.5 px bar.
        float brushWidthWithAdjustment = brushWidthAtThisTime * 0.7f + 0.5f;
        canvas.drawRect(30, 96.0f - (float) brushWidthWithAdjustment / 2.0f, 97, 96.0f + (float) brushWidthWithAdjustment / 2.0f, paint);

        // false is reachable only through the four-argument overload.
        bitmap.setPremultiplied(isBitmapTouchedAndEdited);

        return bitmap;
    }

    private void updatePenSelectFab(AlertDialog dialog, Brush selectedBrush, int brushColorArray, float brushWidthArray, boolean isAlphaEnabled) {

        ImageButton alertDialogImageButton = null;
        FvImageButton screenImageButton = null;

        // Eraser and pointer have no coloured fab, so they change nothing.
        switch (selectedBrush) {
            case BRUSH_THIN_BLACK:
                // The dialog must already contain this view. A null result fails when the bitmap
                // is set below.
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_thin_black);
                screenImageButton = mPenThinBlackButton;
                break;
            case BRUSH_THICK_BLACK:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_thick_black);
                screenImageButton = mPenThickBlackButton;
                break;
            case BRUSH_THIN_RED:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_thin_red);
                screenImageButton = mPenThinRedButton;
                break;
            case BRUSH_THICK_RED:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_thick_red);
                screenImageButton = mPenThickRedButton;
                break;
            case BRUSH_MARKER_MAGENTA:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_magenta);
                screenImageButton = mPenMarkerMagentaButton;
                break;
            case BRUSH_MARKER_YELLOW:
                alertDialogImageButton = (ImageButton)dialog.findViewById(R.id.pen_yellow);
                screenImageButton = mPenMarkerYellowButton;
                break;
            default:
                // 含めなくてもいいブラシ。
                return;
        }

        // ダイアログのボタンと画面のFabに同じBitmapを設定する。
        Bitmap fabBitmap = createPenSelectDialogFabBitmap(brushColorArray, brushWidthArray, isAlphaEnabled);
        alertDialogImageButton.setImageBitmap(fabBitmap);
        screenImageButton.setImageFromBitmap(fabBitmap);
    }
}
