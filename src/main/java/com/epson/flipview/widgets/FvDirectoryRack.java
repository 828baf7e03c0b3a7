/*
 * Draws a folder-shaped rack that holds a directory-name label and a book, using OpenGL ES 1.x
 * triangle strips: a body with a raised tab behind the label, and a darker film strip over its
 * lower part. The constructor makes the book, label, body and film children of this widget.
 * onGeometryChanged lays out the label first, then sizes the book and rebuilds the vertex and
 * color buffers, because all of these read the label's size and this widget's height.
 * setFolderColor and setFillType rebuild only the color buffers. The inner Body and Film widgets
 * read the outer buffer fields at draw time.
 */
package com.epson.flipview.widgets;

import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.fvbook.FvBook;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class FvDirectoryRack extends FvWidget {
    /**
     * Chooses how both color builders set alpha: varying per vertex (gradation) or one value
     * across each strip (solid).
     */
    public enum FillType {
        FILL_TYPE_SOLID,
        FILL_TYPE_GRADATION,
    }

    private static final float DIRNAME_HEIGHT_DP = 20;
    private static final float DIRNAME_WIDTH_DP = 150;

    /**
     * Starting label size; adjustWidth in onGeometryChanged may change the width afterwards.
     */
    private static final FvDpSize DIRNAME_DP_SIZE = new FvDpSize(DIRNAME_WIDTH_DP, DIRNAME_HEIGHT_DP);

    /**
     * X position in FC units where the label sits; it is also where the tab's top edge begins in
     * the body vertices.
     */
    private static final float DIRNAME_X_FC = 0.16F;
    /**
     * X of the body's left edge; it also caps how far the film's top edge is shifted left.
     */
    private static final float FOLDER_LEFT_SPACE = 0.1F;

    private static final float DIRNAME_TEXT_MARGIN = 4;

    private static final float BOOK_HORIZONTAL_PADDING = 0.03F; // In the ratio relative to
                                                                // my width.
    private static final float BOOK_VERTICAL_HEIGHT_FACTOR = 0.85F;

    private String mDirectoryName = "";
    private FvTextLabel mDirnameLabel = new FvTextLabel();
    private FvBook mBook = null;
    /**
     * Packed ARGB with alpha in the top byte, as unpacked by the color builders.
     */
    private int mFolderColor = 0xFFFFFF7F;
    private int mTextColor = 0xFF000000;
    private FillType mFillType = FillType.FILL_TYPE_GRADATION;
    /**
     * Starts at 0x0, so the first non-zero size always runs the full layout.
     */
    private FvDpSize mPreviousDpSize = new FvDpSize(0, 0);
    private Body mBody = new Body();
    private Film mFilm = new Film();
    /**
     * These buffers are replaced, not edited, and Body/Film read whichever buffer is current when
     * they draw.
     */
    private FloatBuffer mBodyVertices;
    private FloatBuffer mFilmVertices;
    private FloatBuffer mBodyColorPointer;
    private FloatBuffer mFilmColorPointer;

    public FvDirectoryRack(String directoryName, FvBook book) {
        // Built with a folder height of 1 so the buffers are non-null before the first geometry
        // change; they are rebuilt there with the real height.
        mBodyVertices = createBodyVertices(1);
        mFilmVertices = createFilmVertices(1);
        mBodyColorPointer = createBodyColorPointer();
        mFilmColorPointer = createFilmColorPointer();
        mDirectoryName = directoryName;
        mBody.setParent(this);
        mBook = book;
        // A null book throws NullPointerException here.
        book.setParent(this);
        mDirnameLabel.setText(directoryName);
        mDirnameLabel.setParent(this);
        mFilm.setParent(this);
    }

    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();
        // Only a change in dp size rebuilds the layout; changes of position alone return early.
        if (getDpSize().equals(mPreviousDpSize)) {
            return;
        }
        mPreviousDpSize = getDpSize();

        FvDpPoint dirnameDpPos = FvCoordinateUtils.dpPointOf(this, new FvFcPoint(DIRNAME_X_FC, 0));
        // The label width is clamped to between a quarter and three quarters of the rack width,
        // e.g. 100 to 300 dp for a 400 dp rack.
        float dirnameMinDpWidth = widthIn(FvWidget.Unit.UNIT_DP) * 1 / 4.0F;
        float dirnameMaxDpWidth = widthIn(FvWidget.Unit.UNIT_DP) * 3 / 4.0F;
        mDirnameLabel.setGeometry(dirnameDpPos, DIRNAME_DP_SIZE, FvWidget.Anchor.TOP_LEFT);
        mDirnameLabel.setTextColor(mTextColor);
        mDirnameLabel.setTextSize(16);
        mDirnameLabel.setMargin(DIRNAME_TEXT_MARGIN, 0);
        mDirnameLabel.setSingleLine(true);
        mDirnameLabel.adjustWidth(dirnameMaxDpWidth);
        // adjustWidth may leave the label narrower than the minimum, so it is widened back to it.
        if (mDirnameLabel.widthIn(FvWidget.Unit.UNIT_DP) < dirnameMinDpWidth) {
            mDirnameLabel.setSize(new FvDpSize(dirnameMinDpWidth, mDirnameLabel.heightIn(FvWidget.Unit.UNIT_DP)));
        }

        // The book starts right of the folder's left space plus padding and keeps the padding on the right.
        float bookWidth = 0.84F;
        // The book takes 85% of the height below the label, and bookMargin is half of the
        // remaining 15%. With a height of 0.5 FC and a 0.1 label: space 0.4, book 0.34, margin
        // 0.03.
        float bookHeight = BOOK_VERTICAL_HEIGHT_FACTOR
                * (myHeightIn(FvWidget.Unit.UNIT_FC) - mDirnameLabel.heightIn(FvWidget.Unit.UNIT_FC));
        float bookMargin = (1 - BOOK_VERTICAL_HEIGHT_FACTOR) * (myHeightIn(FvWidget.Unit.UNIT_FC) - mDirnameLabel.heightIn(FvWidget.Unit.UNIT_FC))/2;
        FvFcSize bookFcSize = new FvFcSize(bookWidth, bookHeight);
        // x 0.13 is FOLDER_LEFT_SPACE 0.1 plus 0.03 of padding. The right edge 0.13 + 0.84 = 0.97
        // leaves the same 0.03 of padding.
        mBook.setGeometry(new FvFcPoint(0.13F, bookMargin), bookFcSize, FvWidget.Anchor.BOTTOM_LEFT);

        float folderHeight = myHeightIn(FvWidget.Unit.UNIT_FC);
        FvFcSize bodyFcSize = new FvFcSize(1, myHeightIn(FvWidget.Unit.UNIT_FC));
        mBody.setGeometry(new FvFcPoint(0, 0), bodyFcSize, FvWidget.Anchor.CENTER);
        // Must run after the label is laid out, since the vertices use the label's final width and
        // height.
        mBodyVertices = createBodyVertices(folderHeight);
        mBodyColorPointer = createBodyColorPointer();
        mFilm.setGeometry(new FvFcPoint(0, 0), bodyFcSize, FvWidget.Anchor.CENTER);
        mFilmVertices = createFilmVertices(folderHeight);
        mFilmColorPointer = createFilmColorPointer();
    }

    public String getDirectoryName() {
        return mDirectoryName;
    }

    public void setFolderColor(int color) {
        mFolderColor = color;
        mFilmColorPointer = createFilmColorPointer();
        mBodyColorPointer = createBodyColorPointer();
        requestRender();
    }

    public void setFillType(FillType fillType) {
        mFillType = fillType;
        mFilmColorPointer = createFilmColorPointer();
        mBodyColorPointer = createBodyColorPointer();
        requestRender();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        mDirnameLabel.setTextColor(color);
        requestRender();
    }

    public FvBook getBook() {
        return mBook;
    }

    /**
     * Six top/bottom vertex pairs, each bottom at y=0, make one strip of vertical slices. The top
     * edge runs from the left edge up a slope of half the label height to the tab, across the
     * label width, and down to x=1. For a label 0.1 high and 0.3 wide: 0.11, 0.16, 0.46 and 0.51.
     */
    private FloatBuffer createBodyVertices(float folderHeight) {
        float dirnameHeight = mDirnameLabel.heightIn(FvWidget.Unit.UNIT_FC);
        float dirnameWidth = mDirnameLabel.widthIn(FvWidget.Unit.UNIT_FC);
        float slant = 0.5F * dirnameHeight;

        float vertices[] = {
            FOLDER_LEFT_SPACE, (folderHeight - dirnameHeight), 0, FOLDER_LEFT_SPACE, 0, 0,
            DIRNAME_X_FC - slant, (folderHeight - dirnameHeight), 0, DIRNAME_X_FC - slant, 0, 0,
            DIRNAME_X_FC, folderHeight, 0, DIRNAME_X_FC, 0, 0,
            DIRNAME_X_FC + dirnameWidth, folderHeight, 0, DIRNAME_X_FC + dirnameWidth, 0, 0,
            DIRNAME_X_FC + dirnameWidth + slant, (folderHeight - dirnameHeight), 0, DIRNAME_X_FC + dirnameWidth + slant, 0, 0,
            1.00F, (folderHeight - dirnameHeight), 0, 1.00F, 0, 0,
        };

        // Float.SIZE is in bits, so this gives 4 bytes per float (36 floats take 144 bytes). A
        // direct buffer in native order is what glVertexPointer reads.
        ByteBuffer fb = ByteBuffer.allocateDirect((vertices.length * Float.SIZE)/8);
        fb.order(ByteOrder.nativeOrder());
        FloatBuffer faceVertices = fb.asFloatBuffer();
        faceVertices.put(vertices);
        // Rewinds to 0 so GL reads from the first vertex rather than from the end of the data just
        // written.
        faceVertices.position(0);
        return faceVertices;
    }

    /**
     * Two top/bottom pairs make a single quad. Its top edge is shifted left by room, which is the
     * smaller of the space under the label and FOLDER_LEFT_SPACE, so the quad is sheared.
     */
    private FloatBuffer createFilmVertices(float folderHeight) {
        float dirnameHeight = mDirnameLabel.heightIn(FvWidget.Unit.UNIT_FC);
        float emptySpaceHeight = myHeightIn(FvWidget.Unit.UNIT_FC) - dirnameHeight;
        float room = 0;
        if (emptySpaceHeight < FOLDER_LEFT_SPACE) {
            room = emptySpaceHeight;
        }
        else {
            room = FOLDER_LEFT_SPACE;
        }

        // Scales the film's top edge down with the free height and stays below FOLDER_LEFT_SPACE.
        // For a free height of 0.4: 0.4/0.5*0.1 = 0.08, so with a height of 0.5 the top sits at
        // 0.32.
        float filmDirnameHeight = emptySpaceHeight / (emptySpaceHeight + FOLDER_LEFT_SPACE) * FOLDER_LEFT_SPACE;

        float vertices[] = {
            FOLDER_LEFT_SPACE - room, (folderHeight - dirnameHeight - filmDirnameHeight), 0, FOLDER_LEFT_SPACE, 0, 0,
            (1.00F - room), (folderHeight - dirnameHeight - filmDirnameHeight), 0, 1.00F, 0, 0,
        };

        ByteBuffer fb = ByteBuffer.allocateDirect((vertices.length * Float.SIZE)/8);
        fb.order(ByteOrder.nativeOrder());
        FloatBuffer faceVertices = fb.asFloatBuffer();
        faceVertices.put(vertices);
        faceVertices.position(0);
        return faceVertices;
    }

    /**
     * Builds 12 RGBA entries, one per body vertex in the same order. With gradation, the bottoms
     * get half alpha, the tab tops full alpha and the other tops topAlpha.
     */
    private FloatBuffer createBodyColorPointer() {
        int red;
        int green;
        int blue;
        float alpha;
        float lightAlpha;
        float topAlpha;
        float dirnameHeight = mDirnameLabel.heightIn(FvWidget.Unit.UNIT_FC);
        float emptySpaceHeigh = myHeightIn(FvWidget.Unit.UNIT_FC) - dirnameHeight;
        // Ranges from 0.5 to 1 as the free height grows relative to the full height. For 0.4 of
        // 0.5: 0.8*0.5+0.5 = 0.9.
        float topFacetAlphaFactor = emptySpaceHeigh / (myHeightIn(FvWidget.Unit.UNIT_FC)) * 0.5F + 0.5F;
             
        // The mask keeps one byte after the shift, so the sign extension of >> on colors with a
        // high alpha byte has no effect.
        alpha             = ((mFolderColor >> 24) & 0xFF) / 255F;
        red               = ((mFolderColor >> 16) & 0xFF);
        green             = ((mFolderColor >>  8) & 0xFF);
        blue              = ((mFolderColor >>  0) & 0xFF);

        lightAlpha  = alpha * 0.5F;
        topAlpha    = alpha * topFacetAlphaFactor;

        float colors[];
        if (mFillType == FillType.FILL_TYPE_GRADATION) {
            colors = new float[] {
                red / 255F, green / 255F, blue / 255F, topAlpha,
                red / 255F, green / 255F, blue / 255F, lightAlpha,
                red / 255F, green / 255F, blue / 255F, topAlpha,
                red / 255F, green / 255F, blue / 255F, lightAlpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, lightAlpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, lightAlpha,
                red / 255F, green / 255F, blue / 255F, topAlpha,
                red / 255F, green / 255F, blue / 255F, lightAlpha,
                red / 255F, green / 255F, blue / 255F, topAlpha,
                red / 255F, green / 255F, blue / 255F, lightAlpha,
            };
        } else {
            colors = new float[] {
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
                red / 255F, green / 255F, blue / 255F, alpha,
            };
        }

        // 4 bytes per float; 48 floats take 192 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(colors.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatColors = byteBuffer.asFloatBuffer();
        floatColors.put(colors);
        floatColors.position(0);
        return floatColors;
    }

    /**
     * Film color is the folder color darkened to 70%. Gradation uses alpha*0.2 for the top
     * vertices and alpha*0.7 for the bottom ones; solid uses alpha*0.45 for all four.
     */
    private FloatBuffer createFilmColorPointer() {
        int red;
        int green;
        int blue;
        float alpha;

        alpha             = ((mFolderColor >> 24) & 0xFF) / 255F;
        red               = ((mFolderColor >> 16) & 0xFF);
        green             = ((mFolderColor >>  8) & 0xFF);
        blue              = ((mFolderColor >>  0) & 0xFF);

        float colors[];
        if (mFillType == FillType.FILL_TYPE_GRADATION) {
            colors = new float[] {
                red / 255F * 0.7F, green / 255F * 0.7F, blue / 255F * 0.7F, alpha * 0.2F,
                red / 255F * 0.7F, green / 255F * 0.7F, blue / 255F * 0.7F, alpha * 0.7F,
                red / 255F * 0.7F, green / 255F * 0.7F, blue / 255F * 0.7F, alpha * 0.2F,
                red / 255F * 0.7F, green / 255F * 0.7F, blue / 255F * 0.7F, alpha * 0.7F,
            };
        } else {
            colors = new float[] {
                red / 255F * 0.7F, green / 255F * 0.7F, blue / 255F * 0.7F, alpha * 0.45F,
                red / 255F * 0.7F, green / 255F * 0.7F, blue / 255F * 0.7F, alpha * 0.45F,
                red / 255F * 0.7F, green / 255F * 0.7F, blue / 255F * 0.7F, alpha * 0.45F,
                red / 255F * 0.7F, green / 255F * 0.7F, blue / 255F * 0.7F, alpha * 0.45F,
            };
        }

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(colors.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatColors = byteBuffer.asFloatBuffer();
        floatColors.put(colors);
        floatColors.position(0);
        return floatColors;
    }

    /**
     * Texturing is turned off so the color array alone fills the strip, and turned back on
     * afterwards. The 12 vertices drawn must match the six pairs from createBodyVertices.
     */
    private class Body extends FvWidget {
        @Override
        public void onDraw(GL10 gl) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mBodyVertices);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, mBodyColorPointer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 12);
            gl.glEnable(GL10.GL_TEXTURE_2D);

            // The color array is disabled again so later widgets don't read these colors.
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
    }

    /**
     * Draws the 4-vertex quad from createFilmVertices in the same way as Body, with the same
     * texture and color-array state restored afterwards.
     */
    private class Film extends FvWidget {
        @Override
        public void onDraw(GL10 gl) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFilmVertices);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, mFilmColorPointer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            gl.glEnable(GL10.GL_TEXTURE_2D);

            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
    }
}
