/*
 * Precomputes sine, cosine, tangent, arcsine and arccosine samples in the constructor, so lookups
 * index an array instead of calling Math. The periodic functions reduce degrees to 0..360 and
 * return the sample at the start of its bucket, without interpolation. The inverse functions clamp
 * their input to -1..1 and convert the stored radians to degrees.
 */
package com.epson.flipview;

import android.util.Log;

public class FvTrigonometricTable {
    public static final int MIN_TABLE_SIZE = 1000;
    public static final int MAX_TABLE_SIZE = 100000;
    private float[] mSinDistribution = null;
    private float[] mCosDistribution = null;
    private float[] mTanDistribution = null;
    private float[] mArcSinDistribution = null;
    private float[] mArcCosDistribution = null;

    /**
     *
     * Instantiate table values.
     * @param num Number of data. Clamped to MIN_TABLE_SIZE..MAX_TABLE_SIZE.
     */
    public FvTrigonometricTable(int num) {
        // Clamping bounds memory: each of the five arrays holds num floats, so 1000 gives about 20
        // KB in all and 100000 gives about 2 MB.
        if (num < MIN_TABLE_SIZE) {
            num = MIN_TABLE_SIZE;
        }
        if (num > MAX_TABLE_SIZE) {
            num = MAX_TABLE_SIZE;
        }
        mSinDistribution = new float[num]; // 4byte * num
        mCosDistribution = new float[num]; // 4byte * num
        mTanDistribution = new float[num]; // 4byte * num
        mArcSinDistribution = new float[num]; // 4byte * num
        mArcCosDistribution = new float[num]; // 4byte * num
        // Sample i holds the value at i/num of a full turn. With num 1000 the step is 0.36
        // degrees, so index 250 is 90 degrees, where tan is huge rather than infinite because the
        // double nearest pi/2 is not exact.
        for (int i = 0, n = mSinDistribution.length; i < n; ++i) {
            double r = (double) i / num * 2.0 * Math.PI;
            mSinDistribution[i] = (float) Math.sin(r);
            mCosDistribution[i] = (float) Math.cos(r);
            mTanDistribution[i] = (float) Math.tan(r);
        }
        // x must be -1 <= x && x <= 1
        for (int i = 0, n = mArcSinDistribution.length; i < n; ++i) {
            // n/2 is integer division. With n 1000 the inputs run -1, -0.998, ... 0.998, so an
            // exact 1 is never stored, while an odd n such as 1001 ends at exactly 1.
            double f = (double) i / (n / 2) - 1;
            mArcSinDistribution[i] = (float) Math.asin(f);
            mArcCosDistribution[i] = (float) Math.acos(f);
        }
    }

    /**
     * Normalize degree value.
     * @param deg Degree value to normalize.
     * @return 0. <= deg < 360.
     */
    private float normarizeDegree(float deg) {
        // The (int) cast truncates toward zero, so the remainder keeps the sign of deg: -450 gives
        // -90, which the next line lifts to 270.
        float normalized_deg = deg - 360 * ((int) deg / 360);
        normalized_deg = (normalized_deg < 0.0) ? (normalized_deg + 360) : normalized_deg;
        return normalized_deg;
    }

    public float sin(float deg) {
        float normalized_deg = normarizeDegree(deg);
        float normalized_rate = normalized_deg / 360.0f;
        // The rate is below 1 except for float rounding near 360, where Math.min caps the index
        // at length-1.
        return mSinDistribution[Math.min((int) (normalized_rate * mSinDistribution.length), mSinDistribution.length - 1)];
    }

    public float cos(float deg) {
        float normalized_deg = normarizeDegree(deg);
        float normalized_rate = normalized_deg / 360.0f;
        return mCosDistribution[Math.min((int) (normalized_rate * mCosDistribution.length), mCosDistribution.length - 1)];
    }

    public float tan(float deg) {
        float normalized_deg = normarizeDegree(deg);
        float normalized_rate = normalized_deg / 360.0f;
        return mTanDistribution[Math.min((int) (normalized_rate * mTanDistribution.length), mTanDistribution.length - 1)];
    }

    /**
     * The index inverts the table layout. With length 1000, r 0 gives index 500 and asin 0, while
     * r 1 gives 1000, capped to 999 (input 0.998). The radians are then turned into degrees,
     * -90..90.
     */
    public float asin(float r) {
        float normalized_r = r;
        if (r < -1)
            normalized_r = -1;
        else if (r > 1)
            normalized_r = 1;
        int index = (int) ((normalized_r + 1.0) * (mArcSinDistribution.length / 2));
        return mArcSinDistribution[Math.min(index, mArcSinDistribution.length - 1)] / (float) Math.PI
                * 180;
    }

    /**
     * Uses the same indexing as asin; the result is in degrees, from 0 to 180.
     */
    public float acos(float r) {
        float normalized_r = r;
        if (r < -1)
            normalized_r = -1;
        else if (r > 1)
            normalized_r = 1;
        int index = (int) ((normalized_r + 1.0) * (mArcCosDistribution.length / 2));
        return mArcCosDistribution[Math.min(index, mArcCosDistribution.length - 1)] / (float) Math.PI
                * 180;
    }

    /**
     * Test accuracy of trigonometric table.
     */
    public void testAquracy() {
        for (int i = -40000; i < 40000; ++i) {
            float deg = (float) 360.0f * i / 10000;
            float tableSin = FvConstValues.TRIGONOMETRIC_TABLE.sin(deg);
            float tableCos = FvConstValues.TRIGONOMETRIC_TABLE.cos(deg);
            float tableTan = FvConstValues.TRIGONOMETRIC_TABLE.tan(deg);
            double rad = (deg / 180.0 * Math.PI);
            float sinError = tableSin - (float) Math.sin(rad);
            float cosError = tableCos - (float) Math.cos(rad);
            float tanError = tableTan - (float) Math.tan(rad);
            if (Math.abs(tableTan) > 0) {
                tanError = tanError / tableTan;
            }
            if (Math.abs(sinError) > 0.01 || Math.abs(cosError) > 0.01 || Math.abs(tanError) > 0.1) {
                Log.d("tmptag", "test: ");
            }
        }
        for (int i = -10000; i < 10000; ++i) {
            float deg = (float) i / 5000 - 1;
            float tableAsin = FvConstValues.TRIGONOMETRIC_TABLE.asin(deg);
            float tableAcos = FvConstValues.TRIGONOMETRIC_TABLE.acos(deg);
            float Asin = (float) Math.asin(deg) / (float) Math.PI * 180;
            float Acos = (float) Math.acos(deg) / (float) Math.PI * 180;
            float asinError = tableAsin - Asin;
            float acosError = tableAcos - Acos;
            if (Math.abs(asinError) > 1 || Math.abs(acosError) > 1) {
                Log.d("tmptag", "test: ");
            }
        }
    }
}
