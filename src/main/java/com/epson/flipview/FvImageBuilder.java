package com.epson.flipview;

import android.graphics.Bitmap;

/**
 * {@link Bitmap} を生成するビルダーの抽象クラス.
 *
 */
public abstract class FvImageBuilder implements Comparable<FvImageBuilder> {
    /**
     * Bitmap を生成.
     *
     * @return Bitmap
     */
    public abstract Bitmap createImage();

    /**
     * 引数に渡されたオブジェクトと比較.
     * <p>
     * 自身と比較されたオブジェクトが同じクラスの場合のみ{@link #compareToMe(FvImageBuilder)}を呼び出す。
     * 違うクラスの場合は、クラス名で比較する。
     * </p>
     *
     * @param another another
     * @return 比較結果
     */
    @Override
    public final int compareTo(final FvImageBuilder another) {
        // compareToMe only receives an instance of the same class, so subclasses can cast another
        // without a check. A null another throws NullPointerException.
        if (this.getClass() == another.getClass()) {
            return compareToMe(another);
        }
        // Builders of different classes are ordered by fully qualified class name.
        return this.getClass().getName().compareTo(another.getClass().getName());
    }

    /**
     * {@link #compareTo(FvImageBuilder)}の下請け.
     *
     * @param another FvImageBuilder
     * @return 比較結果
     */
    public abstract int compareToMe(FvImageBuilder another);

    /**
     * Bitmap の縦横比を取得.
     *
     * @return 縦横比（縦/横）
     */
    public final float getAspectRatio() {
        final int width = getWidth();
        final int height = getHeight();
        if (width > 0 && height > 0) {
            // For example, 800 wide and 600 high gives 0.75. A size of 0 or below yields 0 instead
            // of Infinity or NaN.
            return (float) height / (float) width;
        } else {
            return 0.0f;
        }
    }

    /**
     * Bitmap の縦の幅を取得.
     *
     * @return 縦の幅
     */
    public abstract int getHeight();

    /**
     * Bitmap の解像度を取得.
     *
     * @return 解像度
     */
    public abstract int getResolution();

    /**
     * Bitmap の横の幅を取得.
     *
     * @return 横の幅
     */
    public abstract int getWidth();

    /**
     * ハッシュ値を取得.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public abstract int hashCode();

    /**
     * 比較用メソッド. <br>
     * {@link #compareTo(FvImageBuilder)} の結果が 0 の場合に等しいとみなす。
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof FvImageBuilder)) {
            return false;
        }
        // Equality follows compareTo, so a subclass's hashCode must agree for any two builders
        // where compareToMe returns 0.
        return compareTo((FvImageBuilder) o) == 0;
    }

    /**
     * 粗い Bitmap を生成.
     * <p>
     * デフォルトでは null を返す。
     * </p>
     *
     * @return Bitmap
     */
    public Bitmap createRoughImage() {
        // null means no rough image is available, and callers must handle it.
        return null;
    }
    /**
     * 粗い画像の解像度を取得.
     *
     * @return 解像度
     */
    public int getRoughResolution() {
        return 0;
    }
}
