/*
 * Base class for book page layout strategies. It stores the resting page rotation and the extra
 * rotation used when a page opens, maps a spread position to the page indexes shown on its left
 * and right, and leaves the actual placement to updatePageLayout in subclasses. Which page sits on
 * which side depends on the reading direction, LTR or RTL, and a side with no page gets -1.
 */
package com.epson.flipview.widgets.fvbook;

import java.util.List;

import com.epson.flipview.FvConstValues;

public abstract class FvPageArranger {
    /**
     * ベースとなるページの回転角を設定します。負の場合、背表紙側に倒れます。
     * @param rotationAngle 角度(0 - マイナス180まで) マイナスの値だと背表紙側に倒れる
     */
    public void setBasePageRotation(float rotationAngle) {
        mBasePageRotation = rotationAngle;
    }

    public float getBasePageRotation() {
        return mBasePageRotation;
    }

    /**
     * リスト状態からページを開いた時に、ベースとなる回転角からマイナス90度まで動かして開かせるために必要な動き係数を
     * 設定します。通常、動かすとすれば正の値を設定すればよいのですが、ベース角自体が負の方向に出ているときはマイナス値を
     * 設定します。
     * @param rototionDisplacement 0 - -180
     */
    public void setMaxPageRotationDisplacement(float rototionDisplacement) {
        mMaxPageRotationDisplacement = rototionDisplacement;
    }

    public float getMaxPageRotationDisplacement() {
        return mMaxPageRotationDisplacement;
    }

    /**
     * 重なっているページ群の左右の間の距離(ある程度は自動調節)を追加します。
     * ただし個々のページの幅は、setMaxPageRotationDisplacementで設定したように、背表紙側に傾く動作のために
     * 大きくなります。そのため、positionAmplificationが大きすぎると、傾いたページが
     * 次のページに埋もれてしまうので気を付ける必要があります。適切な量は、setMaxPageRotationDisplacementで
     * 設定した値に依存します。
     * @param positionAmplification ページ動的幅の拡大率:　0.0を設定すれば何もしない 1.0でページの幅の分だけずれる
     */
    public abstract void amplifyDynamicPagePitch(float positionAmplification);

    /**
     * 重なっているページの中央のみが動的なページリストの動的開きページ数を返します。
     */
    public abstract int getDynamicPagesCount();

    /**
     * 動的ページの幅を取得します。つまり動的ページが一枚分なら1.0を返します
     */
    public abstract float getDynamicPagesProportion();

    // 実装----------------------------------------------------------------

    /**
     * 見開きの左側のページインデックスを返します。存在しない場合は-1を返します。
     */
    int getPageSpreadIndexLeft(int pageIndex, int pageCount, FvBook.PageLayoutDirection direction) {
        // In RTL any negative index maps to page 0 on the left before the range check can reject
        // it; -1 is the opening spread, where page 0 stands alone.
        if (direction == FvBook.PageLayoutDirection.RTL && pageIndex < 0) {
            return 0;
        }

        if (pageIndex < 0 || pageIndex >= pageCount) {
            return -1;
        }

        int prevSpreadIndex = -1;
        switch (direction) {
            case LTR:
                // LTR puts the page itself on the left, and RTL puts the next page there if it
                // exists: with 4 pages, index 1 gives 1 for LTR and 2 for RTL, and index 3 gives
                // -1 for RTL.
                prevSpreadIndex = pageIndex;
                break;
            case RTL:
                if (pageIndex + 1 < pageCount) {
                    prevSpreadIndex = pageIndex + 1;
                }
                break;
        }
        return prevSpreadIndex;
    }

    /**
     * 見開きの右側のページインデックスを返します。存在しない場合は-1を返します。
     */
    int getPageSpreadIndexRight(int pageIndex, int pageCount, FvBook.PageLayoutDirection direction) {
        if (pageIndex == -1) {
            // Index -1 is the spread before page 0: LTR shows page 0 on the right, and RTL shows
            // nothing there.
            if (direction == FvBook.PageLayoutDirection.LTR) {
                return 0;
            } else {
                return -1;
            }
        }

        if (pageIndex < -1 || pageIndex >= pageCount) {
            return -1;
        }

        int nextSpreadIndex = -1;
        switch (direction) {
            case LTR:
                // LTR puts the next page on the right, and RTL puts the page itself there: with 4
                // pages, index 1 gives 2 for LTR and 1 for RTL, and index 3 gives -1 for LTR.
                if (pageIndex + 1 < pageCount) {
                    nextSpreadIndex = pageIndex + 1;
                }
                break;
            case RTL:
                nextSpreadIndex = pageIndex;
                break;
        }
        return nextSpreadIndex;
    }

    /**
     * 指定されたページを表示する見開きの位置に応じて配置します。
     *
     * @param pages 動的ページ、静的ページ情報が含まれるリスト
     * @param spreadIndexPoint 表示する見開きの位置情報だが、これは常に整数値で0の場合、0番目の見開きが
     * getVisibleAreaの範囲に完全に表示していることを意味する
     * @param direction スプレッドの方向
     * @param pageCount 全ページ数
     * @param width ページの幅
     * @param height ページの高さ
     * @param basePageRotation ベースとなるページの回転角
     * @param maxPageRotationDisplacement 展開時の回転角が越えるベースとなる回転角からの動き
     */
    abstract void updatePageLayout(List<FvPage> pages, int spreadIndexPoint, FvBook.PageLayoutDirection direction,
                                   int pageCount, float width, float height,
                                   float basePageRotation, float maxPageRotationDisplacement);

    /**
     * Defaults come from FvConstValues; subclasses read these values through the protected fields
     * or the getters.
     */
    protected float mBasePageRotation = FvConstValues.FV_PAGE_BASE_PAGE_ROTATION;
    protected float mMaxPageRotationDisplacement = FvConstValues.FV_PAGE_MAX_PAGE_ROTATION_DISPLACEMENT;
}
