/*
 * Names the seven colors that a sticky note can take.
 */
package com.epson.pocketdocument.document;

/**
 * ポストイットの色
 */
public enum PostIt {
    POST_IT_RED,
    POST_IT_GREEN,
    POST_IT_BLUE,
    POST_IT_CYAN,
    POST_IT_MAGENTA,
    POST_IT_YELLOW,
    POST_IT_BLACK
}
