package com.epson.flipview.widgets.fvbook;

import android.graphics.PointF;
import android.util.Pair;

import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a page object.
 * <p>
 * A page object represents one texture that can be display on the screen.
 * By default, a page's height is equal its width.
 */
public class FvPage {
    private float mRotation = 70;
    private float mWidth = 0;
    private float mWidthOnScreen = 0;
    private float mDiagonal = 1;
    private float mPositionX = 0;
    private float mDistributionValueForPosition = 0;
    private float mDistributionValueForRotation = 0;
    private FvFcPoint mFloatingPageMovementPosition = null;
    private Float mFloatingPageRotation = null;
    private float mDepressionCompensation = 0;

    private FvAbstractImageSource mImageSource = null;
    private Object mAssociatedObject = null;

    private List<EmblemParameter> mEmblemParameterList = new ArrayList<>();

    /**
     * The page baseline.
     */
    private float mBaseline = 0;

    /**
     * The page scaling factor.
     */
    private float mScaleFactor = 1;

    private float mContentRotation = 0;

    /**
     * Should page rendering be skipped or not.
     */
    private boolean mSkipDrawing = false;

    private boolean mSkipDrawingBorder = false;

    /**
     * Is page selected or not.
     */
    private boolean mIsSelected = false;

    /**
     * Should page have a border or not.
     */
    private boolean mShowBorder = false;

    /**
     * Border color in RGBA floating point format.
     */
    private float mBorderColorR = 1;
    private float mBorderColorG = 1;
    private float mBorderColorB = 1;
    private float mBorderColorA = 1;

    /**
     * The DP width of the border.
     */
    private float mBorderWidth = 1;

    public enum BorderType {
        PAGE_BORDER_RECTANGLE,
        PAGE_BORDER_ROUND,
        PAGE_BORDER_OCTAGON
    }
    /**
     * The type of the border.
     */
    private BorderType mBorderType = BorderType.PAGE_BORDER_ROUND;

    /**
     * The round border emits 20 vertices per corner plus 2 closing ones, 4 * 20 + 2 = 82.
     */
    static final int CORNER_VERTICES_COUNT = 20;
    static final int CORNER_DIVISION_COUNT = 9;
    static final int TOTAL_VERTICES_COUNT =  CORNER_VERTICES_COUNT * 4 + 2;;

    public FvPage() {
    }

    public FvPage(FvAbstractImageSource source) {
        mImageSource = source;
    }

    public FvPage(FvAbstractImageSource source, Object associatedObject) {
        mImageSource = source;
        mAssociatedObject = associatedObject;
    }

    /**
     * Set object associated with current page.
     * @param associatedObject any class instance.
     */
    public void setAssociatedObject(Object associatedObject) {
        mAssociatedObject = associatedObject;
    }

    /**
     * Get object associated with current page.
     */
    public Object getAssociatedObject() {
        return mAssociatedObject;
    }

    /**
     * Set the rotation angle for the page.
     */
    void setRotation(float rotation) {
        mRotation = rotation;
    }

    /**
     * Get the rotation angle of page content.
     */
    public float getContentRotation() {
        return mContentRotation;
    }
    /**
     * Set the rotation angle of page content.
     */
    public void setContentRotation(float angle) {
        mContentRotation = angle;
        if(mContentRotation < 0) {
            // Normalizes into [0, 360). For -30 this adds 1 * 360 and gives 330. For -360 it adds
            // 720 and gives 360, which the next check brings back to 0.
            mContentRotation += ((-(int)mContentRotation / 360) + 1) * 360;
        }
        // For 725 this subtracts 2 * 360 and leaves 5. The cast truncates, so the fractional part
        // is kept.
        if(mContentRotation >= 360) {
            mContentRotation -= (int)mContentRotation / 360  * 360;
        }
    }

    /**
     * Get the rotation angle for the page.
     */
    public float getRotation() {
        return mRotation;
    }


    /**
     * Set the width of the page.
     */
    void setWidth(float width) {
        // A negative width is ignored and the previous width kept. Zero is accepted.
        if(width < 0) {
            return;
        }
        mWidth = width;
    }

    /**
     * Get the width of the page.
     */
    public float getWidth() {
        // The scale factor applies here. Height and all border vertices built from getWidth
        // therefore scale too.
        return mWidth * mScaleFactor;
    }

    /**
     * Get the height of the page.
     */
    public float getHeight() {
        // Without an image source the aspect ratio is 1, so the page is square.
        return getWidth() * getAspectRatio();
    }

    /**
     * Set the width of the page on screen.
     */
    void setWidthOnScreen(float width) {
        if(width < 0) {
            return;
        }
        mWidthOnScreen = width;
    }

    /**
     * Get the width of the page on screen.
     */
    public float getWidthOnScreen() {
        return mWidthOnScreen;
    }

    /**
     * Set the X position of the page on screen coordinates.
     */
    void setPositionX(float positionX) {
        mPositionX = positionX;
    }

    /**
     * Get the X position of the page.
     */
    public float getPositionX() {
        return mPositionX;
    }

    /**
     * Set the weight value for the page position.
     */
    void setDistributionValueForPosition(float distributionValueForPosition) {
        mDistributionValueForPosition = distributionValueForPosition;
    }

    /**
     * Set the weight value for the page rotation.
     */
    void setDistributionValueForRotation(float distributionValueForRotation) {
        mDistributionValueForRotation = distributionValueForRotation;
    }

    /**
     * Get the weight value of the page position.
     */
    public float getDistributionValueForPosition() {
        return mDistributionValueForPosition;
    }

    /**
     * Get the weight value of the page rotation.
     */
    public float getDistributionValueForRotation() {
        return mDistributionValueForRotation;
    }

    /**
     * This method answer whether the page move or rotate dynamically.
     */
    public boolean isDynamic() {
        // Only the position weight decides this. The rotation weight is not consulted.
        return mDistributionValueForPosition > 0;
    }

    /**
     * Get the aspect ratio of the page.
     */
    public float getAspectRatio() {
        if(mImageSource == null) {
            return 1;
        }
        return mImageSource.getAspectRatio();
    }

    /**
     * Enable transparency.
     */
    public void setTransparent(boolean bEnableTransparent) {
        // Does nothing without an image source. The page keeps no flag of its own, so replacing
        // the source changes what isTransparent reports.
        if(mImageSource == null) {
            return;
        }
        mImageSource.enableTransparent(bEnableTransparent);
    }

    /**
     * Is it transparent.
     */
    public boolean isTransparent() {
        if(mImageSource == null) {
            return false;
        }
        return mImageSource.transparencyEnabled();
    }
    public void setImageSource(FvAbstractImageSource src) {
        mImageSource = src;
    }

    public FvAbstractImageSource getTextureSource() {
        return mImageSource;
    }

    /**
     * Set the page baseline.
     */
    public void setBaseline(float baseline) {
        mBaseline = baseline;
    }

    /**
     * Get the page baseline.
     */
    public float getBaseline() {
        return mBaseline;
    }

    /**
     * Add a image source to the page emblem.
     */
    public void addEmblem(FvAbstractImageSource imageSource) {
        // Appends with the default position (0, 0) and size 0.4.
        mEmblemParameterList.add(new EmblemParameter());
        int index = mEmblemParameterList.size()-1;
        mEmblemParameterList.get(index).mEmblemImageSource = imageSource;
    }

    /**
     * Add a image source to the page emblem.
     */
    public void addEmblem(int emblemIndex, FvAbstractImageSource imageSource) {
        // An index equal to the size appends. Any other out-of-range index is silently ignored.
        if(emblemIndex < 0 || emblemIndex > mEmblemParameterList.size()) {
            return;
        }
        EmblemParameter emblemParameter = new EmblemParameter();
        emblemParameter.mEmblemImageSource = imageSource;
        mEmblemParameterList.add(emblemIndex, emblemParameter);
    }

    /**
     * Add a image source to the page emblem.
     * @param imageSource The image source.
     * @param emblemPosition The emblem position.
     * @param emblemSize The emblem size.
     */
    public void addEmblem(FvAbstractImageSource imageSource, PointF emblemPosition, float emblemSize) {
        EmblemParameter emblemParameter = new EmblemParameter();
        emblemParameter.mEmblemImageSource = imageSource;
        // The caller's PointF is stored as is, so setEmblemPosition later writes into that same
        // object.
        emblemParameter.mEmblemPosition = emblemPosition;
        emblemParameter.mEmblemSize = emblemSize;
        mEmblemParameterList.add(emblemParameter);
    }

    /**
     * Add a image source to the page emblem.
     * @param emblemIndex The index of the emblem.
     * @param imageSource The image source.
     * @param emblemPosition The emblem position.
     * @param emblemSize The emblem size.
     */
    public void addEmblem(int emblemIndex, FvAbstractImageSource imageSource, PointF emblemPosition, float emblemSize) {
        if(emblemIndex < 0 || emblemIndex > mEmblemParameterList.size()) {
            return;
        }
        EmblemParameter emblemParameter = new EmblemParameter();
        emblemParameter.mEmblemImageSource = imageSource;
        emblemParameter.mEmblemPosition = emblemPosition;
        emblemParameter.mEmblemSize = emblemSize;
        mEmblemParameterList.add(emblemIndex, emblemParameter);
    }

    /**
     * Set a image source to a page emblem.
     */
    public void setEmblem(int emblemIndex, FvAbstractImageSource imageSource) {
        // An index at or past the end is ignored.
        if(emblemIndex < mEmblemParameterList.size()) {
            mEmblemParameterList.get(emblemIndex).mEmblemImageSource = imageSource;
        }
    }

    /**
     * Remove the image source from the page emblem.
     */
    public void removeEmblem(int emblemIndex) {
        if(emblemIndex >=0 && emblemIndex < mEmblemParameterList.size()) {
            mEmblemParameterList.remove(emblemIndex);
        }
    }

    /**
     * Remove all emblem from page.
     */
    public void removeAllEmblems() {
        mEmblemParameterList.clear();
    }


    /**
     * Retrieve the image source from the page emblem.
     */
    public FvAbstractImageSource getEmblemImageSource(int emblemIndex) {
        if(emblemIndex < mEmblemParameterList.size()) {
            return  mEmblemParameterList.get(emblemIndex).mEmblemImageSource;
        }
        return null;
    }

    /**
     * Retrieve the image source list from the page emblem.
     */
    public List<FvAbstractImageSource> getEmblemImageSources() {
        // A new list each call. Changing it does not change the emblems.
        List<FvAbstractImageSource> list = new ArrayList<>();
        for(int i = 0; i < mEmblemParameterList.size(); i++) {
            list.add(mEmblemParameterList.get(i).mEmblemImageSource);
        }
        return list;

    }
    /**
     * Set emblem position.
     */
    public void setEmblemPosition(int emblemIndex, PointF emblemPosition) {
        if(emblemIndex < mEmblemParameterList.size()) {
            // Copies x and y into the stored PointF instead of replacing it.
            mEmblemParameterList.get(emblemIndex).mEmblemPosition.x = emblemPosition.x;
            mEmblemParameterList.get(emblemIndex).mEmblemPosition.y = emblemPosition.y;
        }
    }

    /**
     * Get emblem position.
     */
    public PointF getEmblemPosition(int emblemIndex) {
        if(emblemIndex < mEmblemParameterList.size()) {
            // Returns the stored PointF itself, so writes to it move the emblem.
            return  mEmblemParameterList.get(emblemIndex).mEmblemPosition;
        }
        return null;
    }

    /**
     * Set Emblem size.
     */
    public void setEmblemSize(int emblemIndex, float emblemSize) {
        if(emblemIndex < mEmblemParameterList.size()) {
            mEmblemParameterList.get(emblemIndex).mEmblemSize = emblemSize;
        }
    }

    /**
     * Get Emblem size.
     */
    public float getEmblemSize(int emblemIndex) {
        if(emblemIndex < mEmblemParameterList.size()) {
            // Out-of-range indices give 0, not the 0.4 default.
            return  mEmblemParameterList.get(emblemIndex).mEmblemSize;
        }
        return 0;
    }

    public int getEmblemCount() {
        return mEmblemParameterList.size();
    }
    /**
     *  Retrieve the first index in the array of emblem of the specific image source.
     */
    public int getFirstEmblemImageIndex(FvAbstractImageSource source) {
        for(int i = 0; i < mEmblemParameterList.size(); i++) {
            // Matches with equals called on the stored source. Returns -1 when nothing matches or
            // the list is empty.
            if(mEmblemParameterList.get(i).mEmblemImageSource.equals(source)) {
                return i;
            }
        }
        return -1;
    }

    /**
     *  Retrieve the last index in the array of emblem of the specific image source.
     */
    public int getLastEmblemImageIndex(FvAbstractImageSource source) {
        for(int i = mEmblemParameterList.size() - 1; i >= 0 ; i--) {
            if(mEmblemParameterList.get(i).mEmblemImageSource.equals(source)) {
                return i;
            }
        }
        return -1;
    }
    /**
     *  Retrieve a list of index in the array of emblem of the specific image source.
     */
    public List<Integer> getEmblemImageIndices(FvAbstractImageSource source) {
        List<Integer> list = new ArrayList<>();
        for(int i = 0; i < mEmblemParameterList.size(); i++) {
            if(mEmblemParameterList.get(i).mEmblemImageSource.equals(source)) {
                list.add(i);
            }
        }
        return list;
    }


    /**
     * Set the scaling (zoom) factor of the page.
     */
    public void setScale(float scale) {
        mScaleFactor = scale;
    }

    /**
     * Get the scaling (zoom) factor of the page.
     */
    public float getScale() {
        return mScaleFactor;
    }

    /**
     * Set page select state.
     */
    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    /**
     * Answer whether page is selected.
     */
    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Set whether render should skip drawing page.
     */
    public void setSkipDrawing(boolean isSkipDrawing) {
        mSkipDrawing = isSkipDrawing;
    }
    /**
     * Answer whether page render should skip drawing.
     */
    public boolean getSkipDrawing() {
        return mSkipDrawing;
    }

    /**
     * Set whether render should skip drawing page's border.
     */
    public void setSkipDrawingBorder(boolean isSkipDrawing) {
        mSkipDrawingBorder = isSkipDrawing;
    }
    /**
     * Answer whether page render should skip drawing's border.
     */
    public boolean getSkipDrawingBorder() {
        return mSkipDrawingBorder;
    }



    /**
     * Set whether page should have a border or not.
     */
    public void showBorder(boolean showBorder) {
        mShowBorder = showBorder;
    }

    /**
     * Answer whether page has a border or not.
     */
    boolean borderIsShown() {
        return mShowBorder;
    }

    /**
     * Set page border RGBA color value.
     */
    public synchronized void setBorderColor(float red, float green, float blue, float alpha) {
        mBorderColorR = red;
        mBorderColorG = green;
        mBorderColorB = blue;
        mBorderColorA = alpha;
    }
    /**
     * Get page border RGBA color value.
     */
    synchronized float[] getBorderColor() {
        // Returns a fresh array holding one consistent color.
        return new float[] {mBorderColorR, mBorderColorG, mBorderColorB, mBorderColorA};
    }

    /**
     * Set page border width.
     */
    public synchronized void setBorderWidth(float width) {
        mBorderWidth = width;
    }
    /**
     * Get page border width.
     */
    synchronized float getBorderWidth() {
        return mBorderWidth;
    }

    /**
     * Get page border width in the widget's coordinate size.
     */
    synchronized float getBorderWidthFc(FvWidget widget) {
        // Only the width of the dp size is converted; the 0 height is not used.
        return FvCoordinateUtils.fcSizeOf(widget, new FvDpSize(mBorderWidth, 0)).width();
    }

    /**
     * Set page border type.
     */
    public synchronized void setBorderType(BorderType type) {
        mBorderType = type;
    }
    /**
     * Get page border type.
     */
    synchronized BorderType getBorderType() {
        return mBorderType;
    }

    private float[][] createPageBasisVectors(float[] matrix) {
        // w = 0 makes these directions, so any translation in the matrix does not affect the
        // basis.
        float[] basisX = FvGLUtils.Matrix4Operation.multiply(matrix, new float[] {1,0,0,0});
        float[] basisY = FvGLUtils.Matrix4Operation.multiply(matrix, new float[] {0,1,0,0});
        // basisZ is used as the page plane normal: border vectors are given a z that makes their
        // dot product with it zero.
        float[] basisZ = FvGLUtils.Vector4Operation.outerProduct(basisX, basisY);
        return new float[][] {basisX, basisY, basisZ};
    }

    private Pair<float[], float[]> createNormalizedBorderVectors(float[] pageBasisX, float[] pageBasisY, float[] pageBasisZ) {
        float[] borderX = new float[4];
        // borderX is basisX turned 90 degrees in screen x-y, so it offsets the top and bottom
        // edges. borderY below is basisY turned the other way, so it offsets the left and right
        // edges.
        borderX[0] = -pageBasisX[1];
        borderX[1] =  pageBasisX[0];
        // The z value makes borderX dot basisZ zero, so the vector stays in the page plane.
        // basisZ[2] must be nonzero, otherwise this yields Infinity or NaN.
        borderX[2] = -(-pageBasisX[1] *  pageBasisZ[0] +  pageBasisX[0] * pageBasisZ[1])/pageBasisZ[2];
        borderX[3] = 0;

        float[] borderY = new float[4];
        borderY[0] =  pageBasisY[1];
        borderY[1] = -pageBasisY[0];
        borderY[2] =-(pageBasisY[1] * pageBasisZ[0] + -pageBasisY[0] *  pageBasisZ[1])/pageBasisZ[2];
        borderY[3] = 0;


        // Only x and y go into the length, so the projected on-screen length becomes 1. z is
        // scaled along and is not part of the norm.
        float length = (float)Math.sqrt(borderX[0]*borderX[0] + borderX[1]*borderX[1]);
        float[] normalizedBorderX = FvGLUtils.Vector4Operation.scale(borderX, 1/length);
        length = (float)Math.sqrt(borderY[0]*borderY[0] + borderY[1]*borderY[1]);
        float[] normalizedBorderY = FvGLUtils.Vector4Operation.scale(borderY, 1/length);
        // Order is (borderY, borderX): callers read first as the Y-edge vector and second as the
        // X-edge vector.
        return new Pair<float[], float[]>(normalizedBorderY, normalizedBorderX);

    }
    /**
     * Applying the inverse here means that when the page matrix is later applied to corner +
     * offset, the offset comes back as the screen-space vector of length borderWidth. The border
     * width therefore does not change with page rotation.
     */
    private Pair<float[], float[]> createBorderWidthVectorsNegatePageRotation(float[] normalizedBorderY, float[] normalizedBorderX, float borderWidth, float[] matrix) {
        float[] borderY = FvGLUtils.Vector4Operation.scale(normalizedBorderY, borderWidth);
        float[] borderX = FvGLUtils.Vector4Operation.scale(normalizedBorderX, borderWidth);
        // Canceling out page plane rotation (border vector on page plane) - borderY, borderX
        float[] pageRotationInvertMatrix = FvGLUtils.Matrix4Operation.invert(matrix);
        borderY = FvGLUtils.Matrix4Operation.multiply(pageRotationInvertMatrix, borderY);
        borderX = FvGLUtils.Matrix4Operation.multiply(pageRotationInvertMatrix, borderX);
        return new Pair<float[], float[]>(borderY, borderX);
    }

    /**
     * Creates the vertices of a rectangle border.
     * Each outer border vertex is followed by its page corner; the first corner is repeated at the end.
     * @return 30 floats, 10 vertices.
     */
    float[] createRectangleBorderVertices(float borderWidth, float[] matrix) {
        float[][] basisVectors = createPageBasisVectors(matrix);
        float[] basisX = basisVectors[0];
        float[] basisY = basisVectors[1];
        float[] basisZ = basisVectors[2];

        Pair<float[], float[]> normalizedBorderVectors = createNormalizedBorderVectors(basisX, basisY, basisZ);
        float[] normalizedBorderY = normalizedBorderVectors.first;
        float[] normalizedBorderX = normalizedBorderVectors.second;

        Pair<float[], float[]> borderVectors = createBorderWidthVectorsNegatePageRotation(normalizedBorderY, normalizedBorderX, borderWidth, matrix);
        float[] borderY = borderVectors.first;
        float[] borderX = borderVectors.second;

        // The page is centered on the origin. Half sizes include the scale factor through getWidth
        // and getHeight.
        float h = getWidth()/2;
        float v = getHeight()/2;
        float[] vertices = new float[30];
        // x offsets come from borderY and y offsets from borderX. With an identity matrix the
        // outer top-right point is (h + borderWidth, v + borderWidth).
        vertices[0] = h + borderY[0];
        vertices[1] = v + borderX[1];
        vertices[2] = 0 + borderY[2];
        vertices[3] = h;
        vertices[4] = v;
        vertices[5] = 0;
        vertices[6] = -h - borderY[0];
        vertices[7] = v + borderX[1];
        vertices[8] = 0 - borderY[2];
        vertices[9] = -h;
        vertices[10] = v;
        vertices[11] = 0;
        vertices[12] = -h - borderY[0];
        vertices[13] = -v - borderX[1];
        vertices[14] = 0 - borderY[2];
        vertices[15] = -h;
        vertices[16] = -v;
        vertices[17] = 0;
        vertices[18] = h + borderY[0];
        vertices[19] = -v - borderX[1];
        vertices[20] = 0 + borderY[2];
        vertices[21] = h;
        vertices[22] = -v;
        vertices[23] = 0;
        // Repeats the first outer/corner pair to close the ring, giving 10 vertices.
        vertices[24] = h + borderY[0];
        vertices[25] = v + borderX[1];
        vertices[26] = 0 + borderY[2];
        vertices[27] = h;
        vertices[28] = v;
        vertices[29] = 0;

        return vertices;
    }
    /**
     * Creates the texture coordinates of a rectangle border from four texture points.
     * @return 20 floats, 10 texture coordinates.
     */
    float[] createRectangleBorderTextureCoordinate(float[] vertices) {
        final int V1 = 0, V2 = 1, V3 = 2, V4 = 3;
        // Only the first 8 floats are read, as four (x, y) points. The array must hold at least 8
        // values.
        float[] v1 = new float[] {vertices[V1*2+0], vertices[V1*2+1]};
        float[] v2 = new float[] {vertices[V2*2+0], vertices[V2*2+1]};
        float[] v3 = new float[] {vertices[V3*2+0], vertices[V3*2+1]};
        float[] v4 = new float[] {vertices[V4*2+0], vertices[V4*2+1]};
        float[] texCoordinates = new float[20];
        int current = 0;
        // Even entries alternate v1 and v2, and odd entries alternate v3 and v4. There is one
        // entry per vertex, in the order of createRectangleBorderVertices.
        texCoordinates[current++] = v1[0]; texCoordinates[current++] = v1[1];
        texCoordinates[current++] = v3[0]; texCoordinates[current++] = v3[1];
        texCoordinates[current++] = v2[0]; texCoordinates[current++] = v2[1];
        texCoordinates[current++] = v4[0]; texCoordinates[current++] = v4[1];
        texCoordinates[current++] = v1[0]; texCoordinates[current++] = v1[1];

        texCoordinates[current++] = v3[0]; texCoordinates[current++] = v3[1];
        texCoordinates[current++] = v2[0]; texCoordinates[current++] = v2[1];
        texCoordinates[current++] = v4[0]; texCoordinates[current++] = v4[1];
        texCoordinates[current++] = v1[0]; texCoordinates[current++] = v1[1];
        texCoordinates[current++] = v3[0]; texCoordinates[current++] = v3[1];
        return texCoordinates;
    }

    /**
     * Creates the vertices of an octagon border.
     * @return 48 floats, 16 vertices.
     */
    float[] createOctagonBorderVertices(float borderWidth, float[] matrix) {
        float[][] basisVectors = createPageBasisVectors(matrix);
        float[] basisX = basisVectors[0];
        float[] basisY = basisVectors[1];
        float[] basisZ = basisVectors[2];

        Pair<float[], float[]> normalizedBorderVectors = createNormalizedBorderVectors(basisX, basisY, basisZ);
        float[] normalizedBorderY = normalizedBorderVectors.first;
        float[] normalizedBorderX = normalizedBorderVectors.second;

        Pair<float[], float[]> borderVectors = createBorderWidthVectorsNegatePageRotation(normalizedBorderY, normalizedBorderX, borderWidth, matrix);
        float[] borderY = borderVectors.first;
        float[] borderX = borderVectors.second;

        float h = getWidth()/2;
        float v = getHeight()/2;
        float[] vertices = new float[48];
        // Each corner gets two outer points, one pushed along borderY and one along borderX. This
        // cuts the corner diagonally. With an identity matrix the top-right ones are (h + w, v)
        // and (h, v + w).
        vertices[0] = h + borderY[0];
        vertices[1] = v + borderY[1];
        vertices[2] = 0 + borderY[2];
        vertices[3] = h + borderX[0];
        vertices[4] = v + borderX[1];
        vertices[5] = 0 + borderX[2];
        vertices[6] = h;
        vertices[7] = v;
        vertices[8] = 0;
        vertices[9] = -h + borderX[0];
        vertices[10] = v + borderX[1];
        vertices[11] = 0 + borderX[2];
        vertices[12] = -h;
        vertices[13] = v;
        vertices[14] = 0;
        vertices[15] = -h - borderY[0];
        vertices[16] = v - borderY[1];
        vertices[17] = 0 - borderY[2];
        vertices[18] = -h;
        vertices[19] = -v;
        vertices[20] = 0;
        vertices[21] = -h - borderY[0];
        vertices[22] = -v - borderY[1];
        vertices[23] = 0 - borderY[2];
        vertices[24] = -h - borderX[0];
        vertices[25] = -v - borderX[1];
        vertices[26] = 0 - borderX[2];
        // Repeats the previous vertex. The texture coordinate list repeats its entry at the same
        // place, so both stay 16 long and aligned.
        vertices[27] = -h - borderX[0];
        vertices[28] = -v - borderX[1];
        vertices[29] = 0 - borderX[2];
        vertices[30] = -h;
        vertices[31] = -v;
        vertices[32] = 0;
        vertices[33] = h - borderX[0];
        vertices[34] = -v - borderX[1];
        vertices[35] = 0 - borderX[2];
        vertices[36] = h;
        vertices[37] = -v;
        vertices[38] = 0;
        vertices[39] = h + borderY[0];
        vertices[40] = -v + borderY[1];
        vertices[41] = 0 + borderY[2];
        vertices[42] = h;
        vertices[43] = v;
        vertices[44] = 0;
        // Repeats vertex 0 to close the ring.
        vertices[45] = h + borderY[0];
        vertices[46] = v + borderY[1];
        vertices[47] = 0 + borderY[2];
        return vertices;
    }
    /**
     * Creates the texture coordinates of an octagon border from four texture points.
     * @return 32 floats, 16 texture coordinates.
     */
    float[] createOctagonBorderTextureCoordinate(float[] vertices) {
        final int V0 = 0, V1 = 1, V2 = 2, V3 = 3;
        float[] v0 = new float[] {vertices[V0*2+0], vertices[V0*2+1]};
        float[] v1 = new float[] {vertices[V1*2+0], vertices[V1*2+1]};
        float[] v2 = new float[] {vertices[V2*2+0], vertices[V2*2+1]};
        float[] v3 = new float[] {vertices[V3*2+0], vertices[V3*2+1]};
        float[] texCoordinates = new float[2*16];
        int current = 0;
        // Outer points take v0 or v1 and page corners take v2 or v3. Entries 8 and 9 are both v1,
        // matching the repeated vertex.
        texCoordinates[current++] = v0[0]; texCoordinates[current++] = v0[1];
        texCoordinates[current++] = v1[0]; texCoordinates[current++] = v1[1];
        texCoordinates[current++] = v3[0]; texCoordinates[current++] = v3[1];
        texCoordinates[current++] = v0[0]; texCoordinates[current++] = v0[1];
        texCoordinates[current++] = v2[0]; texCoordinates[current++] = v2[1];
        texCoordinates[current++] = v1[0]; texCoordinates[current++] = v1[1];
        texCoordinates[current++] = v3[0]; texCoordinates[current++] = v3[1];
        texCoordinates[current++] = v0[0]; texCoordinates[current++] = v0[1];
        texCoordinates[current++] = v1[0]; texCoordinates[current++] = v1[1];
        texCoordinates[current++] = v1[0]; texCoordinates[current++] = v1[1];
        texCoordinates[current++] = v3[0]; texCoordinates[current++] = v3[1];
        texCoordinates[current++] = v0[0]; texCoordinates[current++] = v0[1];
        texCoordinates[current++] = v2[0]; texCoordinates[current++] = v2[1];
        texCoordinates[current++] = v1[0]; texCoordinates[current++] = v1[1];
        texCoordinates[current++] = v3[0]; texCoordinates[current++] = v3[1];
        texCoordinates[current++] = v0[0]; texCoordinates[current++] = v0[1];
        return texCoordinates;
    }

    private float[] getInnerPagePlaneVector(float x, float y, float[] pageBasisZ){
        // Solves z so that (x, y, z) dot basisZ is zero, which puts the direction on the rotated
        // page plane. w = 0 keeps it a direction.
        return new float[] {x, y, -(pageBasisZ[0]*x + pageBasisZ[1]*y) / pageBasisZ[2], 0};
    }

    /**
     * Creates the vertices of a round border.
     * The arc points are computed on the rotated page plane and then brought back to page coordinates.
     * @param borderWidth in page plane unit.
     * @return 246 floats, 82 vertices.
     */
    float[] createRoundBorderVertices(float borderWidth, float[] matrix) {
        float[][] basisVectors = createPageBasisVectors(matrix);
        float[] basisX = basisVectors[0];
        float[] basisY = basisVectors[1];
        float[] basisZ = basisVectors[2];

        Pair<float[], float[]> normalizedBorderVectors = createNormalizedBorderVectors(basisX, basisY, basisZ);
        float[] normalizedBorderY = normalizedBorderVectors.first;
        float[] normalizedBorderX = normalizedBorderVectors.second;

        float[] pageRotationInvertMatrix = FvGLUtils.Matrix4Operation.invert(matrix);
        // The angle is in the same unit as 180f below, because the two arcs must cover a half turn
        // together. With an identity matrix both vectors are axis-aligned, the dot product is 0,
        // and angle is 90.
        float angle = FvConstValues.TRIGONOMETRIC_TABLE.acos(
                normalizedBorderY[0]*normalizedBorderX[0] + normalizedBorderY[1]*normalizedBorderX[1]);

        float[] borderY = FvGLUtils.Vector4Operation.scale(normalizedBorderY, borderWidth);
        float[] borderX = FvGLUtils.Vector4Operation.scale(normalizedBorderX, borderWidth);
        // Canceling out page plane rotation (border vector on page plane)
        float[] invertedBorderY = FvGLUtils.Matrix4Operation.multiply(pageRotationInvertMatrix, borderY);
        float[] invertedBorderX = FvGLUtils.Matrix4Operation.multiply(pageRotationInvertMatrix, borderX);
        // CORNER_DIVISION_COUNT + 1 = 10 points per arc, including both endpoints.
        float[] borderA = new float[(CORNER_DIVISION_COUNT + 1) * 3/* 3: x,y,z */];
        float stepA = angle / CORNER_DIVISION_COUNT;
        // The endpoints use the exact inverted vectors rather than rotated ones, so borderA ends
        // exactly where borderB starts.
        borderA[0] = invertedBorderY[0];
        borderA[1] = invertedBorderY[1];
        borderA[2] = invertedBorderY[2];
        int currentBorderA = 3;
        float angleA = stepA;
        for (int i = 1; i < CORNER_DIVISION_COUNT; i++) {
            float cos = FvConstValues.TRIGONOMETRIC_TABLE.cos(angleA);
            float sin = FvConstValues.TRIGONOMETRIC_TABLE.sin(angleA);
            // Rotates the screen-space borderY by angleA in x-y. This keeps its on-screen length
            // equal to borderWidth.
            float dx = (cos * borderY[0]) - (sin * borderY[1]);
            float dy = (sin * borderY[0]) + (cos * borderY[1]);
            // Lifts the rotated offset onto the page plane, then removes the page rotation the
            // same way as the endpoints.
            float [] point = FvGLUtils.Matrix4Operation.multiply(pageRotationInvertMatrix, getInnerPagePlaneVector(dx, dy, basisZ));
            borderA[currentBorderA++] = point[0];
            borderA[currentBorderA++] = point[1];
            borderA[currentBorderA++] = point[2];
            angleA += stepA;
        }
        borderA[currentBorderA++] = invertedBorderX[0];
        borderA[currentBorderA++] = invertedBorderX[1];
        borderA[currentBorderA++] = invertedBorderX[2];
        float[] borderB = new float[(CORNER_DIVISION_COUNT + 1) * 3/* 3: x,y,z */];
        // borderB covers the rest of the half turn. With an identity matrix, stepA and stepB are
        // both 10.
        float stepB = (180f - angle) / CORNER_DIVISION_COUNT;
        borderB[0] = invertedBorderX[0];
        borderB[1] = invertedBorderX[1];
        borderB[2] = invertedBorderX[2];
        int currentBorderB = 3;
        float angleB = angleA + stepB;
        for (int i = 1; i < CORNER_DIVISION_COUNT; i++) {
            float cos = FvConstValues.TRIGONOMETRIC_TABLE.cos(angleB);
            float sin = FvConstValues.TRIGONOMETRIC_TABLE.sin(angleB);
            float dx = (cos * borderY[0]) - (sin * borderY[1]);
            float dy = (sin * borderY[0]) + (cos * borderY[1]);
            float [] point = FvGLUtils.Matrix4Operation.multiply(pageRotationInvertMatrix, getInnerPagePlaneVector(dx, dy, basisZ));
            borderB[currentBorderB++] = point[0];
            borderB[currentBorderB++] = point[1];
            borderB[currentBorderB++] = point[2];
            angleB += stepB;
        }
        // borderB ends opposite borderA's start. Negating both arcs for the lower corners
        // therefore joins the ring.
        borderB[currentBorderB+0] = -invertedBorderY[0];
        borderB[currentBorderB+1] = -invertedBorderY[1];
        borderB[currentBorderB+2] = -invertedBorderY[2];

        float h = getWidth()/2;
        float v = getHeight()/2;
        // TOTAL_VERTICES_COUNT * 3 = 82 * 3 = 246 floats.
        float[] vertices = new float[TOTAL_VERTICES_COUNT*3/* 3: x,y,z */];
        int currentBodyVertices = 0;
        float[] border;
        // Corners go top-right, top-left, bottom-left, bottom-right. The lower two reuse the same
        // arcs negated through sign.
        for (int i = 0; i < 4; i++) {
            int sign = 1;
            if (i == 0 || i == 1) {
                sign = +1;
            } else {
                sign = -1;
            }

            float[] corner = new float[] {
                    (i == 0 || i == 3) ? +h : -h,// x
                    (i == 0 || i == 1) ? +v : -v,// y
                    0};// z

            if (i == 0 || i == 2) {
                border = borderA;
            } else {
                border = borderB;
            }
            // Per corner: 10 arc vertices, 1 corner after j = 0, 2 more for each of j = 2, 4, 6,
            // 8, and 1 closing corner. That is 20, matching CORNER_VERTICES_COUNT.
            for (int j = 0; j <= CORNER_DIVISION_COUNT; j++) {
                vertices[currentBodyVertices + 0] = corner[0] + (sign *  border[(j * 3) + 0]);
                vertices[currentBodyVertices + 1] = corner[1] + (sign *  border[(j * 3) + 1]);
                vertices[currentBodyVertices + 2] = corner[2] + (sign *  border[(j * 3) + 2]);
                currentBodyVertices += 3;
                // Even steps repeat the arc vertex (except the first) and add the corner vertex.
                if (j % 2 == 0) {
                    if (j != 0) {
                        vertices[currentBodyVertices + 0] = corner[0] + (sign *  border[(j * 3) + 0]);
                        vertices[currentBodyVertices + 1] = corner[1] + (sign *  border[(j * 3) + 1]);
                        vertices[currentBodyVertices + 2] = corner[2] + (sign *  border[(j * 3) + 2]);
                        currentBodyVertices += 3;
                    }
                    vertices[currentBodyVertices + 0] = corner[0];
                    vertices[currentBodyVertices + 1] = corner[1];
                    vertices[currentBodyVertices + 2] = corner[2];
                    currentBodyVertices += 3;
                }
            }
            // Closing corner vertex of this corner. It is counted in the 20 per corner.
            vertices[currentBodyVertices + 0] = corner[0];
            vertices[currentBodyVertices + 1] = corner[1];
            vertices[currentBodyVertices + 2] = corner[2];
            currentBodyVertices += 3;
        }
        // Repeats the first arc vertex and its corner to close the ring. These are the final 2 of
        // 82 vertices.
        float[] c = new float[] {h, v, 0};
        vertices[currentBodyVertices + 0] = c[0] + borderA[0];
        vertices[currentBodyVertices + 1] = c[1] + borderA[1];
        vertices[currentBodyVertices + 2] = c[2] + borderA[2];
        currentBodyVertices += 3;
        vertices[currentBodyVertices + 0] = c[0];
        vertices[currentBodyVertices + 1] = c[1];
        vertices[currentBodyVertices + 2] = c[2];

        return vertices;
    }

    /**
     * Creates the texture coordinates of a round border from four texture points.
     * @return 164 floats, 82 texture coordinates.
     */
    float[] createRoundBorderTextureCoordinate(float[] vertices) {
        final int v1 = 0, v2 = 1, v3 = 2, v4 = 3;
        float[] p1 = new float[] {vertices[v1*2+0], vertices[v1*2+1]};
        float[] p2 = new float[] {vertices[v2*2+0], vertices[v2*2+1]};
        float[] p3 = new float[] {vertices[v3*2+0], vertices[v3*2+1]};
        float[] p4 = new float[] {vertices[v4*2+0], vertices[v4*2+1]};
        // Arc vertices alternate p2 (even ii) and p1 (odd ii), and every corner vertex gets p4.
        // Each entry lines up with the vertex of the same index in createRoundBorderVertices.
        float[][] points  = {p2, p4, p1};
        float[] texCoordinates = new float[2*82];
        int current = 0;
        // The literal 9 must track CORNER_DIVISION_COUNT and the 82 above must track
        // TOTAL_VERTICES_COUNT, or the two arrays stop lining up.
        for (int i = 0; i<4;++i) {
            int index = 2;
            for (int ii = 0; ii<=9;++ii) {
                ++index;
                float[] point = points[index%3];
                texCoordinates[current + 0] = point[0];
                texCoordinates[current + 1] = point[1];
                current += 2;
                // Even steps repeat the arc coordinate (except the first) and add the next point.
                if (ii % 2 == 0) {
                    if (ii != 0) {
                        texCoordinates[current+0] = point[0];
                        texCoordinates[current+1] = point[1];
                        current += 2;
                    }
                    ++index;
                    point = points[index%3];
                    texCoordinates[current + 0] = point[0];
                    texCoordinates[current + 1] = point[1];
                    current += 2;
                }
            }
            texCoordinates[current+0] = p4[0];
            texCoordinates[current+1] = p4[1];
            current += 2;
        }
        // Matches the closing arc vertex and corner pair of the round border vertices.
        texCoordinates[current+0] = p2[0];
        texCoordinates[current+1] = p2[1];
        current += 2;
        texCoordinates[current+0] = p4[0];
        texCoordinates[current+1] = p4[1];

        return texCoordinates;
    }



    public void setDiagonal(float mDiagonal) {
        this.mDiagonal = mDiagonal;
    }

    public float getDiagonal() {
        return mDiagonal;
    }

    /**
     * Null until set.
     */
    public void setFloatingPageMovementPosition(FvFcPoint floatingPageMovementPosition) {
        mFloatingPageMovementPosition = floatingPageMovementPosition;
    }

    public FvFcPoint getFloatingPageMovementPosition() {
        return mFloatingPageMovementPosition;
    }


    /**
     * Boxed so it can be null, which is also its starting value.
     */
    public void setFloatingPageRotation(Float floatingPageRotation) {
        mFloatingPageRotation = floatingPageRotation;
    }

    public Float getFloatingPageRotation() {
        return mFloatingPageRotation;
    }

    public void setDepressionCompensation(float depressionCompensation) {
        mDepressionCompensation = depressionCompensation;
    }

    public float getDepressionCompensation() {
        return mDepressionCompensation;
    }

    /**
     * Per-emblem settings. Each emblem starts at position (0, 0) with its own PointF and a size of
     * 0.4.
     */
    private class EmblemParameter {
        private FvAbstractImageSource mEmblemImageSource = null;
        private PointF mEmblemPosition = new PointF();
        private float mEmblemSize = 0.4f;
    }
}
