/*
 * Draws digits, Latin letters and a few symbols with OpenGL ES line strips rather than textures.
 * Each glyph is a static float[][] whose inner arrays are separate polylines of x, y, z triples in
 * a unit cell, kept between 0.1 and 0.9 so neighbouring glyphs keep a margin. drawString splits
 * its width into equal cells and scales the matrix so one cell becomes 1 by 1. It then calls
 * drawChar per character, which picks a glyph by a switch and passes it to drawLines. drawLines
 * issues one GL_LINE_STRIP per polyline. Nothing is kept between calls except what is left in the
 * GL context.
 */
package com.epson.flipview;

import javax.microedition.khronos.opengles.GL10;

/**
 * 英数字を描画するためのユーティリティクラス.
 */
public class FvGLLetters {
    /** 数字のベクトルデータ. */
    public static final float NUM_VERTICES_0[][] = {
            { 0.1f, 0.1f, 0.0f, 0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f,
                    0.9f, 0.1f, 0.0f, 0.1f, 0.1f, 0.0f },
            { 0.9f, 0.9f, 0.0f, 0.1f, 0.1f, 0.0f } };
    /**
     * A one-stroke glyph: a single strip from (0.5, 0.1) to (0.5, 0.9), a vertical line through
     * the cell's centre, which drawLines draws as 6 / 3 = 2 vertices.
     */
    public static final float NUM_VERTICES_1[][] = { { 0.5f, 0.1f, 0.0f,
            0.5f, 0.9f, 0.0f } };
    /**
     * Outline glyphs built from one strip list their corners in pen order, so these six vertices
     * give five joined segments; kept in one row, the segments meet at their corners without gaps.
     */
    public static final float NUM_VERTICES_2[][] = { { 0.1f, 0.9f, 0.0f,
            0.9f, 0.9f, 0.0f, 0.9f, 0.5f, 0.0f, 0.1f, 0.5f, 0.0f, 0.1f,
            0.1f, 0.0f, 0.9f, 0.1f, 0.0f } };
    /**
     * A stroke that cannot continue from the previous one, such as the middle bar here, goes in
     * its own inner array, so no connecting segment is drawn between the two.
     */
    public static final float NUM_VERTICES_3[][] = {
            { 0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f, 0.9f, 0.1f, 0.0f, 0.1f,
                    0.1f, 0.0f },
            { 0.1f, 0.5f, 0.0f, 0.9f, 0.5f, 0.0f } };
    public static final float NUM_VERTICES_4[][] = {
            { 0.1f, 0.9f, 0.0f, 0.1f, 0.5f, 0.0f, 0.9f, 0.5f, 0.0f },
            { 0.9f, 0.9f, 0.0f, 0.9f, 0.1f, 0.0f } };
    public static final float NUM_VERTICES_5[][] = { { 0.9f, 0.9f, 0.0f,
            0.1f, 0.9f, 0.0f, 0.1f, 0.5f, 0.0f, 0.9f, 0.5f, 0.0f, 0.9f,
            0.1f, 0.0f, 0.1f, 0.1f, 0.0f } };
    public static final float NUM_VERTICES_6[][] = {
            { 0.9f, 0.9f, 0.0f, 0.1f, 0.9f, 0.0f, 0.1f, 0.1f, 0.0f, 0.9f,
                    0.1f, 0.0f, 0.9f, 0.5f, 0.0f, 0.1f, 0.5f, 0.0f } };
    public static final float NUM_VERTICES_7[][] = { { 0.1f, 0.9f, 0.0f,
            0.9f, 0.9f, 0.0f, 0.9f, 0.1f, 0.0f } };
    /**
     * A closed shape repeats its first vertex at the end, here (0.1, 0.9), because GL_LINE_STRIP
     * does not join the last vertex back to the first.
     */
    public static final float NUM_VERTICES_8[][] = {
            { 0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f, 0.9f, 0.1f, 0.0f, 0.1f,
                    0.1f, 0.0f, 0.1f, 0.9f, 0.0f },
            { 0.1f, 0.5f, 0.0f, 0.9f, 0.5f, 0.0f } };
    public static final float NUM_VERTICES_9[][] = { { 0.9f, 0.5f, 0.0f,
            0.1f, 0.5f, 0.0f, 0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f, 0.9f,
            0.1f, 0.0f, 0.1f, 0.1f, 0.0f } };

    /** A 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_A[][] = {
            { 0.1f, 0.1f, 0.0f, 0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f,
                    0.9f, 0.1f, 0.0f },
            { 0.1f, 0.5f, 0.0f, 0.9f, 0.5f, 0.0f } };

    /** B 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_B[][] = {
            { 0.1f, 0.9f, 0.0f, 0.1f, 0.1f, 0.0f, 0.9f, 0.1f, 0.0f,
                    0.5f, 0.5f, 0.0f, 0.9f, 0.9f, 0.0f, 0.1f, 0.9f,
                    0.0f },
            { 0.1f, 0.5f, 0.0f, 0.5f, 0.5f, 0.0f } };

    /** C 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_C[][] = { { 0.9f, 0.9f, 0.0f,
            0.1f, 0.9f, 0.0f, 0.1f, 0.1f, 0.0f, 0.9f, 0.1f, 0.0f } };

    /** D 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_D[][] = { { 0.1f, 0.9f, 0.0f,
            0.1f, 0.1f, 0.0f, 0.5f, 0.5f, 0.0f, 0.1f, 0.9f, 0.0f } };

    /** E 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_E[][] = {
            { 0.9f, 0.9f, 0.0f, 0.1f, 0.9f, 0.0f, 0.1f, 0.1f, 0.0f,
                    0.9f, 0.1f, 0.0f },
            { 0.1f, 0.5f, 0.0f, 0.9f, 0.5f, 0.0f } };

    /** F 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_F[][] = {
            { 0.9f, 0.9f, 0.0f, 0.1f, 0.9f, 0.0f, 0.1f, 0.1f, 0.0f },
            { 0.1f, 0.5f, 0.0f, 0.9f, 0.5f, 0.0f } };

    /** G 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_G[][] = { { 0.9f, 0.5f, 0.0f,
            0.9f, 0.9f, 0.0f, 0.1f, 0.9f, 0.0f, 0.1f, 0.1f, 0.0f, 0.9f,
            0.1f, 0.0f, 0.5f, 0.5f, 0.0f } };

    /** H 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_H[][] = {
            { 0.1f, 0.1f, 0.0f, 0.1f, 0.9f, 0.0f },
            { 0.9f, 0.1f, 0.0f, 0.9f, 0.9f, 0.0f },
            { 0.1f, 0.5f, 0.0f, 0.9f, 0.5f, 0.0f } };

    /** I 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_I[][] = {
            { 0.5f, 0.9f, 0.0f, 0.5f, 0.1f, 0.0f },
            { 0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f },
            { 0.1f, 0.1f, 0.0f, 0.9f, 0.1f, 0.0f } };

    /** J 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_J[][] = { { 0.9f, 0.9f, 0.0f,
            0.9f, 0.1f, 0.0f, 0.1f, 0.1f, 0.0f, 0.1f, 0.5f, 0.0f } };

    /** K 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_K[][] = {
            { 0.5f, 0.9f, 0.0f, 0.5f, 0.1f, 0.0f },
            { 0.9f, 0.9f, 0.0f, 0.5f, 0.5f, 0.0f, 0.9f, 0.1f, 0.0f } };

    /** L 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_L[][] = { { 0.1f, 0.9f, 0.0f,
            0.1f, 0.1f, 0.0f, 0.9f, 0.1f, 0.0f } };

    /** M 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_M[][] = { { 0.1f, 0.1f, 0.0f,
            0.1f, 0.9f, 0.0f, 0.5f, 0.5f, 0.0f, 0.9f, 0.9f, 0.0f, 0.9f,
            0.1f, 0.0f } };

    /** N 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_N[][] = { { 0.1f, 0.1f, 0.0f,
            0.1f, 0.9f, 0.0f, 0.9f, 0.1f, 0.0f, 0.9f, 0.9f, 0.0f } };

    /** O 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_O[][] = { { 0.1f, 0.1f, 0.0f,
            0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f, 0.9f, 0.1f, 0.0f, 0.1f,
            0.1f, 0.0f } };

    /** P 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_P[][] = { { 0.1f, 0.1f, 0.0f,
            0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f, 0.9f, 0.5f, 0.0f, 0.1f,
            0.5f, 0.0f } };

    /** Q 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_Q[][] = { { 0.5f, 0.5f, 0.0f,
            0.9f, 0.1f, 0.0f, 0.1f, 0.1f, 0.0f, 0.1f, 0.9f, 0.0f, 0.9f,
            0.9f, 0.0f, 0.9f, 0.1f, 0.0f } };

    /** R 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_R[][] = {
            { 0.1f, 0.1f, 0.0f, 0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f,
                    0.9f, 0.5f, 0.0f, 0.1f, 0.5f, 0.0f },
            { 0.5f, 0.5f, 0.0f, 0.9f, 0.1f, 0.0f } };

    /** S 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_S[][] = { { 0.9f, 0.9f, 0.0f,
            0.1f, 0.9f, 0.0f, 0.9f, 0.1f, 0.0f, 0.1f, 0.1f, 0.0f } };

    /** T 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_T[][] = {
            { 0.5f, 0.9f, 0.0f, 0.5f, 0.1f, 0.0f },
            { 0.1f, 0.9f, 0.0f, 0.9f, 0.9f, 0.0f } };

    /** U 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_U[][] = { { 0.1f, 0.9f, 0.0f,
            0.1f, 0.1f, 0.0f, 0.9f, 0.1f, 0.0f, 0.9f, 0.9f, 0.0f } };

    /** V 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_V[][] = { { 0.1f, 0.9f, 0.0f,
            0.1f, 0.5f, 0.0f, 0.5f, 0.1f, 0.0f, 0.9f, 0.5f, 0.0f, 0.9f,
            0.9f, 0.0f } };

    /** W 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_W[][] = { { 0.1f, 0.9f, 0.0f,
            0.1f, 0.1f, 0.0f, 0.5f, 0.5f, 0.0f, 0.9f, 0.1f, 0.0f, 0.9f,
            0.9f, 0.0f } };

    /** X 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_X[][] = {
            { 0.1f, 0.9f, 0.0f, 0.9f, 0.1f, 0.0f },
            { 0.9f, 0.9f, 0.0f, 0.1f, 0.1f, 0.0f } };

    /** Y 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_Y[][] = {
            { 0.1f, 0.9f, 0.0f, 0.5f, 0.5f, 0.0f, 0.9f, 0.9f, 0.0f },
            { 0.5f, 0.5f, 0.0f, 0.5f, 0.1f, 0.0f } };

    /** Z 記号のベクトルデータ. */
    public static final float CHAR_VERTICES_Z[][] = { { 0.1f, 0.9f, 0.0f,
            0.9f, 0.9f, 0.0f, 0.1f, 0.1f, 0.0f, 0.9f, 0.1f, 0.0f } };

    /** ドット記号のベクトルデータ . */
    public static final float SYM_VERTICES_DOT[][] = { { 0.1f, 0.1f, 0.0f,
            0.5f, 0.1f, 0.0f } };
    /** カンマ記号のベクトルデータ. */
    public static final float SYM_VERTICES_COMMA[][] = { { 0.1f, 0.5f,
            0.0f, 0.1f, 0.1f, 0.0f } };
    /** スラッシュ記号のベクトルデータ. */
    public static final float SYM_VERTICES_SLASH[][] = { { 0.9f, 0.9f,
            0.0f, 0.1f, 0.1f, 0.0f } };
    /** バックスラッシュ記号のベクトルデータ. */
    public static final float SYM_VERTICES_BACKSLASH[][] = { { 0.1f, 0.9f,
            0.0f, 0.9f, 0.1f, 0.0f } };
    /** ハイフン記号のベクトルデータ. */
    public static final float SYM_VERTICES_HYPHEN[][] = { { 0.1f, 0.5f,
            0.0f, 0.9f, 0.5f, 0.0f } };
    /** [+] 記号のベクトルデータ. */
    public static final float SYM_VERTICES_PLUS[][] = {
            { 0.1f, 0.5f, 0.0f, 0.9f, 0.5f, 0.0f },
            { 0.5f, 0.1f, 0.0f, 0.5f, 0.9f, 0.0f } };
    /** [*] 記号のベクトルデータ. */
    public static final float SYM_VERTICES_ASTERISK[][] = {
            { 0.1f, 0.1f, 0.0f, 0.9f, 0.9f, 0.0f },
            { 0.1f, 0.9f, 0.0f, 0.9f, 0.1f, 0.0f },
            { 0.5f, 0.1f, 0.0f, 0.5f, 0.9f, 0.0f } };
    /** [=] 記号のベクトルデータ. */
    public static final float SYM_VERTICES_EQUAL[][] = {
            { 0.9f, 0.5f, 0.0f, 0.1f, 0.5f, 0.0f },
            { 0.9f, 0.1f, 0.0f, 0.1f, 0.1f, 0.0f } };
    /** [(] 記号のベクトルデータ. */
    public static final float SYM_VERTICES_LEFT_PARENTHESIS[][] = { { 0.9f,
            0.9f, 0.0f, 0.5f, 0.5f, 0.0f, 0.9f, 0.1f, 0.0f } };
    /** [)] 記号のベクトルデータ. */
    public static final float SYM_VERTICES_RIGHT_PARENTHESIS[][] = { {
            0.1f, 0.9f, 0.0f, 0.5f, 0.5f, 0.0f, 0.1f, 0.1f, 0.0f } };

    /**
     * コンストラクタ.
     */
    private FvGLLetters() {
    }

    /**
     * 折れ線の配列を OpenGL で描画.
     * 
     * @param gl GL 10 生成元
     * @param vertices 折れ線の配列
     */
    private static void drawLines(GL10 gl, float[][] vertices) {
        // Each inner array is drawn as its own strip, so the pen lifts between polylines; an outer
        // array with no rows draws nothing.
        for (float[] vtx : vertices) {
            // The row is handed to FvGLUtils.vertexPointer before the draw, because glDrawArrays
            // reads from whatever vertex pointer is current at that moment.
            FvGLUtils.vertexPointer(gl, vtx);
            // The vertex count is the float count divided by 3, because each vertex is x, y, z;
            // integer division means trailing floats beyond a multiple of 3 are not drawn.
            gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, vtx.length / 3);
        }
    }

    /**
     * 一文字描画.
     * <p>
     * 物理サイズ W=1.0,H=1.0 に描画します。
     * </p>
     * 
     * @param gl GL 10 ステート
     * @param c 文字。0-9, A-Z, a-z, +, -, *, /, \\, =, ., ",", < , > , ( , ) , [ , ]
     */
    public static void drawChar(GL10 gl, char c) {
        // Texturing is switched off so the lines are not textured, and it is not switched back on
        // here, so GL_TEXTURE_2D stays disabled after this call and later textured drawing must
        // enable it again.
        gl.glDisable(GL10.GL_TEXTURE_2D);

        // テクスチャのバインドをリセット
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        // Lookup is by exact char value, and each case draws at most one glyph array; characters
        // without a case still go through the texture changes above but draw nothing.
        switch (c) {
            case '0':
                drawLines(gl, NUM_VERTICES_0);
                break;
            case '1':
                drawLines(gl, NUM_VERTICES_1);
                break;
            case '2':
                drawLines(gl, NUM_VERTICES_2);
                break;
            case '3':
                drawLines(gl, NUM_VERTICES_3);
                break;
            case '4':
                drawLines(gl, NUM_VERTICES_4);
                break;
            case '5':
                drawLines(gl, NUM_VERTICES_5);
                break;
            case '6':
                drawLines(gl, NUM_VERTICES_6);
                break;
            case '7':
                drawLines(gl, NUM_VERTICES_7);
                break;
            case '8':
                drawLines(gl, NUM_VERTICES_8);
                break;
            case '9':
                drawLines(gl, NUM_VERTICES_9);
                break;
            // Lower- and upper-case letters share one glyph, so 'a' and 'A' draw identical
            // strokes; the same pairing holds for every letter through 'z' and 'Z'.
            case 'a':
            case 'A':
                drawLines(gl, CHAR_VERTICES_A);
                break;
            case 'b':
            case 'B':
                drawLines(gl, CHAR_VERTICES_B);
                break;
            case 'c':
            case 'C':
                drawLines(gl, CHAR_VERTICES_C);
                break;
            case 'd':
            case 'D':
                drawLines(gl, CHAR_VERTICES_D);
                break;
            case 'e':
            case 'E':
                drawLines(gl, CHAR_VERTICES_E);
                break;
            case 'f':
            case 'F':
                drawLines(gl, CHAR_VERTICES_F);
                break;
            case 'g':
            case 'G':
                drawLines(gl, CHAR_VERTICES_G);
                break;
            case 'h':
            case 'H':
                drawLines(gl, CHAR_VERTICES_H);
                break;
            case 'i':
            case 'I':
                drawLines(gl, CHAR_VERTICES_I);
                break;
            case 'j':
            case 'J':
                drawLines(gl, CHAR_VERTICES_J);
                break;
            case 'k':
            case 'K':
                drawLines(gl, CHAR_VERTICES_K);
                break;
            case 'l':
            case 'L':
                drawLines(gl, CHAR_VERTICES_L);
                break;
            case 'm':
            case 'M':
                drawLines(gl, CHAR_VERTICES_M);
                break;
            case 'n':
            case 'N':
                drawLines(gl, CHAR_VERTICES_N);
                break;
            case 'o':
            case 'O':
                drawLines(gl, CHAR_VERTICES_O);
                break;
            case 'p':
            case 'P':
                drawLines(gl, CHAR_VERTICES_P);
                break;
            case 'q':
            case 'Q':
                drawLines(gl, CHAR_VERTICES_Q);
                break;
            case 'r':
            case 'R':
                drawLines(gl, CHAR_VERTICES_R);
                break;
            case 's':
            case 'S':
                drawLines(gl, CHAR_VERTICES_S);
                break;
            case 't':
            case 'T':
                drawLines(gl, CHAR_VERTICES_T);
                break;
            case 'u':
            case 'U':
                drawLines(gl, CHAR_VERTICES_U);
                break;
            case 'v':
            case 'V':
                drawLines(gl, CHAR_VERTICES_V);
                break;
            case 'w':
            case 'W':
                drawLines(gl, CHAR_VERTICES_W);
                break;
            case 'x':
            case 'X':
                drawLines(gl, CHAR_VERTICES_X);
                break;
            case 'y':
            case 'Y':
                drawLines(gl, CHAR_VERTICES_Y);
                break;
            case 'z':
            case 'Z':
                drawLines(gl, CHAR_VERTICES_Z);
                break;
            // Each symbol maps to a single glyph array, with no case pairing.
            case '-':
                drawLines(gl, SYM_VERTICES_HYPHEN);
                break;
            case '+':
                drawLines(gl, SYM_VERTICES_PLUS);
                break;
            case '*':
                drawLines(gl, SYM_VERTICES_ASTERISK);
                break;
            case '/':
                drawLines(gl, SYM_VERTICES_SLASH);
                break;
            case '\\':
                drawLines(gl, SYM_VERTICES_BACKSLASH);
                break;
            case '=':
                drawLines(gl, SYM_VERTICES_EQUAL);
                break;
            case '.':
                drawLines(gl, SYM_VERTICES_DOT);
                break;
            case ',':
                drawLines(gl, SYM_VERTICES_COMMA);
                break;
            // ')', '>' and ']' have no glyphs of their own, and all three draw the right
            // parenthesis chevron from (0.1, 0.9) through (0.5, 0.5) to (0.1, 0.1).
            case ')':
            case '>':
            case ']':
                drawLines(gl, SYM_VERTICES_RIGHT_PARENTHESIS);
                break;
            // '(', '<' and '[' likewise share the left parenthesis chevron, which is the mirror
            // image through (0.5, 0.5).
            case '(':
            case '<':
            case '[':
                drawLines(gl, SYM_VERTICES_LEFT_PARENTHESIS);
                break;
            // Any other char, including a space, draws nothing; drawString still advances one cell
            // for it, so it acts as a blank.
            default:
                break;
        }
    }

    /**
     * 文字列を描画. <br>
     * 現在の OpenGL ES 座標空間で +X 方向に、指定された文字数で描画領域を分割して描画します。<br>
     * <p>
     * 文字列全体の論理サイズは、 [幅 width, 高さheight]として与えられます。
     * </p>
     * <p>
     * 文字の物理サイズは、この後にモデルビュー行列に適用された変換行列によって決められます。
     * </p>
     * 
     * @param gl gl 10
     * @param string 描画する1行の文字列
     * @param width 文字列全体の論理サイズ：幅
     * @param height 一文字の論理サイズ：高さ
     */
    public static void drawString(GL10 gl, String string, float width,
            float height) {
        // An empty string returns before any matrix push, which also keeps the division by
        // string.length() below from dividing by zero; a null string throws NullPointerException
        // at isEmpty().
        if (string.isEmpty()) {
            return; // 空の文字列を最適化
        }

        // Each character gets an equal share of the total width, so width 4.0 and "AB12" give wstr
        // = 1.0.
        float wstr = width / string.length(); // 1 文字の幅
        // aspect is the cell's height-to-width ratio; with height 2.0 and wstr 1.0 it is 2.0.
        float aspect = height / wstr;
        // 各文字サイズ [1,1]→[1 文字の幅,height] に変換

        gl.glPushMatrix();
        // height / aspect equals wstr, so this maps the unit glyph cell to wstr by height; in the
        // example the scale is (1.0, 2.0, 1.0). It multiplies onto the caller's current transform,
        // so the final on-screen size depends on that transform.
        gl.glScalef(height / aspect, height, 1.0f);
        int idx = 0;
        // Each pass draws in the current cell and then moves the origin to the next cell.
        while (idx < string.length()) {
            drawChar(gl, string.charAt(idx));
            // The translation happens in the scaled space, so 1.0 here moves exactly one cell
            // width wstr in the outer space; in the example the four glyphs start at outer x = 0,
            // 1, 2 and 3.
            gl.glTranslatef(1.0f, 0.0f, 0.0f);
            ++idx;
        }
        // Popping restores the current matrix as it was before the push, undoing both the scale
        // and the accumulated per-character translations, so the caller's transform is left
        // unchanged.
        gl.glPopMatrix();
    }

}
