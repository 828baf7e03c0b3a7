/*
 * Keeps a chain of FvTextureBand levels for one image, ordered from the highest edge down to 128,
 * each level half the one before. upgradeResolution builds the chain or adds higher levels on top,
 * and downgradeResolution drops levels from the top. getTexture picks the level and aspect region
 * suited to a drawing size. The calc methods estimate the bytes an upgrade would add, a downgrade
 * would free or deleteTexture would release, counting two square areas per level at 4 bytes per
 * pixel, so callers can check a budget before changing the chain.
 */
package com.epson.flipview.texture;

import android.graphics.Bitmap;
import android.util.Pair;

import com.epson.flipview.FvGLUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.microedition.khronos.opengles.GL10;

public class FvTextureBandRows {
	/**
	 * Cap set by setMaxHighestResolution; limits the edge used by upgrades, downgrades and growth
	 * estimates.
	 */
	private int mMaxHighestResolution = 0;
	private int mRotation = 0;

	/**
	 * Highest edge first; getCurrentHighestResolution reads the first element, so every method
	 * relies on this order.
	 */
	private LinkedList<FvTextureBand> mTextureBandList =
			new LinkedList<FvTextureBand>();
	
	public synchronized int getCurrentHighestResolution() {
		if (mTextureBandList.isEmpty()) return 0;
		return mTextureBandList.getFirst().getResolution();
	}
	
	/**
	 * False for an empty chain; otherwise true once the top edge reaches the cap.
	 */
	public synchronized boolean isHighestResolution() {
		if (mTextureBandList.isEmpty()) return false;
		return mTextureBandList.getFirst().getResolution() >= mMaxHighestResolution;
	}
	
	public synchronized int getMaxHighestResolution() {
		return mMaxHighestResolution;
	}
	
	public synchronized Pair<Integer, float[]> getTexture(int usageWidth, int usageHeight) {
		// Bands are scanned highest first, so the first band no larger than bmMax is the largest
		// that fits; the 128 band is never skipped.
		int bmMax = FvGLUtils.nextPowerOf2(Math.max(usageWidth, usageHeight));
		
		Iterator<FvTextureBand> it = mTextureBandList.iterator();
		while(it.hasNext()) {
			FvTextureBand tex = it.next();
			
			// 使用サイズ以下で最大の解像度のテクスチャを探す (128 のテクスチャは常に対象)
			int resolution = tex.getResolution();
			if (bmMax < tex.getResolution() && tex.getResolution() > 128) continue;
			
			// 回転していない場合、使用幅が解像度の1/2以下なら横方向に縮小したテクスチャを使う
			if (usageWidth <= resolution / 2 && (mRotation !=90 && mRotation != 270)) {
				// E.g. at edge 1024, a usage width of 300 (at most 512 and over 256) picks 1:2,
				// 200 picks 1:4 and 100 picks 1:8. With a rotation of 90 or 270 the square texture
				// is used.
				if(usageWidth > resolution/4)
					return tex.getTexture(FvTextureBand.TextureAspectRatio.ASPECT_RATIO_1_2);
				else if(usageWidth > resolution/8)
					return tex.getTexture(FvTextureBand.TextureAspectRatio.ASPECT_RATIO_1_4);
				else
					return tex.getTexture(FvTextureBand.TextureAspectRatio.ASPECT_RATIO_1_8);
			}
			
			return tex.getTexture(FvTextureBand.TextureAspectRatio.ASPECT_RATIO_1_1);
		}
		
		// An empty chain yields texture 0 with FvTexturePool's zero coordinates.
		return new Pair<Integer, float[]>(0, FvTexturePool.TEXTURE_COORDINATE_ZERO);
	}
	
	public synchronized int calcGrowingMemorySize(int bitmapWidth, int bitmapHeight, int textureRequestSize) {
		
		int currentMaxHighestResolutionSize = 
						Math.min(mMaxHighestResolution, FvGLUtils.nextPowerOf2(Math.max(bitmapWidth, bitmapHeight)));

		// 現在の解像度 getCurrentHighestResolution()から最大の解像度 MaxHighest までの
		// 必要なメモリを算出する
		int textureSize = FvGLUtils.nextPowerOf2(Math.min(currentMaxHighestResolutionSize, Math.min(textureRequestSize, 4096)));
		// Each level from the target down to, but not including, the current top costs edge ×
		// 2·edge × 4 bytes. E.g. a target of 1024 over a current top of 256 gives 8,388,608 +
		// 2,097,152 = 10,485,760. When nothing would be added, one 128 level of 131,072 bytes is
		// reported.
		int totalSize = 0;
		while ((textureSize > getCurrentHighestResolution())
				&& (textureSize >= 128))
		{
			// 1:1 と 1:2(1:1を2つ並べたもの) のテクスチャ, 4byte/pixel
			totalSize += textureSize * (textureSize * 2) * 4;
			textureSize /= 2;
		}
		
		return totalSize == 0 ? 128 * 256 * 4 : totalSize;
	}
	
	public synchronized int calcGrowingMemorySize(Bitmap bm, int textureRequestSize) {
		return calcGrowingMemorySize(bm.getWidth(), bm.getHeight(), textureRequestSize);
	}
	
	public void setMaxHighestResolution(int resolution) {
		mMaxHighestResolution = FvGLUtils.nextPowerOf2(resolution);
		mMaxHighestResolution = Math.max(mMaxHighestResolution, 128);
	}
	
	public synchronized void upgradeResolution(GL10 gl, Bitmap bm, int textureRequestSize, int rotation, boolean isUpdate) {
		
		/* 回転を保存 */
		mRotation = rotation;
		// Target edge: the request is capped at 4096 and at the maximum, passed through
		// nextPowerOf2 and raised to at least 128.
		int resolution = FvGLUtils.nextPowerOf2(
				Math.min(mMaxHighestResolution, Math.min(textureRequestSize, 4096))
				);
		resolution = resolution < 128 ? 128 : resolution; // 128は最小のテクスチャサイズ
		
		// Without isUpdate, a target no higher than the current top changes nothing.
		if (!isUpdate && (resolution <= getCurrentHighestResolution())) {
			return;
		}
		
		// isUpdate discards every level and rebuilds the chain from the bitmap, from the target
		// edge down to 128.
		if (isUpdate) {
			
			// すでに存在しているテクスチャバンドを全て破棄
			ListIterator<FvTextureBand> it = mTextureBandList.listIterator();
			while(it.hasNext()) {
				FvTextureBand tex = it.next();
				
				tex.deleteTexture(gl);
				it.remove();
			}

			mTextureBandList.add(
					// 新しい解像度からGPUメモリ上にテクスチャバンドを登録
					FvTextureBand.createTextureBand(gl, bm, resolution, rotation)
			);
			
			// バンドの下側に新しい半分の解像度のテクスチャバンドを次々と登録
			while(resolution > 128) {
				// Each new level is halved from the one just added, so the list stays highest
				// first.
				mTextureBandList.addLast(
						FvTextureBand.createHalfResolutionTextureBand(gl, mTextureBandList.getLast())
				);
				resolution /= 2;
			}
		} else {
			
			// Only levels above the current top are created: the new top from the bitmap and the
			// lower ones by halving. E.g. a current top of 256 with a target of 1024 builds 1024,
			// then 512, and stops at 256, giving 1024, 512, 256, 128. With an empty list the loop
			// runs down to 128 through the 128 check.
			LinkedList<FvTextureBand> newBandList = 
					new LinkedList<FvTextureBand>();
			
			// 新しく描画解像度が上がった場合、上がった分はアプリのローカルメモリからデコードし、
			// GPUメモリ上に新しく登録する。上がる前の解像度以下は、GPUメモリ上のバンドから作る
			// resolution は上がった描画解像度, getCurrentHighestResoluton() は上がる前の描画解像度
			newBandList.add(
					FvTextureBand.createTextureBand(
							gl, bm, resolution, rotation) 
							);
			
			// 新しく頭にバンドを挿入する
			FvTextureBand lastBand = newBandList.getFirst(); 
			resolution /= 2;
			while(resolution > getCurrentHighestResolution()) {
				if (resolution < 128) break;
				
				newBandList.addFirst(
							FvTextureBand.createHalfResolutionTextureBand(gl, lastBand)
							);
				
				lastBand = newBandList.getFirst();
				resolution /= 2;
			}

			// newBandList is lowest first, so pushing each element to the front of
			// mTextureBandList leaves the highest level on top.
			Iterator<FvTextureBand> itNew = newBandList.iterator();
			while(itNew.hasNext()) {
				FvTextureBand bandItem = itNew.next();
				
				mTextureBandList.addFirst(bandItem);
			}
			
		}
	}
	
	public synchronized int calcShrinkingMemorySize(int textureRequestSize)
	{
		int currentHighestResolution = getCurrentHighestResolution();
		// Rounded like downgradeResolution, so the count matches the bands it removes.
		textureRequestSize = FvGLUtils.nextPowerOf2(textureRequestSize);
		// 現在の解像度 getCurrentHighestResolution() から要求したテクスチャリクエストまで縮小する
		int totalSize = 0;
		while ((textureRequestSize < currentHighestResolution)
				&& (currentHighestResolution >= 128)) {
			
			// E.g. a current top of 1024 with a request of 256 counts the 1024 and 512 levels,
			// 10,485,760 bytes.
			totalSize += currentHighestResolution * (currentHighestResolution * 2) * 4;
			currentHighestResolution /= 2;
		}
		
		return totalSize;
	}
	
	public synchronized void downgradeResolution(GL10 gl, int textureRequestSize) {
		
		int resolution = FvGLUtils.nextPowerOf2(Math.min(mMaxHighestResolution, Math.min(textureRequestSize, 4096)));
		
		// Returns without change when the top is already no larger than the target, or when the
		// target is below 128.
		if (getCurrentHighestResolution() <= resolution) return;
		if (resolution < 128) return;
		
		Iterator<FvTextureBand> it = mTextureBandList.iterator();
		while(it.hasNext()) {
			FvTextureBand textureBand = it.next();
			
			// Bands are removed from the front until one is no larger than the computed
			// resolution.
			if (textureBand.getResolution() <= resolution) break;

			textureBand.deleteTexture(gl);
			it.remove();
		}
	}

	public synchronized int calcToBeDeletedMemorySize()
	{
		// 現在の解像度 getCurrentHighestResolution() から
		// 最小の128までのテクスチャの合計メモリサイズを算出
		int totalSize = 0;
		// E.g. a current top of 512 gives 2,097,152 + 524,288 + 131,072 = 2,752,512 bytes; an
		// empty list gives 0.
		for(int currentSize = getCurrentHighestResolution();
				currentSize >= 128;
				currentSize /= 2) {
			totalSize += currentSize * (currentSize * 2) * 4;
		}
		
		return totalSize;
	}
	
	public synchronized void deleteTexture(GL10 gl) {
		// Afterwards the list is empty, so getCurrentHighestResolution returns 0 and the next
		// upgrade builds levels from the target down to 128.
		Iterator<FvTextureBand> it = mTextureBandList.iterator();
		while(it.hasNext()) {
			FvTextureBand texBand = it.next();
			
			texBand.deleteTexture(gl);
			
			it.remove();
		}
	}
}
