package com.epson.flipview;

/**
 * 重力を列挙.
 */
public enum FvGravity {
    /** 左上. */
    TOP_LEFT,
    /** 中上. */
    TOP,
    /** 右上. */
    TOP_RIGHT,
    /** 左中. */
    LEFT,
    /** 中中. */
    CENTER,
    /** 右中. */
    RIGHT,
    /** 左下. */
    BOTTOM_LEFT,
    /** 中下. */
    BOTTOM,
    /** 右下. */
    BOTTOM_RIGHT
}
