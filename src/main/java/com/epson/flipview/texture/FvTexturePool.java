/*
 * Caches OpenGL textures built from image sources in static maps that every pool shares, under a
 * byte budget, and decodes the images on background threads. getTexture returns a resident texture
 * or records a decode request. Decode threads, limited by CPU count and a 256 MiB decode budget,
 * put finished bitmaps in a shared list. update, run from onDrawFrame, uploads them after evicting
 * or shrinking other textures so the total fits. Encrypted document pages first get a decrypted
 * temporary PDF in the cache directory; onStart and onStop bracket each pool, and the last onStop
 * joins every worker and empties that directory.
 */
package com.epson.flipview.texture;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.exifinterface.media.ExifInterface;

import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvImageBuilder;
import com.epson.flipview.FvLog;
import com.epson.flipview.FvSurfaceView;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvAssetsSource;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.imagesource.FvFileSource;
import com.epson.flipview.imagesource.FvImageBuilderSource;
import com.epson.flipview.imagesource.FvMediaStoreSource;
import com.epson.flipview.imagesource.FvResourceSource;
import com.epson.flipview.widgets.FvHandWriteCanvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;

import javax.crypto.CipherInputStream;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A texture pool.
 * Creates texture objects / Bind texture objects / Delete texture objects and manages these texture objects.
 */
public class FvTexturePool {

    /**
     * Views of pools that are between onStart and onStop. update drops a decoded bitmap whose
     * requesting pool's view is no longer here, and onStop asks each remaining view to render
     * again.
     */
    private static HashSet<FvSurfaceView> sLivingSurfaceView = new HashSet<>();
    /**
     * Decode requests waiting for a thread, in priority order. getTexture and updateTexture append
     * to it, fastPass moves entries forward, and startThreadInToBeDecodedQueueAsManyAsPossible
     * takes entries off as threads become available. Entries leave it together with their
     * sToBeDecodedElementsResolutionMap entry, except in fastPass, which only moves them.
     */
    private static LinkedList<SourceResolutionTexturePool> sToBeDecodedQueue = new LinkedList<SourceResolutionTexturePool>();
    /**
     * Maps each queued source to its requested resolution, so checkBeingDecodedAndUpdateResolution
     * and willUpgradeResolution can test membership without scanning the queue; it holds one value
     * per source even if the queue holds the source twice.
     */
    private static HashMap<FvAbstractImageSource, Integer> sToBeDecodedElementsResolutionMap = new HashMap<>();
    /**
     * Running decode threads with the request each one serves. startDecodeThreadIfPossible adds an
     * entry and the thread removes it when done; the list's size counts against the CPU limit in
     * cpuIsBusy.
     */
    private static LinkedList<Pair<SourceResolutionTexturePool, Thread>> sDecodeThreads = new LinkedList<>();
    /**
     * Decoded bitmaps waiting for upload by update. The Boolean is the decoder's upgradable flag,
     * which update stores in sTextureMap and getTexture reads; false makes getTexture request
     * another decode.
     */
    private static LinkedList<Pair<SourceResolutionTexturePool, Pair<Bitmap, Boolean>>> sToBeRegisteredBitmaps = new LinkedList<>();
    /**
     * Resident textures of all pools, mapping each source to its upgradable flag and band rows.
     * mMyTextures records which pool put an entry here, and onStop removes only that pool's
     * entries.
     */
    private static HashMap<FvAbstractImageSource, Pair<Boolean, FvTextureBandRows>> sTextureMap = new HashMap<>();
    /**
     * Per-source byte and frame-usage records from which update picks eviction victims and
     * getTexture estimates wipable memory; it also holds the frame counter.
     */
    private static FvTextureMemoryManagingMap sMemoryManagingMap = new FvTextureMemoryManagingMap();
    /**
     * Guards the queue, its resolution map, the thread and bitmap lists and sTextureMap. When
     * locks are nested the order is sLivingSurfaceViewLock, then this lock, then sTextureSizeLock
     * or sDecryptingPdfLock.
     */
    private static final Object sTextureLock = new Object();

    /**
     * Eight zero coordinates returned with texture id 0 whenever no texture can be given yet; all
     * callers share this one array.
     */
    static final float[] TEXTURE_COORDINATE_ZERO = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set by setMaxTextureMemorySize so that onStart keeps an explicit limit instead of
     * recomputing the default from device memory.
     */
    private static boolean sMaxTextureSizeSpecified = false;

    /**
     * Until onStart or setMaxTextureMemorySize sets it, the limit is 0, so in update's checks any
     * upload with a positive growing size exceeds it.
     */
    private static long sMaxTextureSize = 0; // maximum-memory usable by the textures [byte]
    private static long sCurrentTextureSize = 0; // the memory that total of all textures are occupying [byte]

    /**
     * Cap on memory for decoding: 256 × 1024 × 1024 = 268,435,456 bytes.
     * startDecodeThreadIfPossible compares it with the bitmaps awaiting upload plus the estimates
     * of running decodes plus the new request.
     */
    private static final long sImageBufferSize = 256 * 1024 * 1024;
    private static final Object sTextureSizeLock = new Object();
    /**
     * Guards sLivingSurfaceView and sInstanceCount.
     */
    private static final Object sLivingSurfaceViewLock = new Object();
    /**
     * Number of pools between onStart and onStop; onStop runs the global teardown when it reaches
     * zero.
     */
    private static int sInstanceCount = 0;

    /**
     * Set in onStart and cleared in onStop. A decode thread of this pool reads it, so one that
     * checks it after onStop registers no bitmap.
     */
    private Context mContext = null;
    private FvSurfaceView mSurfaceView = null;

    /**
     * Gates update and decides whether getTexture may queue work; while it is false, getTexture
     * only returns what is already resident.
     */
    private boolean mIsResumed = false;

    /**
     * Model-view matrix read in onSurfaceChanged. Entries 0 and 5 are the x and y scales that
     * getTexture(float, float, FloatBuffer) divides by.
     */
    private FloatBuffer mStandardMatrix = FloatBuffer.allocate(16);// current standard matrix
    private int mViewPortWidth = 0;
    private int mViewPortHeight = 0;
    /**
     * Three parallel stacks that push and pop handle together, so the two calls must come in
     * matching pairs.
     */
    private LinkedList<FloatBuffer> mStandardMatrixStack = new LinkedList<FloatBuffer>();
    private LinkedList<Integer> mViewPortWidthStack = new LinkedList<Integer>();
    private LinkedList<Integer> mViewPortHeightStack = new LinkedList<Integer>();

    private long mResumedElapsedTime = 0;
    private long mLastUpdatedElapsedTime = 0;

    /**
     * Sources this pool has put into sTextureMap. onStop removes exactly these from the shared map
     * and subtracts their bytes, and shrinkTextureBandRows drops a source here when its texture is
     * deleted.
     */
    private HashSet<FvAbstractImageSource> mMyTextures = new HashSet<FvAbstractImageSource>();

    /**
     * Bytes that eviction could free, recomputed at each update. getTexture subtracts each
     * accepted upgrade's estimate, so later requests in the same frame see less room.
     */
    private long mWipableMemorySize = 0;

    /**
     * One decode request: the source, the power-of-two target resolution and the pool that asked.
     * requiredResolution is mutable because checkBeingDecodedAndUpdateResolution raises it, never
     * lowers it, while the request is queued, decoding or awaiting upload; update caps the upload
     * resolution with it.
     */
    private class SourceResolutionTexturePool {
        public SourceResolutionTexturePool(FvAbstractImageSource textureSource, int requiredResolution) {
            this.textureSource = textureSource;
            this.requiredResolution = requiredResolution;
            this.texturePoolRequiredBy = FvTexturePool.this;
        }

        public FvAbstractImageSource textureSource;
        public int requiredResolution;
        public FvTexturePool texturePoolRequiredBy;
    }

    /**
     * Constructor
     *
     * @param surfaceView a surface view
     */
    public FvTexturePool(FvSurfaceView surfaceView) {
        // Only stores the view. The context, cache directory and default memory limit are taken in
        // onStart.
        mSurfaceView = surfaceView;
    }

    /**
     * To be called onStart().
     */
    public void onStart() {
        // The context is taken here rather than in the constructor and is cleared in onStop;
        // decoders and decode threads use it while the pool runs.
        mContext = mSurfaceView.getContext();
        mResumedElapsedTime = SystemClock.elapsedRealtime();
        mLastUpdatedElapsedTime = mResumedElapsedTime;

        // The directory path is static and every onStart sets it again. Decryption threads create
        // temporary PDFs in it, and the last onStop deletes its files.
        sDecryptedPdfCacheDirname = mContext.getCacheDir().getAbsolutePath() + "/" + DECRYPTED_PDF_CACHE_DIRNAME;
        File cacheDir = new File(sDecryptedPdfCacheDirname);
        if (!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        mIsResumed = true;

        synchronized (sTextureSizeLock) {
            if (mContext != null) {
                // The default limit is derived from total device memory only when no explicit
                // limit was set; each onStart recomputes the same value.
                if (!sMaxTextureSizeSpecified) {
                    ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

                    if (activityManager != null) {
                        activityManager.getMemoryInfo(memoryInfo);
                        // Acquisition of the maximum allocatable texture size (a quarter of the total memory)
                        sMaxTextureSize = (long) (memoryInfo.totalMem * FvConstValues.TEXTURE_POOL_MAX_SIZE_RATIO);
                    }
                }
            }
        }
        // Registering the view lets update keep bitmaps this pool requested, and the count decides
        // when onStop tears everything down.
        synchronized (sLivingSurfaceViewLock){
            sLivingSurfaceView.add(mSurfaceView);
            sInstanceCount += 1;
        }
    }

    /**
     * To be called onStop().
     */
    public void onStop() {
        // Cleared first, so a decode thread of this pool that has not yet checked the context
        // produces no bitmap.
        mContext = null;
        synchronized (sTextureLock) {
            synchronized (sTextureSizeLock) {
                // Only this pool's entries leave the shared map and the byte total; textures that
                // other pools put in stay resident.
                for (FvAbstractImageSource tex : mMyTextures) {
                    sTextureMap.remove(tex);
                    sCurrentTextureSize -= sMemoryManagingMap.remove(tex);
                }
            }
            mMyTextures.clear();
            mIsResumed = false;
        }
        synchronized (sLivingSurfaceViewLock) {
            sLivingSurfaceView.remove(mSurfaceView);
            sInstanceCount -= 1;
            // This is the last pool, so the shared queues, threads and decrypted files are all
            // cleared.
            if (sInstanceCount <= 0) {
                LinkedList<Pair<SourceResolutionTexturePool, Thread>> decodeThreads;
                synchronized (sTextureLock) {
                    mIsResumed = false;

                    // cancel decodeing threads
                    sToBeDecodedQueue.clear();
                    sToBeDecodedElementsResolutionMap.clear();

                    // The thread list is copied under the lock and joined outside it, because each
                    // decode thread takes sTextureLock at its end to remove itself; joining while
                    // holding the lock would block forever. The queue was cleared first, so
                    // threads finishing now start no new decodes.
                    decodeThreads = new LinkedList<>(sDecodeThreads);
                }
                // wait for decodeing threads
                for (Pair<SourceResolutionTexturePool, Thread> decodeThread : decodeThreads) {
                    try {
                        Thread thread = decodeThread.second;
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // clear post decode process
                synchronized (sTextureLock) {
                    // Any bitmap registered while the threads were being joined is discarded here.
                    sDecodeThreads.clear();
                    sToBeRegisteredBitmaps.clear();
                }

                // decrypting pdf
                LinkedList<Pair<String, Thread>> decryptingPdfThreads;
                // Same copy-then-join pattern for decryption threads, which take
                // sDecryptingPdfLock when they finish.
                synchronized (sDecryptingPdfLock) {
                    decryptingPdfThreads = new LinkedList<>(sDecryptingPdfThreads);
                }
                for (Pair<String,Thread> decryptingPdfThreadPair : decryptingPdfThreads) {
                    try {
                        Thread thread = decryptingPdfThreadPair.second;
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                synchronized (sDecryptingPdfLock) {
                    File cachedDir = new File(sDecryptedPdfCacheDirname);
                    // Deletes every file in the cache directory, each decrypted PDF included, and
                    // clears the path mapping so no entry points at a deleted file.
                    for (File file : cachedDir.listFiles()) {
                        file.delete();
                    }
                    sDecryptedPdfFiles.clear();
                }
            }
            // Any view still alive renders again, because entries this pool put in the shared map
            // have just been removed.
            for (FvSurfaceView fvSurfaceView : sLivingSurfaceView) {
                fvSurfaceView.requestRender();
            }
        }
    }

    /**
     * Set the maximum memory size used for texture.
     *
     * @param maxSizeByte Memory size [byte] used for texture
     */
    public static void setMaxTextureMemorySize(long maxSizeByte) {
        // Takes effect at the next upload in update. Textures already resident are shrunk only
        // when an upload needs room.
        synchronized (sTextureSizeLock) {
            sMaxTextureSize = maxSizeByte;
            sMaxTextureSizeSpecified = true;
        }
    }

    /**
     * To be called from onSurfaceChanged()
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Get standard matrix
        ((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mStandardMatrix);// At this time, The standard matrix includes scalings between physical coordinates system and [-1...+1].

        // The width is kept for getTexture(float, float, FloatBuffer), which multiplies the scaled
        // size by it to get pixels.
        mViewPortWidth = width;
        mViewPortHeight = height;
    }

    /**
     * Push current standard matrix. One has to be called with popStandardMatrixAndViewPortGeometry() in a pair.
     */
    public void pushStandardMatrixAndViewPortGeometry() {
        mStandardMatrixStack.push(mStandardMatrix);
        mViewPortWidthStack.push(mViewPortWidth);
        mViewPortHeightStack.push(mViewPortHeight);
    }

    /**
     * Pop standard matrix. One has to be called with pushStandardMatrixAndViewPortGeometry() in a pair.
     */
    public void popStandardMatrixAndViewPortGeometry() {
        // Popping with no matching push throws NoSuchElementException from LinkedList.pop.
        mStandardMatrix = mStandardMatrixStack.pop();
        mViewPortWidth = mViewPortWidthStack.pop();
        mViewPortHeight = mViewPortHeightStack.pop();
    }

    /**
     * Set standard matrix. The current standard matrix is not pushed.
     *
     * @param standardMatrix   matrix. including 16 elements
     * @param viewportWidth  viewport width for calculating screen-resolution
     * @param viewportHeight viewport height for calculating screen-resolution
     */
    public void setStandardMatrixAndViewPortGeometry(FloatBuffer standardMatrix, int viewportWidth, int viewportHeight) {
        // Keeps the caller's buffer itself, so later changes to that buffer change the size
        // conversion in getTexture.
        mStandardMatrix = standardMatrix;
        mViewPortWidth = viewportWidth;
        mViewPortHeight = viewportHeight;
    }

    /**
     * Shrink size of the specified texture. A texture at the smallest resolution is deleted.
     *
     * @param gl      current gles context.
     * @param texture Texture of which size to shrink
     * @return Reduced memory size [byte]
     */
    private int shrinkTextureBandRows(GL10 gl, FvAbstractImageSource texture) {
        // Called only from update while sTextureLock and sTextureSizeLock are held, with a victim
        // chosen by sMemoryManagingMap. The freed bytes are returned rather than subtracted here;
        // update adds them to its running downgradedMemorySize.
        FvTextureBandRows textureBandRows = sTextureMap.get(texture).second;
        // A missing band rows object is logged and counts as 0 freed bytes.
        if (textureBandRows == null) {
            FvLog.e("inconsistent map structure (no such source on texture band rows)");
            return 0;
        }

        // A texture at 128 or below is deleted and its source dropped from sTextureMap and
        // mMyTextures, so the next getTexture for it starts a fresh decode. A larger one is
        // halved, for example from 512 to 256.
        int currentResolution = textureBandRows.getCurrentHighestResolution();
        int downgradedMemorySize;
        if (currentResolution <= 128) {
            downgradedMemorySize = textureBandRows.calcToBeDeletedMemorySize();
            textureBandRows.deleteTexture(gl);
            sTextureMap.remove(texture);
            mMyTextures.remove(texture);
        } else {
            int downgradeResolution = currentResolution / 2;
            downgradedMemorySize = textureBandRows.calcShrinkingMemorySize(downgradeResolution);
            textureBandRows.downgradeResolution(gl, downgradeResolution);
        }
        return downgradedMemorySize;
    }

    /**
     * Once per frame (from onDrawFrame())
     */
    public void update(GL10 gl) {
        // Soft and hard deadlines bound the time spent uploading in this frame; whatever is left
        // waits for the next frame.
        final long curElapsedTime = SystemClock.elapsedRealtime();
        final long softLimitElapsedTime = curElapsedTime + FvConstValues.TEXTURE_POOL_UPDATE_TIME_MILLIS_PREFERRED;
        final long hardLimitElapsedTime = curElapsedTime + FvConstValues.TEXTURE_POOL_UPDATE_TIME_MILLIS_LIMIT;
        mLastUpdatedElapsedTime = curElapsedTime;

        // Counts the uploads that may still go past the soft deadline. The check runs after each
        // upload and the counter drops on each continue. If every upload ends past the soft
        // deadline but before the hard one, the loop goes on after the first ten and stops after
        // the eleventh.
        int weightedElapsedTime = 10;// the number of creating textures limit
        // sLivingSurfaceViewLock is taken before sTextureLock, the same order as in onStop.
        synchronized (sLivingSurfaceViewLock) {
        synchronized (sTextureLock) {
            if (!mIsResumed) {
                return;
            }

            // The frame counter advances before wipable memory is computed;
            // startThreadInToBeDecodedQueueAsManyAsPossible compares it with each source's
            // last-use frame.
            sMemoryManagingMap.incrementFrameCount();
            mWipableMemorySize = sMemoryManagingMap.calcWipableMemory();

            // All pools share this list. Each pool's update uploads only its own bitmaps, leaves
            // those of other live pools in place and discards those of pools whose views have
            // stopped.
            Iterator<Pair<SourceResolutionTexturePool, Pair<Bitmap, Boolean>>> iterator = sToBeRegisteredBitmaps.iterator();
            while (iterator.hasNext()) {
                synchronized (sLivingSurfaceViewLock){
                    Pair<SourceResolutionTexturePool, Pair<Bitmap, Boolean>> texturePoolBitmap = iterator.next();
                    SourceResolutionTexturePool texturePoolRequiredBy = texturePoolBitmap.first;
                    if (! sLivingSurfaceView.contains(texturePoolRequiredBy.texturePoolRequiredBy.mSurfaceView)) {
                        iterator.remove();
                        continue;
                    }

                    if (texturePoolRequiredBy.texturePoolRequiredBy != this){
                        continue;
                    }

                    FvAbstractImageSource textureSource = texturePoolRequiredBy.textureSource;
                    int tolerableResolutionRank = texturePoolRequiredBy.textureSource.getTolerableResolutionRank();
                    int requiredResolution = texturePoolRequiredBy.requiredResolution;
                    Bitmap bitmap = texturePoolBitmap.second.first;
                    // The upload resolution is FvGLUtils.nextPowerOf2 of the bitmap's longer side,
                    // never above the request's requiredResolution, which may have been raised
                    // since decoding began.
                    int texImageResolution = Math.min(requiredResolution, FvGLUtils.nextPowerOf2(Math.max(bitmap.getWidth(), bitmap.getHeight())));
                    boolean canUpgradeResolution = texturePoolBitmap.second.second;
                    // An existing band rows object is grown rather than replaced, and its previous
                    // upgradable flag decides below whether the texture parameters are set again.
                    boolean needNotCreateTextureBand = sTextureMap.containsKey(textureSource);
                    boolean needNotCreateTextureBandOldFlag = false;
                    if (needNotCreateTextureBand) {
                        needNotCreateTextureBandOldFlag = sTextureMap.get(textureSource).first;
                    }

                    FvTextureBandRows fvTextureBandRows;
                    if (needNotCreateTextureBand) {
                        fvTextureBandRows = sTextureMap.get(textureSource).second;
                    } else {
                        fvTextureBandRows = new FvTextureBandRows();
                        fvTextureBandRows.setMaxHighestResolution(textureSource.getMaxResolution());
                    }

                    boolean doResetTexParametersRequired = true;
                    // Set when step 4 drops the upload; by then the bitmap has already left the
                    // list.
                    boolean wipedStructure = false;
                    // All four steps below add freed bytes to downgradedMemorySize.
                    // sCurrentTextureSize itself changes only when the loops end: freed bytes are
                    // always subtracted, and added bytes only if the upload goes ahead.
                    synchronized (sTextureSizeLock) {
                        // 1. Compare the total memory of the textures under generation and the maximum-memory, if exceeding the maximum-memory
                        int growingMemorySize = fvTextureBandRows.calcGrowingMemorySize(bitmap, requiredResolution);
                        // Step 1 projects the total as the current bytes minus the freed bytes
                        // plus the growing bytes. It evicts least-recently used sources other than
                        // this one until the projection fits or none is left. Example: current
                        // 900, limit 1,000 and growing 200 project 1,100, so victims are shrunk
                        // until at least 100 bytes are freed.
                        int downgradedMemorySize = 0;
                        while (sCurrentTextureSize - downgradedMemorySize + growingMemorySize > sMaxTextureSize) {
                            Pair<Integer, FvAbstractImageSource> onSource = sMemoryManagingMap.wipeOutLruElementExcluding(textureSource);
                            if (onSource == null) {
                                break;// No source to be wiped
                            }
                            downgradedMemorySize += shrinkTextureBandRows(gl, onSource.second);
                        }

                        // 2. Downgrade the texture resolution of the resolution of the texture under generation if memory ot of the difference of the least-recently used texture and the texture under generation is not enough.
                        int mostCompromisingResolutionRank = sMemoryManagingMap.getMostCompromisingResolutionRank();
                        // Step 2 halves this upload's resolution and recomputes its growing bytes.
                        // It stops once the rank gap plus the count reaches one below the smaller
                        // of the most compromising rank in use and this source's tolerable rank.
                        int downgradeCount = 1;
                        while (sCurrentTextureSize - downgradedMemorySize + growingMemorySize > sMaxTextureSize) {
                            // Falling down to smaller texture resolution is allowed at least one step below critical texture resolution.
                            int currentTexImageResolution = FvGLUtils.calcTextureResolutionRankGap(requiredResolution, texImageResolution);
                            if (currentTexImageResolution + downgradeCount >= Math.min(mostCompromisingResolutionRank - 1, tolerableResolutionRank - 1)) {
                                break;
                            }

                            texImageResolution /= 2;
                            growingMemorySize = fvTextureBandRows.calcGrowingMemorySize(bitmap, texImageResolution);
                            ++downgradeCount;
                        }

                        // 3. Delete the texture with a low resolution
                        while (sCurrentTextureSize - downgradedMemorySize + growingMemorySize > sMaxTextureSize) {
                            // Step 3 picks victims by how far they already compromise their
                            // resolution rather than by age, and still never picks this source.
                            Pair<Integer, FvAbstractImageSource> onSource = sMemoryManagingMap.wipeOutMostCompromisableElementExcluding(textureSource);
                            if (onSource == null) {
                                break;// No source to be wiped
                            }
                            downgradedMemorySize += shrinkTextureBandRows(gl, onSource.second);
                        }

                        // 4. Downgrade resolution and delete texture if the total of the common resolution of the texture and the texture memory under generation exceeds the maximum memory
                        downgradeCount = 0;
                        // Step 4 alternates halving this upload with shrinking victims that have
                        // the smallest rank gap, for as long as the projection exceeds the limit
                        // and the upload resolution is at least 128.
                        resolutionLoop:
                        while (sCurrentTextureSize - downgradedMemorySize + growingMemorySize > sMaxTextureSize
                                && texImageResolution >= 128) {
                            // If halving would reach the resolution already resident, the upload
                            // gains nothing. The bitmap is dropped and only the freed bytes are
                            // subtracted.
                            if (texImageResolution <= fvTextureBandRows.getCurrentHighestResolution()) {
                                wipedStructure = true;
                                iterator.remove();
                                sCurrentTextureSize -= downgradedMemorySize;
                                break;
                            }
                            texImageResolution /= 2;
                            ++downgradeCount;
                            growingMemorySize = fvTextureBandRows.calcGrowingMemorySize(bitmap, texImageResolution);
                            if (sCurrentTextureSize - downgradedMemorySize + growingMemorySize > sMaxTextureSize) {
                                // Reduce the size of the source having the smallest allowable resolution gap therebetween
                                do {
                                    // Victims whose smallest rank gap exceeds the halvings done
                                    // here are left alone, and this upload is halved again
                                    // instead. If it is already at 128 or below, every pending
                                    // bitmap of every pool is dropped, only the freed bytes are
                                    // committed, and update returns without starting queued
                                    // decodes.
                                    if (sMemoryManagingMap.getSmallestResolutionRankGap() > downgradeCount) {
                                        if (texImageResolution <= 128) {
                                            FvLog.i("[Texture memory GIVEUP]  (" + String.format(Locale.US, "%,d", sCurrentTextureSize)
                                                    + "/" + String.format(Locale.US, "%,d", sMaxTextureSize) + " bytes)");
                                            sToBeRegisteredBitmaps.clear();
                                            sCurrentTextureSize -= downgradedMemorySize;
                                            return;
                                        }
                                        continue resolutionLoop;// downgrade once more
                                    }
                                    // With no victim left, the same exit is taken: all pending
                                    // bitmaps are dropped and only the freed bytes are committed.
                                    Pair<Integer, FvAbstractImageSource> onSource = sMemoryManagingMap.wipeOutSmallestResolutionGapElementExcluding(textureSource);
                                    if (onSource == null) {
                                        FvLog.e("texture memory too small!!");
                                        sToBeRegisteredBitmaps.clear();
                                        sCurrentTextureSize -= downgradedMemorySize;
                                        return;
                                    }
                                    downgradedMemorySize += shrinkTextureBandRows(gl, onSource.second);
                                } while (sCurrentTextureSize - downgradedMemorySize + growingMemorySize > sMaxTextureSize);
                            }
                            // Reached once the upload fits after a halving; the outer loop repeats
                            // only through the labelled continue.
                            break;
                        }
                        // When the bitmap is actually uploaded, freed and added bytes are
                        // committed together.
                        if (!wipedStructure) {
                            // Update texture's totalSize
                            sCurrentTextureSize -= downgradedMemorySize;
                            // A non-positive growing size adds nothing, while the freed bytes are
                            // still subtracted.
                            if (growingMemorySize > 0) {
                                sCurrentTextureSize += growingMemorySize;
                            }
                            // Parameters are set again for a new band rows object and for one
                            // whose flag was false, such as after updateTexture; a resident
                            // texture marked upgradable keeps its parameters.
                            doResetTexParametersRequired = !needNotCreateTextureBandOldFlag;
                        }
                    }
                    // The dropped bitmap has already been removed from the list, so it gets no
                    // upload and no map update.
                    if (wipedStructure) {
                        continue;
                    }

                    // Create or grow a texture with texture coordinates
                    int textureRotation = 0;
                    // Only document sources carry a page rotation; other sources upload unrotated.
                    if(texturePoolRequiredBy.textureSource instanceof FvDocumentSource) {
                        FvDocumentSource fvDocumentSource = (FvDocumentSource) texturePoolRequiredBy.textureSource;
                        textureRotation = fvDocumentSource.getRotation();
                    }
                    fvTextureBandRows.upgradeResolution(gl, bitmap, texImageResolution, textureRotation, doResetTexParametersRequired);

                    // Remove from the update list
                    iterator.remove();

                    // Set (Add or update) to pool.
                    sMemoryManagingMap.put(textureSource, requiredResolution, fvTextureBandRows.getCurrentHighestResolution());
                    sTextureMap.put(textureSource, new Pair<Boolean, FvTextureBandRows>(canUpgradeResolution, fvTextureBandRows));
                    mMyTextures.add(textureSource);

                    long registeredElapsedTime = SystemClock.elapsedRealtime();
                    // The creation of a texture consumes time. should fall back forcibly to a next frame.
                    if (registeredElapsedTime <= hardLimitElapsedTime
                            && (registeredElapsedTime <= softLimitElapsedTime || weightedElapsedTime > 0)) {
                        --weightedElapsedTime;
                        continue;
                    }
                    // Stopping here leaves the remaining bitmaps for the next frame, and this
                    // render request makes sure that frame comes.
                    mSurfaceView.requestRender();// Request rendering loop.
                    break;
                }
            }
        }
        }

        // Runs after the locks are released and only when update did not return early, so waiting
        // requests can start on free threads.
        startThreadInToBeDecodedQueueAsManyAsPossible();
    }

    /**
     * Chooses inSampleSize as the largest power of two not above the integer ratio of the longer
     * image side to the requested resolution, capped at 256, so the decoded longer side is not
     * below the request. Example: 4000x3000 at 512 gives 4000/512 = 7, so inSampleSize is 4 and
     * the result about 1000x750. A requested resolution of zero throws ArithmeticException.
     */
    private BitmapFactory.Options createNoScaleInSampleSizeOptions(int requiredResolutionWidth, int imageWidth, int imageHeight) {
        int sampleSizeRate = Math.max(imageWidth, imageHeight) / requiredResolutionWidth;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each decode in this class first asks for unpremultiplied pixels and, if BitmapFactory
        // returns null, retries with the same options and inPremultiplied set.
        options.inPremultiplied = false;
        options.inScaled = false;
        if (sampleSizeRate < 2) {
            options.inSampleSize = 1;
        } else if (sampleSizeRate < 4) {
            options.inSampleSize = 2;
        } else if (sampleSizeRate < 8) {
            options.inSampleSize = 4;
        } else if (sampleSizeRate < 16) {
            options.inSampleSize = 8;
        } else if (sampleSizeRate < 32) {
            options.inSampleSize = 16;
        } else if (sampleSizeRate < 64) {
            options.inSampleSize = 32;
        } else if (sampleSizeRate < 128) {
            options.inSampleSize = 64;
        } else if (sampleSizeRate < 256) {
            options.inSampleSize = 128;
        } else {
            options.inSampleSize = 256;
        }

        return options;
    }

    /**
     * Runs on a decode thread. The resident resolution is read under the lock, 0 when the source
     * has no texture, and lets each decoder choose between a rough and a full image. A source of
     * any other type yields null, so the thread registers nothing.
     */
    private Pair<Bitmap, Boolean> decodeTextureSource(SourceResolutionTexturePool updaterInfo) {
        int requiredResolution = updaterInfo.requiredResolution;

        int texImageResolution = 0;
        synchronized (sTextureLock) {
            if (sTextureMap.containsKey(updaterInfo.textureSource)) {
                texImageResolution = sTextureMap.get(updaterInfo.textureSource).second.getCurrentHighestResolution();
            }
        }
        if (updaterInfo.textureSource instanceof FvResourceSource) {
            return decodeResourceSource((FvResourceSource) updaterInfo.textureSource, FvConstValues.TEXTURE_POOL_IN_SAMPLE_SIZE_FOR_ROUGH_IMAGE, texImageResolution, requiredResolution);
        } else if (updaterInfo.textureSource instanceof FvMediaStoreSource) {
            return decodeMediaStoreSource((FvMediaStoreSource) updaterInfo.textureSource, FvConstValues.TEXTURE_POOL_IN_SAMPLE_SIZE_FOR_ROUGH_IMAGE, texImageResolution, requiredResolution);
        } else if (updaterInfo.textureSource instanceof FvImageBuilderSource) {
            return decodeImageBuilderSource((FvImageBuilderSource) updaterInfo.textureSource, texImageResolution, requiredResolution);
        } else if (updaterInfo.textureSource instanceof FvAssetsSource) {
            return decodeAssetsSource((FvAssetsSource) updaterInfo.textureSource, FvConstValues.TEXTURE_POOL_IN_SAMPLE_SIZE_FOR_ROUGH_IMAGE, texImageResolution, requiredResolution);
        } else if (updaterInfo.textureSource instanceof FvFileSource) {
            return decodeFileSource((FvFileSource) updaterInfo.textureSource, FvConstValues.TEXTURE_POOL_IN_SAMPLE_SIZE_FOR_ROUGH_IMAGE, texImageResolution, requiredResolution);
        } else if (updaterInfo.textureSource instanceof FvDocumentSource) {
            return decodeDocumentSource((FvDocumentSource) updaterInfo.textureSource, texImageResolution, requiredResolution);
        }

        return null;
    }

    /**
     * A bounds-only decode of the EXIF thumbnail gives its size, and the pixels are decoded only
     * if either side reaches the requested resolution. Returns null when there is no thumbnail,
     * when it is too small or when the file cannot be read. Example: a 160x120 thumbnail for a 256
     * request gives null, so the caller decodes the file itself.
     */
    private Bitmap getExifThumbnail(String filePath, int requiredResolution) {
        BitmapFactory.Options optionsExifThumbnail = new BitmapFactory.Options();
        optionsExifThumbnail.inPremultiplied = false;
        optionsExifThumbnail.inScaled = false;

        optionsExifThumbnail.inJustDecodeBounds = true;
        ExifInterface exifInterface;
        byte[] exifThumbnail = null;
        Bitmap bitmap = null;
        try {
            exifInterface = new ExifInterface(filePath);
            if (exifInterface.hasThumbnail()) {
                exifThumbnail = exifInterface.getThumbnail();
                BitmapFactory.decodeByteArray(exifThumbnail, 0, exifThumbnail.length, optionsExifThumbnail);

                if (requiredResolution <= optionsExifThumbnail.outHeight || requiredResolution <= optionsExifThumbnail.outWidth) {
                    BitmapFactory.Options options = this.createNoScaleInSampleSizeOptions(requiredResolution, optionsExifThumbnail.outWidth, optionsExifThumbnail.outHeight);
                    bitmap = BitmapFactory.decodeByteArray(exifThumbnail, 0, exifThumbnail.length, options);
                    if (bitmap == null) {
                        options.inPremultiplied = true;
                        bitmap = BitmapFactory.decodeByteArray(exifThumbnail, 0, exifThumbnail.length, options);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * While the resident texture is below the rough resolution, the resource is decoded at the
     * fixed sampling divisor; with a divisor of 4, a 2048x1536 resource has a rough resolution of
     * 512. The rough image is marked upgradable only if the maximum resolution divided by the
     * divisor is at least 128. Otherwise the resource is decoded sized for the request.
     */
    private Pair<Bitmap,Boolean> decodeResourceSource(FvResourceSource resourceSource, int bitmapSamplingDivisor, int texImageResolution, int requiredResolution) {
        int sourceResolution = Math.max(resourceSource.getWidth(), resourceSource.getHeight()) / bitmapSamplingDivisor;
        Bitmap bitmap = null;
        if (texImageResolution < sourceResolution) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPremultiplied = false;
            options.inScaled = false;
            options.inSampleSize = bitmapSamplingDivisor;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceSource.getResourceId(), options);
            if (bitmap == null) {
                options.inPremultiplied = true;
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceSource.getResourceId(), options);
            }
            boolean upgradable = resourceSource.getMaxResolution() / bitmapSamplingDivisor >= 128;
            return new Pair<Bitmap, Boolean>(bitmap, upgradable);
        } else {
            BitmapFactory.Options options = this.createNoScaleInSampleSizeOptions(requiredResolution, resourceSource.getWidth(), resourceSource.getHeight());
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceSource.getResourceId(), options);
            if (bitmap == null) {
                options.inPremultiplied = true;
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceSource.getResourceId(), options);
            }
            boolean upgradable = true;
            return new Pair<Bitmap, Boolean>(bitmap, upgradable);
        }
    }

    /**
     * The square and original-shape kinds return the rotated MediaStore thumbnail directly.
     * Otherwise an image larger than its maximum resolution but below 4096 on both sides is loaded
     * whole. A texture below both the request and 256 gets a thumbnail first, and anything else
     * gets an EXIF thumbnail if it is large enough, else the sampled file.
     */
    private Pair<Bitmap,Boolean> decodeMediaStoreSource(FvMediaStoreSource mediaStoreSource, int bitmapSamplingDivisor, int texImageResolution, int requiredResolution) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPremultiplied = false;
        options.inScaled = false;
        Context context = mContext;
        // With no context after onStop, nothing is decoded.
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        long storeId = mediaStoreSource.getMediaStoreId();

            if (mediaStoreSource.getShapeKind() == FvMediaStoreSource.ShapeKind.MICRO_SQUARE) {
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        contentResolver, storeId,
                        MediaStore.Images.Thumbnails.MICRO_KIND, options);
                if (bitmap == null) {
                    options.inPremultiplied = true;
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            contentResolver, storeId,
                            MediaStore.Images.Thumbnails.MICRO_KIND, options);
                }
                bitmap = rotateImage(bitmap, mediaStoreSource.getOrientation());
                return new Pair<>(bitmap, true);
            } else if (mediaStoreSource.getShapeKind() == FvMediaStoreSource.ShapeKind.MINI_ORIGINAL) {
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        contentResolver, storeId, MediaStore.Images.Thumbnails.MINI_KIND, options);
                if (bitmap == null) {
                    options.inPremultiplied = true;
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            contentResolver, storeId, MediaStore.Images.Thumbnails.MINI_KIND, options);
                }
                bitmap = rotateImage(bitmap, mediaStoreSource.getOrientation());
                return new Pair<>(bitmap, true);
            }

        Bitmap bitmap = null;
        if ((mediaStoreSource.getWidth() > mediaStoreSource.getMaxResolution()
                || mediaStoreSource.getHeight() > mediaStoreSource.getMaxResolution())
                && mediaStoreSource.getWidth() < 4096 && mediaStoreSource.getHeight() < 4096) {
            // get original size rendering.
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, storeId);
            try {
                bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // The source's stored size and maximum resolution are replaced by the loaded bitmap's,
            // so band rows created later in update are capped by the real image.
            mediaStoreSource.forceSetWidth(bitmap.getWidth());
            mediaStoreSource.forceSetHeight(bitmap.getHeight());
            mediaStoreSource.forceSetMaxResolution(FvGLUtils.nextPowerOf2(Math.max(bitmap.getWidth(), bitmap.getHeight())));
            bitmap = rotateImage(bitmap, mediaStoreSource.getOrientation());
            return new Pair<>(bitmap, true);
        } else if ((texImageResolution < requiredResolution)
                && (texImageResolution < 256)) {
            // The thumbnail is fetched at a fixed sample size, and its longer side then selects
            // the branch below.
            BitmapFactory.Options optionsForThumbnail = new BitmapFactory.Options();
            optionsForThumbnail.inPremultiplied = false;
            optionsForThumbnail.inScaled = false;

            optionsForThumbnail.inSampleSize = FvConstValues.TEXTURE_POOL_IN_SAMPLE_SIZE_FOR_MEDIA_STORE_THUMBNAIL;
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, storeId, MediaStore.Images.Thumbnails.MINI_KIND, optionsForThumbnail);
            if (bitmap == null) {
                optionsForThumbnail.inPremultiplied = true;
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, storeId, MediaStore.Images.Thumbnails.MINI_KIND, optionsForThumbnail);
            }

            int thumbnailBitmapResolution = 0;
            if (bitmap != null) {
                thumbnailBitmapResolution = Math.max(bitmap.getHeight(), bitmap.getWidth());
            }
            // A thumbnail whose longer side is below 256, or a missing one, is replaced by the
            // EXIF thumbnail or the file itself. One below 512 is fetched again at full size, and
            // a larger one is used as it is. Both of these are marked not upgradable, so
            // getTexture asks for a further decode.
            if (thumbnailBitmapResolution < 256) {
                bitmap = getExifThumbnail(mediaStoreSource.getFilepath(), requiredResolution);
                if (bitmap != null) {
                    boolean upgradable = true;
                    bitmap = rotateImage(bitmap, mediaStoreSource.getOrientation());
                    // The EXIF thumbnail is cropped to the source's height-to-width ratio so its
                    // proportions match the full image.
                    bitmap = cropCenter(bitmap, (float)mediaStoreSource.getHeight() / (float)mediaStoreSource.getWidth());
                    return new Pair<Bitmap, Boolean>(bitmap, upgradable);
                } else {
                    options = this.createNoScaleInSampleSizeOptions(requiredResolution, mediaStoreSource.getWidth(), mediaStoreSource.getHeight());
                    bitmap = BitmapFactory.decodeFile(mediaStoreSource.getFilepath(), options);
                    if (bitmap == null) {
                        options.inPremultiplied = true;
                        bitmap = BitmapFactory.decodeFile(mediaStoreSource.getFilepath(), options);
                    }
                    bitmap = rotateImage(bitmap, mediaStoreSource.getOrientation());
                    boolean upgradable = true;
                    return new Pair<Bitmap, Boolean>(bitmap, upgradable);
                }
            } else if (thumbnailBitmapResolution < 512) {
                optionsForThumbnail.inSampleSize = 1;
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, storeId, MediaStore.Images.Thumbnails.MINI_KIND, optionsForThumbnail);
                if (bitmap == null) {
                    optionsForThumbnail.inPremultiplied = true;
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, storeId, MediaStore.Images.Thumbnails.MINI_KIND, optionsForThumbnail);
                }
                bitmap = rotateImage(bitmap, mediaStoreSource.getOrientation());
                boolean upgradable = false;
                return new Pair<Bitmap, Boolean>(bitmap, upgradable);
            } else {
                bitmap = rotateImage(bitmap, mediaStoreSource.getOrientation());
                boolean upgradable = false;
                return new Pair<Bitmap, Boolean>(bitmap, upgradable);
            }
        } else {
            bitmap = getExifThumbnail(mediaStoreSource.getFilepath(), requiredResolution);
            if (bitmap != null) {
                boolean upgradable = true;
                bitmap = rotateImage(bitmap, mediaStoreSource.getOrientation());
                bitmap = cropCenter(bitmap, (float)mediaStoreSource.getHeight() / (float)mediaStoreSource.getWidth());
                return new Pair<Bitmap, Boolean>(bitmap, upgradable);
            } else {
                options = this.createNoScaleInSampleSizeOptions(requiredResolution, mediaStoreSource.getWidth(), mediaStoreSource.getHeight());
                bitmap = BitmapFactory.decodeFile(mediaStoreSource.getFilepath(), options);
                if (bitmap == null) {
                    options.inPremultiplied = true;
                    bitmap = BitmapFactory.decodeFile(mediaStoreSource.getFilepath(), options);
                }
                bitmap = rotateImage(bitmap, mediaStoreSource.getOrientation());
                boolean upgradable = true;
                return new Pair<Bitmap, Boolean>(bitmap, upgradable);
            }
        }
    }

    /**
     * Rotates only for 90, 180 or 270 degrees; a null bitmap or any other angle returns the input
     * unchanged. A rotated result is a new bitmap.
     */
    private Bitmap rotateImage(Bitmap in, int orientation) {
        if(in != null && (orientation == 90 || orientation == 180 || orientation == 270)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap bitmap = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrix, false);
            return bitmap;
        } else {
            return in;
        }
    }

    /**
     * aspectRatioHW is the wanted height over width, and sourceAspectRatio is the height that
     * ratio gives for the source width, truncated. Example: 160x120 with ratio 0.5 wants a height
     * of 80, so rows 20 to 99 are kept. With ratio 1.0 it wants 160, which is above 120, so a
     * width of 120 is kept starting at x 20.
     */
    private Bitmap cropCenter(Bitmap in, final float aspectRatioHW) {
        final int sourceWidth = in.getWidth();
        final int sourceHeight = in.getHeight();
        final int sourceAspectRatio = (int) (sourceWidth * aspectRatioHW);
        if (Math.abs(sourceAspectRatio - sourceHeight) < 1) {
            return in;
        } else if (sourceAspectRatio > sourceHeight) {
            int newWidth = (int)(sourceHeight / aspectRatioHW);
            return Bitmap.createBitmap(in, (sourceWidth - newWidth) / 2, 0, newWidth, sourceHeight);
        } else {
            int newHeight = sourceAspectRatio;
            return Bitmap.createBitmap(in, 0, (sourceHeight - newHeight) / 2, sourceWidth, newHeight);
        }

    }

    /**
     * While the resident texture is below the builder's rough resolution, the rough image is
     * returned marked not upgradable, so getTexture requests another decode, and that decode
     * builds the full image once the resident resolution reaches the rough one. If the rough image
     * is null, the full image is built at once.
     */
    private Pair<Bitmap,Boolean> decodeImageBuilderSource(FvImageBuilderSource imageBuilderSource, int texImageResolution, int requiredResolution) {
        FvImageBuilder imageBuilder = imageBuilderSource.getImageBuilder();
        if (imageBuilder == null) {
            return null;
        }

        if (texImageResolution < imageBuilder.getRoughResolution()) {
            Bitmap bitmap = imageBuilder.createRoughImage();
            if (bitmap == null) {
                return new Pair<>(imageBuilder.createImage(), true);
            }

            boolean upgradable = false;
            return new Pair<>(bitmap, upgradable);
        } else {
            return new Pair<>(imageBuilder.createImage(), true);
        }
    }

    /**
     * Three tiers: the small image file while the texture is below the source's minimum
     * resolution, then the full file at the fixed sampling divisor, then the full file sampled for
     * the request. Any IOException yields null. For the small image both sizes passed are the
     * minimum resolution, so the ratio is 1 and inSampleSize is 1.
     */
    private Pair<Bitmap,Boolean> decodeAssetsSource(FvAssetsSource assetsSource, int bitmapSamplingDivisor, int texImageResolution, int requiredResolution) {
        Context context = mContext;
        if (context == null) {
            return null;
        }
        AssetManager assetManager = context.getResources().getAssets();
        int sourceResolution = Math.max(assetsSource.getWidth(), assetsSource.getHeight());
        int smallImageResolution = 0;
        if (! assetsSource.getSmallImageFileName().isEmpty()) {
            smallImageResolution = assetsSource.getMinResolution();
        }
        if ((! assetsSource.getSmallImageFileName().isEmpty()) && (texImageResolution < smallImageResolution)) {
            try {
                InputStream inputStream = assetManager.open(assetsSource.getSmallImageFileName());
                BitmapFactory.Options options = this.createNoScaleInSampleSizeOptions(smallImageResolution, assetsSource.getMinResolution(), assetsSource.getMinResolution());
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                if (bitmap == null) {
                    options.inPremultiplied = true;
                    inputStream = assetManager.open(assetsSource.getSmallImageFileName());
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                }
                boolean upgradable = true;
                return new Pair<>(bitmap, upgradable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (texImageResolution < (sourceResolution / bitmapSamplingDivisor)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPremultiplied = false;
            options.inScaled = false;
            options.inSampleSize = bitmapSamplingDivisor;
            InputStream inputStream;
            try {
                Bitmap bitmap;
                inputStream = assetManager.open(assetsSource.getFileName());
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                if (bitmap == null) {
                    options.inPremultiplied = true;
                    inputStream = assetManager.open(assetsSource.getFileName());
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                }
                boolean upgradable = (sourceResolution / bitmapSamplingDivisor) >= 128;
                return new Pair<>(bitmap, upgradable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            BitmapFactory.Options options = this.createNoScaleInSampleSizeOptions(requiredResolution, assetsSource.getWidth(), assetsSource.getHeight());
            Bitmap bitmap;
            try {
                InputStream inputStream = assetManager.open(assetsSource.getFileName());
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                if (bitmap == null) {
                    options.inPremultiplied = true;
                    inputStream = assetManager.open(assetsSource.getFileName());
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                }
                boolean upgradable = true;
                return new Pair<>(bitmap, upgradable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same three tiers as for assets, read from file paths. BitmapFactory.decodeFile returns null
     * instead of throwing when a file cannot be decoded, so a failure reaches the thread as a null
     * bitmap and nothing is registered.
     */
    private Pair<Bitmap,Boolean> decodeFileSource(FvFileSource fileSource, int bitmapSamplingDivisor, int texImageResolution, int requiredResolution) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPremultiplied = false;
        options.inScaled = false;
        int sourceResolution = Math.max(fileSource.getWidth(), fileSource.getHeight());
        int smallImageResolution = 0;
        if (! fileSource.getSmallImageFilePath().isEmpty()) {
            smallImageResolution = fileSource.getMinResolution();
        }
        if ((! fileSource.getSmallImageFilePath().isEmpty()) && (texImageResolution < smallImageResolution)) {
            Bitmap bitmap = BitmapFactory.decodeFile(fileSource.getSmallImageFilePath(), options);
            if (bitmap == null) {
                options.inPremultiplied = true;
                bitmap = BitmapFactory.decodeFile(fileSource.getSmallImageFilePath(), options);
            }
            boolean upgradable = true;
            return new Pair<>(bitmap, upgradable);
        } else if (texImageResolution < (sourceResolution / bitmapSamplingDivisor)) {
            BitmapFactory.Options optionsDownSampling = new BitmapFactory.Options();
            optionsDownSampling.inPremultiplied = false;
            optionsDownSampling.inScaled = false;
            optionsDownSampling.inSampleSize = bitmapSamplingDivisor;
            Bitmap bitmap = BitmapFactory.decodeFile(fileSource.getFilePath(), optionsDownSampling);
            if (bitmap == null) {
                optionsDownSampling.inPremultiplied = true;
                bitmap = BitmapFactory.decodeFile(fileSource.getFilePath(), optionsDownSampling);
            }
            boolean upgradable = (sourceResolution / bitmapSamplingDivisor) >= 128;
            return new Pair<>(bitmap, upgradable);
        } else {
            BitmapFactory.Options optionsFullSize = this.createNoScaleInSampleSizeOptions(requiredResolution, fileSource.getWidth(), fileSource.getHeight());
            Bitmap bitmap = BitmapFactory.decodeFile(fileSource.getFilePath(), optionsFullSize);
            if (bitmap == null) {
                optionsFullSize.inPremultiplied = true;
                bitmap = BitmapFactory.decodeFile(fileSource.getFilePath(), optionsFullSize);
            }
            boolean upgradable = true;
            return new Pair<>(bitmap, upgradable);
        }
    }

    /**
     * Builds a page image either from the stored page thumbnail or, when that is too small, by
     * rendering the page from its PDF or image file at the requested resolution. It then draws the
     * handwriting layer over the page when the source asks for it. Failures give blank bitmaps
     * rather than null, so a texture is still registered.
     */
    private Pair<Bitmap, Boolean> decodeDocumentSource(FvDocumentSource documentSource, int texImageResolution, int requiredResolution) {

        FvDocumentFormat fvDocumentFormat = documentSource.getDocumentFormat();
        int pageIndex = documentSource.getPageIndex();
        int rotation = documentSource.getRotation();

        // load thumbnail
        Pair<String, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> thumbnailPathAndGeometry =
                fvDocumentFormat.getThumbnailPathAndGeometry(pageIndex);
        String thumbnailPath = thumbnailPathAndGeometry.first;
        int thumbnailLeft = thumbnailPathAndGeometry.second.first.first;
        int thumbnailTop = thumbnailPathAndGeometry.second.first.second;
        float thumbnailWidth = (float)thumbnailPathAndGeometry.second.second.first;
        float thumbnailHeight = (float)thumbnailPathAndGeometry.second.second.second;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inScaled = false;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // With multiplication blending the handwriting is drawn with MULTIPLY, so its white areas
        // leave the page unchanged.
        if (fvDocumentFormat.getBlendMode(pageIndex) == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) {
            PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
            paint.setXfermode(porterDuffXfermode);
        }

        final float biggerResolutionMultiplier = 2;// 2 times of current texture image resolution in a case that current texture resolution  is half of original picture.
        // && binds before ||, so the thumbnail is used when it is at least twice the resident
        // resolution on both sides or covers the request on both sides. Example with a 600x800
        // thumbnail: resident 256 doubles to 512, which fits, so the thumbnail is used. Resident
        // 512 with a 1024 request fails both tests, so the page is rendered.
        if (texImageResolution * biggerResolutionMultiplier <= thumbnailWidth && texImageResolution * biggerResolutionMultiplier <= thumbnailHeight || requiredResolution <= thumbnailWidth && requiredResolution <= thumbnailHeight) {
            Bitmap bitmap;
            // A missing thumbnail becomes a 128x128 blank, white under multiplication blending and
            // transparent otherwise.
            if (! new File(thumbnailPath).exists()) {
                bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                if (fvDocumentFormat.getBlendMode(pageIndex) == FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION) {
                    bitmap.eraseColor(Color.WHITE);
                } else {
                    bitmap.eraseColor(Color.TRANSPARENT);
                }
            } else {
                // Encrypted thumbnails are decoded through the document's cipher stream; an
                // exception leaves the bitmap null, which the next check handles.
                if (fvDocumentFormat.isCrypted()) {
                    bitmap = null;
                    try {
                        FileInputStream fis = new FileInputStream(thumbnailPath);
                        CipherInputStream cis = fvDocumentFormat.createCipherInputStream(fis);
                        bitmap = BitmapFactory.decodeStream(cis, null, options);
                        cis.close();
                        fis.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                }
            }

            // A thumbnail that cannot be decoded becomes an empty bitmap of the requested size.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(requiredResolution, requiredResolution, Bitmap.Config.ARGB_8888);
                return new Pair<Bitmap, Boolean>(bitmap, true);
            }

            if (documentSource.isOverlayingHandwrite()) {
                Pair<String, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> handwriteThumbnailPathAndGeometry =
                        fvDocumentFormat.getHandwriteThumbnailPathAndGeometry(pageIndex);
                String handwriteThumbnailPath = handwriteThumbnailPathAndGeometry.first;
                Rect handwriteThumbnailRect = new Rect(handwriteThumbnailPathAndGeometry.second.first.first,
                        handwriteThumbnailPathAndGeometry.second.first.second,
                        handwriteThumbnailPathAndGeometry.second.second.first,
                        handwriteThumbnailPathAndGeometry.second.second.second);

                Rect thumbnailRect;
                // The overlay is drawn in the page's unrotated orientation. For 90 and 270 the
                // destination rect swaps the bitmap's sides, and the canvas rotation and
                // translation map it back onto the bitmap.
                if (rotation == 0 || rotation == 180) {
                    thumbnailRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                } else {
                    thumbnailRect = new Rect(0, 0, bitmap.getHeight(), bitmap.getWidth());
                }
                if (handwriteThumbnailPath != null && ! handwriteThumbnailPath.isEmpty()) {
                    Bitmap handwriteBitmap = null;
                    if (fvDocumentFormat.isCrypted()) {
                        try {
                            FileInputStream fis = new FileInputStream(handwriteThumbnailPath);
                            CipherInputStream cis = fvDocumentFormat.createCipherInputStream(fis);
                            handwriteBitmap = BitmapFactory.decodeStream(cis, null, options);
                            cis.close();
                            fis.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handwriteBitmap = BitmapFactory.decodeFile(handwriteThumbnailPath, options);
                    }
                    if (handwriteBitmap != null) {
                        Canvas canvas = new Canvas(bitmap);
                        if (rotation == 90) {
                            canvas.rotate(-90);
                            canvas.translate(-thumbnailRect.width(), 0);
                        } else if (rotation == 180) {
                            canvas.rotate(-rotation, thumbnailRect.centerX(), thumbnailRect.centerY());
                        } else if (rotation == 270) {
                            canvas.rotate(-270);
                            canvas.translate(0, -thumbnailRect.height());
                        }

                        canvas.drawBitmap(handwriteBitmap, handwriteThumbnailRect, thumbnailRect, paint);
                    }
                }
            }

            // When the longer side is not a power of two, both sides are scaled by
            // FvGLUtils.nextPowerOf2 of half that side divided by the side, which keeps the aspect
            // ratio.
            int imageResolution = Math.max(bitmap.getWidth(), bitmap.getHeight());
            int powerOf2Resolution = FvGLUtils.nextPowerOf2(imageResolution);
            if (powerOf2Resolution != imageResolution) {
                double ratio = (double) FvGLUtils.nextPowerOf2(imageResolution / 2) / (double) imageResolution;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), true);
            }
            bitmap.setPremultiplied(true);
            return new Pair<>(bitmap, true);
        } else {
            Bitmap bitmap;
            Bitmap document;
            Pair<String, Integer> decodedPageIndex;
            Pair<Float, Float> pageSizeInMm;
            int resizeWidth;
            int resizeHeight;
            FvDocumentSource.PdfRenderer pdfRenderer = documentSource.getPdfRenderer();

            decodedPageIndex = fvDocumentFormat.getPdfPathAndIndex(pageIndex);
            pageSizeInMm = fvDocumentFormat.getPageSizeInMm(pageIndex);

            // The page's size in millimetres sets the aspect, with the longer side at the
            // requested resolution. Example: a 210x297 mm page at 1024 gives a height of 1024 and
            // a width of 1024 × 210 / 297 = 724 after truncation.
            if (pageSizeInMm.first > pageSizeInMm.second) {
                resizeWidth = requiredResolution;
                resizeHeight = (int)(((float) requiredResolution ) * pageSizeInMm.second / pageSizeInMm.first);
            } else {
                resizeHeight = requiredResolution;
                resizeWidth = (int)(((float) requiredResolution ) * pageSizeInMm.first / pageSizeInMm.second);
            }
            String decodePdfPath = decodedPageIndex.first;
            // Encrypted documents are read from their decrypted temporary copy. Until that copy
            // exists the lookup yields null, and a blank bitmap of the requested size is returned.
            if (fvDocumentFormat.isCrypted()) {
                synchronized (sDecryptingPdfLock) {
                    decodePdfPath = sDecryptedPdfFiles.get(decodedPageIndex.first);
                }
            }
            if(decodePdfPath == null) {
                return new Pair<Bitmap, Boolean>(
                        Bitmap.createBitmap(requiredResolution, requiredResolution, Bitmap.Config.ARGB_8888),
                        true);
            }
            File file = new File(decodePdfPath);
            if(file.exists()) {
                // The original file's name picks the decoder: a name ending in pdf, in any case,
                // is rendered by the source's renderer. Other files are decoded as images and fall
                // back to a white square when decoding fails or throws.
                if (fvDocumentFormat.getPdfPathAndIndex(pageIndex).first.toLowerCase().endsWith("pdf")) {
                    bitmap = pdfRenderer.render(decodePdfPath, decodedPageIndex.second, resizeWidth, resizeHeight);
                } else {
                    try {
                        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                        boundsOptions.inScaled = false;
                        boundsOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(decodePdfPath, boundsOptions);
                        int imageSrcHeight = boundsOptions.outHeight;
                        BitmapFactory.Options sampleOptions = createNoScaleInSampleSizeOptions(requiredResolution, boundsOptions.outWidth, imageSrcHeight);
                        document = BitmapFactory.decodeFile(decodePdfPath, sampleOptions);
                        if (document == null) {
                            sampleOptions.inPremultiplied = true;
                            document = BitmapFactory.decodeFile(decodePdfPath, sampleOptions);
                        }
                        if (document == null) {
                            document = Bitmap.createBitmap(requiredResolution, requiredResolution, Bitmap.Config.ARGB_8888);
                            document.eraseColor(Color.WHITE);
                        }
                        bitmap = document;
                    } catch (Exception e) {// Fallback
                        bitmap = Bitmap.createBitmap(requiredResolution, requiredResolution, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                    }
                }
            } else {
                bitmap = Bitmap.createBitmap(requiredResolution, requiredResolution, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
            }

            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(requiredResolution, requiredResolution, Bitmap.Config.ARGB_8888);
                return new Pair<Bitmap, Boolean>(bitmap, true);
            }
            // A Canvas needs a mutable bitmap, so an immutable render result is copied before the
            // overlay is drawn.
            if (! bitmap.isMutable()) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            bitmap.setPremultiplied(true);

            // Same overlay as on the thumbnail path, but with the full handwriting image and its
            // own rectangle.
            if (documentSource.isOverlayingHandwrite()) {
                Pair<String, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> handwritePathAndGeometry =
                        fvDocumentFormat.getHandwritePathAndGeometry(pageIndex);
                String handwritePath = handwritePathAndGeometry.first;
                Rect handwriteRect = new Rect(handwritePathAndGeometry.second.first.first, handwritePathAndGeometry.second.first.second, handwritePathAndGeometry.second.second.first, handwritePathAndGeometry.second.second.second);

                Rect viewRect;
                if (rotation == 0 || rotation == 180) {
                    viewRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                } else {
                    viewRect = new Rect(0, 0, bitmap.getHeight(), bitmap.getWidth());
                }
                if (handwritePath != null && ! handwritePath.isEmpty()) {
                    Bitmap handwriteBitmap = null;
                    if (fvDocumentFormat.isCrypted()) {
                        try {
                            FileInputStream fis = new FileInputStream(handwritePath);
                            CipherInputStream cis = fvDocumentFormat.createCipherInputStream(fis);
                            handwriteBitmap = BitmapFactory.decodeStream(cis, null, options);
                            cis.close();
                            fis.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handwriteBitmap = BitmapFactory.decodeFile(handwritePath, options);
                    }
                    if (handwriteBitmap != null) {
                        Canvas canvas = new Canvas(bitmap);
                        if (rotation == 90) {
                            canvas.rotate(-90);
                            canvas.translate(-viewRect.width(), 0);
                        } else if (rotation == 180) {
                            canvas.rotate(-rotation, viewRect.centerX(), viewRect.centerY());
                        } else if (rotation == 270) {
                            canvas.rotate(-270);
                            canvas.translate(0, -viewRect.height());
                        }
                        canvas.drawBitmap(handwriteBitmap, handwriteRect, viewRect, paint);
                    }
                }
            }
            bitmap.setPremultiplied(true);
            return new Pair<Bitmap, Boolean>(bitmap, true);
        }
    }

    /**
     * True only for an encrypted document whose PDF has no decrypted copy yet and whose resident
     * texture already reaches the thumbnail's width or height, so the next decode is expected to
     * need the PDF. Callers hold sTextureLock, which covers the sTextureMap read. Example: with no
     * resident texture the resolution is 0, so a thumbnail with positive sides gives false.
     */
    private boolean nowRequiringPdfDecryption(FvDocumentSource fvDocumentSource) {
        int pageIndex = fvDocumentSource.getPageIndex();
        FvDocumentFormat fvDocumentFormat = fvDocumentSource.getDocumentFormat();
        if (! fvDocumentFormat.isCrypted()) {
            return false;
        }
        Pair<String, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> thumbnailPathAndGeometry = fvDocumentFormat.getThumbnailPathAndGeometry(pageIndex);
        synchronized (sDecryptingPdfLock) {
            if (sDecryptedPdfFiles.containsKey(fvDocumentFormat.getPdfPathAndIndex(pageIndex).first)) {
                return false;
            }
        }

        float thumbnailWidth = (float)thumbnailPathAndGeometry.second.second.first;
        float thumbnailHeight = (float)thumbnailPathAndGeometry.second.second.second;
        Pair<Boolean, FvTextureBandRows> texturePair = sTextureMap.get(fvDocumentSource);
        int textureHighestResolution = 0;
        if (texturePair != null) {
            textureHighestResolution = texturePair.second.getCurrentHighestResolution();
        }
        if (textureHighestResolution >= thumbnailWidth || textureHighestResolution >= thumbnailHeight) {
            return true;
        }
        return false;
    }

    /**
     * Called from update and from finishing decode threads. The first pass starts only requests
     * whose source was used in the current or the previous frame, or whose count is 0; the second
     * pass starts any remaining one. Both passes skip pages waiting on a running decryption and
     * stop at the first request that cannot start.
     */
    private void startThreadInToBeDecodedQueueAsManyAsPossible() {
        // When the CPU limit is reached no request could start, so the queue is not scanned.
        if (cpuIsBusy()) return;// First, check if The number of CPUs is exceed.

        synchronized (sTextureLock) {
            long currentFrameCount = sMemoryManagingMap.getFrameCount();
            ListIterator<SourceResolutionTexturePool> iterator =  sToBeDecodedQueue.listIterator();
            while (iterator.hasNext()) {
                SourceResolutionTexturePool decodeQueueElement = iterator.next();
                if (decodeQueueElement.textureSource instanceof FvDocumentSource) {
                    FvDocumentSource texSource = (FvDocumentSource) decodeQueueElement.textureSource;
                    FvDocumentFormat fvDocumentFormat = texSource.getDocumentFormat();
                    if (fvDocumentFormat.isCrypted()) {
                        if (nowRequiringPdfDecryption(texSource)) {
                            Pair<String, Integer> decodedPageIndex = fvDocumentFormat.getPdfPathAndIndex(texSource.getPageIndex());
                            if (isNowDecrypting(decodedPageIndex.first)) {
                                continue;
                            }
                        }
                    }
                }

                long frameCountLastUsed = sMemoryManagingMap.getFrameCount(decodeQueueElement.textureSource);
                // Example: at frame 100 a source last used at frame 99 or 100 is taken in this
                // pass, while one last used at frame 50 waits for the second pass.
                if (!(frameCountLastUsed >= currentFrameCount - 1 || frameCountLastUsed == 0)) {
                    continue;// skip sources not used in the recent frames
                }

                // A false result means the CPU or memory limit was reached, or a decryption thread
                // was started instead; either way the scan ends and the request stays queued.
                if (startDecodeThreadIfPossible(decodeQueueElement.textureSource, decodeQueueElement.requiredResolution, decodeQueueElement.requiredResolution)) {// Try start thread
                    iterator.remove();
                    sToBeDecodedElementsResolutionMap.remove(decodeQueueElement.textureSource);
                } else {
                    return;// Limit of the number of threads.
                }
            }

            // The second pass runs over whatever the first left, without the recent-use filter.
            iterator = sToBeDecodedQueue.listIterator();
            while (iterator.hasNext()) {
                SourceResolutionTexturePool decodeQueueElement = iterator.next();
                if (decodeQueueElement.textureSource instanceof FvDocumentSource) {
                    FvDocumentSource texSource = (FvDocumentSource) decodeQueueElement.textureSource;
                    FvDocumentFormat fvDocumentFormat = texSource.getDocumentFormat();
                    if (fvDocumentFormat.isCrypted()) {
                        Pair<String, Integer> decodedPageIndex = fvDocumentFormat.getPdfPathAndIndex(texSource.getPageIndex());
                        if (isNowDecrypting(decodedPageIndex.first)) {
                            continue;// postpone it
                        }
                    }
                }

                if (startDecodeThreadIfPossible(decodeQueueElement.textureSource, decodeQueueElement.requiredResolution, decodeQueueElement.requiredResolution)) {// Try start thread
                    iterator.remove();
                    sToBeDecodedElementsResolutionMap.remove(decodeQueueElement.textureSource);
                } else {
                    return;// Limit of the number of threads.
                }
            }
        }
    }

    /**
     * Called by a decode thread while it holds sTextureLock, after it has removed its own entry.
     * The decrypted copy is kept while any running decode or queued request uses the same PDF
     * path. Otherwise the file and its mapping are removed, so the next decode of that PDF
     * decrypts it again.
     */
    private void removeDecryptedPdfFileIfNoNeed(FvDocumentSource fvDocumentSource) {
        FvDocumentFormat fvDocumentFormat = fvDocumentSource.getDocumentFormat();
        if (! fvDocumentFormat.isCrypted()) {
            return;
        }
        String decryptedPdfPath = fvDocumentFormat.getPdfPathAndIndex(fvDocumentSource.getPageIndex()).first;
        for (Pair<SourceResolutionTexturePool, Thread> decodeThreadPool : sDecodeThreads) {
            if (decodeThreadPool.first.textureSource instanceof FvDocumentSource) {
                int pageIndex = ((FvDocumentSource)decodeThreadPool.first.textureSource).getPageIndex();
                FvDocumentSource texSource =  (FvDocumentSource) decodeThreadPool.first.textureSource;
                fvDocumentFormat = texSource.getDocumentFormat();
                Pair<String, Integer> decodedPageIndex = fvDocumentFormat.getPdfPathAndIndex(pageIndex);
                if (decodedPageIndex.first.equals(decryptedPdfPath)) {
                    return;// There is no need to remove file.
                }
            }
        }
        for (SourceResolutionTexturePool decodeQueueElement : sToBeDecodedQueue) {
            if (decodeQueueElement.textureSource instanceof FvDocumentSource) {
                int pageIndex = ((FvDocumentSource)decodeQueueElement.textureSource).getPageIndex();
                FvDocumentSource texSource =  (FvDocumentSource) decodeQueueElement.textureSource;
                if (texSource.getDocumentFormat().getPdfPathAndIndex(pageIndex).first.equals(decryptedPdfPath)) {
                    return;// There is no need to remove file.
                }
            }
        }

        // no other decoding needs the decrypted file
        synchronized (sDecryptingPdfLock) {
            String removeFilepath = sDecryptedPdfFiles.get(decryptedPdfPath);
            if (removeFilepath == null) {
                return;
            }
            // remove file
            File file = new File(removeFilepath);
            file.delete();
            sDecryptedPdfFiles.remove(decryptedPdfPath);
        }
    }

    /**
     * The thread decodes outside any lock. Then, under sTextureLock, it removes its own entry,
     * registers the bitmap unless it was interrupted, starts further queued decodes and releases a
     * decrypted PDF that is no longer needed. Interruption is checked only after decoding, so a
     * cancelled decode still runs, but its bitmap is dropped.
     */
    private Thread createDecodeThread(final SourceResolutionTexturePool sourceResolutionTexturePool) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                boolean upgradable;
                if (mContext == null) {
                    bitmap = null;
                    upgradable = false;
                } else {
                    Pair<Bitmap, Boolean> bitmapPair = decodeTextureSource(sourceResolutionTexturePool);
                    if (bitmapPair == null) {
                        bitmap = null;
                        upgradable = false;
                    } else {
                        bitmap = bitmapPair.first;
                        upgradable = bitmapPair.second;
                    }
                }
                synchronized (sTextureLock) {
                    Iterator<Pair<SourceResolutionTexturePool, Thread>> iterator = sDecodeThreads.iterator();
                    while (iterator.hasNext()) {
                        Pair<SourceResolutionTexturePool, Thread> pair = iterator.next();
                        if (pair.first.textureSource.equals(sourceResolutionTexturePool.textureSource)) {
                            iterator.remove();
                            break;
                        }
                    }
                    if (bitmap != null && ! Thread.currentThread().isInterrupted()) {// FINISHED!
                        sToBeRegisteredBitmaps.add(new Pair<>(sourceResolutionTexturePool, new Pair<>(bitmap, upgradable)));
                    }
                    startThreadInToBeDecodedQueueAsManyAsPossible();

                    if (sourceResolutionTexturePool.textureSource instanceof FvDocumentSource) {
                        FvDocumentSource fvDocumentSource = (FvDocumentSource) sourceResolutionTexturePool.textureSource;
                        FvDocumentFormat fvDocumentFormat = fvDocumentSource.getDocumentFormat();
                        if (fvDocumentFormat.isCrypted()) {
                            removeDecryptedPdfFileIfNoNeed(fvDocumentSource);
                        }
                    }
                }
                // A new frame is requested so update uploads the bitmap; no frame is requested
                // when no bitmap was produced.
                if (bitmap != null) {
                    mSurfaceView.requestRender();
                }
            }
        };
        return new Thread(runnable);
    }

    /**
     * Callers may already hold sDecryptingPdfLock; Java monitors are reentrant, so taking it again
     * here does not block.
     */
    private boolean isNowDecrypting(String targetPdfFilePath) {
        synchronized (sDecryptingPdfLock) {
            for (Pair<String, Thread> pdfDecryptPool : sDecryptingPdfThreads) {
                if (targetPdfFilePath.equals(pdfDecryptPool.first)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Looks for the source among running decodes, then in the queue, then among bitmaps awaiting
     * upload, and returns true at the first stage where it is found. The target there is raised to
     * FvGLUtils.nextPowerOf2 of the larger side and never lowered. A running decode has already
     * read its target, so raising it changes only the upload cap in update and the memory
     * estimate.
     */
    private boolean checkBeingDecodedAndUpdateResolution(FvAbstractImageSource textureSource, int x, int y) {
        synchronized (sTextureLock) {
            for (Pair<SourceResolutionTexturePool, Thread> existSourcePool : sDecodeThreads) {
                if (existSourcePool.first.textureSource.equals(textureSource)) {
                    if (existSourcePool.first.requiredResolution < FvGLUtils.nextPowerOf2(Math.max(x, y))) {
                        existSourcePool.first.requiredResolution = FvGLUtils.nextPowerOf2(Math.max(x, y));
                    }
                    return true;
                }
            }

            // The map gives the queued resolution without a scan; only a raise needs the scan,
            // which updates every queued copy of the source.
            Integer resolution = sToBeDecodedElementsResolutionMap.get(textureSource);
            if (resolution != null) {
                if (resolution < FvGLUtils.nextPowerOf2(Math.max(x, y))) {
                    for (SourceResolutionTexturePool pool : sToBeDecodedQueue) {
                        if (pool.textureSource.equals(textureSource)) {
                            pool.requiredResolution = FvGLUtils.nextPowerOf2(Math.max(x, y));
                            sToBeDecodedElementsResolutionMap.put(textureSource, pool.requiredResolution);
                        }
                    }
                }
                return true;
            }

            for (Pair<SourceResolutionTexturePool, Pair<Bitmap, Boolean>> sourcePool : sToBeRegisteredBitmaps) {
                if (sourcePool.first.textureSource.equals(textureSource)) {
                    if (sourcePool.first.requiredResolution < FvGLUtils.nextPowerOf2(Math.max(x, y))) {
                        sourcePool.first.requiredResolution = FvGLUtils.nextPowerOf2(Math.max(x, y));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decryption state: sDecryptedPdfFiles maps each original PDF path to its decrypted temporary
     * file, and sDecryptingPdfThreads holds the path each running decryption serves.
     * sDecryptingPdfLock guards both.
     */
    private static final String DECRYPTED_PDF_CACHE_DIRNAME = "FvDecryptedPdf";
    private static String sDecryptedPdfCacheDirname = "";
    private static LinkedList<Pair<String, Thread>> sDecryptingPdfThreads = new LinkedList<>();
    private static HashMap<String, String> sDecryptedPdfFiles = new HashMap<>();
    private static final Object sDecryptingPdfLock = new Object();
    /**
     * Copies one page's decrypted PDF content into a new temporary .pdf in the cache directory, in
     * 1,024-byte chunks. It then maps the original path to that file, removes its own entry and
     * requests a frame so queued decodes of that PDF can start. If the temporary file cannot be
     * created, no mapping is added, and since the entry is still removed, a later request can
     * start decryption again.
     */
    private Thread createDecryptingPdfThread(final FvDocumentFormat fvDocumentFormat, final int pageIndex) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FvLog.i("decrypt =>");
                File tmpPdfFile = new File(sDecryptedPdfCacheDirname);
                File pdfFile = null;
                try {
                    pdfFile = File.createTempFile("tmp", ".pdf", tmpPdfFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (pdfFile != null) {
                    InputStream cis = fvDocumentFormat.createContentPdfCipherInputStream(pageIndex);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(pdfFile, false);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (cis != null && fos != null) {
                        final int mBufferSize = 1024;
                        byte[] buffer = new byte[mBufferSize];
                        int copySize;
                        try {
                            while ((copySize = cis.read(buffer)) >= 0) {
                                fos.write(buffer, 0, copySize);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (cis != null) {
                            cis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The path is looked up again to form the map key; it equals the one
                // startDecodeThreadIfPossible registered, which lets the thread find and remove
                // its own entry.
                Pair<String, Integer> decodedPageIndex = fvDocumentFormat.getPdfPathAndIndex(pageIndex);
                synchronized (sDecryptingPdfLock) {
                    if (pdfFile != null) {
                        sDecryptedPdfFiles.put(decodedPageIndex.first, pdfFile.getAbsolutePath());
                    }
                    Iterator<Pair<String, Thread>> iterator =  sDecryptingPdfThreads.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().first.equals(decodedPageIndex.first)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                if(mSurfaceView != null) {
                    mSurfaceView.requestRender();
                }
                FvLog.i("decrypt <=");
            }
        };
        return new Thread(runnable);
    }

    /**
     * Allows one thread fewer than the processor count, with a minimum of one. Example: 8
     * processors allow 7 running decodes and decryptions together, so the CPU counts as busy at 7;
     * with 1 or 2 processors the limit is 1.
     */
    private boolean cpuIsBusy() {
        int numberOfCpus = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1);
        synchronized (sTextureLock) {
            synchronized (sDecryptingPdfLock) {
                if (numberOfCpus > sDecodeThreads.size() + sDecryptingPdfThreads.size()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts 4 bytes per pixel for every bitmap awaiting upload, whatever its actual config.
     * Example: a 1024x768 bitmap counts 3,145,728 bytes.
     */
    private int calcCurrentToBeRegisteredBitmapsSize() {
        int memorySize = 0;
        synchronized (sTextureLock) {
            for (Pair<SourceResolutionTexturePool, Pair<Bitmap, Boolean>> bitmapPool : sToBeRegisteredBitmaps) {
                Bitmap bitmap = bitmapPool.second.first;
                memorySize += bitmap.getWidth() * bitmap.getHeight() * 4;
            }
        }
        return memorySize;
    }

    /**
     * Sums each running request's own decode estimate at its current target, which may have been
     * raised since the thread started.
     */
    private int calcBeingDecodedSourcesRequiringMemorySizeTotal() {
        int planedMemorySize = 0;
        synchronized (sTextureLock) {
            for (Pair<SourceResolutionTexturePool, Thread> decodingPool : sDecodeThreads) {// memory for decoding threads
                int resolution = decodingPool.first.requiredResolution;
                planedMemorySize += decodingPool.first.textureSource.getRequiringMemoryForDecode(resolution);
            }
        }
        return planedMemorySize;
    }

    /**
     * Starts work only when the CPU limit allows it and the planned decode memory fits. Example:
     * 100 MiB awaiting upload plus 120 MiB decoding plus a 40 MiB request make 260 MiB, above the
     * 256 MiB cap, so nothing starts. An encrypted page whose PDF is being decrypted, or still
     * needs decrypting (which starts that decryption), returns false; true means a decode thread
     * was started.
     */
    private boolean startDecodeThreadIfPossible(FvAbstractImageSource fvAbstractImageSource, int x, int y) {
        int resolution = FvGLUtils.nextPowerOf2(Math.max(x, y));
        SourceResolutionTexturePool decodeElement = new SourceResolutionTexturePool(fvAbstractImageSource, resolution);

        synchronized (sTextureLock) {
            int planingMemorySize = calcCurrentToBeRegisteredBitmapsSize() + calcBeingDecodedSourcesRequiringMemorySizeTotal() + decodeElement.textureSource.getRequiringMemoryForDecode(resolution);
            if (!cpuIsBusy() && planingMemorySize <= sImageBufferSize) {// 1st, the number of CPUs and 2nd, usable memory size for decoding threads
                if (fvAbstractImageSource instanceof FvDocumentSource) {
                    FvDocumentSource fvDocumentSource = (FvDocumentSource) fvAbstractImageSource;
                    FvDocumentFormat fvDocumentFormat = fvDocumentSource.getDocumentFormat();
                    Pair<String, Integer> decodedPageIndex = fvDocumentFormat.getPdfPathAndIndex(fvDocumentSource.getPageIndex());
                    String targetPdf = decodedPageIndex.first;
                    int targetPdfPageIndex = decodedPageIndex.second;

                    if (fvDocumentFormat.isCrypted()) {
                        synchronized (sDecryptingPdfLock) {
                            if (isNowDecrypting(targetPdf)) {
                                return false;
                            }
                            if (! nowRequiringPdfDecryption(fvDocumentSource)) {
                                // The entry is added before the thread starts. Because
                                // sTextureLock is held here, the new thread cannot reach its
                                // removal step before the entry exists.
                                Thread thread = createDecodeThread(decodeElement);
                                sDecodeThreads.add(new Pair<>(decodeElement, thread));
                                thread.start();
                            } else {
                                Thread thread = createDecryptingPdfThread(fvDocumentFormat, targetPdfPageIndex);
                                sDecryptingPdfThreads.add(new Pair<>(targetPdf, thread));
                                thread.start();
                                return false;
                            }
                        }
                    } else {
                        Thread thread = createDecodeThread(decodeElement);
                        sDecodeThreads.add(new Pair<>(decodeElement, thread));
                        thread.start();
                    }
                } else {
                    Thread thread = createDecodeThread(decodeElement);
                    sDecodeThreads.add(new Pair<>(decodeElement, thread));
                    thread.start();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a queued source forward. Every queue entry for it is removed and the last one is put
     * back either at the front, or before the first entry whose source tolerates a rank above 1
     * and already has a resident texture. New textures therefore go ahead of such upgrades; with
     * no such entry the source goes to the end, and a source that is not queued is left alone.
     */
    private void fastPass(FvAbstractImageSource fvAbstractImageSource, boolean toHighestPriority) {
        synchronized (sTextureLock) {
            ListIterator<SourceResolutionTexturePool> iterator =  sToBeDecodedQueue.listIterator();
            SourceResolutionTexturePool expediteTexturePool = null;
            while (iterator.hasNext()) {
                SourceResolutionTexturePool decodingTexturePool = iterator.next();
                if (decodingTexturePool.textureSource.equals(fvAbstractImageSource)) {
                    iterator.remove();
                    expediteTexturePool = decodingTexturePool;
                }
            }
            if (expediteTexturePool != null) {
                if (toHighestPriority) {
                    sToBeDecodedQueue.addFirst(expediteTexturePool);
                } else {
                    iterator =  sToBeDecodedQueue.listIterator();
                    while (iterator.hasNext()) {
                        SourceResolutionTexturePool decodingTexturePool = iterator.next();
                        if (decodingTexturePool.textureSource.getTolerableResolutionRank() > 1 && sTextureMap.containsKey(decodingTexturePool.textureSource)) {
                            // After next, previous steps back over the same element, so add
                            // inserts the request just before it.
                            iterator.previous();
                            iterator.add(expediteTexturePool);
                            return;
                        }
                    }
                    sToBeDecodedQueue.addLast(expediteTexturePool);
                }
            }
        }
    }
    /**
     * Get the texture object
     *
     * @param textureSource texture source to get. Use exist texture object if exists. Otherwise enqueue texture source for decoding image.
     * @param x             the request rendering resolution of x device with axial direction.
     * @param y             the request rendering resolution of y device with axial direction.
     * @return Pair('GLint textureId', 'float[] textureCoordinate')
     */
    public Pair<Integer, float[]> getTexture(FvAbstractImageSource textureSource, int x, int y) {
        // A null source gets texture id 0 with zero coordinates.
        if (textureSource == null) {
            // return no texture.
            return new Pair<> (0, TEXTURE_COORDINATE_ZERO);
        }

        // While the pool is stopped, only a resident texture is returned; nothing is queued or
        // recorded.
        if (!mIsResumed) {
            synchronized (sTextureLock) {
                if (sTextureMap.containsKey(textureSource)) {
                    return sTextureMap.get(textureSource).second.getTexture(x, y);
                } else {
                    // return no texture.
                    return new Pair<>(0, TEXTURE_COORDINATE_ZERO);
                }
            }
        }

        synchronized (sTextureLock) {
            if (sTextureMap.containsKey(textureSource)) {
                FvTextureBandRows textureBandRows = sTextureMap.get(textureSource).second;
                boolean upgradable = sTextureMap.get(textureSource).first;
                // Power-of-two resolution for the larger requested side, at least 128.
                int reproducibleTextureResolution = Math.max(FvGLUtils.nextPowerOf2(Math.max(x, y)), 128);
                int currentTextureImageResolution = textureBandRows.getCurrentHighestResolution();
                int minimumTolerableTextureResolutionRank = textureSource.getTolerableResolutionRank();

                // A decode is considered when the resident texture is marked not upgradable, or is
                // below both its maximum and the needed resolution.
                if (!upgradable || (!textureBandRows.isHighestResolution() && currentTextureImageResolution < reproducibleTextureResolution)) {
                    if (!checkBeingDecodedAndUpdateResolution(textureSource, x, y)) {// When the texture is being decoded, do not create any new parts.
                        // The growing-size estimate is for doubling the resident resolution. Free
                        // bytes plus this frame's wipable bytes, minus what eviction could free
                        // from this source itself, must cover it, because update's evictions
                        // always exclude the source being uploaded.
                        int needingUpdateMemorySize = textureBandRows.calcGrowingMemorySize(2 * currentTextureImageResolution, 2 * currentTextureImageResolution, textureBandRows.getCurrentHighestResolution() * 2);
                        long accessibleMemorySize = (sMaxTextureSize - sCurrentTextureSize)  // free memory
                                + mWipableMemorySize  // wipable memory
                                - sMemoryManagingMap.calcWipableMemoryForOneTextureBand(textureSource);  // wipe out conflict
                        // A decode is asked for only when the rank gap exceeds the source's
                        // tolerable rank, so small shortfalls are accepted; a texture marked not
                        // upgradable asks regardless.
                        int downgradingCount = FvGLUtils.calcTextureResolutionRankGap(reproducibleTextureResolution, currentTextureImageResolution);
                        if (!upgradable || (needingUpdateMemorySize <= accessibleMemorySize && minimumTolerableTextureResolutionRank < downgradingCount)) {
                            if (!startDecodeThreadIfPossible(textureSource, x, y)) {
                                // The request is queued at the power of two of the larger side,
                                // without the 128 floor used above.
                                SourceResolutionTexturePool decodingTexturePool = new SourceResolutionTexturePool(textureSource, FvGLUtils.nextPowerOf2(Math.max(x, y)));
                                sToBeDecodedQueue.add(decodingTexturePool);
                                sToBeDecodedElementsResolutionMap.put(decodingTexturePool.textureSource, decodingTexturePool.requiredResolution);
                            }
                            // Reserves the estimate from this frame's wipable bytes so later
                            // sources in the same frame cannot count on the same bytes.
                            mWipableMemorySize -= (long) needingUpdateMemorySize;
                        }
                    }
                    // A tolerable rank of 0 moves the source to the front of the queue whether or
                    // not it was just queued.
                    if (minimumTolerableTextureResolutionRank == 0) {
                        // put to the front
                        fastPass(textureSource, true);
                    }
                }

                // Memory management.
                int nextResolution = Math.min(textureBandRows.getCurrentHighestResolution(), reproducibleTextureResolution);
                // Records use at this frame with the needed resolution and the lower of the
                // resident and needed resolutions, which sMemoryManagingMap keeps for later victim
                // choice.
                sMemoryManagingMap.put(textureSource, reproducibleTextureResolution, nextResolution);

                return textureBandRows.getTexture(x, y);
            } else {
                if (mIsResumed) {
                    // The source is already in flight, so only its queue position changes. Sources
                    // tolerating rank 1 or less go to the front; others go ahead of upgrades of
                    // resident textures.
                    if (checkBeingDecodedAndUpdateResolution(textureSource, x, y)) {
                        // Execution will be on first available.
                        if (textureSource.getTolerableResolutionRank() <= 1) {
                            fastPass(textureSource, true);
                        } else {
                            fastPass(textureSource, false);
                        }
                    } else {
                        // The source is not in flight: it starts now if the limits allow,
                        // otherwise it is queued and placed by the same rule.
                        if (!startDecodeThreadIfPossible(textureSource, x, y)) {
                            SourceResolutionTexturePool decodingTexturePool = new SourceResolutionTexturePool(textureSource, FvGLUtils.nextPowerOf2(Math.max(x, y)));
                            sToBeDecodedQueue.add(decodingTexturePool);
                            sToBeDecodedElementsResolutionMap.put(decodingTexturePool.textureSource, decodingTexturePool.requiredResolution);

                            // Reorder the queued element by its tolerable resolution rank.
                            if (textureSource.getTolerableResolutionRank() <= 1) {
                                fastPass(textureSource, true);
                            } else {
                                fastPass(textureSource, false);
                            }
                        }
                    }
                }

                // return no texture.
                // texture is not created
                return new Pair<> (0, TEXTURE_COORDINATE_ZERO);
            }
        }
    }

    /**
     * Get a reference of a cached texture.
     *
     * @param textureSource texture source to get.
     * @param x             the request rendering resolution of x device.
     * @param y             the request rendering resolution of y device.
     * @param standardMatrix 4x4 self matrix

     * @return Pair('GLint textureId', 'float[8] textureCoordinate')
     */
    public Pair<Integer, float[]> getTexture(FvAbstractImageSource textureSource, float x, float y, FloatBuffer standardMatrix) {
        // Converts a size in model units to pixels: the ratio of the given matrix's scale to the
        // standard matrix's scale, times the viewport width. Example: x 0.5 with standard scale 1,
        // given scale 2 and width 1080 gives 0.5 × 2 × 1080 = 1080 pixels, and the int cast
        // truncates.
        float xSizeInViewSpace = x / mStandardMatrix.get(0) * standardMatrix.get(0);
        float ySizeInViewSpace = y / mStandardMatrix.get(5) * standardMatrix.get(5);
        xSizeInViewSpace *= mViewPortWidth;// transform -1 ~ +1 of scale to pixel size.
        ySizeInViewSpace *= mViewPortWidth;

        return getTexture(textureSource, (int)xSizeInViewSpace, (int)ySizeInViewSpace);
    }

    /**
     * Get a reference of a cached texture.
     *
     * @param gl current GLES context.
     * @param textureSource texture source to get.
     * @param x             the request rendering resolution of x device.
     * @param y             the request rendering resolution of y device.
     * @return Pair('GLint textureId', 'float[8] textureCoordinate')
     */
    public Pair<Integer, float[]> getTexture(GL10 gl, FvAbstractImageSource textureSource, float x, float y) {
        // Reads the current model-view matrix, so it must run on the thread that holds the current
        // GL context.
        FloatBuffer matrix = FloatBuffer.allocate(16);
        ((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, matrix);

        return getTexture(textureSource, x, y, matrix);
    }

    /**
     * Returns 0 when the source has no resident texture.
     */
    public int getCurrentHighestResolution(FvAbstractImageSource fvAbstractImageSource) {
        synchronized (sTextureLock) {
            Pair<Boolean, FvTextureBandRows> fvTextureBandRowsPair = sTextureMap.get(fvAbstractImageSource);
            if (fvTextureBandRowsPair == null) {
                return 0;
            }
            return fvTextureBandRowsPair.second.getCurrentHighestResolution();
        }
    }


    /**
     * Interrupts running decodes of the source and removes its queued requests and its bitmaps
     * awaiting upload. A running decode still finishes, but the interrupt check drops its bitmap.
     * Decryption threads and the resident texture are not touched.
     */
    private void cancelDecode(FvAbstractImageSource textureSource) {
        synchronized (sTextureLock) {
            // interrupt being decoding process
            for (Pair<SourceResolutionTexturePool, Thread> runningThreadPair : sDecodeThreads) {
                if (runningThreadPair.first.textureSource.equals(textureSource)) {
                    Thread runningThread = runningThreadPair.second;
                    runningThread.interrupt();
                }
            }

            // Remove element of texture creating queue
            ListIterator<SourceResolutionTexturePool> iterator = sToBeDecodedQueue.listIterator();
            while (iterator.hasNext()) {
                SourceResolutionTexturePool sourcePool = iterator.next();
                if (sourcePool.textureSource.equals(textureSource)) {
                    iterator.remove();
                    sToBeDecodedElementsResolutionMap.remove(textureSource);
                }
            }

            // Clear temporary decoded bitmap
            ListIterator<Pair<SourceResolutionTexturePool, Pair<Bitmap, Boolean>>> iteratorBitmap = sToBeRegisteredBitmaps.listIterator();
            while (iteratorBitmap.hasNext()) {
                Pair<SourceResolutionTexturePool, Pair<Bitmap, Boolean>> bitmapPool = iteratorBitmap.next();
                SourceResolutionTexturePool sourcePool = bitmapPool.first;
                if (sourcePool.textureSource.equals(textureSource)) {
                    iteratorBitmap.remove();
                }
            }
        }
    }

    /**
     * Update texture resource
     *
     * @param textureSource image source
     */
    public void updateTexture(FvAbstractImageSource textureSource) {
        // Only a resident source is decoded again, at the lower of its maximum and resident
        // resolution. Its pending work is cancelled first so an older bitmap cannot be uploaded
        // after this request. The flag set to false makes getTexture treat the texture as needing
        // a decode until the new bitmap replaces the entry.
        int maxResolution = textureSource.getMaxResolution();
        synchronized (sTextureLock) {
            cancelDecode(textureSource);

            Pair<Boolean, FvTextureBandRows> textureBandRowsPair = sTextureMap.get(textureSource);
            if (textureBandRowsPair != null) {
                int resolution = Math.min(maxResolution, textureBandRowsPair.second.getCurrentHighestResolution());
                sTextureMap.put(textureSource, new Pair<>(false, textureBandRowsPair.second));// Do not upgradable until updated completed.
                if (!startDecodeThreadIfPossible(textureSource, resolution, resolution)) {// Try start thread
                    SourceResolutionTexturePool decodingTexturePool = new SourceResolutionTexturePool(textureSource, resolution);
                    sToBeDecodedQueue.add(decodingTexturePool);
                    sToBeDecodedElementsResolutionMap.put(textureSource, resolution);
                }
            }
        }
    }

    /**
     * Whether target texture resolution is set to be updated
     *
     * @param textureSource source
     * @return true if the source is waiting for registration, queued for decoding or being decoded
     */
    public boolean willUpgradeResolution(FvAbstractImageSource textureSource) {
        // True while the source is at any of the three stages: awaiting upload, queued, or
        // decoding.
        synchronized (sTextureLock) {
            for (Pair<SourceResolutionTexturePool, Pair<Bitmap, Boolean>> sourcePool : sToBeRegisteredBitmaps) {
                if (sourcePool.first.textureSource.equals(textureSource)) {
                    return true;
                }
            }

            if (sToBeDecodedElementsResolutionMap.containsKey(textureSource)) {
                return true;
            }

            for (Pair<SourceResolutionTexturePool, Thread> sourcePool : sDecodeThreads) {
                if (sourcePool.first.textureSource.equals(textureSource)) {
                    return true;
                }
            }
        }
        return false;
    }

}
