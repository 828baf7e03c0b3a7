/*
 * Draws a row of title bitmaps as tilted, overlapping pages that together span a width of 1, with
 * each bitmap wrapped as an image source so its texture comes from the surface view's texture
 * pool. The layout comes from three helpers: calcPageOccupationX gives each page's width,
 * calcPagePitch gives the step between pages, and calcPagePositionX gives a page's centre. onDraw
 * holds every page at -mMaxRotation about Y. onDrawShowing and onDrawHiding both go through
 * drawShowingHiding, which staggers the pages and turns each one from edge-on to that same angle
 * as progress rises. The three setters change fields that every later frame reads.
 */
package com.epson.flipview.widgets;

import android.graphics.Bitmap;
import android.util.Pair;

import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvImageBuilder;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvImageBuilderSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class FvTitle extends FvWidget {
    // タイトルで使用されるページテクスチャの長方形のアスペクト比
    static private final float PAGE_WIDTH = 1.0f;
    /**
     * The page rectangle is 1 wide and sqrt(2), about 1.414, tall.
     */
    static private final float PAGE_HEIGHT = (float) (PAGE_WIDTH * Math.sqrt(2.0));

    /**
     * Shared by all instances; both draw methods point the vertex array at this rectangle before
     * their page loop.
     */
    static private final float[] mPageVertices = FvGLUtils.createRectangleVertices(PAGE_WIDTH, PAGE_HEIGHT);
    /**
     * Full texture range, set before the loop; each page then replaces it with the coordinates the
     * texture pool returns.
     */
    static private final float mPageTextureCoordinates[] = FvGLUtils.createTextureCoordinates(
            0.0f, 0.0f, 1.0f, 1.0f);

    /**
     * Each bitmap becomes one page, and its list order fixes its slot from left to right; a null
     * entry gets MyImageBuilder's blank 64x64 fallback.
     */
    public FvTitle(List<Bitmap> title) {
        super();

        // mTitle is declared at the end of the class, but its initializer runs right after
        // super(), so the list exists before this loop.
        for (Bitmap src: title) {
            mTitle.add(new FvImageBuilderSource(new MyImageBuilder(src)));
        }
    }

    @Override
    public void onDraw(final GL10 gl) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glPushMatrix();
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        FvGLUtils.vertexPointer(gl, mPageVertices);
        FvGLUtils.texCoordPointer(gl, mPageTextureCoordinates);
        for (int i = 0; i < mTitle.size(); i++) {
            // Each page is drawn inside its own push/pop, so translation, scale and rotation do
            // not build up from one page to the next.
            gl.glPushMatrix(); {
                // 中央で左右に開くように、中央にセンタリングする
                gl.glTranslatef(calcPagePositionX(gl, i), (heightIn(Unit.UNIT_FC) / widthIn(Unit.UNIT_FC)) / 2.0f, 0.0f);

                // Dividing by cos(mMaxRotation) offsets the narrowing that the Y rotation causes:
                // at the default -45 degrees the page is scaled by occupation × 1.414, so once
                // turned it again spans about one occupation width.
                float scalePage = (float) (calcPageOccupationX(gl) / Math.cos(Math.toRadians(mMaxRotation)));
                gl.glScalef(scalePage, scalePage, scalePage);

                // Tilts every page 20 degrees about X together with the Y turn; swapping these two
                // glRotatef calls changes the result, because each call acts in the frame the
                // previous one left.
                gl.glRotatef(20.0f, 1.0f, 0.0f, 0.0f);
                // max回転角で回転する
                gl.glRotatef(-mMaxRotation, 0, 1.0f, 0.0f);

                // 描画
                FvAbstractImageSource src = mTitle.get(i);
                // The pool returns a texture name and texture coordinates for this source; the
                // coordinates become the tex-coord array for this page only.
                Pair<Integer, float[]> texture = getSurfaceView().getTexturePool().
                        getTexture(gl, src, src.getWidth(), src.getHeight());
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.first);
                FvGLUtils.texCoordPointer(gl, texture.second);
                // Four vertices as a triangle strip draw the single rectangle from mPageVertices.
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            }
            gl.glPopMatrix();
        }

        gl.glPopMatrix();
    }

    private void drawShowingHiding(final GL10 gl, float progress) {
        // With no pages it returns before touching any GL state.
        if (mTitle.size() <= 0) {
            return;
        }

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glPushMatrix();
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        FvGLUtils.vertexPointer(gl, mPageVertices);
        FvGLUtils.texCoordPointer(gl, mPageTextureCoordinates);

        final float showIntervalElementProgress = calcShowElementIntervalProgress();
        for (int i = 0; i < mTitle.size(); i++) {
            // Page i starts at progress i × interval, and pages whose start has not been reached
            // are skipped; with 3 pages and the default 0.4 the interval is 0.3, so the pages
            // start at 0, 0.3 and 0.6.
            float pageProgress = progress - i * showIntervalElementProgress;
            if (pageProgress <= 0) {
                continue;
            }

            gl.glPushMatrix(); {
                // 中央で左右に開くように、中央にセンタリングする
                gl.glTranslatef(calcPagePositionX(gl, i), (heightIn(Unit.UNIT_FC) / widthIn(Unit.UNIT_FC)) / 2.0f, 0.0f);

                float scalePage = (float) (calcPageOccupationX(gl) / Math.cos(Math.toRadians(mMaxRotation)));
                gl.glScalef(scalePage, scalePage, scalePage);

                gl.glRotatef(20.0f, 1.0f, 0.0f, 0.0f);
                // max90度からmax回転角まで回転する
                float rotation = -Math.min(
                        ((mMaxRotation - (-90.0f)) / mPageRotatingProgress) * pageProgress - 90.0f,
                        mMaxRotation);
                // The angle runs linearly from 90 degrees (edge-on) at pageProgress 0 to
                // -mMaxRotation once pageProgress reaches mPageRotatingProgress, where min clamps
                // it. With the defaults the slope is 45 / 0.4 = 112.5 degrees per unit:
                // pageProgress 0.2 gives 67.5, and 0.4 or more gives 45, the same pose onDraw
                // uses.
                gl.glRotatef(rotation, 0, 1.0f, 0.0f);

                // 描画
                FvAbstractImageSource src = mTitle.get(i);
                Pair<Integer, float[]> texture = getSurfaceView().getTexturePool().
                        getTexture(gl, src, src.getWidth(), src.getHeight());
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.first);
                FvGLUtils.texCoordPointer(gl, texture.second);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            }
            gl.glPopMatrix();
        }
        gl.glPopMatrix();
    }

    private float calcShowElementIntervalProgress() {
        // タイトルの個数に合わせて、前方のエレメント表示開始時間に応じてエレメントの表示開始時間を遅らせる
        if (mTitle.size() <= 1) {
            // A single page needs no stagger, and returning here also avoids dividing by zero
            // below.
            return 0;
        }

        // The last page starts at 1 - mPageRotatingProgress, so its turn ends exactly at progress
        // 1; with 3 pages and 0.4 this is 0.6 / 2 = 0.3.
        return (1.0f - mPageRotatingProgress) / (mTitle.size() - 1);
    }

    @Override
    public void onDrawShowing(GL10 gl, float progress) {
        // Showing and hiding share one drawing path, so only the progress value the caller passes
        // decides how far each page has turned.
        drawShowingHiding(gl, progress);
    }

    @Override
    public void onDrawHiding(GL10 gl, float progress) {
        drawShowingHiding(gl, progress);
    }

    private float calcPagePositionX(final GL10 gl, int pageIndex) {
        // Centre of page i is half a page width plus i pitches; with 3 pages and overlap 0.1,
        // occupation 0.357 and pitch 0.321 give centres 0.179, 0.500 and 0.821.
        return calcPageOccupationX(gl) / 2.0f + calcPagePitch(gl) * pageIndex;
    }

    private float calcPagePitch(final GL10 gl) {
        // Each page overlaps the next by mOverlapOccupancyOfPage of a page width.
        return calcPageOccupationX(gl) * (1.0f - mOverlapOccupancyOfPage);
    }

    private float calcPageOccupationX(final GL10 gl) {
        float pageCount = mTitle.size();
        // Chosen so that one page plus (n-1) pitches equals exactly 1, because occupation × (n -
        // (n-1) × overlap) = 1; for 3 pages and overlap 0.1 this is 1 / 2.8, about 0.357.
        return 1.0f / (pageCount - (pageCount - 1.0f) * mOverlapOccupancyOfPage);
    }

    /**
     * This value is both the share of progress one page spends turning and, through
     * calcShowElementIntervalProgress, what is left for staggering; drawShowingHiding divides by
     * it, so it must not be 0.
     */
    public synchronized void setPageRotatingProgress(float progress) {
        mPageRotatingProgress = progress;
    }
    /**
     * A fraction of the page width; it feeds both occupation and pitch, so changing it resizes and
     * respaces every page.
     */
    public synchronized void setOverlapOccupancyOfPage(float progress) {
        mOverlapOccupancyOfPage = progress;
    }
    /**
     * Degrees about Y; finished pages are turned by the negated value and scaled by 1/cos of it.
     */
    public synchronized void setMaxRotation(float progress) {
        mMaxRotation = progress;
    }

    /**
     * Debug overlay: a green reference line at y = 0.1 from x 0 to 1, then one white segment per
     * page from its left edge to its right edge, each 0.05 lower than the last, starting at y =
     * 0.5. Texturing is turned off for these flat lines and turned back on before returning.
     */
    private void drawPageGuide(final GL10 gl) {
        gl.glPushMatrix();
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
        float pageInterval = 0.1f;
        FvGLUtils.vertexPointer(gl, new float[] {0.0f, pageInterval, 0.0f, 1.0f, pageInterval, 0.0f});
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        for (int i = 0; i < mTitle.size(); i++) {
            float[] pageGuideVertices = new float[6];
            pageGuideVertices[0] = calcPagePitch(gl) * i;
            pageGuideVertices[1] = 0.5f - 0.05f * i;
            pageGuideVertices[2] = 0.0f;
            pageGuideVertices[3] = calcPagePitch(gl) * i + calcPageOccupationX(gl);
            pageGuideVertices[4] = 0.5f - 0.05f * i;
            pageGuideVertices[5] = 0.0f;
            FvGLUtils.vertexPointer(gl, pageGuideVertices);
            gl.glDrawArrays(GL10.GL_LINES, 0, 2);
        }

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glPopMatrix();
    }

    /**
     * Hands the stored bitmap to the texture source, or a blank 64x64 image when the bitmap is
     * null; its size, hash and ordering all follow the bitmap.
     */
    private class MyImageBuilder extends FvImageBuilder {
        private Bitmap mBitmap;

        public MyImageBuilder(Bitmap bitmap) {
            super();
            mBitmap = bitmap;
        }

        @Override
        public Bitmap createImage() {
            if (mBitmap != null) {
                return mBitmap;
            }

            // Dummyイメージ64x64
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            return bitmap;
        }

        @Override
        public int getResolution() {
            if (mBitmap == null) {
                return 64;
            } else {
                // The longest side, so a 300x400 bitmap gives 400.
                return Math.max(mBitmap.getWidth(), mBitmap.getHeight());
            }
        }

        @Override
        public int getWidth() {
            return mBitmap == null ? 64 : mBitmap.getWidth();
        }

        @Override
        public int getHeight() {
            return mBitmap == null ? 64 : mBitmap.getHeight();
        }

        @Override
        public int hashCode() {
            return mBitmap == null ? 0 : mBitmap.hashCode();
        }

        @Override
        public int compareToMe(FvImageBuilder another) {
            // Assumes another is a MyImageBuilder, so any other type throws ClassCastException. If
            // either bitmap is null, the result is -1 when this one is null (even if both are) and
            // 1 otherwise.
            if (mBitmap == null || ((MyImageBuilder)another).mBitmap == null) {
                return mBitmap == null ? -1 : 1;
            }
            if (mBitmap.equals(((MyImageBuilder)another).mBitmap)) {
                return 0;
            }
            else if (mBitmap.hashCode() != ((MyImageBuilder)another).mBitmap.hashCode()) {
                // Different hash codes are ordered by their difference, so a 0 from the pixel
                // comparison below can only come from bitmaps with equal hash codes; this keeps
                // equals consistent with hashCode.
                return mBitmap.hashCode() - ((MyImageBuilder)another).mBitmap.hashCode();
            }

            ByteBuffer mydata = ByteBuffer.allocate(mBitmap.getByteCount());
            mBitmap.copyPixelsToBuffer(mydata);
            ByteBuffer anotherData = ByteBuffer.allocate(((MyImageBuilder)another).mBitmap.getByteCount());
            ((MyImageBuilder) another).mBitmap.copyPixelsToBuffer(anotherData);
            // copyPixelsToBuffer leaves each buffer's position at its end; without rewinding,
            // compareTo would see no remaining bytes in either buffer and report 0.
            mydata.rewind();
            anotherData.rewind();
            // Orders the pixel data byte by byte, and when one buffer is a prefix of the other the
            // shorter one comes first.
            return mydata.compareTo(anotherData);
        }

        @Override
        public boolean equals(Object another) {
            if (!(another instanceof MyImageBuilder)) {
                return false;
            }

            // A builder with a null bitmap is never equal to anything, including itself, even
            // though hashCode gives it 0.
            if (mBitmap == null) {
                return false;
            }

            return compareToMe((MyImageBuilder) another) == 0 ? true : false  ;
        }
    }

    /**
     * The share of total progress that one page spends turning in drawShowingHiding.
     */
    private float mPageRotatingProgress = 0.4f;
    /**
     * The fraction of a page width by which each page overlaps the next.
     */
    private float mOverlapOccupancyOfPage = 0.1f;
    /**
     * The final Y angle in degrees, applied negated.
     */
    private float mMaxRotation = -45.0f;

    /**
     * Pages in order from left to right; the list size is also the page count used in all the
     * layout math.
     */
    private ArrayList <FvImageBuilderSource> mTitle = new ArrayList<FvImageBuilderSource>();
}
