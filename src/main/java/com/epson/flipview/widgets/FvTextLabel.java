/*
 * Renders a text string into an Android bitmap when needed and draws it as a textured quad inside
 * an OpenGL-ES widget. Setters and geometry callbacks only store values and raise mContentChanged
 * under mBitmapLock. On the GL thread, onDraw rebuilds the bitmap through createTextBitmap and
 * hands it to syncBitmap, which swaps the old pool texture for a new one; drawWithScale then draws
 * the quad. adjustWidth and adjustHeight measure the text with the same paint size and call
 * setGeometry, which leads back into onGeometryChanged and schedules a rebuild when the size or
 * unit differs. Setters lock this before mBitmapLock, and onResume keeps that same order.
 */
package com.epson.flipview.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Pair;

import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvWidget;
import com.epson.flipview.texture.FvStripShapeTexturePool;

import javax.microedition.khronos.opengles.GL10;

/**
 * Widget for displaying text on OpenGL-ES scene.
 * 
 * The text is rendered into a bitmap, which is registered as a texture
 * in the strip shape texture pool of the surface view.
 */
public class FvTextLabel extends FvWidget implements FvWidget.OnGeometryChangedListener {
    /**
     * Extra dp added to the measured text width in adjustWidth.
     */
    private final static float LR_MARGIN_FOR_ADJUST_WIDTH_IN_DP = 2.0f;
    /**
     * Width cap in dp used by adjustWidth() and adjustSize() when no limit is passed.
     */
    private final static float DEFAULT_MAX_WIDTH_IN_DP_FOR_WIDTH_ADJUSTMENT = 1000.0f;
    /**
     * Guards mTextLabelBitmap, mContentChanged and the pool upload. Setters touch these on any
     * thread, and onDraw touches them on the GL thread.
     */
    private final Object mBitmapLock = new Object();
    
    /**
     * Pixel size of the most recently built bitmap. onDraw keeps using it to scale the quad after
     * the bitmap itself is released.
     */
    private ImageSize mImageSize = new ImageSize();
    /**
     * Bitmap waiting to be uploaded. syncBitmap sets it back to null once the pool holds the
     * texture, and onPause drops it.
     */
    private Bitmap mTextLabelBitmap = null;
    
    /**
     * GL texture name from the pool. The pool id below is null while no texture is registered, and
     * onDraw then skips drawing.
     */
    private int mTextureId = 0;
    private FvStripShapeTexturePool mStripShapeTexturePool = null;
    private FvStripShapeTexturePool.Id mStripShapeTextureId = null;            

    private int mTextColor = Color.WHITE;
    private int mBackGroundColor = Color.TRANSPARENT;
    private float mTextSize = 24.0f;    
    private String mText = "";
    private FvGravity mGravity = FvGravity.LEFT;    
    private boolean mIsSingleLine = false;
    
    /**
     * Texture coordinates returned by the pool for the registered bitmap, passed to
     * texCoordPointer on each draw.
     */
    private float[] mTextLabelTextureCoordinate = null;
    
    /**
     * Last size in dp seen by onGeometryChanged, compared to decide whether the bitmap must be
     * rebuilt.
     */
    private float mPreviousWidthInDp = 0.0f;
    private float mPreviousHeightInDp = 0.0f;
    
    //Margin of width and height to surround the text in a text label when drawing its text.
    private float mMarginX = 0.0f;
    private float mMarginY = 0.0f;

    private boolean mDrawEdge = false;
    private int mEdgeColor = Color.BLACK;
    
    /**
     * Set when the bitmap must be rebuilt; onDraw reads and clears it under mBitmapLock.
     */
    private boolean mContentChanged = false;
    /**
     * Unit seen on the last geometry callback. A switch of unit triggers a rebuild even when the
     * dp size is the same.
     */
    private FvWidget.Unit mPreviousUnit = FvWidget.Unit.UNIT_FC;

    /**
     * Outside listener that onGeometryChanged forwards to, since onResume registers this label
     * itself as the base widget's listener.
     */
    private FvWidget.OnGeometryChangedListener mOnGeometryChangedListener = null;
    private final Object mEventListenerAccessLock = new Object();
    
    /*=============================================================*/
    /* Public methods */
    /*=============================================================*/
    @Override
    public void onDraw(GL10 gl) {
        FvSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null) {
            return;
        }
        
        // The pool is looked up only while no texture is registered, so syncBitmap and
        // onDetachedFromGL unregister through the pool that registered the id.
        if (null == mStripShapeTextureId) {
            mStripShapeTexturePool = surfaceView.getStripShapeTexturePool();
        }
        
        // A zero or negative size in FC leaves nothing to draw and also skips any pending rebuild.
        if (heightIn(Unit.UNIT_FC) <= 0.0f || widthIn(Unit.UNIT_FC) <= 0.0f) {
            return;
        }
        
        synchronized (mBitmapLock) {
            // The flag is cleared before the null check. A failed build (no surface view, or a
            // zero pixel size) is therefore not retried until another change sets the flag again.
            if (mContentChanged) {
                mTextLabelBitmap = createTextBitmap();
                mContentChanged = false;
                
                if (null == mTextLabelBitmap) {
                    return;
                }
                
                // Recorded here because syncBitmap drops the bitmap reference after uploading it.
                mImageSize.mHeightInPixel = mTextLabelBitmap.getHeight();
                mImageSize.mWidthInPixel = mTextLabelBitmap.getWidth();
            }

            //Upload the pending bitmap to the texture pool
            syncBitmap(gl);
        }
        
        gl.glEnable(GL10.GL_TEXTURE_2D);
        
        if (null != mStripShapeTextureId) {
            gl.glPushMatrix();
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            float density = surfaceView.getDensity();
            float widthInPixel = widthIn(FvWidget.Unit.UNIT_DP)*density;
            float heightInPixel = heightIn(FvWidget.Unit.UNIT_DP)*density;
            // Ratio of bitmap pixels to widget pixels, times the FC size. The bitmap is built at
            // the widget's pixel size capped at 4096. For example, 300 dp at density 2 gives
            // 600/600, so xScale equals the FC width, while 3000 dp gives 4096/6000, about 0.68 of
            // the width.
            float xScale = mImageSize.mWidthInPixel/widthInPixel*myWidthIn(FvWidget.Unit.UNIT_FC);
            float yScale = mImageSize.mHeightInPixel/heightInPixel*myHeightIn(FvWidget.Unit.UNIT_FC);
            
            // Translates by half the scale in x, and by the label height minus half the scale in
            // y. When both scales equal the widget size, this is w/2 and h/2.
            drawWithScale(gl, xScale, yScale, xScale/2.0f, myHeightIn(FvWidget.Unit.UNIT_FC) - yScale/2.0f);
            
            gl.glPopMatrix();
        }
    }
    
    /**
     * set text on the FvTextLabel widget
     * 
     * @param text
     */
    public synchronized void setText(String text){
        // Unchanged text schedules no rebuild. While paused only the field changes, and onResume
        // raises the flag later.
        if (mText.equals(text)) {
            return;
        }

        mText = text;
        if (isResumed()) {
            synchronized (mBitmapLock) {
                mContentChanged = true;
            }
        }
    }
    
    public synchronized String getText() {
        return mText;
    }
    
    public synchronized void setText(Resources res, int strResourceId) {
        setText(res.getString(strResourceId));
    }
    
    /**
     * Stored as given; createTextBitmap and the adjust methods multiply it by display density to
     * get pixels.
     */
    public synchronized void setTextSize(float fp){
        if (mTextSize == fp) {
            return;
        }

        mTextSize = fp;
        if (isResumed()) {
            synchronized (mBitmapLock) {
                mContentChanged = true;
            }
        }
    }
    
    public synchronized void setTextColor(int color) {
        if (mTextColor == color) {
            return;
        }

        mTextColor = color;
        if (isResumed()) {
            synchronized (mBitmapLock) {
                mContentChanged = true;
            }
        }
    }
    
    public synchronized void setTextGravity(FvGravity gravity) {
        if (mGravity == gravity) {
            return;
        }

        mGravity = gravity;
        if (isResumed()) {
            synchronized (mBitmapLock) {
                mContentChanged = true;
            }
        }
    }
    
    /**
     * Each call below raises the rebuild flag only if its value changed. All four calls run while
     * holding this, so no other synchronized setter interleaves.
     */
    public synchronized void setText(String text, float fp, int color, FvGravity gravity) {
        setText(text);
        setTextSize(fp);
        setTextColor(color);
        setTextGravity(gravity);
    }

    public synchronized void setText(Resources res, int strResourceId, float fp, int color, FvGravity gravity) {
        setText(res, strResourceId);
        setTextSize(fp);
        setTextColor(color);
        setTextGravity(gravity);
    }
    
    /**
     * Unlike the text setters, this marks the content changed whether or not the widget is
     * resumed, and asks for a frame at once.
     */
    public synchronized void drawTextEdge(boolean doDraw) {
        if (mDrawEdge == doDraw) {
            return;
        }
        mDrawEdge = doDraw;
        synchronized(mBitmapLock) {
            mContentChanged = true;
        }
        requestRender();
    }
    
    public synchronized void setTextEdgeColor(int colorArgb) {
        if (mEdgeColor == colorArgb) {
            return;
        }
        mEdgeColor = colorArgb;
        synchronized(mBitmapLock) {
            mContentChanged = true;
        }
        requestRender();
    }
    
    /**
     * Read only by createTextBitmap, so it takes effect at the next rebuild.
     */
    public void setSingleLine(boolean doSet) {
        mIsSingleLine = doSet;
    }
    
    /*
     * Set background color.
     */
    @Override
    public synchronized void setBackGroundColor(int colorArgb){
        // Applied by canvas.drawColor in createTextBitmap at the next rebuild.
        mBackGroundColor = colorArgb;        
    }
    
    /*
     * Set margins of height and width to surround the texts in a text label when drawing its texts.
     * @params xDp X direction margin's width in dp.
     * @params yDp Y direction margin's height in dp.
     */
    public void setMargin(float xDp, float yDp){
        // Stored in dp and converted with density where used. Each margin applies to both sides,
        // so it is doubled when subtracted from a size.
        mMarginX = xDp;
        mMarginY = yDp;
    }
    
    /*
     * Adjust the height of widget object, matching with its text size.
     */
    public void adjustHeight(){
        FvSurfaceView surfaceView;
        float density;
        int strokeWidth;
        
        try{
            // A missing surface view surfaces as a NullPointerException here, and the method then
            // returns without changing anything.
            surfaceView = getSurfaceView();
            density = surfaceView.getContext().getResources().getDisplayMetrics().density;
        }catch(NullPointerException e){
            return;
        }
        
        // Wrap width in pixels, capped at 4096 in the same way as the bitmap width in
        // createTextBitmap.
        strokeWidth = (int) Math.min(widthIn(Unit.UNIT_DP)*density, 4096.0f);
        Math.min(heightIn(Unit.UNIT_DP)*density, 4096.0f);
        if(strokeWidth <= 0 ){
            return;
        }
        
        // Removes the margin on both sides. For example, 200 dp at density 2 with a 10 dp margin
        // leaves 400 - 40 = 360 px.
        strokeWidth -= (mMarginX*density)*2.0f;
        
        if(strokeWidth < 0){
            return;
        }

        android.text.TextPaint paint = new android.text.TextPaint();
        paint.setTextSize(mTextSize*density);

        StaticLayout layout = new StaticLayout(mText, paint, strokeWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
       
        // Layout height converted back from pixels to dp.
        float calcH = layout.getHeight()/density;
        
        if(getUnit() == FvWidget.Unit.UNIT_FC){
            FvWidget parentWidget = getParent();
            if(parentWidget == null){
                return;
            }
            FvFcSize mgnWindowSize = FvCoordinateUtils.fcSizeOf(parentWidget, new FvDpSize(mMarginX, mMarginY));
            
            // The dp text height is converted to FC using the width's FC-per-dp ratio, then both
            // margins in FC are added. For example, 40 dp of text on a label 200 dp and 0.5 FC
            // wide gives 40/200*0.5 = 0.1 FC. Offset, width and anchor are kept.
            setGeometry(getFcOffset(), new FvFcSize(widthIn(FvWidget.Unit.UNIT_FC), (calcH/widthIn(FvWidget.Unit.UNIT_DP))*widthIn(FvWidget.Unit.UNIT_FC) + mgnWindowSize.height()*2) , getAnchor());
        }else if(getUnit() == FvWidget.Unit.UNIT_DP){
            // In dp the new height is the text height plus both vertical margins; the width is
            // unchanged.
            setGeometry(getDpOffset(), new FvDpSize(widthIn(FvWidget.Unit.UNIT_DP), calcH + mMarginY*2.0f), getAnchor());
        }            
    }
    
    /*
     * Adjust the width of widget object, matching with the width of longest string.
     * @param limitationDp Limit width (dp), longest string's width is more than this value, this value is used as width.
     */  
    public void adjustWidth(float limitationDp){
        FvSurfaceView surfaceView;
        float density;
        
        try{
            surfaceView = getSurfaceView();
            density = surfaceView.getContext().getResources().getDisplayMetrics().density;
        }catch(NullPointerException e){
            return;
        }
        
        android.text.TextPaint paint = new android.text.TextPaint();
        paint.setTextSize(mTextSize*density);

        // measureText gives the pixel width of the whole string on one line, and dividing by
        // density gives dp. For example, 300 px at density 2 is 150 dp, plus 2 dp gives 152.
        float calcWidth = (paint.measureText(mText)/density) + LR_MARGIN_FOR_ADJUST_WIDTH_IN_DP;
        
        // With 5 dp margins, 152 dp of text needs 162 dp, so a 100 dp limit caps the width at 100.
        // Height is kept, and both branches write the geometry in dp.
        if(mMarginX*2.0f + calcWidth > limitationDp){
            setGeometry(getDpOffset(), new FvDpSize(limitationDp, heightIn(FvWidget.Unit.UNIT_DP)), getAnchor());
        }else{
            setGeometry(getDpOffset(), new FvDpSize(calcWidth + mMarginX*2.0f, heightIn(FvWidget.Unit.UNIT_DP)), getAnchor());
        }        
    }
            
    /*
     * Adjust the width of widget object, matching with the width of longest string (don't limited by width limitation).
     * @attention Width of text label may change another text strings, in the same layout container objects.
     */  
    public void adjustWidth(){
        adjustWidth(DEFAULT_MAX_WIDTH_IN_DP_FOR_WIDTH_ADJUSTMENT);
    }
    
    /*
     * Adjust the size of widget, matching with its text.
     * @param limitationWidthDp Limit width (dp), longest string's width is more than this value, this value is used as width.
     */         
    public void adjustSize(float limitationWidthDp){
        // Width goes first because adjustHeight wraps the text at the widget's current width.
        adjustWidth(limitationWidthDp);
        adjustHeight();
    }
    
    /*
     * Adjust the size of widget, matching with its text.
     * @attention Width of text label may change another text strings, in the same layout container objects.
     * This method is equivalent to adjustSize(DEFAULT_MAX_WIDTH_IN_DP_FOR_WIDTH_ADJUSTMENT).
     */
    public void adjustSize(){
        adjustWidth(DEFAULT_MAX_WIDTH_IN_DP_FOR_WIDTH_ADJUSTMENT);
        adjustHeight();
    }
    
    /*=============================================================*/
    /* Overrides methods */
    /*=============================================================*/ 
    @Override
    public void onGeometryChanged(FvWidget widget) {
        // Sizes are compared in dp, so a unit switch that leaves the dp size equal is caught only
        // by the unit check below.
        FvDpSize sizeInDp = getDpSize();
        float currentWidthInDp = sizeInDp.width();
        float currentHeightInDp = sizeInDp.height();
        
        if (!getUnit().equals(mPreviousUnit)) {
            // The text is redrawn when the unit is switched
            // even though there is no size change.
            mPreviousWidthInDp = currentWidthInDp;
            mPreviousHeightInDp = currentHeightInDp;
            if (isResumed()) {
                synchronized(mBitmapLock){
                    mContentChanged = true;
                }
            }
        } else {	
            // Do nothing if width and height of this text label is not changed.
            if(mPreviousWidthInDp != currentWidthInDp || mPreviousHeightInDp != currentHeightInDp){
			    mPreviousWidthInDp = currentWidthInDp;
			    mPreviousHeightInDp = currentHeightInDp;
	            if (isResumed()) {
	                synchronized(mBitmapLock){
	                    mContentChanged = true;
	                }
	            }
            }
        }
        // Updated after both branches so the next callback compares against this unit.
        mPreviousUnit = getUnit();
               
        // The outside listener is called under its own lock, so setOnGeometryChangedListener
        // cannot replace it during the call.
        synchronized (mEventListenerAccessLock) {
            if (null != mOnGeometryChangedListener) {
                mOnGeometryChangedListener.onGeometryChanged(widget);
            }
        }         
    }
    
    @Override
    public void onResume(boolean isEnabled) {
        super.onResume(isEnabled);

        // Locks this before mBitmapLock, the same order the setters use.
        synchronized(this) {
            synchronized(mBitmapLock) {
                // setText with the current text returns at once, so the flag is raised directly
                // here. An empty label gets no rebuild at this point.
                if(mText.compareTo("")!=0){
                    setText(mText);
                    if (isResumed()) {
                        mContentChanged = true;
                    }
                }
            }
        }
        
        // Registers the label with the base widget as its own listener. Outside listeners go
        // through the override below and are forwarded from onGeometryChanged.
        super.setOnGeometryChangedListener(this);
    }
    
    @Override
    public void onPause(boolean isEnabled) {
        synchronized (mBitmapLock) {
            // Only the pending bitmap is dropped here; onDetachedFromGL unregisters the pool
            // texture.
            mTextLabelBitmap = null;
        }
        super.onPause(isEnabled);
    }
    
    @Override
    public void setOnGeometryChangedListener(OnGeometryChangedListener listener) {

        synchronized (mEventListenerAccessLock) {
            mOnGeometryChangedListener = listener;
        }
    }
    
    /*=============================================================*/
    /* Private methods */
    /*=============================================================*/    
    private void syncBitmap(GL10 gl){
        synchronized (mBitmapLock) {
            if (null != mTextLabelBitmap){
                // The previous entry is released before the new one is registered, so the label
                // does not keep its old entry.
                if (null != mStripShapeTextureId) {
                    mStripShapeTexturePool.unregister(gl, mStripShapeTextureId);
                }

                mStripShapeTextureId = mStripShapeTexturePool.register(gl, mTextLabelBitmap);
                Pair<Integer, float[]> detailsTexture;
                detailsTexture = mStripShapeTexturePool.getTexture(mStripShapeTextureId);
                // The pool returns the GL texture name and the texture coordinates to use for this
                // bitmap.
                mTextureId = detailsTexture.first;
                mTextLabelTextureCoordinate = detailsTexture.second;
                // Released after upload; onDraw keeps the bitmap's size in mImageSize.
                mTextLabelBitmap = null;
            }            
        }
    }
    
    @Override
    protected void onDetachedFromGL(GL10 gl, boolean isRecreating) {
        super.onDetachedFromGL(gl, isRecreating);

        // When the context is being recreated, the entry is not unregistered. The id is cleared in
        // both cases, so the next upload registers a new entry without unregistering the old id.
        if (!isRecreating) {
            if (null != mStripShapeTextureId) {
                mStripShapeTexturePool.unregister(gl, mStripShapeTextureId);
            }
        }
        mStripShapeTextureId = null;
    }
    
    //Called from onDraw() only.
    private void drawWithScale(GL10 gl, float scaleX, float scaleY, float x, float y) {
        // The translation applied here is undone by the glPopMatrix in onDraw.
        float[] mRectangleVertex = FvGLUtils.createRectangleVertices(scaleX, scaleY);

        gl.glTranslatef(x, y, 0.0f);
        FvGLUtils.vertexPointer(gl, mRectangleVertex);
        FvGLUtils.texCoordPointer(gl, mTextLabelTextureCoordinate);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
        
        // Clamping keeps texels at the edge from wrapping around to the opposite side of the
        // texture.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);      
        // Four vertices drawn as a triangle strip form the rectangle.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
    
    private Bitmap createTextBitmap(){
        FvSurfaceView surfaceView;
        float density;
        int strokeWidth;
        int maxWidth;
        android.text.TextPaint paint;
        
        surfaceView = getSurfaceView();
        if(surfaceView == null){
            return null;
        }
        
        Bitmap bitmap = null;
        density = surfaceView.getContext().getResources().getDisplayMetrics().density;
        
        paint = new android.text.TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(mTextColor);
        paint.setTextSize(mTextSize*density);
        
        // Bitmap width and height in pixels, each capped at 4096. strokeWidth later becomes the
        // wrap width after margins, and maxWidth is used as the bitmap height.
        strokeWidth = (int) Math.min(widthIn(Unit.UNIT_DP)*density, 4096.0f);
        maxWidth = (int) Math.min(heightIn(Unit.UNIT_DP)*density, 4096.0f);
        
        // A zero size leaves the bitmap null, which onDraw treats as nothing to upload.
        if(strokeWidth > 0 && maxWidth > 0){

            bitmap = Bitmap.createBitmap(strokeWidth, maxWidth, Bitmap.Config.ARGB_8888);
            
            Canvas canvas = new Canvas(bitmap);

            strokeWidth -= (mMarginX*density)*2.0f;
            
            if(strokeWidth < 0){
                strokeWidth = 0;
            }

            // Left-type gravities align left and right-type gravities align right. Any other
            // gravity, such as CENTER or BOTTOM, stays centered.
            Layout.Alignment textAlign  = Layout.Alignment.ALIGN_CENTER;
            switch(mGravity){
                case LEFT:
                case TOP_LEFT:
                case BOTTOM_LEFT:
                    textAlign = Layout.Alignment.ALIGN_LEFT;
                    break;
                    
                case RIGHT:
                case TOP_RIGHT:
                case BOTTOM_RIGHT:
                    textAlign = Layout.Alignment.ALIGN_RIGHT;
                    break;
                    
                default:
                    break;
            }

            String originalText = mText;
            
            StaticLayout layout = new StaticLayout(originalText, paint, strokeWidth, textAlign, 1.0f, 0.0f, false);    

            // The binary search keeps the prefix of length min as fitting one line and the prefix
            // of length max as wrapping. For example, with eight characters of which five fit: avg
            // 4 fits, so min is 4; avg 6 wraps, so max is 6; avg 5 fits, so min is 5. The loop
            // then stops, and five characters remain.
            if (mIsSingleLine && 1 < layout.getLineCount()){
                
                // Binary search for the longest prefix that fits in one line
                int min = 1;
                int max = originalText.length();
                while(min+1 < max){
                    int avg = (min+max)/2;
                    String tentativeString = originalText.substring(0, avg);
                    StaticLayout tentativeLayout = new StaticLayout(tentativeString, paint, strokeWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);    

                    if(1 < tentativeLayout.getLineCount()){
                        max = avg;
                    }else{
                        min = avg;
                    }
                }
                originalText = originalText.substring(0, min);
                layout = new StaticLayout(originalText, paint, strokeWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            } 
            
            // Top stays 0 for top gravities. For example, take a 50 dp label at density 2 with 5
            // dp vertical margins and a 40 px layout. Centered gives ((50-10)*2-40)/2+10 = 30 px,
            // and bottom gives 80-40+10 = 50 px.
            int top = 0;
            switch(mGravity){
                case LEFT:
                case RIGHT:
                case CENTER:
                    top = (int)(((myHeightIn(FvWidget.Unit.UNIT_DP) - mMarginY*2.0f)*density - layout.getHeight())/2.0f + mMarginY*density);
                    break;
                    
                case BOTTOM:
                case BOTTOM_LEFT:
                case BOTTOM_RIGHT:
                    top = (int)((myHeightIn(FvWidget.Unit.UNIT_DP) - mMarginY*2.0f)*density - layout.getHeight() + mMarginY*density);
                    break;
                    
                default:
                    break;
            }
            
            float dx = 1;
            float dy = 1;
            // The edge pass uses the edge color; the paint is set back to the text color before
            // the final draw.
            if( mDrawEdge ){
                paint.setColor(mEdgeColor);
            }
            
            // Fills the whole bitmap, margins included, before any text is drawn.
            canvas.drawColor(mBackGroundColor);
            
            if( mDrawEdge ){
                // Draw the text shifted around each of the eight neighbouring pixels to form an edge
                canvas.save();
                // Traced row by row, the offsets run from (-1,-1) to (1,1) in one-pixel steps,
                // giving nine draws. The restore then undoes all of them.
                canvas.translate(mMarginX*density, top);
                canvas.translate(-dx, -dy);
                layout.draw(canvas);
                canvas.translate(dx, 0);
                layout.draw(canvas);
                canvas.translate(dx, 0);
                layout.draw(canvas);
                canvas.translate(-2*dx, dy);
                layout.draw(canvas);
                canvas.translate(dx, 0);
                layout.draw(canvas);
                canvas.translate(dx, 0);
                layout.draw(canvas);
                canvas.translate(-2*dx, dy);
                layout.draw(canvas);
                canvas.translate(dx, 0);
                layout.draw(canvas);
                canvas.translate(dx, 0);
                layout.draw(canvas);
                canvas.restore();
                paint.setColor(mTextColor);
            }
            // The main text is drawn last, over the edge, at the x margin and the computed top.
            canvas.save();
            canvas.translate(mMarginX*density, top);
            layout.draw(canvas);
            canvas.restore();
        }
        
        return bitmap;
    }
    
    /**
     * Private class to store image size data
     */
    private class ImageSize{
        /**
         * Pixel dimensions copied from the last built bitmap.
         */
        int mWidthInPixel;
        int mHeightInPixel;
    }
}
