/*
 * Precomputes, once, a bell curve sampled over positions 0 to 1 and its running sum, so callers
 * can look values up without calling exp. The constructor fills both arrays. get and getCumulative
 * only clamp a position to [0, 1], truncate it to an index and read the entry there. The curve is
 * scaled so that the exact centre would be 1 and both ends are 0.
 */
package com.epson.flipview;

/**
 * ガウス分布テーブル.
 * <p>
 * 0 から 1 の範囲に対し、ガウス関数の（正規化された）値のテーブルを保持します。
 * </p>
 * <p>
 * また、0 から 1 までの範囲での定積分結果のテーブルも保持します。
 * </p>
 */
public class FvGaussianDistributionTable {
    /** 分布を保持するテーブルの最小サイズ. */
    public static final int MIN_TABLE_SIZE = 1000;

    /** 分布を保持するテーブルの最大サイズ. */
    public static final int MAX_TABLE_SIZE = 100000;

    /**
     * 分布値を保持する配列.
     */
    private float mNormalDistribution[] = null;


    /**
     * 積分値を保持する配列.
     */
    private float mCumulativeDistribution[] = null;

    /**
     * コンストラクタ.
     * <p>
     * 分布は、0.5 を中心とした標準偏差 standardDeviation のガウス関数を、
     * 両端が 0、中心が 1 になるよう正規化したものとします。
     * </p>
     * 
     * @param standardDeviation 標準偏差
     * @param tableSize テーブルサイズ（MIN_TABLE_SIZE から MAX_TABLE_SIZE に制限）
     */
    public FvGaussianDistributionTable(double standardDeviation,
            int tableSize) {
        // Sizes outside 1000 to 100000 are clamped, so 50 becomes 1000.
        if (tableSize < MIN_TABLE_SIZE) {
            tableSize = MIN_TABLE_SIZE;
        }
        if (tableSize > MAX_TABLE_SIZE) {
            tableSize = MAX_TABLE_SIZE;
        }
        
        mNormalDistribution = new float[tableSize];
        mCumulativeDistribution = new float[tableSize];
        
        double b, ex;
        b = 2.0 * standardDeviation * standardDeviation;
        // gmax is the density at the centre and gmin the density at offset 0.5, the ends;
        // subtracting gmin and dividing by their difference maps the ends to 0 and the centre to
        // 1.
        float gmax = (float) (Math.exp(-(0 * 0 / b))
                / Math.sqrt(2 * Math.PI) / standardDeviation);
        float gmin = (float) (Math.exp(-(0.5 * 0.5 / b))
                / Math.sqrt(2 * Math.PI) / standardDeviation);

        float a = 0.0f;
        int idx = 0;
        // 0...1 で, 中間点がグラフの中間に来るテーブルを作成
        while (idx < mNormalDistribution.length) {
            if ((idx == 0) || (idx == mNormalDistribution.length - 1)) {
                mNormalDistribution[idx] = 0;
            } else {
                double x = (double) (idx) / (mNormalDistribution.length - 1);
                x -= 0.5;
                ex = -(x * x / b);
                mNormalDistribution[idx] = (float) ((Math.exp(ex)
                        / Math.sqrt(2 * Math.PI) / standardDeviation
                        - gmin) / (gmax - gmin));
                a += mNormalDistribution[idx];
            }
            idx++;
        }

        // 分布値の合計 a で割り、積分値を 0 から 1 に正規化する
        float cumulative = 0;
        idx = 0;
        while (idx < mCumulativeDistribution.length) {
            // Each entry is the sum of the entries before it, divided by a, so the first entry is
            // 0; since both end entries are 0, the last equals a / a = 1.
            mCumulativeDistribution[idx] = cumulative / a;
            cumulative += mNormalDistribution[idx];
            idx++;
        }
    }

    /**
     * 指定した値に対応する分布の値を取得。
     * 
     * @param index 対応する位置(0-1で表現)
     * @return 分布の値
     */
    public float get(float index) {
        if (index < 0) {
            index = 0;
        }
        if (index > 1) {
            index = 1;
        }
        // Truncation picks the sample at or below the position, so with 1000 entries, 0.5 maps to
        // index 499.
        int idx = (int) (index * (mNormalDistribution.length - 1));
        return mNormalDistribution[idx];
    }

    /**
     * 定積分の値を取得.
     * 
     * @param index 対応する位置(0-1で表現)
     * @return 分布の値[0-1]
     */
    public float getCumulative(float index) {
        if (index < 0) {
            index = 0;
        }
        if (index > 1) {
            index = 1;
        }
        int idx = (int) (index * (mCumulativeDistribution.length - 1));
        return mCumulativeDistribution[idx];
    }

}
