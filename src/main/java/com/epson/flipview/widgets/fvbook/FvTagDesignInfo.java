package com.epson.flipview.widgets.fvbook;

import android.graphics.Bitmap;

/**
 * しおりのデザイン情報
 */
public class FvTagDesignInfo {

    /**
     * しおりの背景画像
     */
    public Bitmap backgroundImage = null;

    /**
     * テキストサイズ
     */
    public float textSize = 24.0f;

    /**
     * テキストカラー
     */
    public int textColor = 0xff000000;

    /**
     * しおりの高さの割合
     */
    public float tagHeight = 0.4f;

    /**
     * 文字列描画のX位置オフセット
     */
    public float offsetX = 0.0f;

    /**
     * 文字列描画のY位置オフセット
     */
    public float offsetY = 0.0f;
}
