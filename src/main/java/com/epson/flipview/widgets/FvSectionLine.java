/*
 * Draws one straight line across a widget, either horizontal or vertical, centred on the other
 * axis, with a set colour, a width in dp and an equal dp margin at each end. On each draw, onDraw
 * turns the margin into a fraction of the widget's size using the surface density, writes the two
 * endpoints into a reused two-vertex array, and draws them as GL_LINES inside a pushed matrix.
 */
package com.epson.flipview.widgets;

import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.FvWidget;

import javax.microedition.khronos.opengles.GL10;

public class FvSectionLine extends FvWidget {
	public enum Orientation {
		ORIENTATION_VERTICAL,
		ORIENTATION_HORIZONTAL
	}
	
	// 線の設定値
	private float mLineWidth = 1.0f;
	/**
	 * These channels are passed directly to glColor4f; the default is opaque white.
	 */
	private float mLineColorRed = 1.0f;
	private float mLineColorGreen = 1.0f;
	private float mLineColorBlue = 1.0f;
	private float mLineColorAlpha = 1.0f;
	
	// 線の両端の余白
	// 値は DP単位
	private float mMargin = 0;
	
	// 縦線、横線を決める値
	private Orientation mOrientation = Orientation.ORIENTATION_HORIZONTAL;

	// 描画用頂点データ
	private float[] mVerticesHorizontal = {
			0, 0, 0,                // 0.始点
			1, 0, 0,                // 1.終点
	};
	
	/**
	 * Each array holds two xyz vertices; onDraw overwrites the coordinates along the line's axis,
	 * so the arrays keep their values from one frame to the next.
	 */
	private float[] mVerticesVertical = {
			0, 0, 0,                // 0.始点
			0, 1, 0,                // 1.終点
	};
	
	@Override
	public void onDraw(GL10 gl) {
		FvSurfaceView surface = getSurfaceView();
		if (surface == null) {
			return;
		}
		// Texturing is turned off so the line is drawn in its flat colour; this push is matched by
		// the pop after drawing.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glPushMatrix();
		
		if (isResumed()) {
			float density = surface.getDensity();
			// The size is scaled by density, as the margin is below, so that the margin can be
			// expressed as a fraction of the widget's size.
			float width = widthIn(Unit.UNIT_DP) * density;
			float height = heightIn(Unit.UNIT_DP) * density;
			
			gl.glColor4f(mLineColorRed, mLineColorGreen, mLineColorBlue, mLineColorAlpha);
			gl.glLineWidth(mLineWidth * density);	// 線の太さ設定
			
			// ベクターの形状設定
			switch(mOrientation) {
			// 横線
			case ORIENTATION_HORIZONTAL:
				// For example, a 10 dp margin on a 200 dp wide widget gives 0.05, so the line runs
				// from 0.05 to the FC width minus 0.05.
				float marginUnit = mMargin * density / width;
				
				// When the two margins together are not smaller than the widget's size, the
				// endpoints keep the values from the previous draw.
				if (marginUnit * 2 < myWidthIn(Unit.UNIT_FC)) {
					mVerticesHorizontal[0] = marginUnit;
					mVerticesHorizontal[3] = myWidthIn(Unit.UNIT_FC) - marginUnit;
				}
				FvGLUtils.vertexPointer(gl, mVerticesHorizontal);
				// Moving by half the height places the horizontal line at the vertical centre.
				gl.glTranslatef(0f, myHeightIn(Unit.UNIT_FC) / 2, 0f);
				break;
				
			// 縦線
			case ORIENTATION_VERTICAL:
				marginUnit = mMargin * density / height;
				
				if (marginUnit * 2 < myHeightIn(Unit.UNIT_FC)) {
					mVerticesVertical[1] = marginUnit;
					mVerticesVertical[4] = myHeightIn(Unit.UNIT_FC) - marginUnit;
				}
				FvGLUtils.vertexPointer(gl, mVerticesVertical);
				gl.glTranslatef(myWidthIn(Unit.UNIT_FC) / 2, 0f, 0f);
				break;
			}
		}
		gl.glDrawArrays(GL10.GL_LINES, 0, 2);
		
		gl.glPopMatrix();
		// Line width is GL state, so it is set back to 1 for whatever is drawn next.
		gl.glLineWidth(1.0f);
	}
	
	/**
	 * 線の色を設定します。
	 * @param _red 赤の濃度
	 * @param _green 緑の濃度
	 * @param _blue 青の濃度
	 * @param _alpha 透明度
	 */
	public void setLineColor(float _red, float _green, float _blue, float _alpha) {
		mLineColorRed = _red;
		mLineColorGreen = _green;
		mLineColorBlue = _blue;
		mLineColorAlpha = _alpha;
	}
	
	/**
	 * 線の太さを設定します
	 * @param _width 線の太さ
	 */
	public void setLineWidth(float _width) {
		mLineWidth = _width;
	}
	
	/**
	 * 線の形を設定します
	 */
	public void setLineOrientation(Orientation _orientation) {
		mOrientation = _orientation;
	}
	
	/**
	 * 線の両端の余白を設定します。
	 * @param _margin 余白の値(単位はDP)
	 */
	public void setMargin(float _margin) {
		mMargin = _margin;
	}
}
