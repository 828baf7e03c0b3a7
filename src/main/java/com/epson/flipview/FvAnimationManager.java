/*
 * Keeps the set of animations it drives and a symmetric map of pairs that must not run together.
 * update advances every registered animation against one shared timestamp. FvAnimation.start reads
 * the exclusion map through getExcludeAnimationSet to end conflicting animations. Each structure
 * has its own lock, and removeAllAnimations takes the animation set's lock before the map's.
 */
package com.epson.flipview;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * フリップ画面アニメーションマネージャ
 */
public class FvAnimationManager {

    private HashSet<FvAnimation> mAnimations = new HashSet<>();
    /**
     * Each key maps to the animations it excludes. setExcludeAnimations fills both directions, and
     * the removal paths drop entries whose sets become empty.
     */
    private HashMap<FvAnimation, HashSet<FvAnimation>> mExcludeAnimationMap = new HashMap<>();

    public FvAnimationManager() {}

    /**
     * アニメーションをマネージャに追加する
     * @param anim アニメーション
     */
    public void  addAnimation(FvAnimation anim) {
        synchronized (mAnimations) {
            mAnimations.add(anim);
            // Links the animation back to this manager, which start needs in order to look up its
            // exclusions.
            anim.setManager(this);
        }
    }

    /**
     * アニメーションをマネージャから削除する
     * @param anim  アニメーション
     */
    public void removeAnimation(FvAnimation anim) {
        synchronized (mAnimations) {
            mAnimations.remove(anim);
        }
        synchronized (mExcludeAnimationMap) {
            // Exclusions are stored in both directions, so an animation with no key of its own
            // appears in no other set, and skipping the sweep is enough. For example, after
            // setExcludeAnimations(a, b), removing a drops key a, then removes a from b's set and
            // drops b's now empty entry.
            if (mExcludeAnimationMap.containsKey(anim)) {
                mExcludeAnimationMap.remove(anim);

                Iterator<Map.Entry<FvAnimation, HashSet<FvAnimation>>> iterator = mExcludeAnimationMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<FvAnimation, HashSet<FvAnimation>> entry = iterator.next();
                    entry.getValue().remove(anim);
                    if (entry.getValue().isEmpty()) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * アニメーションをすべて削除する
     */
    public void removeAllAnimations() {
        synchronized (mAnimations) {
            synchronized (mExcludeAnimationMap) {
                // Runs the same sweep as removeAnimation for each registered animation before
                // clearing the set. Exclusions between animations that were never registered stay
                // in the map.
                for (FvAnimation anim : mAnimations) {
                    if (mExcludeAnimationMap.containsKey(anim)) {
                        mExcludeAnimationMap.remove(anim);

                        Iterator<Map.Entry<FvAnimation, HashSet<FvAnimation>>> iterator = mExcludeAnimationMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<FvAnimation, HashSet<FvAnimation>> entry = iterator.next();
                            entry.getValue().remove(anim);
                            if (entry.getValue().isEmpty()) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }

            mAnimations.clear();
        }
    }

    /**
     * 現在再生中のアニメーションをすべて終端状態まで持ってくる
     */
    public void endAllAnimations() {
        synchronized (mAnimations) {
            for (FvAnimation animation : mAnimations) {
                // Calls end while holding the set's lock, so listeners notified from end run under
                // it.
                animation.end();
            }
        }
    }

    /**
     * 登録されているアニメーションをすべて取得
     * @return 登録されたアニメーションのセット
     */
    public Set<FvAnimation> getAllAnimations() {
        synchronized (mAnimations) {
            // Returns a copy, so callers can iterate it without holding the lock.
            Set<FvAnimation> ret =  new HashSet<>(mAnimations);
            return ret;
        }
    }

    /**
     * アニメーションを更新する
     * @return アニメーションを１つでも更新した場合は true
     */
    public boolean update() {
        // One timestamp for all animations keeps their progress in step within a tick.
        long currentTime = SystemClock.elapsedRealtime();
        synchronized (mAnimations) {
            boolean anyUpdated = false;
            for(FvAnimation anim : mAnimations) {
                // The non-short-circuit OR makes sure every animation is updated even after one
                // has already returned true.
                anyUpdated |= anim.update(currentTime);
            }

            return anyUpdated;
        }
    }

    /**
     * 同時に再生してはいけないアニメーションの指定を解除する
     * @param animation1 アニメーション1
     * @param animation2 アニメーション2
     */
    public void unsetExcludeAnimationsMap(FvAnimation animation1, FvAnimation animation2) {
        synchronized (mExcludeAnimationMap) {
            if(mExcludeAnimationMap.containsKey(animation1)) {
                // Mirrors setExcludeAnimations: each side loses the other, and a side left with no
                // exclusions loses its key. Pairs that were never set are ignored.
                mExcludeAnimationMap.get(animation1).remove(animation2);
                if(mExcludeAnimationMap.get(animation1).isEmpty()) {
                    mExcludeAnimationMap.remove(animation1);
                }
            }
            if(mExcludeAnimationMap.containsKey(animation2)) {
                mExcludeAnimationMap.get(animation2).remove(animation1);
                if(mExcludeAnimationMap.get(animation2).isEmpty()) {
                    mExcludeAnimationMap.remove(animation2);
                }
            }
        }
    }

    /**
     * 同時に再生してはいけないアニメーションを指定する
     * @param animation1 アニメーション1
     * @param animation2 アニメーション2
     */
    public void setExcludeAnimations(FvAnimation animation1, FvAnimation animation2) {
        synchronized (mExcludeAnimationMap) {
            // Adding to sets makes a repeated call for the same pair harmless.
            if (mExcludeAnimationMap.containsKey(animation1)) {
                mExcludeAnimationMap.get(animation1).add(animation2);
            } else {
                HashSet<FvAnimation> excludeAnims = new HashSet<>();
                excludeAnims.add(animation2);
                mExcludeAnimationMap.put(animation1, excludeAnims);
            }

            if (mExcludeAnimationMap.containsKey(animation2)) {
                mExcludeAnimationMap.get(animation2).add(animation1);
            } else {
                HashSet<FvAnimation> excludeAnims = new HashSet<>();
                excludeAnims.add(animation1);
                mExcludeAnimationMap.put(animation2, excludeAnims);
            }
        }
    }

    /**
     * アニメーションが同時に再生してはいけないアニメーションのセットを取得
     * @param animation 調べるアニメーション
     * @return 除外アニメーションのセット（ない場合は空のセット）
     */
    public Set<FvAnimation> getExcludeAnimationSet(FvAnimation animation) {
        synchronized (mExcludeAnimationMap) {
            if (mExcludeAnimationMap.containsKey(animation)) {
                // Returns a copy, so the caller can iterate it after the lock is released.
                return new HashSet<>(mExcludeAnimationMap.get(animation));
            } else {
                return new HashSet<>();
            }
        }
    }
}
