/*
 * Renders a text string into a bitmap of fixed size, wrapped and centred, as an image builder for
 * the flip view; the resolution comes from the larger side at construction.
 */
package com.epson.flipview.imagesource;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvImageBuilder;

public class FvTextImageBuilder extends FvImageBuilder {
	
	private String mText;
	private int mTextSize;
	private int mTextColor;
	private int mBackgroundColor;
	
	private int mWidth;
	private int mHeight;
	
	private int mResolution = 256;
	
	public FvTextImageBuilder(String text, int textSize, int textColor, int backgroundColor, int width, int height) {
		mText = text;
		mTextSize = textSize;
		mTextColor = textColor;
		mBackgroundColor = backgroundColor;
		mWidth = width;
		mHeight = height;
		mResolution = FvGLUtils.nextPowerOf2(Math.max(width, height));
	}
	
	@Override
	public Bitmap createImage() {
		Bitmap bitmap = Bitmap.createBitmap( mWidth, mHeight, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor( mBackgroundColor );

		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor( mTextColor );
		textPaint.setTextSize( mTextSize );
		// Wraps the text to the bitmap width with each line centred horizontally; a spacing
		// multiplier of 1 and extra of 0 keep the default line height.
		StaticLayout staticLayout = new StaticLayout( mText, textPaint, mWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true );

		canvas.save();
		// Shifts the block down so its middle sits at the bitmap's middle: a height of 256 and a
		// 100-pixel layout give an offset of 78. save and restore undo the shift afterwards.
		canvas.translate(0.0F, mHeight/2 - staticLayout.getHeight()/2 );
		staticLayout.draw(canvas);
		canvas.restore();

		return bitmap;
	}

	@Override
	public int getResolution() {
		return mResolution;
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
		return mText.hashCode();
	}

	/**
	 * Orders by text, then width, then height, each comparing the other object against this one,
	 * so the order runs in reverse. hashCode uses only the text, which equal results always share.
	 */
	@Override
	public int compareToMe(FvImageBuilder obj) {
		FvTextImageBuilder another = (FvTextImageBuilder)obj;
		int compare = another.mText.compareTo(mText);
		if ( compare != 0 ) return compare;
		if ( another.mWidth != mWidth ) return another.mWidth - mWidth;
		return another.mHeight - mHeight;
	}

}
