/*
 * Tracks which power-of-two texture levels each image source holds, as a chain from its highest
 * resolution down to 128 with each level half the one above, and decides which level to drop when
 * texture memory runs short. Time is a survival index equal to five times the frame count: put
 * stamps a source's levels with the current index, or with an index up to four lower when the
 * source tolerates a coarser resolution, and incrementFrameCount advances the clock. Several
 * parallel maps record maximum resolutions, per-level stamps, stamp buckets and rank gaps, and
 * each mutator keeps them in step. Each wipe method drops one top level through
 * rankDownSourceOnMaps and returns the resolution and source it chose, while the calc methods
 * estimate byte counts at 8·r² per level.
 */
package com.epson.flipview.texture;

import android.util.Pair;

import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvHashablePair;
import com.epson.flipview.FvLog;
import com.epson.flipview.imagesource.FvAbstractImageSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps the forward maps and their reverse indexes consistent. The wipe methods log and return
 * null or return early when a reverse entry is missing, so every change to one map must be
 * mirrored in its partner.
 */
class FvTextureMemoryManagingMap {

    /**
     * Bottom of every level chain; the loops halve a resolution until it falls below this, so a
     * 512 chain is 512, 256, 128.
     */
    private static final int RESOLUTION_LOWEST = 128;
    /**
     * Frame n maps to survival index 5n, which leaves the four indices between two frames free for
     * compromised stamps (base minus 1 to 4), the ones probed by getMostCompromisingResolutionRank
     * and wipeOutMostCompromisableElementExcluding.
     */
    private static final int SURVIVAL_INDEX_INCREMENT = 5;
    // number of lowest-resolution elements kept from being wiped out
    private static final int LOWEST_RESOLUTION_SUBSISTENCE_THRESH = 400;

    /**
     * Highest level held per source; a missing key means the source holds no levels. Only put
     * raises it, through updateSourceMaxResolutionMap, and rankDownSourceOnMaps lowers it one rank
     * at a time.
     */
    private HashMap<FvAbstractImageSource, Integer> mSourceMaxResolutionMap
            = new HashMap<FvAbstractImageSource, Integer>();

    /**
     * Stamp of each held level; put writes one stamp to the whole chain from the put resolution
     * down to 128, and the recalculate methods later move lower levels only.
     */
    private HashMap<FvHashablePair<FvAbstractImageSource, Integer>,
                    Long> mSourceResolutionToSurvivalIndexMap
                    = new HashMap<FvHashablePair<FvAbstractImageSource, Integer>, Long>();

    /**
     * Number of sources whose maximum is 128, adjusted by put, the three wipe methods and remove,
     * since rankDownSourceOnMaps leaves it alone.
     */
    private int mLowestElementCount = 0;

    /**
     * Reverse of the per-level map, sorted by stamp so that ascending iteration visits the least
     * recently used buckets first. Empty sets and empty buckets are pruned, which is why the wipe
     * methods treat an empty one as an inconsistency.
     */
    private TreeMap<Long, HashMap<Integer, HashSet<FvAbstractImageSource>>> mSurvivalIndexToResolutionSourceMapMap
            = new TreeMap<Long, HashMap<Integer, HashSet<FvAbstractImageSource>>>();

    /**
     * Rank gap from FvGLUtils.calcTextureResolutionRankGap of the rounded source size and
     * resolution, raised by one for each level dropped by rankDownSourceOnMaps; negative gaps are
     * stored as well.
     */
    private HashMap<FvAbstractImageSource, Integer> mSourceResolutionRankGapMap
            = new HashMap<FvAbstractImageSource, Integer>();

    /**
     * Reverse of the gap map, sorted so that firstEntry and ascending iteration yield the smallest
     * gap first.
     */
    private TreeMap<Integer, HashSet<FvAbstractImageSource>> mResolutionRankGapSourcesMap
            = new TreeMap<Integer, HashSet<FvAbstractImageSource>>();


    /**
     * calcWipableMemory counts buckets below mPreviousSurvivalIndex, while the LRU methods only
     * use buckets at or below mPreviousSurvivalIndex - 4.
     */
    private long mCurrentFrameCount = 0;
    private long mPreviousFrameCount = 0;
    private long mCurrentSurvivalIndex = 0;
    private long mPreviousSurvivalIndex = 0;


    /**
     * Advances the clock one frame: going from frame 6 to 7 sets the previous index to 30 and the
     * current one to 35.
     */
    public synchronized void incrementFrameCount() {
        mPreviousFrameCount = mCurrentFrameCount;
        mCurrentFrameCount++;

        mPreviousSurvivalIndex = mCurrentSurvivalIndex;
        mCurrentSurvivalIndex = SURVIVAL_INDEX_INCREMENT * mCurrentFrameCount;
    }


    public long getFrameCount() {
        return mCurrentFrameCount;
    }

    /**
     * Builds a multi-line report of map sizes, counting source entries inside the nested reverse
     * maps by summing their set sizes.
     */
    public synchronized String getStructureInfo() {

        final String LINE_SEPARATOR = System.getProperty("line.separator");

        String info = "";

        info += "[Supported Resolutions]" + LINE_SEPARATOR;
        info += "  " + FvGLUtils.SIZE_OF_RESOLUTION_RANKS + " ranks:";
        // Lists 128, 256, 512, 1024, 2048 and 4096 regardless of which resolutions are held.
        for (int r = RESOLUTION_LOWEST; r <= 4096; r *= 2) {
            info += " " + Integer.toString(r);
        }
        info += LINE_SEPARATOR + LINE_SEPARATOR;

        info += "[Map Info]" + LINE_SEPARATOR;
        info += "  < Source => Max Resolution > "
             + mSourceMaxResolutionMap.size() + " elements" + LINE_SEPARATOR;

        info += "  < <Source, Resolution> => Survival Index > "
                + mSourceResolutionToSurvivalIndexMap.size() + " elements"
                + LINE_SEPARATOR;

        // Counts (resolution, source) entries over all buckets, which exceeds the bucket count
        // because one bucket holds whole level chains.
        int sizeSourceResolutionSurvivalIndex = 0;
        Set<Entry<Long, HashMap<Integer, HashSet<FvAbstractImageSource>>>> ssurviAry =
                mSurvivalIndexToResolutionSourceMapMap.entrySet();
        Iterator<Entry<Long, HashMap<Integer, HashSet<FvAbstractImageSource>>>> it1 =
                ssurviAry.iterator();
        while(it1.hasNext()) {
            Entry<Long, HashMap<Integer, HashSet<FvAbstractImageSource>>> e1 =
                    it1.next();
            HashMap<Integer, HashSet<FvAbstractImageSource>> srcMap = e1.getValue();
            Set<Entry<Integer, HashSet<FvAbstractImageSource>>> rsrcAry =
                    srcMap.entrySet();
            Iterator<Entry<Integer, HashSet<FvAbstractImageSource>>> it2 =
                    rsrcAry.iterator();
            while(it2.hasNext()) {
                Entry<Integer, HashSet<FvAbstractImageSource>> entr =
                        it2.next();
                HashSet<FvAbstractImageSource> set =
                        entr.getValue();
                sizeSourceResolutionSurvivalIndex += set.size();
            }
        }
        info += "  < Survival Index => <Resolution, Source Set> > "
                + mSurvivalIndexToResolutionSourceMapMap.size() + " Survival Indices" + LINE_SEPARATOR;
        info += "                                              "
                + sizeSourceResolutionSurvivalIndex + " elements" + LINE_SEPARATOR;

        info += "  < Source => Rank Gap > "
                + mSourceResolutionRankGapMap.size() + " elements" + LINE_SEPARATOR;
        int sizeResolutionGapSources = 0;
        Set<Entry<Integer, HashSet<FvAbstractImageSource>>> rgrsAry =
                mResolutionRankGapSourcesMap.entrySet();
        Iterator<Entry<Integer, HashSet<FvAbstractImageSource>>> it3 =
                rgrsAry.iterator();
        while(it3.hasNext()) {
            Entry<Integer, HashSet<FvAbstractImageSource>> en =
                    it3.next();
            HashSet<FvAbstractImageSource> set = en.getValue();
            sizeResolutionGapSources += set.size();
        }
        info += "  < Rank Gap => Source Set > "
                + mResolutionRankGapSourcesMap.size() + " gaps" + LINE_SEPARATOR;
        info += "                             "
                + sizeResolutionGapSources + " elements";

        return info;
    }

    /**
     * Unknown sources report 0, the same value as a stored gap of 0.
     */
    public synchronized int getRankGap(FvAbstractImageSource source) {
        Integer gap = mSourceResolutionRankGapMap.get(source);
        if (gap == null) return 0;
        return gap.intValue();
    }

    /**
     * Moves the source from its old gap set to the new one in both maps. If the old set is missing
     * it logs and leaves both maps unchanged; if the gap is unchanged, re-adding to the same set
     * has no effect.
     */
    private synchronized void putSourceResolutionRankGapBiDiMap(FvAbstractImageSource source,
                                                                int resolutionGap) {

        Integer existingGap = mSourceResolutionRankGapMap.get(source);
        if (existingGap != null && existingGap.intValue() != resolutionGap) {
            HashSet<FvAbstractImageSource> existingSources =
                    mResolutionRankGapSourcesMap.get(existingGap);
            if (existingSources == null) {
                FvLog.e("inconsistent map structure (resolution gap)");
                return;
            }
            existingSources.remove(source);
            if (existingSources.isEmpty()) {
                mResolutionRankGapSourcesMap.remove(existingGap);
            }
        }
        mSourceResolutionRankGapMap.put(source, resolutionGap);

        HashSet<FvAbstractImageSource> gapSources =
                mResolutionRankGapSourcesMap.get(resolutionGap);
        if (gapSources == null) {
            gapSources = new HashSet<FvAbstractImageSource>();
            mResolutionRankGapSourcesMap.put(resolutionGap, gapSources);
        }

        gapSources.add(source);
    }

    /**
     * Removes the forward entry first; if the reverse set is then missing it logs and returns with
     * the forward entry already gone.
     */
    private synchronized void removeSourceResolutionRankGapBiDiMap(FvAbstractImageSource source) {

        Integer gap = mSourceResolutionRankGapMap.get(source);
        if (gap == null) {
            FvLog.e("inconsistent map structure (resolution gap)");
            return;
        }

        mSourceResolutionRankGapMap.remove(source);

        HashSet<FvAbstractImageSource> gapSources =
                mResolutionRankGapSourcesMap.get(gap);
        if (gapSources == null) {
            FvLog.e("inconsistent map structure (resolution gap)");
            return;
        }
        gapSources.remove(source);
        if (gapSources.isEmpty()) {
            mResolutionRankGapSourcesMap.remove(gap);
        }
    }

    /**
     * Only raises the stored maximum; a put at a lower resolution keeps the higher levels
     * recorded.
     */
    private void updateSourceMaxResolutionMap(FvAbstractImageSource source,
                                              int resolution) {
        Integer existingResolution =
                mSourceMaxResolutionMap.get(source);
        if (existingResolution == null || existingResolution < resolution) {
            mSourceMaxResolutionMap.put(source,  resolution);
        }
    }

    /**
     * Looks up the stamp of every level from resolution down to 128; levels sharing one stamp add
     * it several times, and the caller copes with the repeats.
     */
    private LinkedList<Long> listUpSurvivalIndices(FvAbstractImageSource source,
                                                   int resolution) {

        LinkedList<Long> survivalIndices = new LinkedList<Long>();

        int r = resolution;
        while (r >= RESOLUTION_LOWEST) {

            FvHashablePair<FvAbstractImageSource, Integer> sourceResolutionKey =
                    new FvHashablePair<FvAbstractImageSource, Integer>(source, r);
            Long survivalIndex = mSourceResolutionToSurvivalIndexMap.get(sourceResolutionKey);
            if (survivalIndex != null) {
                survivalIndices.add(survivalIndex);
            }

            r = r / 2;
        }

        return survivalIndices;
    }

    /**
     * Deletes the source from every bucket its levels at or below resolution point to, pruning
     * emptied sets and buckets so the sorted keys only name live stamps.
     */
    private void removeFromSurvivalIndexToSourceResolutionInfo(FvAbstractImageSource source,
                                                               int resolution) {

        LinkedList<Long> survivalIndices = listUpSurvivalIndices(source, resolution);
        Iterator<Long> i = survivalIndices.iterator();
        while (i.hasNext()) {
            Long survivalIndex = i.next();

            HashMap<Integer, HashSet<FvAbstractImageSource>> sourceResolutionMap
                                        = mSurvivalIndexToResolutionSourceMapMap.get(survivalIndex);
            // A repeated stamp whose bucket was already pruned in an earlier pass returns null
            // here.
            if (sourceResolutionMap != null) {

                Iterator<Entry<Integer, HashSet<FvAbstractImageSource>>> j
                                        = sourceResolutionMap.entrySet().iterator();
                while (j.hasNext()) {
                    Entry<Integer, HashSet<FvAbstractImageSource>> entry = j.next();
                    int entryResolution = entry.getKey().intValue();
                    HashSet<FvAbstractImageSource> set = entry.getValue();
                    // Levels above resolution keep their older stamp, as when put is called below
                    // the source's current maximum.
                    if (entryResolution <= resolution) {
                        set.remove(source);
                        if (set.isEmpty()) {
                            j.remove();
                        }
                    }
                }

                if (sourceResolutionMap.isEmpty()) {
                    mSurvivalIndexToResolutionSourceMapMap.remove(survivalIndex);
                }
            }
        }
    }

    /**
     * Lists the source under every level from resolution down to 128 in one bucket; the bucket is
     * created inside the loop, so a resolution below 128 creates nothing.
     */
    private void registerToSurvivalIndexToSourceResolutionInfo(FvAbstractImageSource source,
                                                               int resolution,
                                                               long survivalIndex) {

        HashMap<Integer, HashSet<FvAbstractImageSource>> resolutionSourceSetMap
                                = mSurvivalIndexToResolutionSourceMapMap.get(survivalIndex);

        int r = resolution;
        while (r >= RESOLUTION_LOWEST) {

            if (resolutionSourceSetMap == null) {
                resolutionSourceSetMap = new HashMap<Integer, HashSet<FvAbstractImageSource>>();
                mSurvivalIndexToResolutionSourceMapMap.put(survivalIndex, resolutionSourceSetMap);
            }
            HashSet<FvAbstractImageSource> sources = resolutionSourceSetMap.get(r);
            if (sources == null) {
                sources = new HashSet<FvAbstractImageSource>();
                resolutionSourceSetMap.put(r, sources);
            }

            sources.add(source);
            r = r / 2;
        }
    }

    /**
     * Removing first keeps a level from being listed under both its old and its new stamp.
     */
    private void updateSurvivalIndexToResolutionSourceMapMap(FvAbstractImageSource source,
                                                             int resolution,
                                                             long survivalIndex) {

        removeFromSurvivalIndexToSourceResolutionInfo(source, resolution);
        registerToSurvivalIndexToSourceResolutionInfo(source, resolution, survivalIndex);
    }

    /**
     * Must be called with the same chain and stamp as the bucket registration, or the two maps
     * disagree about the lower levels.
     */
    private void updateSourceResolutionToSurvivalIndexMap(FvAbstractImageSource source,
                                                          int resolution,
                                                          long survivalIndex) {
        int r = resolution;
        while (r >= RESOLUTION_LOWEST) {
            FvHashablePair<FvAbstractImageSource, Integer> sourceResolutionKey =
                    new FvHashablePair<FvAbstractImageSource, Integer>(source, r);
            mSourceResolutionToSurvivalIndexMap.put(sourceResolutionKey, survivalIndex);

            r = r / 2;
        }
    }


    /**
     * Records a use of source at resolution; sourceSize and resolution are rounded up to powers of
     * two before anything is stored.
     */
    public synchronized void put(FvAbstractImageSource source,
                                 int sourceSize,
                                 int resolution) {

        // Skips the update only when the frame count is not a multiple of the skip rate and the
        // raw resolution equals the stored maximum; a resolution that is not a power of two never
        // matches the rounded stored value, so it is always processed.
        if (mCurrentFrameCount % FvConstValues.TEXTURE_MEMORY_MANAGING_MAP_UPDATE_SKIP_RATE !=0 && (new Integer(resolution)).equals(mSourceMaxResolutionMap.get(source))) {
            return;     // optimization so that time isn't wasted for map update
        }

        final int RESOLUTION = FvGLUtils.nextPowerOf2(resolution);
        final int SOURCE_SIZE = FvGLUtils.nextPowerOf2(sourceSize);

        Integer existingMaxResolution = mSourceMaxResolutionMap.get(source);

        // A source tolerating a coarser level is stamped slightly older. With current index 35 and
        // tolerable rank 3, a gap of 0 gives 32 and a gap of 2 gives 34, while a gap of 3 or more,
        // or a negative gap, keeps 35. The offset, tolerable rank minus gap, is the compromise
        // rank the other methods probe.
        long newSurvivalIndex = mCurrentSurvivalIndex;
        int gap = FvGLUtils.calcTextureResolutionRankGap(SOURCE_SIZE, RESOLUTION);
        if (gap >= 0 && gap < source.getTolerableResolutionRank()) {
            newSurvivalIndex -= source.getTolerableResolutionRank() - gap;
        }

        updateSourceMaxResolutionMap(source, RESOLUTION);
        // Must run before updateSourceResolutionToSurvivalIndexMap, because its removal step looks
        // up the old stamps in the forward map; after they are overwritten, the old bucket entries
        // could no longer be found.
        updateSurvivalIndexToResolutionSourceMapMap(source,
                                                    RESOLUTION,
                                                    newSurvivalIndex);
        updateSourceResolutionToSurvivalIndexMap(source,
                                                 RESOLUTION,
                                                 newSurvivalIndex);
        // Stores the same gap computed above, including negative values, whether or not the stamp
        // was compromised.
        putSourceResolutionRankGapBiDiMap(source, FvGLUtils.calcTextureResolutionRankGap(SOURCE_SIZE, RESOLUTION));

        // Uses the rounded resolution. A new source at 128 joins the lowest count, and a source
        // leaving 128 for a higher resolution leaves it.
        if (existingMaxResolution == null
            && RESOLUTION == RESOLUTION_LOWEST) {
            ++mLowestElementCount;
        } else if (existingMaxResolution != null
                   && existingMaxResolution.intValue() == RESOLUTION_LOWEST
                   && RESOLUTION > RESOLUTION_LOWEST){
            --mLowestElementCount;
        }
    }



    /**
     * Rounds the stamp up to a frame: stamp 32, compromised by 3 from 35, gives (32 + 4) / 5 = 7,
     * the frame it was made in, and 35 also gives 7. The resolution must match a held level
     * exactly and is not rounded here; an unknown level gives 0.
     */
    public synchronized long getFrameCount(FvAbstractImageSource source, int resolution) {
        FvHashablePair<FvAbstractImageSource, Integer> key =
                new FvHashablePair<FvAbstractImageSource, Integer>(source, Integer.valueOf(resolution));
        Long survivalIndex = mSourceResolutionToSurvivalIndexMap.get(key);
        if (survivalIndex == null) {
            return 0;
        }
        return (survivalIndex.longValue() + SURVIVAL_INDEX_INCREMENT - 1)
                / SURVIVAL_INDEX_INCREMENT;
    }

    /**
     * The 128 level is stamped by every put of the source, so it reflects the latest put at any
     * resolution unless a recalculate method moved it.
     */
    public synchronized long getFrameCount(FvAbstractImageSource source) {
        return getFrameCount(source, RESOLUTION_LOWEST);
    }


    /**
     * Returns 0 for a source with no levels.
     */
    public synchronized int getHighestAvailableResolution(FvAbstractImageSource source) {
        Integer maxResolution = mSourceMaxResolutionMap.get(source);
        if (maxResolution == null) {
            return 0;
        } else {
            return maxResolution.intValue();
        }
    }


    /**
     * Drops the source's top level: the maximum halves, or is removed at 128, and the top stamp
     * and its bucket entry go. The rank gap grows by one, or is removed with the last level. The
     * top level is expected to have a stamp and a bucket; lower levels are not touched.
     */
    private synchronized void rankDownSourceOnMaps(FvAbstractImageSource source) {

        Integer resolution = mSourceMaxResolutionMap.get(source);
        if (resolution == null) {
            FvLog.e("inconsistent map structure (source to max resolution map)");
            return;
        }

        if (resolution.intValue() <= RESOLUTION_LOWEST) {
            mSourceMaxResolutionMap.remove(source);
        } else {
            mSourceMaxResolutionMap.put(source, Integer.valueOf(resolution.intValue() / 2));
        }

        FvHashablePair<FvAbstractImageSource, Integer> key =
                new FvHashablePair<FvAbstractImageSource, Integer>(source, resolution);
        Long l = mSourceResolutionToSurvivalIndexMap.get(key);
        long survivalIndex = l.longValue();
        mSourceResolutionToSurvivalIndexMap.remove(key);

        HashMap<Integer, HashSet<FvAbstractImageSource>> sourcesByResolution =
                mSurvivalIndexToResolutionSourceMapMap.get(Long.valueOf(survivalIndex));
        HashSet<FvAbstractImageSource> sources = sourcesByResolution.get(resolution);
        if (sources == null) {
            FvLog.e("inconsistent map structure (survival index to resolution source map)");
            return;
        }
        sources.remove(source);
        if (sources.isEmpty()) {
            sourcesByResolution.remove(resolution);
        }

        if (sourcesByResolution.isEmpty()) {
            mSurvivalIndexToResolutionSourceMapMap.remove(Long.valueOf(survivalIndex));
        }

        // At 128 the whole chain is gone, so the gap entry goes with it; above 128 the source is
        // one rank coarser than before.
        if (resolution.intValue() <= RESOLUTION_LOWEST) {
            removeSourceResolutionRankGapBiDiMap(source);
        } else {
            Integer gap = mSourceResolutionRankGapMap.get(source);
            if (gap == null) {
                FvLog.e("inconsistent map structure (resolution gap) " + source);
                return;
            }
            putSourceResolutionRankGapBiDiMap(source, gap.intValue() + 1);
        }
    }


    /**
     * For example, 401 sources at 128 leave the lowest level unprotected.
     */
    private boolean lowestResolutionProtected() {
        return mLowestElementCount <= LOWEST_RESOLUTION_SUBSISTENCE_THRESH;
    }


    /**
     * Sums the bytes of this source's levels stamped before the previous frame's index, walking
     * down from its maximum and including 128 only when unprotected; a 512 level counts 2097152
     * bytes.
     */
    public synchronized int calcWipableMemoryForOneTextureBand(FvAbstractImageSource source) {

        int sum = 0;

        Integer maxResolution = mSourceMaxResolutionMap.get(source);
        if (maxResolution == null) {
            return 0;
        }
        for (int resolution = maxResolution;
                resolution > RESOLUTION_LOWEST
                || (resolution == RESOLUTION_LOWEST
                    && !lowestResolutionProtected()); resolution /= 2) {

            Long survivalIndex = mSourceResolutionToSurvivalIndexMap.get(
                                    new FvHashablePair<FvAbstractImageSource, Integer>(source,resolution));
            if (survivalIndex != null) {
                if (mPreviousSurvivalIndex > survivalIndex) {
                    sum += resolution * 2 * resolution * 4;
                }
            }
        }

        return sum;
    }


    /**
     * Totals the bytes of every level in buckets below the previous index; because keys ascend,
     * the loop stops at the first bucket that is not below it.
     */
    public synchronized long calcWipableMemory() {
        long sum = 0;
        // With 403 sources at 128 only 3 of the 128 entries count, taken from the oldest buckets
        // first.
        long lowestWipableCount = Math.max(mLowestElementCount - LOWEST_RESOLUTION_SUBSISTENCE_THRESH, 0);
        Iterator<Entry<Long, HashMap<Integer, HashSet<FvAbstractImageSource>>>> i
                        = mSurvivalIndexToResolutionSourceMapMap.entrySet().iterator();
        while (i.hasNext()) {
            Entry<Long, HashMap<Integer, HashSet<FvAbstractImageSource>>> e = i.next();
            long survivalIndex = e.getKey().longValue();
            if (survivalIndex < mPreviousSurvivalIndex) {
                HashMap<Integer, HashSet<FvAbstractImageSource>> sourceResolutionMap
                                    = e.getValue();
                Iterator<Entry<Integer, HashSet<FvAbstractImageSource>>> j
                                    = sourceResolutionMap.entrySet().iterator();
                while (j.hasNext()) {
                    Entry<Integer, HashSet<FvAbstractImageSource>> sre
                                                        = j.next();
                    int resolution = sre.getKey().intValue();
                    HashSet<FvAbstractImageSource> sources = sre.getValue();
                    int size = sources.size();
                    if (resolution == RESOLUTION_LOWEST) {
                        // 128 levels count only beyond the threshold, taken across all buckets
                        // oldest first.
                        size = (int) Math.min(size, lowestWipableCount);
                        lowestWipableCount -= size;
                    }

                    sum += resolution * 2 * resolution * 4 * size;
                }

            } else {
                break;
            }
        }

        return sum;
    }


    /**
     * Before an LRU drop of source at videoResolution, restamps the source's lower levels just
     * above the newest stale bucket holding a level at or above videoResolution, so that they sort
     * after that bucket. Levels already stamped newer are left alone.
     */
    private void recalculateSurvivalIndexWhenGoingToRankDownBecauseLru(FvAbstractImageSource source,
                                                                       int videoResolution) {

        if (videoResolution <= RESOLUTION_LOWEST) {
            return;
        }

        // Newest stamps first.
        SortedSet<Long> survivalIndices = mSurvivalIndexToResolutionSourceMapMap.descendingKeySet();
        indexIteration:
        for (Long si : survivalIndices) {           // si :: survival index
            // Uses the same cut-off as wipeOutLruElementExcluding: with previous index 30, only
            // buckets at 26 or below are considered.
            if (si >= mPreviousSurvivalIndex - 4 + 1) continue;

            HashMap<Integer, HashSet<FvAbstractImageSource>> sourceResolutionMap
                                = mSurvivalIndexToResolutionSourceMapMap.get(si);
            TreeSet<Integer> resolutions = new TreeSet<Integer>(sourceResolutionMap.keySet());

            resolutionIteration:
            for (Integer r : resolutions.descendingSet()) {     // r :: resolution

                if (videoResolution > r) continue resolutionIteration;
                int lowerResolution = videoResolution >> 1;

                while (lowerResolution >= RESOLUTION_LOWEST) {
                    // The gap depends only on r and videoResolution, and is at least 1 so the new
                    // stamp is strictly newer than si: bucket 20 with gap 1 moves lower levels to
                    // 21.
                    int newRankGap = FvGLUtils.calcTextureResolutionRankGap(r, videoResolution);
                    newRankGap = Math.max(newRankGap, 1);

                    // Expects a stamp at lowerResolution, which holds while the source's chain
                    // below videoResolution is intact.
                    long survivalIndexToCompareTo = mSourceResolutionToSurvivalIndexMap.get(
                            new FvHashablePair<FvAbstractImageSource, Integer>(source, lowerResolution)).longValue();
                    if (survivalIndexToCompareTo >= si + newRankGap) {
                        break indexIteration;
                    } else {
                        // The first update restamps lowerResolution and every level below it at si
                        // + newRankGap, so the next pass finds an equal stamp and breaks. Every
                        // path after a change leaves through break indexIteration, so iteration
                        // over the changed key set never resumes.
                        updateSurvivalIndexToResolutionSourceMapMap(source, lowerResolution, si + newRankGap);
                        updateSourceResolutionToSurvivalIndexMap(source, lowerResolution, si + newRankGap);
                        lowerResolution = lowerResolution >> 1;
                        continue;
                    }
                }
                // A bucket with a qualifying resolution ends the search even if nothing was
                // restamped.
                break indexIteration;
            }
        }

    }



    /**
     * Scans stale buckets from oldest to newest and, within a bucket, from the highest resolution
     * down, dropping one level of the first source other than targetSource that is eligible.
     * Returns the bucket resolution and the source, or null when none qualifies or a map is
     * inconsistent.
     */
    public synchronized Pair<Integer,FvAbstractImageSource>
                                            wipeOutLruElementExcluding(FvAbstractImageSource targetSource) {

        Iterator<Entry<Long, HashMap<Integer, HashSet<FvAbstractImageSource>>>> indices
                = mSurvivalIndexToResolutionSourceMapMap.entrySet().iterator();
        while (indices.hasNext()) {

            Entry<Long, HashMap<Integer, HashSet<FvAbstractImageSource>>> si = indices.next();     // si :: survival index
            if (si.getKey().longValue() >= mPreviousSurvivalIndex - 4 + 1) break;

            HashMap<Integer,HashSet<FvAbstractImageSource>> sourceResolutionMap = si.getValue();
            // Empty sets and buckets are pruned elsewhere, so one found here means the maps are
            // out of step.
            if (sourceResolutionMap == null || sourceResolutionMap.isEmpty()) {
                FvLog.e("inconsistent map structure (survival index " + si.getKey() + ") "
                        + (sourceResolutionMap == null ? "null" : "empty"));
                return null;
            }

            TreeSet<Integer> resolutions = new TreeSet<Integer>(sourceResolutionMap.keySet());
            for (Integer r : resolutions.descendingSet()) {

                HashSet<FvAbstractImageSource> sources = sourceResolutionMap.get(r);

                if (sources == null || sources.isEmpty()) {
                    FvLog.e("inconsistent map structure (texture source)");
                    return null;
                }

                for (FvAbstractImageSource ts : sources) {
                    if (!ts.equals(targetSource)
                        &&(r.intValue() > RESOLUTION_LOWEST ||
                           (r.intValue() == RESOLUTION_LOWEST
                            && !lowestResolutionProtected()))) {
                        // The lower levels are restamped before the top level is dropped.
                        recalculateSurvivalIndexWhenGoingToRankDownBecauseLru(ts, r.intValue());
                        rankDownSourceOnMaps(ts);

                        // Dropping from 256 leaves the source at 128, so it joins the count;
                        // dropping from 128 removes it, so it leaves.
                        if (r.intValue() == RESOLUTION_LOWEST *2) {
                            ++mLowestElementCount;
                        } else if (r.intValue() == RESOLUTION_LOWEST) {
                            --mLowestElementCount;
                        }

                        return new Pair<Integer,FvAbstractImageSource>(r, ts);
                    }
                }
            }
        }

        return null;
    }


    /**
     * Returns the largest compromise rank from 4 to 1 that has a bucket at the previous or current
     * index minus that rank, or 0. With indices 30 and 35, a bucket at 26 gives 4 and one at 32
     * gives 3, unless 26 or 31 exists.
     */
    public synchronized int getMostCompromisingResolutionRank() {

        for (int compromiseRank = 4;
                compromiseRank > 0; --compromiseRank) {

            if (mSurvivalIndexToResolutionSourceMapMap.containsKey(
                                                    mPreviousSurvivalIndex - compromiseRank)) {
                return compromiseRank;
            }
            if (mSurvivalIndexToResolutionSourceMapMap.containsKey(
                                                    mCurrentSurvivalIndex - compromiseRank)) {
                return compromiseRank;
            }
        }
        return 0;
    }


    /**
     * Called after the top level has been dropped, and moves the remaining lower levels one step
     * in both the forward map and the buckets. A rank of 0 or less, or a resolution of 128, which
     * has no lower levels, returns at once.
     */
    private synchronized void recalculateSurvivalIndexForTolerableRankChange
    (FvAbstractImageSource source, long previousSurvivalIndex, int resolution, int compromiseRank) {

        if (compromiseRank <= 0) return;        // about to keep the same survival index
        if (resolution <= RESOLUTION_LOWEST) return;

        for (int r = resolution >> 1; r >= RESOLUTION_LOWEST; r = r >> 1) {

            FvHashablePair<FvAbstractImageSource, Integer> key
                = new FvHashablePair<FvAbstractImageSource, Integer>(source, r);
            // After the top level is dropped, the lower levels move one step closer to the base
            // index. Example: base 35 and rank 3 move them from 32 to 33. Rank 1 moves them onto
            // the base index itself. Levels already re-put at a newer index stay there.
            Long currentIndex = mSourceResolutionToSurvivalIndexMap.get(key);
            if (currentIndex != null && currentIndex.longValue() == previousSurvivalIndex - compromiseRank) {
                mSourceResolutionToSurvivalIndexMap.put(key, previousSurvivalIndex - (compromiseRank - 1));
            }

        }

        // If the old bucket is missing, this logs and returns after the forward map has already
        // been changed.
        HashMap<Integer, HashSet<FvAbstractImageSource>> sourceResolutionMap
            = mSurvivalIndexToResolutionSourceMapMap.get(previousSurvivalIndex-compromiseRank);
        if (sourceResolutionMap == null) {
            FvLog.e("inconsistent map structure (survival index)");
            return;
        }

        // The target bucket is created in advance and is removed again at the end if nothing was
        // moved into it.
        HashMap<Integer, HashSet<FvAbstractImageSource>> resurrectedIndexResolutionMap
            = mSurvivalIndexToResolutionSourceMapMap.get(previousSurvivalIndex - (compromiseRank - 1));
        if (resurrectedIndexResolutionMap == null) {
            resurrectedIndexResolutionMap = new HashMap<Integer, HashSet<FvAbstractImageSource>>();
            mSurvivalIndexToResolutionSourceMapMap.put(previousSurvivalIndex - (compromiseRank - 1),
                                                       resurrectedIndexResolutionMap);
        }

        for (int deadResolution = resolution >> 1; deadResolution >= RESOLUTION_LOWEST; deadResolution = deadResolution >> 1) {
            HashSet<FvAbstractImageSource> sources = sourceResolutionMap.get(deadResolution);
            if (sources == null || !sources.remove(source)) {
                // This level was re-put at a newer index and stays there.
                continue;
            }
            if (sources.isEmpty()) {
                sourceResolutionMap.remove(deadResolution);
            }

            HashSet<FvAbstractImageSource> resurrectedSources = resurrectedIndexResolutionMap.get(deadResolution);
            if (resurrectedSources == null) {
                resurrectedSources = new HashSet<FvAbstractImageSource>();
                resurrectedIndexResolutionMap.put(deadResolution, resurrectedSources);
            }
            resurrectedSources.add(source);
        }

        if (sourceResolutionMap.isEmpty()) {
            mSurvivalIndexToResolutionSourceMapMap.remove(previousSurvivalIndex-compromiseRank);
        }
        if (resurrectedIndexResolutionMap.isEmpty()) {
            mSurvivalIndexToResolutionSourceMapMap.remove(previousSurvivalIndex - (compromiseRank - 1));
        }

    }


    /**
     * For each rank from 4 down to 1, merges the resolutions of the previous and current
     * compromised buckets, highest first, and drops the top level of the first eligible source
     * other than targetSource. Returns that resolution and source, or null.
     */
    public synchronized Pair<Integer,FvAbstractImageSource>
    wipeOutMostCompromisableElementExcluding(FvAbstractImageSource targetSource) {

        for (int compromiseRank = 4;
                compromiseRank > 0; --compromiseRank) {


            HashMap<Integer, HashSet<FvAbstractImageSource>> resolutionMapPreviousIndex
                    = mSurvivalIndexToResolutionSourceMapMap.get(mPreviousSurvivalIndex - compromiseRank);
            HashMap<Integer, HashSet<FvAbstractImageSource>> resolutionMapCurrentIndex
                    = mSurvivalIndexToResolutionSourceMapMap.get(mCurrentSurvivalIndex - compromiseRank);


            Iterator<Integer> rpi
                        = resolutionMapPreviousIndex == null ? null
                        : (new TreeSet<Integer>(resolutionMapPreviousIndex.keySet())).descendingIterator();
            // 0 marks an exhausted side; rp is above 0 only when rpi is non-null, so rpi.hasNext
            // below is reached only with a real iterator.
            Integer rp = rpi != null && rpi.hasNext() ? rpi.next() : Integer.valueOf(0);

            Iterator<Integer> rci
                        = resolutionMapCurrentIndex == null ? null
                        : (new TreeSet<Integer>(resolutionMapCurrentIndex.keySet())).descendingIterator();
            Integer rc = rci != null && rci.hasNext() ? rci.next() : Integer.valueOf(0);

            while (rp.intValue() > 0 || rc.intValue() > 0) {

                // Ties go to the current bucket; the else branch runs only when rc is at least rp
                // and one of them is above 0, so rc is positive and rci is non-null.
                if (rp.intValue() > rc.intValue()) {
                    if (rp.intValue() > RESOLUTION_LOWEST ||
                            (rp.intValue() == RESOLUTION_LOWEST
                                    && !lowestResolutionProtected())) {
                        HashSet<FvAbstractImageSource> sources = resolutionMapPreviousIndex.get(rp);
                        for (FvAbstractImageSource s : sources) {
                            // Buckets also list lower levels stamped with the same chain, so only
                            // a source whose top level is this resolution is chosen.
                            if (!s.equals(targetSource) && rp.equals(mSourceMaxResolutionMap.get(s))) {
                                rankDownSourceOnMaps(s);
                                // The top level is dropped first, and the recalculation then moves
                                // only the remaining lower levels, using the previous frame's
                                // index as the base.
                                recalculateSurvivalIndexForTolerableRankChange(
                                        s, mPreviousSurvivalIndex, rp.intValue(), compromiseRank);

                                if (rp.intValue() == RESOLUTION_LOWEST *2) {
                                    ++mLowestElementCount;
                                } else if (rp.intValue() == RESOLUTION_LOWEST) {
                                    --mLowestElementCount;
                                }

                                return new Pair<Integer,FvAbstractImageSource>(rp, s);
                            }
                        }
                    }

                    if (rpi.hasNext()) {
                        rp = rpi.next();
                    } else {
                        rp = Integer.valueOf(0);
                    }
                } else {
                    if (rc.intValue() > RESOLUTION_LOWEST ||
                            (rc.intValue() == RESOLUTION_LOWEST
                                    && !lowestResolutionProtected())) {
                        HashSet<FvAbstractImageSource> sources = resolutionMapCurrentIndex.get(rc);
                        for (FvAbstractImageSource s : sources) {
                            if (!s.equals(targetSource) && rc.equals(mSourceMaxResolutionMap.get(s))) {
                                rankDownSourceOnMaps(s);
                                recalculateSurvivalIndexForTolerableRankChange(
                                        s, mCurrentSurvivalIndex, rc.intValue(), compromiseRank);

                                if (rc.intValue() == RESOLUTION_LOWEST *2) {
                                    ++mLowestElementCount;
                                } else if (rc.intValue() == RESOLUTION_LOWEST) {
                                    --mLowestElementCount;
                                }

                                return new Pair<Integer, FvAbstractImageSource>(rc, s);
                            }
                        }
                    }

                    if (rci.hasNext()) {
                        rc = rci.next();
                    } else {
                        rc = Integer.valueOf(0);
                    }
                }
            }

        }
        return null;
    }


    /**
     * Walks gaps in ascending order and drops one level of the first eligible source other than
     * targetSource, within a gap in HashSet order. Returns the source's maximum before the drop.
     */
    public synchronized Pair<Integer,FvAbstractImageSource>
                                wipeOutSmallestResolutionGapElementExcluding(FvAbstractImageSource targetSource) {

        for (Entry<Integer, HashSet<FvAbstractImageSource>> e : mResolutionRankGapSourcesMap.entrySet()) {
            Integer minGap = e.getKey();
            HashSet<FvAbstractImageSource> sources = e.getValue();

            if (minGap == null || sources == null || sources.isEmpty()) {
                FvLog.e("inconsistent map structure (resolution gap)");
                return null;
            }

            for (FvAbstractImageSource s : sources) {
                // Expects every source in the gap map to have a maximum, since put writes both and
                // rankDownSourceOnMaps removes both at 128.
                int resolution = mSourceMaxResolutionMap.get(s).intValue();
                if (!s.equals(targetSource)
                        && (resolution > RESOLUTION_LOWEST
                            || (resolution == RESOLUTION_LOWEST
                                && !lowestResolutionProtected()))) {
                    rankDownSourceOnMaps(s);
                    if (resolution == RESOLUTION_LOWEST *2) {
                        ++mLowestElementCount;
                    } else if (resolution == RESOLUTION_LOWEST) {
                        --mLowestElementCount;
                    }
                    return new Pair<Integer,FvAbstractImageSource>(resolution, s);
                }
            }
        }
        return null;
    }


    /**
     * Drops all levels one rank at a time and returns their bytes: a source at 512 gives 8·(512² +
     * 256² + 128²) = 2752512. An unknown source returns 0.
     */
    public synchronized int remove(FvAbstractImageSource source) {

        Integer maxResolution = mSourceMaxResolutionMap.get(source);
        if (maxResolution == null) {
            return 0;
        } else {

            // Adjusted here because rankDownSourceOnMaps does not touch the count.
            if (maxResolution.intValue() == RESOLUTION_LOWEST) {
                --mLowestElementCount;
            }

            while (mSourceMaxResolutionMap.containsKey(source)) {
                rankDownSourceOnMaps(source);
            }
            int sum =0;
            for (int r = maxResolution.intValue();                  // r :: Resolution
                    r >= RESOLUTION_LOWEST; r = r / 2) {
                sum += r * 2 * r * 4;
            }
            return sum;
        }
    }


    /**
     * Returns 0 when no gaps are stored, the same as a smallest gap of 0.
     */
    public synchronized int getSmallestResolutionRankGap() {
        Entry<Integer, HashSet<FvAbstractImageSource>> e = mResolutionRankGapSourcesMap.firstEntry();
        if (e == null) return 0;
        return e.getKey().intValue();
    }


    /**
     * Truncates the 128-level stamp to a frame: 35 gives 7 and 32 gives 6.
     */
    public synchronized long getLastUsedFrameCount(FvAbstractImageSource source) {
        Long survivalIndex = mSourceResolutionToSurvivalIndexMap.get(
                                                new FvHashablePair<FvAbstractImageSource, Integer>(source, RESOLUTION_LOWEST));
        if (survivalIndex == null) {
            return 0;
        } else {
            return survivalIndex/SURVIVAL_INDEX_INCREMENT;
        }
    }


    /**
     * Adds 8·r² for every level of every source: a source at 256 counts 524288 + 131072 = 655360
     * bytes.
     */
    public synchronized int calcAllocatedMemorySize() {
        int sum =0;
        Iterator<Entry<FvAbstractImageSource, Integer>> i = mSourceMaxResolutionMap.entrySet().iterator();
        while (i.hasNext()) {
            int resolution = i.next().getValue().intValue();
            while (resolution >= RESOLUTION_LOWEST) {
                sum += resolution * 2 * resolution * 4;    // bytes
                resolution /= 2;
            }
        }
        return sum;
    }


    /**
     * Frame counts and survival indices are kept, so stamps made after clear stay above earlier
     * ones.
     */
    public synchronized void clear() {
        mSourceMaxResolutionMap.clear();
        mSourceResolutionToSurvivalIndexMap.clear();
        mSurvivalIndexToResolutionSourceMapMap.clear();
        mSourceResolutionRankGapMap.clear();
        mResolutionRankGapSourcesMap.clear();

        mLowestElementCount = 0;
    }



}
