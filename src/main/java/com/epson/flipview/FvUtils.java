package com.epson.flipview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Utility class.
 */
public class FvUtils {
    /**
     * Static helpers only; never instantiated.
     */
    private FvUtils() {
    }

    /**
     * Get next anchor.
     *
     * @param a current anchor.
     * @return next of current anchor.
     */
    public static FvWidget.Anchor getNextAnchor(FvWidget.Anchor a){
        // Order follows the enum declaration; the last anchor wraps to the first. An unmatched or
        // null anchor is returned unchanged.
        List<FvWidget.Anchor> anchors = Arrays.asList(FvWidget.Anchor.values());
        FvWidget.Anchor na = a;
        for( int i = 0; i < anchors.size(); ++i ){
            if( a == anchors.get(i) ){
                if( i < anchors.size()-1 )
                    na = anchors.get( i + 1 );
                else
                    na = anchors.get(0);
            }
        }
        return na;
    }

    /**
     * MotionEvent.getAction() to String.
     *
     * @param action Action value of motion event.
     * @return Action name as String.
     */
    public static String motionEventActionToString( int action ){
        // Index must equal the MotionEvent action constant, so the order here must not change.
        final String actionStr[] = {
                "ACTION_DOWN",
                "ACTION_UP",
                "ACTION_MOVE",
                "ACTION_CANCEL",
                "ACTION_OUTSIDE",
                "ACTION_POINTER_DOWN",
                "ACTION_POINTER_UP",
                "ACTION_HOVER_MOVE",
                "ACTION_SCROLL",
                "ACTION_HOVER_ENTER",
                "ACTION_HOVER_EXIT",
                "ACTION_BUTTON_PRESS",
                "ACTION_BUTTON_RELEASE",
        };
        // The low byte drops the pointer-index bits, e.g. 0x0105 maps to ACTION_POINTER_DOWN and
        // prints "ACTION_POINTER_DOWN(0x105)". Unknown actions return an empty string.
        int a = action & 0x000000ff;
        if( !(0<=a && a<actionStr.length) ){
            return "";
        }
        return String.format(Locale.US, "%s(0x%02x)", actionStr[a], action);
    }

    /**
     * MotionEvent.getToolType() to String.
     *
     * @param inputType Input type value of motion event.
     * @return Input type name as String.
     */
    public static String motionEventToolTypeToString( int inputType ){
        final String inputTypeStr[] = {
                "TOOL_TYPE_UNKNOWN",
                "TOOL_TYPE_FINGER",
                "TOOL_TYPE_STYLUS",
                "TOOL_TYPE_MOUSE",
                "TOOL_TYPE_ERASER",
        };
        // The tool type value is used directly as the array index; unknown types return an empty
        // string.
        if( !(0<=inputType && inputType<inputTypeStr.length) ){
            return "";
        }
        return String.format(Locale.US, "%s(0x%02x)", inputTypeStr[inputType], inputType);
    }

    /**
     * Create bitmap list to show.
     * @param str Characters to draw, one page per character.
     * @param style Width of each bitmap page.
     * @return Bitmap list.
     */
    public static List<Bitmap> createBitmapList( String str, int style )
    {
        // One page per character; an empty string gives an empty list.
        List<Bitmap> bmpList = new LinkedList<>();
        for( int i = 0; i < str.length(); ++i ){
            bmpList.add( createPageBitmap(str.charAt(i), style));
        }
        return bmpList;
    }

    /**
     * Create bitmap.
     * @param c Character to show on bitmap.
     * @param width Width of bitmap.
     * @return bitmap.
     */
    public static Bitmap createPageBitmap( char c, int width )
    {
        Bitmap bmp;

        // Page height follows the sqrt(2) aspect ratio of paper sizes.
        final int height = (int) ( width * FvConstValues.SQRT_2 );
        // Integer division, e.g. width 256 gives 4 px, and any width below 64 gives no shadow.
        final int shadowWidth = width * 4 / 256;

        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Canvas c1 = new Canvas(bmp);

        final Paint p = new Paint();

        // BG
        bmp.eraseColor( 0xff000000 );

        p.setStyle( Paint.Style.FILL );
        p.setColor( 0xffffffff );
        // Right and bottom are edge coordinates, so the black border is shadowWidth on the top and
        // left and twice that on the right and bottom, e.g. 4 to 248 at width 256.
        c1.drawRect(
                0+shadowWidth,
                0+shadowWidth,
                width - shadowWidth * 2,
                height - shadowWidth * 2,
                p );

        // Character centered on the page.
        p.setStyle( Paint.Style.FILL );
        p.setTextSize( width );
        p.setColor( 0xff000000 );
        p.setAntiAlias(true);

        Paint.FontMetrics fm = p.getFontMetrics();
        float textWidth = p.measureText( c + "" );
        // Ascent is negative, so subtracting half this sum from the center puts the glyph box's
        // middle at height/2.
        float textHeight = ( fm.ascent + fm.descent );

        c1.drawText( c + "",
                (width / 2) - (textWidth / 2),
                (height / 2) - (textHeight / 2),
                p);

        return bmp;
    }

    /**
     * Test promise value is finite.
     * @param fArray float values to be tested.
     * @return true if fArray is finite. false if fArray has inf,-inf, or nan.
     */
    public static boolean promiseFinite( float ... fArray ) {
        // An empty argument list returns true.
        for( float f : fArray ){
            if( Float.isInfinite(f) || Float.isNaN(f) ){
                return false; // assert violated.
            }
        }
        return true;
    }

    /**
     * Rotate bitmap with specified degree.
     *
     * @param src Source bitmap.
     * @param degree Rotate degree.
     * @return If degree is 180, 270 or 90, returns rotated bitmap.
     *         If degree is 0 or different value from 180, 270 and 90, returns src.
     */
    public static Bitmap rotateImage(Bitmap src, int degree) {
        // The remainder keeps its sign: -90 is not rotated, while 450 rotates by 90. Unrotated
        // calls return src itself, not a copy.
        int d = degree % 360;
        if( d != 90 && d != 180 && d != 270 ){
            // Does not need to rotate.
            return src;
        }

        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        Bitmap bmp;
        try {
            // Returns null when Bitmap.createBitmap rejects its arguments.
            bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
        }catch(IllegalArgumentException ex){
            ex.printStackTrace();
            bmp = null;
        }
        return bmp;
    }

    /**
     * Create bitmap from specified path filename.
     * If specified file has exif information,
     * returns bitmap rotated based on exif information.
     *
     * @param filePath Path filename to read.
     * @return Bitmap created from file.
     */
    public static Bitmap getRotatedJpeg( String filePath ){
        ExifInterface exif;
        try {
            // EXIF is read before decoding, so an unreadable file returns null without decoding.
            exif = new ExifInterface( filePath );
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        final Bitmap bmp = BitmapFactory.decodeFile(filePath);

        // A missing tag counts as normal; mirrored and other orientations return the bitmap
        // unrotated.
        int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch( orientation ){
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bmp, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bmp, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bmp, 270);
        }
        return bmp;
    }

    /**
     * Get rotated degree from exif information.
     *
     * @param filePath File to read.
     * @return 0 or degree number greater than 0 degree.
     */
    public static int getExifRotationInfo( String filePath ){
        ExifInterface exif;
        try {
            exif = new ExifInterface( filePath );
        } catch (IOException e) {
            // A read failure returns 0, the same value as an unrotated image.
            return 0;
        }

        int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch( orientation ){
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }
}
