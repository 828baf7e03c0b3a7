/*
 * Gives a fling's travel over time as (cumulative(0.5 + 0.5·t/duration) - 0.5)·scale, with t in
 * milliseconds since construction. The scale is set so the slope over the first table step past
 * 0.5 maps to totalDistance. Callers poll getDeltaX for movement since the previous call and the
 * inertiaRemaining checks for how much of the duration is left.
 */
package com.epson.flipview;

import android.os.SystemClock;

/**
 * 正規分布の累積値を用いてフリングの慣性移動量を計算するクラス
 */

public class FvFlingInertiaCalculator {
    FvGaussianDistributionTable gaussianDistributionTable;
    long mDuration = 0;
    float mScale = 0;
    long mStartTime = 0;
    float mPreviousX = 0;
    public FvFlingInertiaCalculator(float totalDistance, long durationMs){
        gaussianDistributionTable = FvConstValues.GAUSSIAN_DISTRIBUTION_TABLE;
        mDuration = durationMs;

        // The returned value is not used.
        gaussianDistributionTable.get(0.5f);

        mStartTime = SystemClock.elapsedRealtime();
        float range = 10.0f;

        float step = range/ FvConstValues.GAUSSIAN_TABLE_SIZE;
        float integStart = gaussianDistributionTable.getCumulative(0.5f);
        float integEnd = gaussianDistributionTable.getCumulative(0.5f+step);
        // Mean slope of the cumulative table over one step starting at 0.5; dividing totalDistance
        // by it gives mScale.
        float avgIY = (integEnd-integStart)/step;

        mScale = totalDistance/ avgIY;
        // Sets the baseline, so the first getDeltaX returns only movement since construction.
        mPreviousX = getX();
    }
    public float getX(){
        long elapsedTime = SystemClock.elapsedRealtime() - mStartTime;

        // t = 0 reads the cumulative at 0.5, so X starts at 0.5 minus 0.5 times scale; the
        // argument keeps growing past 1.0 after the duration ends.
        return (gaussianDistributionTable.getCumulative(0.5f+0.5f*(float)elapsedTime/mDuration)-0.5f)*mScale;
    }
    public float getDeltaX(){
        float previousX = mPreviousX;
        mPreviousX = getX();
        // Each call moves the baseline, so calls made in sequence return consecutive,
        // non-overlapping steps.
        return  mPreviousX - previousX;
    }
    public boolean inertiaRemaining(){
        return SystemClock.elapsedRealtime() <= mStartTime + mDuration;
    }
    public boolean inertiaRemainingHalf(){
        return SystemClock.elapsedRealtime() <= mStartTime + mDuration/2;
    }
    public boolean inertiaRemainingQuarter(){
        // True through the first three quarters of the duration; integer math makes 1000 ms give
        // 750.
        return SystemClock.elapsedRealtime() <= mStartTime + mDuration*3/4;
    }
}
