package com.epson.pocketdocument.scenes;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class DocumentViewScene extends FvScene implements FvWidget.OnTapListener, FvWidget.OnLongPressListener,
        FvWidget.OnUpListener, FvWidget.OnStylusUpListener, FvWidget.OnScrollVerticalListener, FvMenu.OnMenuTapListener,
        FvLinkingBookPanelDual.OnLeftPageLongPressListener, FvLinkingBookPanelDual.OnRightPageLongPressListener,
        FvLinkingBookPanel.OnCurrentPageChangedListener, FvLinkingBookPanelDual.OnCurrentPageChangedListener,
        FvBook.OnPageTapListener, PinnedDocumentPanel.OnCloseButtonTapListener,
        FvBook.OnPageLongTapListener, FvBook.OnPageLiftUpFixedListener,
        NfcDetectionHandler.OnNfcTagDetectedListener {
    protected MainActivity mMainActivity = new MainActivity();
    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

    // brush type
    public enum Brush {
        BRUSH_THIN_BLACK, BRUSH_THICK_BLACK,
        BRUSH_THIN_RED, BRUSH_THICK_RED,
        BRUSH_MARKER_YELLOW, BRUSH_MARKER_MAGENTA,
        BRUSH_ERASER, BRUSH_POINTER,
    }
    private Brush mCurrentBrush = Brush.BRUSH_THIN_BLACK;
    // color and stroke width per brush
    private TreeMap<Brush, Integer> mBrushColors = new TreeMap<Brush, Integer>();
    private TreeMap<Brush, Float> mBrushWidths = new TreeMap<Brush, Float>();
    /**
     * Holds the pen dialog while it is showing. Every way the dialog closes resets it to null.
     */
    private AlertDialog mToBeClosedDialog = null;

    private void showPenSettingsDialog() {
        // A one-element array so the anonymous listeners below can switch which pen the dialog
        // edits; a plain local would have to be final.
        final Brush[] targetBrush = new Brush[] {mCurrentBrush};
        // Note: set default pen value if currently selected brush is except for pen
        if (targetBrush[0] != Brush.BRUSH_THIN_BLACK && targetBrush[0] != Brush.BRUSH_THICK_BLACK &&
                targetBrush[0] != Brush.BRUSH_THIN_RED && targetBrush[0] != Brush.BRUSH_THICK_RED &&
                targetBrush[0] != Brush.BRUSH_MARKER_YELLOW && targetBrush[0] != Brush.BRUSH_MARKER_MAGENTA) {
            // The dialog edits only the six pens, so the eraser or pointer opens it on thin black
            // instead. This is why the switch below needs no case for them.
            targetBrush[0] = Brush.BRUSH_THIN_BLACK;
        }
        // Note: copy member variables in case to be canceled
        final TreeMap<Brush, Integer> brushColors = new TreeMap<Brush, Integer>(mBrushColors);
        final TreeMap<Brush, Float> brushWidths = new TreeMap<Brush, Float>(mBrushWidths);
        // decode sample images without density scaling
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the sample bitmaps at their pixel size instead of scaling them to the screen
        // density.
        options.inScaled = false;
        final Bitmap textImage = BitmapFactory.decodeResource(getResources(), R.drawable.sample_canvas_text, options);
        final Bitmap photoImage = BitmapFactory.decodeResource(getResources(), R.drawable.sample_canvas_photo, options);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
        builder.setView(R.layout.dialog_pen_settings);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Commit point for every change made in the dialog, including a pen switch.
                // Everything before OK works on the copies and on targetBrush only.
                mBrushColors = brushColors;
                mBrushWidths = brushWidths;
                mCurrentBrush = targetBrush[0];

                // With the fixed-FAB preference on, the pen FABs are redrawn for the new pen.
                // Otherwise they are just collapsed.
                if (mSharedPreferences.getFixedPenSelectionFabEnabled()) {
                    updateFixedPenFabs(mCurrentBrush);
                } else {
                    collapsePenFabs();
                }

                // Persists only the six pens, in enum order. The eraser and pointer have no saved
                // colour or width here.
                List<Pair<Brush, Pair<Integer, Float>>> brushConfigList = new LinkedList<>();
                brushConfigList.add(new Pair<>(Brush.BRUSH_THIN_BLACK,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_THIN_BLACK),
                                mBrushWidths.get(Brush.BRUSH_THIN_BLACK))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_THICK_BLACK,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_THICK_BLACK),
                                mBrushWidths.get(Brush.BRUSH_THICK_BLACK))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_THIN_RED,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_THIN_RED),
                                mBrushWidths.get(Brush.BRUSH_THIN_RED))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_THICK_RED,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_THICK_RED),
                                mBrushWidths.get(Brush.BRUSH_THICK_RED))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_MARKER_YELLOW,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_MARKER_YELLOW),
                                mBrushWidths.get(Brush.BRUSH_MARKER_YELLOW))));
                brushConfigList.add(new Pair<>(Brush.BRUSH_MARKER_MAGENTA,
                        new Pair<>(mBrushColors.get(Brush.BRUSH_MARKER_MAGENTA),
                                mBrushWidths.get(Brush.BRUSH_MARKER_MAGENTA))));
                mSharedPreferences.setBrushConfig(brushConfigList);

                // Saved by enum name, so renaming a Brush constant changes what is stored and what
                // is logged.
                mSharedPreferences.setUbiquitousBrush(mCurrentBrush.name());
                setBrush(mCurrentBrush);
                MyFirebaseAnalytics.logSelectBrushEvent(mCurrentBrush.name());
                // The dismiss listener also clears this, so the reset holds even when the dialog
                // closes without a button.
                mToBeClosedDialog = null;
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mToBeClosedDialog = null;
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mToBeClosedDialog = null;
            }
        });
        // The layout given to setView is inflated only when the dialog is shown. Every
        // findViewById below must therefore stay after show(), or it finds nothing.
        final AlertDialog dialog = builder.create();
        dialog.show();
        mToBeClosedDialog = dialog;

        final ImageView textImageView = (ImageView)dialog.findViewById(R.id.sample_text);
        final ImageView photoImageView = (ImageView)dialog.findViewById(R.id.sample_photo);
        // The thread only posts back to the UI thread. Because this method runs on the UI thread,
        // the first sample drawing happens after it returns. By then all listeners are attached.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSampleImage(textImageView, textImage, photoImageView, photoImage,
                                brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                    }
                });
            }
        }).start();

        final ImageButton patchBlack = (ImageButton)dialog.findViewById(R.id.patch_black);
        final ImageButton patchCudRed = (ImageButton)dialog.findViewById(R.id.patch_cud_red);
        final ImageButton patchCudGreen = (ImageButton)dialog.findViewById(R.id.patch_cud_green);
        final ImageButton patchCudBlue = (ImageButton)dialog.findViewById(R.id.patch_cud_blue);
        final ImageButton patchCudYellow = (ImageButton)dialog.findViewById(R.id.patch_cud_yellow);
        final ImageButton patchCudMagenta = (ImageButton)dialog.findViewById(R.id.patch_cud_magenta);
        final ImageButton patchCudCyan = (ImageButton)dialog.findViewById(R.id.patch_cud_cyan);
        final ImageButton patchGray = (ImageButton)dialog.findViewById(R.id.patch_gray);
        final ImageButton patchRed = (ImageButton)dialog.findViewById(R.id.patch_red);
        final ImageButton patchGreen = (ImageButton)dialog.findViewById(R.id.patch_green);
        final ImageButton patchBlue = (ImageButton)dialog.findViewById(R.id.patch_blue);
        final ImageButton patchYellow = (ImageButton)dialog.findViewById(R.id.patch_yellow);
        final ImageButton patchMagenta = (ImageButton)dialog.findViewById(R.id.patch_magenta);
        final ImageButton patchCyan = (ImageButton)dialog.findViewById(R.id.patch_cyan);
        final ImageButton patchMarkerBlack = (ImageButton)dialog.findViewById(R.id.patch_marker_black);
        final ImageButton patchMarkerRed = (ImageButton)dialog.findViewById(R.id.patch_marker_red);
        final ImageButton patchMarkerGreen = (ImageButton)dialog.findViewById(R.id.patch_marker_green);
        final ImageButton patchMarkerBlue = (ImageButton)dialog.findViewById(R.id.patch_marker_blue);
        final ImageButton patchMarkerYellow = (ImageButton)dialog.findViewById(R.id.patch_marker_yellow);
        final ImageButton patchMarkerMagenta = (ImageButton)dialog.findViewById(R.id.patch_marker_magenta);
        final ImageButton patchMarkerCyan = (ImageButton)dialog.findViewById(R.id.patch_marker_cyan);

        // color, patch button
        List<Pair<Integer, ImageButton>> colorButtons = new LinkedList<>();
        colorButtons.add(new Pair<>(0xff000000, patchBlack));
        colorButtons.add(new Pair<>(0xffb6434d, patchCudRed));
        colorButtons.add(new Pair<>(0xff2c9b63, patchCudGreen));
        colorButtons.add(new Pair<>(0xff1f54a3, patchCudBlue));
        colorButtons.add(new Pair<>(0xfffdc031, patchCudYellow));
        colorButtons.add(new Pair<>(0xffa53a7b, patchCudMagenta));
        colorButtons.add(new Pair<>(0xff387a7c, patchCudCyan));
        colorButtons.add(new Pair<>(0xff777777, patchGray));
        colorButtons.add(new Pair<>(0xffff0000, patchRed));
        colorButtons.add(new Pair<>(0xff00ff00, patchGreen));
        colorButtons.add(new Pair<>(0xff0000ff, patchBlue));
        colorButtons.add(new Pair<>(0xffffff00, patchYellow));
        colorButtons.add(new Pair<>(0xffff00ff, patchMagenta));
        colorButtons.add(new Pair<>(0xff00ffff, patchCyan));
        colorButtons.add(new Pair<>(0x3f000000, patchMarkerBlack));
        colorButtons.add(new Pair<>(0x5fff0000, patchMarkerRed));
        colorButtons.add(new Pair<>(0x5f00ff00, patchMarkerGreen));
        colorButtons.add(new Pair<>(0x5f0000ff, patchMarkerBlue));
        colorButtons.add(new Pair<>(0x7fffff00, patchMarkerYellow));
        colorButtons.add(new Pair<>(0x5fff00ff, patchMarkerMagenta));
        colorButtons.add(new Pair<>(0x5f00ffff, patchMarkerCyan));

        // Marks the patch whose colour equals the edited pen's current colour. If the pen holds a
        // colour not in this list, no patch is marked.
        highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
        setupPatch(dialog, patchBlack, 0xff000000, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudRed, 0xffb6434d, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudGreen, 0xff2c9b63, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudBlue, 0xff1f54a3, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudYellow, 0xfffdc031, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudMagenta, 0xffa53a7b, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCudCyan, 0xff387a7c, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchGray, 0xff777777, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchRed, 0xffff0000, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchGreen, 0xff00ff00, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchBlue, 0xff0000ff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchYellow, 0xffffff00, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMagenta, 0xffff00ff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchCyan, 0xff00ffff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerBlack, 0x3f000000, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerRed, 0x5fff0000, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerGreen, 0x5f00ff00, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerBlue, 0x5f0000ff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerYellow, 0x7fffff00, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerMagenta, 0x5fff00ff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);
        setupPatch(dialog, patchMarkerCyan, 0x5f00ffff, targetBrush, brushColors, brushWidths, textImageView, textImage, photoImageView, photoImage, colorButtons);

        final ImageButton widthButton1 = (ImageButton)dialog.findViewById(R.id.width_1);
        final ImageButton widthButton2 = (ImageButton)dialog.findViewById(R.id.width_2);
        final ImageButton widthButton3 = (ImageButton)dialog.findViewById(R.id.width_3);
        final ImageButton widthButton4 = (ImageButton)dialog.findViewById(R.id.width_4);

        // width, border
        List<Pair<Float, ImageView>> brushWidthButtons = new LinkedList<>();
        brushWidthButtons.add(new Pair<>(0.5f, (ImageView)dialog.findViewById(R.id.width_1_border)));
        brushWidthButtons.add(new Pair<>(2f, (ImageView)dialog.findViewById(R.id.width_2_border)));
        brushWidthButtons.add(new Pair<>(6f, (ImageView)dialog.findViewById(R.id.width_3_border)));
        brushWidthButtons.add(new Pair<>(12f, (ImageView)dialog.findViewById(R.id.width_4_border)));
        highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
        final SeekBar widthBar = (SeekBar)dialog.findViewById(R.id.width_seekbar);
        // Progress is width × 10, truncated by the int cast. For example, 2.0 gives 20, and 0.25
        // would give 2 and read back as 0.2. The seekbar listener is not attached yet, so this
        // call does not write back into brushWidths.
        widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);

        widthButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setProgress fires onProgressChanged when the value changes. That writes progress
                // / 10 and unhighlights the presets. The exact put and highlightBrushWidth must
                // therefore come after it, or the preset would be left unhighlighted.
                widthBar.setProgress(5, true);
                brushWidths.put(targetBrush[0], 0.5f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        0.5f, (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
        });
        widthButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthBar.setProgress(20, true);
                brushWidths.put(targetBrush[0], 2.0f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        2f, (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
        });
        widthButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthBar.setProgress(60, true);
                brushWidths.put(targetBrush[0], 6f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        6f, (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
        });
        widthButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthBar.setProgress(120, true);
                brushWidths.put(targetBrush[0], 12f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        12f, (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
        });

        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Runs for user drags and for the programmatic setProgress calls in the button
                // listeners. Progress 37 becomes width 3.7. The seekbar steps by 0.1, so widths
                // finer than that cannot be set here.
                brushWidths.put(targetBrush[0], progress / 10f);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
                // Dragging makes the width free-form, so the preset highlight is cleared here. A
                // preset button re-highlights after its own setProgress.
                unhighlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                // Redraws the edited pen's dialog button with the live colour and width. The
                // members stay unchanged until OK.
                updatePenSelectFab(dialog, targetBrush[0], brushColors.get(targetBrush[0]),
                        brushWidths.get(targetBrush[0]), (brushColors.get(targetBrush[0]) & 0xff000000) != 0xff000000);
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {}
        });

        final ImageButton thinBlackButton = (ImageButton)dialog.findViewById(R.id.pen_thin_black);
        final ImageButton thickBlackButton = (ImageButton)dialog.findViewById(R.id.pen_thick_black);
        final ImageButton thinRedButton = (ImageButton)dialog.findViewById(R.id.pen_thin_red);
        final ImageButton thickRedButton = (ImageButton)dialog.findViewById(R.id.pen_thick_red);
        final ImageButton yellowButton = (ImageButton)dialog.findViewById(R.id.pen_yellow);
        final ImageButton magentaButton = (ImageButton)dialog.findViewById(R.id.pen_magenta);

        // Drawn from the committed members. When the dialog opens they still equal the copies, so
        // the buttons show the pens as they are before any edit.
        thinBlackButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_THIN_BLACK),
                mBrushWidths.get(Brush.BRUSH_THIN_BLACK), (mBrushColors.get(Brush.BRUSH_THIN_BLACK) & 0xff000000) != 0xff000000));
        thickBlackButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_THICK_BLACK),
                mBrushWidths.get(Brush.BRUSH_THICK_BLACK), (mBrushColors.get(Brush.BRUSH_THICK_BLACK) & 0xff000000) != 0xff000000));
        thinRedButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_THIN_RED),
                mBrushWidths.get(Brush.BRUSH_THIN_RED), (mBrushColors.get(Brush.BRUSH_THIN_RED) & 0xff000000) != 0xff000000));
        thickRedButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_THICK_RED),
                mBrushWidths.get(Brush.BRUSH_THICK_RED), (mBrushColors.get(Brush.BRUSH_THICK_RED) & 0xff000000) != 0xff000000));
        yellowButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_MARKER_YELLOW),
                mBrushWidths.get(Brush.BRUSH_MARKER_YELLOW), (mBrushColors.get(Brush.BRUSH_MARKER_YELLOW) & 0xff000000) != 0xff000000));
        magentaButton.setImageBitmap(createPenSelectDialogFabBitmap(mBrushColors.get(Brush.BRUSH_MARKER_MAGENTA),
                mBrushWidths.get(Brush.BRUSH_MARKER_MAGENTA), (mBrushColors.get(Brush.BRUSH_MARKER_MAGENTA) & 0xff000000) != 0xff000000));

        // A colour filter of 0 clears the tint, marking the pen being edited. The other pens get
        // the 0x7f000000 half-black dim only once a pen button is tapped.
        switch (targetBrush[0]) {
            case BRUSH_THIN_BLACK:
                thinBlackButton.setColorFilter(0);
                break;
            case BRUSH_THICK_BLACK:
                thickBlackButton.setColorFilter(0);
                break;
            case BRUSH_THIN_RED:
                thinRedButton.setColorFilter(0);
                break;
            case BRUSH_THICK_RED:
                thickRedButton.setColorFilter(0);
                break;
            case BRUSH_MARKER_YELLOW:
                yellowButton.setColorFilter(0);
                break;
            case BRUSH_MARKER_MAGENTA:
                magentaButton.setColorFilter(0);
                break;
        }

        final View.OnClickListener thinBlackListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // targetBrush must change before setProgress below. The seekbar listener writes
                // progress / 10 into whichever pen targetBrush names. If the order were swapped,
                // the old pen would get the new pen's width.
                targetBrush[0] = Brush.BRUSH_THIN_BLACK;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                // Exactly one pen button is untinted and the other five are dimmed. The same
                // pattern repeats in each pen listener, so a new pen needs a line in all of them.
                thinBlackButton.setColorFilter(0);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0x7f000000);
                // If the new pen's width × 10 equals the current progress, no change event fires.
                // The width is then left exactly as stored.
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        thinBlackButton.setOnClickListener(thinBlackListener);
        final View.OnClickListener thickBlackListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_THICK_BLACK;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0x7f000000);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        thickBlackButton.setOnClickListener(thickBlackListener);
        final View.OnClickListener thinRedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_THIN_RED;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0x7f000000);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        thinRedButton.setOnClickListener(thinRedListener);
        final View.OnClickListener thickRedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_THICK_RED;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0x7f000000);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        thickRedButton.setOnClickListener(thickRedListener);
        final View.OnClickListener yellowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_MARKER_YELLOW;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0);
                magentaButton.setColorFilter(0x7f000000);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        yellowButton.setOnClickListener(yellowListener);
        final View.OnClickListener magentaListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetBrush[0] = Brush.BRUSH_MARKER_MAGENTA;
                highlightPatch(brushColors.get(targetBrush[0]), colorButtons);
                highlightBrushWidth(brushWidths.get(targetBrush[0]), brushWidthButtons);
                thinBlackButton.setColorFilter(0x7f000000);
                thickBlackButton.setColorFilter(0x7f000000);
                thinRedButton.setColorFilter(0x7f000000);
                thickRedButton.setColorFilter(0x7f000000);
                yellowButton.setColorFilter(0x7f000000);
                magentaButton.setColorFilter(0);
                widthBar.setProgress((int)(brushWidths.get(targetBrush[0]) * 10), true);
                setSampleImage(textImageView, textImage, photoImageView, photoImage,
                        brushColors.get(targetBrush[0]), brushWidths.get(targetBrush[0]));
            }
        };
        magentaButton.setOnClickListener(magentaListener);
    }
}
