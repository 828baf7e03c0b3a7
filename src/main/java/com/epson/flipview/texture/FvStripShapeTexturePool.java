/*
 * Packs bitmaps as horizontal strips stacked on top of each other inside shared square GL
 * textures, and returns an Id for each strip. register picks a band list by the bitmap's longest
 * side and undoes premultiplied alpha. It then first-fits the strip into a gap of an existing
 * texture in that band, or creates a new texture for it. Every placement is recorded twice: in the
 * texture's TreeMap keyed by the strip's bottom row, and in mIdMap. getTexture turns an Id into a
 * texture name and coordinates, and unregister frees the strip and deletes the texture once its
 * last strip is gone; all bookkeeping is guarded by mTextureLock.
 */
package com.epson.flipview.texture;

import android.graphics.Bitmap;
import android.util.Pair;

import com.epson.flipview.FvGLUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

public class FvStripShapeTexturePool {
	/**
	 * One placed strip: the texture it lives in, that texture's edge length, and the strip's
	 * rectangle, which starts at x 0 and covers rows bottom to bottom + height.
	 */
	private class StripShapeTextureInfo {
		Id id = new Id();
		
		int squareTextureId = 0;
		int squareTextureSize = 4096;
		
		int bottom = 0;
		int height = 0;
		int width  = 0;
	}
	
	/**
	 * Last Id value handed out; it is incremented before use, so the first Id is 1 and a fresh
	 * unassigned Id keeps 0.
	 */
	private long mAssignedIdMax = 0;
	
	private final Object mTextureLock = new Object();
	/**
	 * Six band lists, one per size class from 128 to 4096. Each element pairs a GL texture name
	 * with its strips keyed by bottom row, so walking the TreeMap visits strips from row 0 upward,
	 * which the gap search in register depends on.
	 */
	private LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > mTextureBand128 =
		new LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> >();
	private LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > mTextureBand256 =
		new LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> >();
	private LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > mTextureBand512 =
		new LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> >();
	private LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > mTextureBand1024 =
		new LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> >();
	private LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > mTextureBand2048 =
		new LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> >();
	private LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > mTextureBand4096 =
			new LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> >();
	
	/**
	 * Lookup from Id to placement, used by getTexture and unregister; register and unregister
	 * update it together with the band TreeMaps.
	 */
	private HashMap<Id, StripShapeTextureInfo> mIdMap = 
		new HashMap<Id, FvStripShapeTexturePool.StripShapeTextureInfo>();
		
	/**
	 * Handle returned by register; equals compares only the numeric value.
	 */
	public class Id {
		long id = 0;
		
		public boolean equals (Object other) {
			if (other instanceof Id) {
				return (((Id)other).id == this.id);
			} else {
				return false;
			}
		}
	}
	
	
	public void onStart() {}
	/**
	 * Drops all bookkeeping without making GL calls; Ids handed out earlier then give null from
	 * getTexture and are ignored by unregister.
	 */
	public void onStop() {
		synchronized (mTextureLock) {
			mTextureBand128.clear();
			mTextureBand256.clear();
			mTextureBand512.clear();
			mTextureBand1024.clear();
			mTextureBand2048.clear();
			mTextureBand4096.clear();
			
			mIdMap.clear();
		}
	}
	
	public Id register(GL10 gl, Bitmap bm) {
		// The longest side chooses the band list, and squareLength is the nextPowerOf2 result,
		// raised to at least 128.
		int maxLength    = Math.max(bm.getWidth(), bm.getHeight());
		int squareLength = FvGLUtils.nextPowerOf2(maxLength);
		squareLength = squareLength < 128 ? 128 : squareLength; // 128は最小のテクスチャサイズ
		
		LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > branch = 
			maxLength <= 128 ? mTextureBand128 :
			maxLength <= 256 ? mTextureBand256 :
			maxLength <= 512 ? mTextureBand512 :
			maxLength <= 1024? mTextureBand1024:
			maxLength <= 2048? mTextureBand2048 : mTextureBand4096;
					
		Id newId = new Id();
		
		// Sized at four bytes per pixel, the layout read by the GL_RGBA / GL_UNSIGNED_BYTE uploads
		// below; the position is reset after the copy so GL reads from the first pixel.
		ByteBuffer bb = ByteBuffer.allocate(bm.getWidth() * bm.getHeight() * 4);
		bb.position(0);
		bm.copyPixelsToBuffer(bb);
		bb.position(0);
		
	
		int padding_max_x = bm.getWidth() < 4096 ? bm.getWidth() - 1 : 4096;
		int padding_max_y = bm.getHeight() < 4096 ? bm.getHeight() - 1 : 4096;
		
		
		// Each colour byte is scaled back by 255 / alpha; e.g. alpha 128 with red 64 gives 64 *
		// 255 / 128 = 127. Zero-alpha pixels are skipped, so there is no division by zero.
		if(bm.isPremultiplied())
		{
			// 乗算済みアルファを元の色に戻す
			byte b[] = bb.array();
	
			for(int i = 0; i < b.length; i += 4)
			{
				byte a = b[i+3];
				if( a != 0 && a != 255) {
					int r = b[i]   & 0x000000FF;
					r *= 255;
					r /= (a & 0x000000FF);

					int g = b[i+1] & 0x000000FF;
					g *= 255;
					g /= (a & 0x000000FF);

					int _b = b[i+2] & 0x000000FF;
					_b *= 255;
					_b /= (a & 0x000000FF);

					b[i]   = (byte) r;
					b[i+1] = (byte) g;
					b[i+2] = (byte) _b;
				}

			}
		}
		

		
		
		// First fit: for each texture in the band, walk the strips by bottom row and take the
		// first gap, between the end of one strip and the start of the next, that is tall enough.
		// E.g. in a 512 texture holding rows 0-99 and 300-349, a 150-row bitmap fits the 200-row
		// gap and lands at bottom 100.
		synchronized (mTextureLock) {
			Iterator< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > it = branch.iterator();
			while(it.hasNext())
			{
				Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> tex = it.next();
				
				int lastBottom = 0;
				for(Iterator<Map.Entry<Integer, StripShapeTextureInfo>> treeIt = tex.second.entrySet().iterator();
						treeIt.hasNext(); )
				{
					Map.Entry< Integer, StripShapeTextureInfo> entry = treeIt.next();
					
					if ((entry.getValue().bottom - lastBottom) >= Math.min(squareLength, bm.getHeight())) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.first);
						gl.glTexSubImage2D (GL10.GL_TEXTURE_2D, 0 ,
								0, lastBottom,
								Math.min(bm.getWidth(),  squareLength),
								Math.min(bm.getHeight(), squareLength),
								GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
						
						StripShapeTextureInfo info = new StripShapeTextureInfo();
						info.squareTextureId = tex.first;
						info.squareTextureSize = squareLength;
						info.bottom = lastBottom;
						info.width  = Math.min(squareLength, bm.getWidth());
						info.height = Math.min(squareLength, bm.getHeight());
						newId.id = ++mAssignedIdMax;
						info.id = newId;
						// The method returns right after this put, so the TreeMap iterator is
						// never advanced after the map has changed.
						tex.second.put(lastBottom, info);
						
						mIdMap.put(newId, info);
						
						return newId;
					}
					lastBottom = entry.getValue().bottom + entry.getValue().height;
				}
				// No inner gap fits, so try the space above the highest strip, up to squareLength.
				if ((squareLength - lastBottom) >= Math.min(squareLength,  bm.getHeight())) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.first);
					gl.glTexSubImage2D (GL10.GL_TEXTURE_2D, 0 ,
							0, lastBottom,
							Math.min(bm.getWidth(),  squareLength),
							Math.min(bm.getHeight(), squareLength),
							GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
					
					StripShapeTextureInfo info = new StripShapeTextureInfo();
					info.squareTextureId = tex.first;
					info.squareTextureSize = squareLength;
					info.bottom = lastBottom;
					info.width  = Math.min(squareLength, bm.getWidth());
					info.height = Math.min(squareLength, bm.getHeight());
					newId.id = ++mAssignedIdMax;
					info.id = newId;
					tex.second.put(lastBottom, info);
					
					mIdMap.put(newId, info);
					return newId;
				}
			}
		}
		
		
		// No texture in the band had room, so a new square texture is made and the strip goes at
		// row 0. The GL work runs outside the lock; only the list and map updates are locked.
		StripShapeTextureInfo toNewTexInfo = new StripShapeTextureInfo();
		int tid = FvGLUtils.genTexture(gl, squareLength);
		toNewTexInfo.squareTextureId = tid;
		toNewTexInfo.squareTextureSize = squareLength;
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tid);
		gl.glTexSubImage2D (GL10.GL_TEXTURE_2D, 0 ,
				0, 0,
				Math.min(bm.getWidth(),  squareLength),
				Math.min(bm.getHeight(), squareLength),
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
		
		toNewTexInfo.bottom = 0;
		toNewTexInfo.width  = Math.min(bm.getWidth(), squareLength);
		toNewTexInfo.height = Math.min(bm.getHeight(), squareLength);
		
		newId.id = ++mAssignedIdMax;
		toNewTexInfo.id = newId;
		
		synchronized (mTextureLock) {
			TreeMap<Integer, StripShapeTextureInfo> treeMap = new TreeMap<Integer, FvStripShapeTexturePool.StripShapeTextureInfo>();
			treeMap.put(0, toNewTexInfo);
			// Appended at the end, so later registrations try older textures first.
			branch.addLast(new Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>>(tid, treeMap) );

			mIdMap.put(newId, toNewTexInfo);
		}
		
		return newId;
	}
	
	public void unregister(GL10 gl, Id id) {
		synchronized (mTextureLock) {
			StripShapeTextureInfo info = mIdMap.get(id);
			if (info == null) return;
			
			int squareLength = info.squareTextureSize;
			// The band is chosen from the stored square size, not from the bitmap.
			LinkedList< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > branch = 
					squareLength <= 128 ? mTextureBand128 :
						squareLength <= 256 ? mTextureBand256 :
							squareLength <= 512 ? mTextureBand512 :
								squareLength <= 1024? mTextureBand1024:
									squareLength <= 2048? mTextureBand2048 : mTextureBand4096;
			
			Iterator< Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> > branchIt = branch.iterator();
			while(branchIt.hasNext()) {
				Pair<Integer, TreeMap<Integer, StripShapeTextureInfo>> texInfo = branchIt.next();
				
				Iterator<Map.Entry<Integer, StripShapeTextureInfo>> treeMapIt = texInfo.second.entrySet().iterator();
				boolean isDeleted = false;
				while(treeMapIt.hasNext()) {
					Map.Entry<Integer, StripShapeTextureInfo> treeMapItem = treeMapIt.next();
					
					if(treeMapItem.getValue().id.equals(id)) {
						//削除
						treeMapIt.remove();
						isDeleted = true;
						break;
					}
				}
				if (!isDeleted) continue;
				
				// 削除したテクスチャが最後のテクスチャだったら
				// テクスチャプールから抹消
				if (texInfo.second.isEmpty()) {
					FvGLUtils.unregisterTexture(gl, texInfo.first);
					branchIt.remove();
				}
				
				break;
			
			}
			
			// The Id is removed from the map even if no band entry matched, so it cannot be looked
			// up again.
			mIdMap.remove(id);
		}
	}
	
	public Pair<Integer, float[]> getTexture(Id id) {
		synchronized (mTextureLock) {
			// Returns null for an unknown or unregistered Id. Otherwise it gives four S,T pairs:
			// the left edge at the strip's bottom and top rows, then the right edge at the same
			// rows, each divided by the texture size. E.g. bottom 256, height 200 and width 300 in
			// a 512 texture give T from 0.5 to 0.890625 and a right S of 0.5859375.
			StripShapeTextureInfo itemInfo = mIdMap.get(id);
			if (itemInfo == null) return null;
			
			 float[] coordinates = {
					0.0f, (float)itemInfo.bottom/itemInfo.squareTextureSize,
					0.0f, (float)(itemInfo.bottom + itemInfo.height)/itemInfo.squareTextureSize,
					(float)itemInfo.width/itemInfo.squareTextureSize, (float)itemInfo.bottom/itemInfo.squareTextureSize,
					(float)itemInfo.width/itemInfo.squareTextureSize, (float)(itemInfo.bottom + itemInfo.height)/itemInfo.squareTextureSize
			};
			
			return new Pair<Integer, float[]>(itemInfo.squareTextureId,
					coordinates );
		}
	}
}
