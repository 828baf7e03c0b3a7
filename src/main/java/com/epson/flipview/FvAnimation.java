/*
 * Time-based animation whose progress runs from 0 to 1 over a set duration, shaped by an easing
 * curve. start stamps the start time and marks the animation running. An FvAnimationManager then
 * drives it by calling update with the current time on each tick, and end or cancel stop it early.
 * A listener is told of starts, ends and cancels. Starting one animation ends every animation the
 * manager marks as excluded from running alongside it.
 */
package com.epson.flipview;

import android.os.SystemClock;

import java.util.Set;

/**
 * アニメーションの基底クラス
 */
public class FvAnimation {

    public interface OnAnimationStatusChangedListener {
        void onAnimationStarted(FvAnimation animation);
        void onAnimationCanceled(FvAnimation animation, float progress);
        void onAnimationEnded(FvAnimation animation);
    }

    public enum EasingType {
        EASING_LINEAR,
        EASING_SMOOTH_END,
        EASING_SMOOTH_START,
        EASING_BOTH,
    }

    /**
     * アニメーション再生中か
     **/
    private boolean mIsOnAnimation = false;
    private final Object mIsOnAnimationLock = new Object();

    private long mStartedTime = 0L;
    /**
     * Duration in milliseconds, matching the elapsedRealtime clock used for the start time; the
     * default is half a second.
     */
    private long mDuration = 500L;
    private float mProgress = 0;
    private EasingType mEasingType = EasingType.EASING_BOTH;

    private OnAnimationStatusChangedListener mOnAnimationStatusChangedListener = null;
    private FvAnimationManager mManager = null;
    private FvWidget mWidget = null;

    void setManager(FvAnimationManager manager) {
        mManager = manager;
    }

    public boolean isOnAnimation() {return mIsOnAnimation;}

    public void setEasingType(EasingType easingType) {
        mEasingType = easingType;
    }
    public EasingType getEasingType() {return mEasingType;}

    public void setDuration(long duration) {
        mDuration = duration;
    }
    public long getDuration() {return mDuration;}

    public FvAnimation() {}

    public void setOnAnimationStatusChangedListener(OnAnimationStatusChangedListener listener) {mOnAnimationStatusChangedListener = listener;}

    /**
     * Returns false only when the animation is not running. The tick that finishes it still
     * returns true, so the caller sees an update on the final tick.
     */
    protected boolean update(long currentTime){
        OnAnimationStatusChangedListener listener = mOnAnimationStatusChangedListener;

        synchronized (mIsOnAnimationLock) {
            if (!mIsOnAnimation) return false;

            // Linear fraction of the duration elapsed: 250 ms into a 500 ms run gives 0.5. A zero
            // duration yields infinity or NaN, and both fall into the ending branch.
            float p = ((float)(currentTime - mStartedTime)) / ((float)mDuration);

            // A time before the start leaves progress unchanged but still counts as running.
            if(p < 0) {
                return true;
            } else if(p < 1) {
                // イージングタイプに応じて進捗を加工
                switch (mEasingType) {
                    case EASING_LINEAR:
                        mProgress = p;
                        break;
                    case EASING_BOTH:
                        mProgress = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(p);
                        break;
                    case EASING_SMOOTH_START:
                        // Uses the first half of the cumulative curve, doubled and capped at 1.
                        mProgress = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(0.5f * p) * 2.f;
                        if(mProgress > 1) {
                            mProgress = 1;
                        }
                        break;
                    case EASING_SMOOTH_END:
                        // Uses the second half of the cumulative curve, shifted so it starts at 0
                        // and floored at 0.
                        mProgress = (FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE.getCumulative(0.5f * p + 0.5f)) * 2.f - 1.f;
                        if(mProgress < 0) {
                            mProgress = 0;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            } else {
                mProgress = 1;
                // アニメーション終了通知
                if (listener != null) {
                    listener.onAnimationEnded(this);
                }
                mIsOnAnimation = false;
                return true;
            }
        }
    }

    /**
     * Requires a prior addAnimation, because it reads the exclusion set from the manager stored
     * there. Restarting a running animation reports the old run as ended before the new one
     * begins.
     */
    public void start(FvWidget widget) {
        OnAnimationStatusChangedListener listener = mOnAnimationStatusChangedListener;
        FvAnimationManager manager = mManager;

        mWidget = widget;

        synchronized (mIsOnAnimationLock) {
            if(mIsOnAnimation && (listener != null)) {
                listener.onAnimationEnded(this);
            }

            mStartedTime = SystemClock.elapsedRealtime();
            mProgress = 0;
            mIsOnAnimation = true;
        }

        if(listener != null) {
            listener.onAnimationStarted(this);
        }

        // 同時に動かしてはいけないアニメーションがあれば終了させる
        Set<FvAnimation> excludeAnimations = manager.getExcludeAnimationSet(this);
        for(FvAnimation anim : excludeAnimations) {
            anim.end();
        }
    }

    public void cancel() {
        OnAnimationStatusChangedListener listener = mOnAnimationStatusChangedListener;

        synchronized (mIsOnAnimationLock) {
            if (mIsOnAnimation) {
                mIsOnAnimation = false;
                float progress = mProgress;
                // Cancel resets progress to 0 but passes the listener the progress reached at that
                // moment.
                mProgress = 0;

                // アニメーションキャンセル通知
                if (listener != null) {
                    listener.onAnimationCanceled(this, progress);
                }
            }
        }
    }

    public void end() {
        OnAnimationStatusChangedListener listener = mOnAnimationStatusChangedListener;

        synchronized (mIsOnAnimationLock) {
            if (mIsOnAnimation) {
                mIsOnAnimation = false;
                // Unlike cancel, end jumps progress to 1 and reports a normal end.
                mProgress = 1.f;

                // アニメーション終了通知
                if (listener != null) {
                    listener.onAnimationEnded(this);
                }
            }
        }
    }

    public float getProgress() {
        return mProgress;
    }


}
