/*
 * Builds and holds one resolution level of an image as two GL textures: a square texture with edge
 * mResolution, and a second texture made from it by FvGLUtils.createHorizontalMipmap. The second
 * texture's regions are addressed through the 1:2, 1:4 and 1:8 coordinate sets. createTextureBand
 * starts from a Bitmap, while createHalfResolutionTextureBand derives a level at half the edge
 * from an existing band. getTexture maps an aspect ratio to a texture name and coordinates, and
 * deleteTexture releases both textures.
 */
package com.epson.flipview.texture;

import android.graphics.Bitmap;
import android.util.Pair;

import com.epson.flipview.FvGLUtils;

import javax.microedition.khronos.opengles.GL10;

public class FvTextureBand {
	public enum TextureAspectRatio {
		ASPECT_RATIO_1_1,
		ASPECT_RATIO_1_2,
		ASPECT_RATIO_1_4,
		ASPECT_RATIO_1_8
	};
	
	private int mResolution = 0;
	private int mRotation = 0;
	
	private int mTextureId_1_1 = 0;
	private int mTextureId_1_2_4_8 = 0; // 1:2 テクスチャの1/2, 1/4, 1/8 縮小
	
	private final static float[] TEXTURE_COORDINATE_1_1 = {
	    //          テクスチャ  テクスチャ
	    // 頂点    S軸     T軸
	         0.0f, 0.0f,
	         0.0f, 1.0f,
	         1.0f, 0.0f,
	         1.0f, 1.0f
	        };
	    /**
	     * Regions of the second texture along S: 1:2 uses 0 to 0.5, 1:4 uses 0.5 to 0.75 and 1:8
	     * uses 0.75 to 0.875, each over the full height.
	     */
	    private final static float[] TEXTURE_COORDINATE_1_2 = {
	    	0.0f, 0.0f,
        	0.0f, 1.0f,
        	0.5f, 0.0f,
        	0.5f, 1.0f
	    };
	    private final static float[] TEXTURE_COORDINATE_1_4 = {
	    	0.5f, 0.0f,
        	0.5f, 1.0f,
        	0.75f, 0.0f,
        	0.75f, 1.0f
	    };
	    private final static float[] TEXTURE_COORDINATE_1_8 = {
	    	0.75f, 0.0f,
        	0.75f, 1.0f,
        	0.875f, 0.0f,
        	0.875f, 1.0f
	    };
	/**
	 * Instances come only from the two factory methods.
	 */
	private FvTextureBand() {
	}
	
	public static FvTextureBand createTextureBand(
			GL10 gl, Bitmap bm, int resolution, int rotation) {
		FvTextureBand newTexBand = new FvTextureBand();
		
		int bmMax = FvGLUtils.nextPowerOf2(Math.max(bm.getWidth(), bm.getHeight()));
		resolution = FvGLUtils.nextPowerOf2(resolution);
		// The edge is the smaller of the two nextPowerOf2 results, but never below 128, so a tiny
		// bitmap still gets a 128 texture.
		newTexBand.mResolution = resolution = Math.max(Math.min(bmMax, resolution), 128);
		
		newTexBand.mRotation = rotation;
		
		/* 新しいテクスチャバンドを作成するためには、*/
		
		/* デコードしたBitmapを一時的にGPUメモリに登録 */
		Pair<Integer, float[]> tex = FvGLUtils.registerTexture(gl, bm, rotation);
		
		/* GPUメモリ上の一時テクスチャから 1:1 テクスチャを作成 */
		int tex1_1 = FvGLUtils.createSquareTexture(gl, tex.first, bmMax, tex.second, resolution);
		
		/* GPUメモリ上に登録した一時テクスチャを削除 */
		FvGLUtils.unregisterTexture(gl, tex.first);
		
		newTexBand.mTextureId_1_1 = tex1_1;
		
		/* GPUメモリ上に保存した 1:1 テクスチャを元に 1:2 のテクスチャを作り、*/
		/* さらに、1:2 テクスチャのミップマップ (1/2, 1/4, 1/8)を生成する */
		newTexBand.mTextureId_1_2_4_8 = FvGLUtils.createHorizontalMipmap(gl, tex1_1, resolution);
		
		return newTexBand;
	}
	public static FvTextureBand createHalfResolutionTextureBand(
			GL10 gl, FvTextureBand texBand) {
		FvTextureBand newTexBand = new FvTextureBand();
		// Both source textures are resampled over their full 0 to 1 range into new textures of
		// half the source edge; the source band keeps its own textures.
		newTexBand.mResolution = texBand.mResolution / 2;
		
		newTexBand.mRotation = texBand.mRotation;
		
		newTexBand.mTextureId_1_1 = FvGLUtils.createSquareTexture(gl, texBand.mTextureId_1_1, texBand.mResolution, TEXTURE_COORDINATE_1_1, texBand.mResolution / 2);
		newTexBand.mTextureId_1_2_4_8 = FvGLUtils.createSquareTexture(gl, texBand.mTextureId_1_2_4_8, texBand.mResolution, TEXTURE_COORDINATE_1_1, texBand.mResolution /2);
		
		return newTexBand;
	}
	
	public synchronized int getResolution() {
		return mResolution;
	}
	
	public synchronized Pair<Integer, float[]> getTexture(TextureAspectRatio aspectRatio) {
		switch(aspectRatio) {
		case ASPECT_RATIO_1_1:
			if (mTextureId_1_1 == 0) {
				// 1:1 リソースが削除されている場合は、
				// OpenGL のUP-Sampling : ObjectがMinificationなよう
				// にするため、1/2 縮小のリソースを使う
				return new Pair<Integer, float[]>(mTextureId_1_2_4_8, TEXTURE_COORDINATE_1_2);
			}
			return new Pair<Integer, float[]>(mTextureId_1_1, TEXTURE_COORDINATE_1_1);
		case ASPECT_RATIO_1_2:
			return new Pair<Integer, float[]>(mTextureId_1_2_4_8, TEXTURE_COORDINATE_1_2);
		case ASPECT_RATIO_1_4:
			return new Pair<Integer, float[]>(mTextureId_1_2_4_8, TEXTURE_COORDINATE_1_4);
		case ASPECT_RATIO_1_8:
			return new Pair<Integer, float[]>(mTextureId_1_2_4_8, TEXTURE_COORDINATE_1_8);
		}
		
		// Reached only if no case matched; the switch lists every enum constant.
		return new Pair<Integer, float[]>(mTextureId_1_1, TEXTURE_COORDINATE_1_1);
	}
	
	public synchronized void deleteTexture(GL10 gl) {
		// Both GL textures are released together; the stored names are not cleared.
		FvGLUtils.unregisterTextures(gl, new int[]{mTextureId_1_1, mTextureId_1_2_4_8});
	}
}
