/*
 * Holds the app's colors as packed 32-bit ARGB ints with alpha in the top byte, plus one progress
 * tint given as separate float RGBA channels on a 0 to 1 scale. Values written in hex and in
 * binary use the same ARGB layout, so 0xFF000000 is opaque black and an alpha byte of 0x00 is
 * fully transparent.
 */
package com.epson.pocketdocument.constants;

/**
 * カラーコードの定数
 */
public class Colors {
    public static final int TRANSPARENT = 0x00000000;
    /**
     * The progress tint is split into float channels rather than one int, and all three color
     * channels are 0.68, so the tint is a neutral gray.
     */
    public static final float PROGRESS_TINT_R = 0.68f;
    public static final float PROGRESS_TINT_G = 0.68f;
    public static final float PROGRESS_TINT_B = 0.68f;
    /**
     * 0xff / 255.0f evaluates to 1.0f, which is full opacity on the same 0 to 1 scale as the color
     * channels.
     */
    public static final float PROGRESS_TINT_A = 0xff / 255.0f;

    /**
     * 配色バリアフリーのための赤色
     */
    public static final int CUD_RED = 0xFFB6434D;
    /**
     * 配色バリアフリーのための黄色
     */
    public static final int CUD_YELLOW = 0xFFFDC031;
    /**
     * 配色バリアフリーのための緑色
     */
    public static final int CUD_GREEN = 0xFF2C9B63;
    /**
     * 配色バリアフリーのための水色
     */
    public static final int CUD_CYAN = 0xFF387A7C;
    /**
     * 配色バリアフリーのための青色
     */
    public static final int CUD_BLUE = 0xFF1F54A3;
    /**
     * 配色バリアフリーのためのピンク色
     */
    public static final int CUD_MAGENTA = 0xFFA53A7B;
    // 通常色
    public static final int WHITE = 0xFFFFFFFF;
    public static final int BLACK = 0xFF000000;
    /**
     * An alpha byte of 0x7F is 127 of 255, so this black is drawn at about half opacity.
     */
    public static final int TRANSLUCENT_BLACK = 0x7F000000;
    public static final int DARKEN_EPSON_BLUE = 0xFF070F41;
    public static final int LIGHT_GRAY = 0xFFBBBBBB;
    public static final int GRAY = 0xFF777777;
    public static final int DARK_GRAY = 0xFF333333;
    public static final int YELLOW = 0xFFFFFF00;
    public static final int MAGENTA = 0xFFFF00FF;
    public static final int CYAN = 0xFF00FFFF;
    public static final int RED = 0xFFFF0000;
    public static final int GREEN = 0xFF00FF00;
    public static final int BLUE = 0xFF0000FF;
    public static final int LINK = 0xFF0077FF;
    public static final int EPSON_GREEN = 0xFFC3D941;
    public static final int BOOK_RACK_MORE_TEXT_COLOR = 0xFF94AD00;
    /**
     * This is a binary literal in the same ARGB layout; its top eight bits, 10111011, give an
     * alpha of 187, about 73 percent opacity.
     */
    public static final int TRANSLUCENT_OLIVE = 0b10111011001100110011001100010001;
    /**
     * アルファブレンド時の消しゴム用のブラシ色
     */
    public static final int BRUSH_COLOR_ERASER_FOR_ALPHA_BLENDING = 0b00000000000000000000000000000000;
    /**
     * 乗算合成時の消しゴム用のブラシ色
     */
    public static final int BRUSH_COLOR_ERASER_FOR_MULTIPLICATION = 0b1111_1111_1111_1111_1111_1111_1111_1111;

    /**
     * Marker colors keep partial alpha so the page stays visible beneath a stroke: 0x7F for yellow
     * is about 50 percent, and 0x5F for the others is 95 of 255, about 37 percent.
     */
    public static final int MARKER_YELLOW = 0x7FFFFF00;
    public static final int MARKER_RED = 0x5FFF0000;
    public static final int MARKER_GREEN = 0x5F00FF00;
    public static final int MARKER_CYAN = 0x5F00FFFF;
    public static final int MARKER_BLUE = 0x5F0000FF;
    public static final int MARKER_MAGENTA = 0x5FFF00FF;
    /**
     * 半透明の黒
     */
    public static final int MARKER_BLACK = 0x3F000000;

    public static final int EPSON_BLUE = 0xFF10218B;
    public static final int TRANSLUCENT_EPSON_GREEN = 0b01110111110000111101100101000001;
    public static final int TRANSLUCENT_EPSON_BLUE = 0b01110111000100000010000110001011;
    public static final int TRANSLUCENT_WHITE = 0b11001111111111111111111111111111;

    /**
     * Alpha bits 00001111 equal 15, so this black is only about 6 percent opaque.
     */
    public static final int TRANSLUCENT_BLACK_2 = 0b00001111000000000000000000000000;

    public static final int DISABLED = 0xFF999999;

    public static final int PEN_FAB_NOT_SELECTED_TINT = 0xFFBFBFBF;
    public static final int FAV_DIR = 0xFFFFFF7F;
    public static final int FAV_DIR_DARK = 0xFFAFAF5F;
    public static final int RECENT_DIR = 0xFF77FFFF;
    public static final int EPSON_GREEN_DARK = 0xFF94AD00;
    public static final int TEXT_LINK = 0xFF7F7FFF;
}
