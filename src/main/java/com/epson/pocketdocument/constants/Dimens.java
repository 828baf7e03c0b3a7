/*
 * Collects layout sizes as float constants: margins, text sizes, footer, card, button and
 * floating-action-button metrics, preview ratios, and the size of a printed QR code. The margin
 * and text-size fields are not final, so code may reassign them at runtime, while every other
 * value is final.
 */
package com.epson.pocketdocument.constants;

public class Dimens {

    /**
     * マージン
     */
    public static float MARGIN_DEFAULT = 8.0f;
    /**
     * The margins step up from 4 through 8, 16 and 32 to 64, and each step doubles the one before.
     */
    public static float MARGIN_DEFAULT_MIDDLE = 16.0f;
    public static float MARGIN_DEFAULT_LARGE = 32.0f;
    public static float MARGIN_HUGE = 64.0f;
    public static float MARGIN_SMALL = 4.0f;

    /**
     * テキストサイズ
     */
    public static float TEXT_SIZE_FLOATING = 8;
    public static float TEXT_SIZE_FOOTER = 10;
    public static float TEXT_SIZE_BUTTON = 14;
    public static float TEXT_SIZE_BODY2 = 14;
    public static float TEXT_SIZE_BODY1 = 16;
    public static float TEXT_SIZE_TITLE = 20;


    /**
     * フッター
     */
    public static final float FOOTER_TEXT_HEIGHT = 2.2f * Dimens.TEXT_SIZE_FOOTER;
    public static final float FOOTER_BUTTON_HEIGHT = 40f;
    /**
     * This is computed once when the class loads, and it relies on TEXT_SIZE_FOOTER being declared
     * above, because static fields initialize in source order. With TEXT_SIZE_FOOTER at 10, the
     * text height is 2.2 × 10 = 22 and the footer height is 40 + 22 = 62. Reassigning
     * TEXT_SIZE_FOOTER later changes neither value.
     */
    public static final float FOOTER_HEIGHT = FOOTER_BUTTON_HEIGHT + Dimens.FOOTER_TEXT_HEIGHT;

    public static final float BOOK_RACK_MORE_TEXT_SIZE = 10;
    public static final float BOOK_RACK_TITLE_TEXT_SIZE = 10;

    /**
     * カードの余白
     */
    public static final float CARD_GAP = 8.0f;
    /**
     * フローティングアクションボタンのサイズ
     */
    public static final float FAB_SIZE = 56f;

    /**
     * フローティングアクションボタンのサイズ（ミニ）
     */
    public static final float MINI_FAB_SIZE = 40f;

    /**
     * フローティングアクションボタン同士の余白
     */
    public static final float FAB_GAP = 8.0f;
    /***
     * ラベルのコーナー半径
     */
    public static final float LABEL_CORNER_RADIUS = 8.0f;
    /***
     * 汎用的なボタンの幅
     */
    public static final float BUTTON_DEFAULT_WIDTH = 144f;
    /***
     * 汎用的なボタンの高さ
     */
    public static final float BUTTON_HEIGHT = 36f;
    /***
     * ボタンのコーナー半径
     */
    public static final float BUTTON_CORNER_RADIUS = 12f;
    /***
     * カード内の説明部分の横方向の比率
     */
    public static final float DESCRIPTION_IN_CARD_HORIZONTAL_PROPORTION = 0.33f;
    /***
     * 小さなチェックボタンのサイズ
     */
    public static final float CHECK_BUTTON_SIZE = 40f;
    /***
     * ２列レイアウトを使うかどうかのデフォルトの閾値
     */
    public static final double PREFER_DUAL_PANEL_DEFAULT_THRESHOLD = 7.0;
    /***
     * 展開／縮小ボタンの大きさ
     */
    public static final float EXPAND_BUTTON_SIZE = 32.0f;
    /**
     * ページのドロップシャドウの幅
     */
    public static final float PAGE_DROP_SHADOW_WIDTH = 4;
    /**
     * 表紙画像の比率
     */
    public static final float PAGE_COVER_IMAGE_PROPORTION = 0.85f;

    /**
     * 本のプレビューの大きさなどの設定
     */
    public static final float PREVIEW_BOOK_MAX_ASPECT_RATIO = 0.5f;
    public static final float PREVIEW_BOOK_HEIGHT_RATIO_TO_SPACE = 0.8f;

    public static final float PREVIEW_COPY_WIDTH = 48;

    /**
     * 印刷するQRコードの大きさ
     */
    public static final int QRCODE_PRINT_SIZE_WIDTH = 400;
    /**
     * Width and height are ints, unlike the float layout values, and they are equal, so the
     * printed QR code is square.
     */
    public static final int QRCODE_PRINT_SIZE_HEIGHT = 400;
}
