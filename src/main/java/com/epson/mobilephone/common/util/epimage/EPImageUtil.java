/*
 * Loads, resizes, rotates, gray-converts and saves Android bitmaps, and declares native image
 * routines whose code lives in the library loaded when the class initializes. Most loaders share
 * one path: a bounds-only decode reads the source size, an inSampleSize is derived from the
 * requested box, and a second decode yields a reduced bitmap. Most of them then bring that bitmap
 * to an exact target size with a Matrix or createScaledBitmap, and createGrayBitmap makes a gray
 * copy when color is EPS_CM_MONOCHROME. Intermediate bitmaps are recycled once a distinct
 * replacement exists. The load methods print and rethrow OutOfMemoryError, while png2jpeg and
 * png2jpegFd catch it and retry at a larger sample size. Every method is static, so the singleton
 * holds no state.
 */
package com.epson.mobilephone.common.util.epimage;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.epson.mobilephone.common.EpLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EPImageUtil {

    public static final int RETURN_CODE_CANCLE = -257;

    static {
        // Runs once, when the class is first initialized, so the native library is in place before
        // any native method below is called; a failure raised as an Exception is only printed and
        // initialization goes on.
        try {
            System.loadLibrary("epimage");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Suffix for the file names that png2jpeg and png2jpegFd write; it is a public non-final
     * static, so reassigning it changes the names those methods create and return.
     */
    public static String IMAGE_EXTENSIVE_1 = ".jpg";

    /**
     * Read through the scaleType parameter of the loaders: INSIDE keeps the requested size on the
     * image's longer side and derives the other side, and any other value keeps it on the shorter
     * side; loadBitmapWithExif shows the numbers.
     */
    public static final int SCALE_TYPE_INSIDE = 0;
    public static final int SCALE_TYPE_OUTSIDE = 1;
    public static final String CANCEL_FILE_BASE_NAME = "cancel.dat";
    /**
     * When a loader's color argument equals this value, its result is passed through
     * createGrayBitmap; any other value leaves colors as decoded.
     */
    public static final int EPS_CM_MONOCHROME = 1;

    /**
     * The only instance getInstance hands out; the private constructor prevents others, and since
     * every member is static the object carries no data.
     */
    private static final EPImageUtil instance = new EPImageUtil();

    private EPImageUtil() {
    }

    public static EPImageUtil getInstance() {
        return instance;
    }

    /**
     * Native declarations come in pairs, a path form and an Fd form that takes int descriptors in
     * place of most paths; their bodies live in the library loaded above. Within this class Java
     * calls only rotateR90Image, rotate180Image, rotateR270Image, their Fd forms, getSize and
     * getSizeFd.
     */
    public static native int writeDate(String inputimage, String outputimage,
            int flag, int flag2);

    public static native int writeDateFd(int inputImageFd, int outputImageFd,
            int flag, int flag2);

    public static native int resizeImage(String inputimage, String outimage,
            int width, int height, int koyu, int srcx, int srcy, int width2,
            int height2, int dstx, int dsty, int flag);

    public static native int resizeImageFd(int inputImageFd, int outputImageFd,
            int width, int height, int koyu, int srcx, int srcy, int width2,
            int height2, int dstx, int dsty, int flag);

    public static native int resizeImageWithRGBX(String inputimage,
            String outimage, int width, int height, int koyu, int srcx,
            int srcy, int width2, int height2, int dstx, int dsty, int flag);

    public static native int resizeImageWithRGBXFd(int inputImageFd,
            int outputImageFd, int width, int height, int koyu, int srcx,
            int srcy, int width2, int height2, int dstx, int dsty, int flag);

    public static native int rotateR270ImageWithRGBX(String inputimage,
            String outimage);

    public static native int rotateR270ImageWithRGBXFd(int inputImageFd,
            int outputImageFd);

    public static native int rotateR90ImageWithRGBX(String inputimage,
            String outimage);

    public static native int rotateR90ImageWithRGBXFd(int inputImageFd,
            int outputImageFd);

    public static native int rotateR270Image(String inputimage, String outimage);

    public static native int rotateR270ImageFd(int inputImageFd, int outputImageFd);

    public static native int rotate180Image(String inputimage, String outimage);

    public static native int rotate180ImageFd(int inputImageFd, int outputImageFd);

    public static native int rotateR90Image(String inputimage, String outimage);

    public static native int rotateR90ImageFd(int inputImageFd, int outputImageFd);

    public static native int create3DImage(String inimage1, String inimage2,
            String outimage, String mask, String mark, int markx, int marky,
            int markw, int markh, int editcolor);

    public static native int create3DImageFd(String leftImageFd, int rightImageFd,
            int markFd, int maskFd, int outputImageFd, int markx, int marky,
            int markw, int markh, int editcolor);

    public static native int bmp2jpg(String inimage, String outimage, int quality);

    public static native int bmp2jpgFd(int inputImageFd, int outputImageFd, int quality);

    public static native int jpg2bmp(String inimage, String outimage, int quality);

    public static native int jpg2bmpFd(int iputimage, int outputimage, int quality);
    
    public static native int createFrameImage(String inputimage,
            String outimage, int color, int op, int x, int y, String inframe,
            int framex, int framey, String inmask, int maskx, int masky,
            String inball, int ballr, int ballc, String inlogo, int logox,
            int logoy, String inlogo_mask, int logo_maskx, int logo_masky);

    public static native int createFrameImageFd(int inputImageFd,
            int outputImageFd, int color, int op, int x, int y, int inframeFd,
            int framex, int framey, int inmaskFd, int maskx, int masky,
            int inballFd, int ballr, int ballc, int inlogoFd, int logox,
            int logoy, int inlogo_maskFd, int logo_maskx, int logo_masky);

    public static native int createFrameImage2(String inputimage,
            String outimage, String paperSize, int color, int op, int x, int y,
            String inframe, int framex, int framey, String inmask, int maskx,
            int masky, String inball, int ballr, int ballc, String inlogo,
            int logox, int logoy, String inlogo_mask, int logo_maskx,
            int logo_masky);

    public static native int createFrameImage2Fd(int inputImageFd,
            int outputImageFd, int paperSize, int color, int op, int x, int y,
            int inframeFd, int framex, int framey, int inmaskFd, int maskx,
            int masky, int inballFd, int ballr, int ballc, int inlogoFd,
            int logox, int logoy, int inlogo_maskFd, int logo_maskx,
            int logo_masky);

    public static native int getBitCount(String image);

    public static native int getBitCountFd(int imageFd);

    /**
     * The caller supplies the int array that receives the output; getImageSize and getImageSizeFd
     * wrap this pair.
     */
    public static native int getSize(String image, int[] size);

    public static native int getSizeFd(int imageFd, int[] size);

    public static native int color2grayscale(String inputimage,
            String outimage);

    public static native int color2grayscaleFd(int inputImageFd,
            int outputImageFd);

    public static native int colorAdjust(String inputimage, String outimage,
            float[] matrix);

    public static native int colorAdjustFd(int inputImageFd, int outputImageFd,
            float[] matrix);
    

    /**
     * The number of degrees in which image rotates.
     * 
     * @param inputimage
     *            input image
     * @param outimage
     *            output image
     * @param degflag
     *            Rotation degree of image 0:not rotating 90:Rotation 90
     *            degrees. 180:Rotation 180 degrees. 270:Rotation 270 degrees.
     * @return result of the rotation, or 0 if no rotation is done.
     */
    public static int rotateImage(String inputimage, String outimage,
            int degflag) {
        // Each supported degree maps to one native call whose int result is returned directly; 0
        // and any other value (45, -90, 360) make no call, leave outimage untouched and return 0,
        // so the result alone cannot tell an unsupported angle from no rotation.
        switch (degflag) {
        case EPS_ROTATE_0:
            break;

        case EPS_ROTATE_90:
            return rotateR90Image(inputimage, outimage);

        case EPS_ROTATE_180:
            return rotate180Image(inputimage, outimage);

        case EPS_ROTATE_270:
            return rotateR270Image(inputimage, outimage);
        }
        return 0;
    }

    public static int rotateImageFd(int inputImageFd, int outputImageFd,
            int degFlag) {
        // Same mapping as rotateImage on descriptors: 90, 180 and 270 go to the matching native Fd
        // call, and every other value returns 0 without touching either descriptor.
        switch (degFlag) {
        case EPS_ROTATE_0:
            break;

        case EPS_ROTATE_90:
            return rotateR90ImageFd(inputImageFd, outputImageFd);

        case EPS_ROTATE_180:
            return rotate180ImageFd(inputImageFd, outputImageFd);

        case EPS_ROTATE_270:
            return rotateR270ImageFd(inputImageFd, outputImageFd);
        }
        return 0;
    }

    /**
     * These are compile-time constants, so the switches above can use them as case labels even
     * though they are declared further down.
     */
    public static final int EPS_ROTATE_0 = 0;
    public static final int EPS_ROTATE_90 = 90;
    public static final int EPS_ROTATE_180 = 180;
    public static final int EPS_ROTATE_270 = 270;

    /**
     * Returns a copy of bmp turned to match the EXIF orientation of the file at url, or bmp itself
     * when no turn applies. Only the three plain rotation codes act; flipped or transposed
     * orientations, undefined values and missing tags leave the bitmap unchanged.
     */
    public static Bitmap check_rotate(String url, Bitmap bmp) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(url);
            // A missing tag reads as ORIENTATION_UNDEFINED and so fails the test below.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    || (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    || (orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
                Matrix matrix = new Matrix();
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.setRotate(90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.setRotate(180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.setRotate(270);
                    break;
                }
                default:
                    matrix.setRotate(0);
                    break;
                }
                // Passing a rotation matrix makes createBitmap build a new bitmap; for 90 or 270 a
                // 400x300 input comes back 300x400. The input is not recycled, so the caller still
                // owns it.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), matrix, false);
            }
        } catch (IOException e1) {
            // A file whose EXIF data cannot be read is only logged, and the unrotated bmp is
            // returned.
            e1.printStackTrace();
        }
        return bmp;
    }
    
    /**
     * Same as check_rotate, but the EXIF data is read through an open descriptor, which this
     * method does not close.
     */
    public static Bitmap check_rotateFd(FileDescriptor url, Bitmap bmp) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(url);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    || (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    || (orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
                Matrix matrix = new Matrix();
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.setRotate(90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.setRotate(180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.setRotate(270);
                    break;
                }
                default:
                    matrix.setRotate(0);
                    break;
                }
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), matrix, false);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return bmp;
    }
    
    /**
     * Decodes filePath reduced by inSampleSize, sizes it to width x height according to scaleType,
     * turns it by the EXIF orientation and optionally grays it, returning null when decoding
     * fails. The divisor in the sample-size step (width for a wider-than-tall image, height
     * otherwise) must be nonzero, or an ArithmeticException escapes.
     */
    public static Bitmap loadBitmapWithExif(String filePath, int width,
            int height, int color, int scaleType) throws OutOfMemoryError,
            IOException {

        Bitmap bitmap = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);

            // The factor is the longer source side divided by the matching requested side, plus
            // one, so it is at least 1: a 4000x3000 file asked for 800x800 gets 4000/800+1 = 6,
            // and an 800x600 file asked for 800 wide still gets 2, decoding at reduced size and
            // scaling back up later.
            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = (opts.outWidth / width) + 1;
            } else {
                opts.inSampleSize = (opts.outHeight / height) + 1;
            }
            // With the bounds-only flag off, the same options now decode pixels; after this call
            // outWidth and outHeight describe the decoded bitmap, and only their ratio is used
            // below.
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filePath, opts);
            if (null != bitmap) {

                // For a 4000x3000 source and an 800x800 request, INSIDE keeps width 800 and sets
                // height to 800*0.75 = 600, while OUTSIDE keeps height 800 and sets width to
                // (int)(800*1.333) = 1066. A square source takes the first branch in either mode,
                // so its width is kept and its height set equal to it.
                if (scaleType == SCALE_TYPE_INSIDE) {
                    if (opts.outWidth >= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }
                } else {
                    if (opts.outWidth <= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }
                }

                // EXIF is read from the same path after decoding; a missing tag yields 0, which
                // matches no case, so the matrix stays the identity.
                ExifInterface exifi = new ExifInterface(filePath);
                int orientation = exifi.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, 0);

                Matrix matrix = new Matrix();
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.postRotate(90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.postRotate(180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.postRotate(270);
                    break;
                }
                }

                // The rebuild is skipped, and the decoded bitmap returned as is, only when it
                // already has the target size, needs no turn and no gray copy is wanted.
                if (!((width == bitmap.getWidth()) && (height == bitmap
                        .getHeight())) || !matrix.isIdentity()
                        || (color == EPS_CM_MONOCHROME)) {
                    // postScale runs after the rotation, so its factors act on the turned image's
                    // axes; because the target keeps the source ratio, both factors are nearly
                    // equal. A 1000x750 decode with target 800x600 and a 90-degree tag scales both
                    // axes by 0.8 and comes out 600x800.
                    matrix.postScale((float) width / bitmap.getWidth(),
                            (float) height / bitmap.getHeight());

                    Bitmap sysBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix,
                            false);

                    if (null != sysBitmap) {
                        if (color == EPS_CM_MONOCHROME) {
                            Bitmap rtvBitmap = createGrayBitmap(sysBitmap);
                            sysBitmap = rtvBitmap;
                            rtvBitmap = null;
                        }
                        // The decoder's bitmap is recycled only after a non-null replacement
                        // exists; without one, the original is kept and returned.
                        bitmap.recycle();
                        bitmap = sysBitmap;
                        sysBitmap = null;
                        System.gc();
                    }

                }

            }

        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * Descriptor form of loadBitmapWithExif: the same descriptor feeds the bounds decode, the
     * pixel decode and the EXIF read, with identical sizing, rotation and gray steps; the
     * descriptor is not closed here.
     */
    public static Bitmap loadBitmapWithExifFd(FileDescriptor filePath, int width,
            int height, int color, int scaleType) throws OutOfMemoryError,
            IOException {

        Bitmap bitmap = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(filePath, null, opts);

            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = (opts.outWidth / width) + 1;
            } else {
                opts.inSampleSize = (opts.outHeight / height) + 1;
            }
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFileDescriptor(filePath,null, opts);
            if (null != bitmap) {

                if (scaleType == SCALE_TYPE_INSIDE) {
                    if (opts.outWidth >= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }
                } else {
                    if (opts.outWidth <= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }
                }

                ExifInterface exifi = new ExifInterface(filePath);
                int orientation = exifi.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, 0);

                Matrix matrix = new Matrix();
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.postRotate(90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.postRotate(180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.postRotate(270);
                    break;
                }
                }

                if (!((width == bitmap.getWidth()) && (height == bitmap
                        .getHeight())) || !matrix.isIdentity()
                        || (color == EPS_CM_MONOCHROME)) {
                    matrix.postScale((float) width / bitmap.getWidth(),
                            (float) height / bitmap.getHeight());

                    Bitmap sysBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix,
                            false);

                    if (null != sysBitmap) {
                        if (color == EPS_CM_MONOCHROME) {
                            Bitmap rtvBitmap = createGrayBitmap(sysBitmap);
                            sysBitmap = rtvBitmap;
                            rtvBitmap = null;
                        }
                        bitmap.recycle();
                        bitmap = sysBitmap;
                        sysBitmap = null;
                        System.gc();
                    }

                }

            }

        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Unlike the path and descriptor forms, this stream version reads no orientation: it only
     * subsamples, scales by scaleType and optionally grays. It closes iStream itself once the
     * pixel decode is done.
     */
    public static Bitmap loadBitmapWithExif(InputStream iStream, int width,
            int height, int color, int scaleType) throws OutOfMemoryError {

        Bitmap bitmap = null;

        try {
            // The stream is marked before the bounds pass and reset before the pixel decode, so it
            // must be able to return here after the header has been read; if reset fails, the
            // IOException is printed and null is returned.
            iStream.mark(0);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(iStream, new Rect(), opts);

            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = (opts.outWidth / width) + 1;
            } else {
                opts.inSampleSize = (opts.outHeight / height) + 1;
            }
            opts.inJustDecodeBounds = false;

            iStream.reset();

            Bitmap srcBitmap = BitmapFactory.decodeStream(iStream, new Rect(), opts);

            iStream.close();

            if (null != srcBitmap) {

                if (scaleType == SCALE_TYPE_INSIDE) {
                    if (opts.outWidth >= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }
                } else {
                    if (opts.outWidth <= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }
                }
                // The scaled copy is requested even when both factors are 1, which is why the
                // source is recycled only after the identity check below.
                Matrix matrix = new Matrix();
                matrix.postScale((float) width / srcBitmap.getWidth(),
                        (float) height / srcBitmap.getHeight());
                bitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
                        srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, false);

                
                if (null != bitmap) {
                    if (color == EPS_CM_MONOCHROME) {
                        Bitmap rtvBitmap = createGrayBitmap(bitmap);
                        bitmap = rtvBitmap;
                        rtvBitmap = null;
                    }
                    // The unscaled source is released once a separate scaled copy exists. A monochrome
                    // result is a third bitmap derived from that copy.
                    if (srcBitmap != bitmap) {
                        srcBitmap.recycle();
                    }
                    System.gc();
                }
            }

        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Loads an asset with eight signature bytes placed in front of its content, then sizes it by
     * scaleType and optionally grays it, as loadFrameBitmap does. The asset is opened twice: once
     * to count its bytes and once to copy them.
     */
    public static Bitmap loadFrameBitmap3d(String filePath, Resources res,
            int width, int height, int color, int scaleType)
            throws OutOfMemoryError {

        Bitmap bitmap = null;

        try {
            AssetManager asManager = res.getAssets();
            InputStream iStream = asManager.open(filePath);

            // The first pass only measures: it reads up to 64 KiB at a time and adds each read's
            // length until read returns -1, and the total sizes the array below.
            byte[] buff = new byte[64 * 1024];
            int total = 0;

            while (true) {
                int readLen = iStream.read(buff);
                if (0 <= readLen) {
                    total += readLen;
                } else {
                    iStream.close();
                    break;
                }
            }

            // Reopened because the counting pass consumed and closed the first stream.
            iStream = asManager.open(filePath);

            // create new pngImage
            byte[] pngImage = new byte[total + 8];
            // save the data of the PNG signature.
            pngImage[0] = (byte) 0x89;
            pngImage[1] = (byte) 0x50;
            pngImage[2] = (byte) 0x4e;
            pngImage[3] = (byte) 0x47;
            pngImage[4] = (byte) 0x0d;
            pngImage[5] = (byte) 0x0a;
            pngImage[6] = (byte) 0x1a;
            pngImage[7] = (byte) 0x0a;

            // read the asset data behind the signature
            int offset = 8;
            // read may return fewer bytes than asked, so the loop continues from the new offset
            // until the array is full or the stream ends; a 1000-byte asset gives a 1008-byte
            // array with its data at indices 8 to 1007.
            while (offset < pngImage.length) {
                int readLen = iStream.read(pngImage, offset, pngImage.length - offset);
                if (readLen < 0) {
                    break;
                }
                offset += readLen;
            }
            iStream.close();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            // Both decodes read the full prefixed array from index 0, so bounds and pixels come
            // from the same bytes.
            BitmapFactory.decodeByteArray(pngImage, 0, pngImage.length, opts);

            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = (opts.outWidth / width) + 1;
            } else {
                opts.inSampleSize = (opts.outHeight / height) + 1;
            }
            opts.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeByteArray(pngImage, 0,
                    pngImage.length, opts);

            if (null != bitmap) {

                if (scaleType == SCALE_TYPE_INSIDE) {
                    if (opts.outWidth >= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }
                } else {
                    if (opts.outWidth <= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }

                }
                Matrix matrix = new Matrix();
                matrix.postScale((float) width / bitmap.getWidth(),
                        (float) height / bitmap.getHeight());
                Bitmap sysBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                if (null != sysBitmap) {
                    if (color == EPS_CM_MONOCHROME) {
                        Bitmap rtvBitmap = createGrayBitmap(sysBitmap);
                        sysBitmap = rtvBitmap;
                        rtvBitmap = null;
                    }
                    // createBitmap may hand back its source when nothing changes, so the decoded
                    // bitmap is recycled only when a different bitmap replaces it.
                    if (sysBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = sysBitmap;
                    sysBitmap = null;
                    System.gc();
                }
            }

        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Loads an asset from one stream, rewinding it with mark and reset between the bounds pass and
     * the pixel decode, then sizes it by scaleType and optionally grays it. An IOException, such
     * as a missing asset, is logged with the path and yields null unless the decode had already
     * succeeded.
     */
    public static Bitmap loadFrameBitmap(String filePath, Resources res,
            int width, int height, int color, int scaleType)
            throws OutOfMemoryError {

        Bitmap bitmap = null;

        try {
            InputStream IStream = res.getAssets().open(filePath);
            IStream.mark(0);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(IStream, null, opts);

            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = (opts.outWidth / width) + 1;
            } else {
                opts.inSampleSize = (opts.outHeight / height) + 1;
            }
            opts.inJustDecodeBounds = false;
            IStream.reset();
            bitmap = BitmapFactory.decodeStream(IStream, null, opts);
            IStream.close();

            if (null != bitmap) {

                if (scaleType == SCALE_TYPE_INSIDE) {
                    if (opts.outWidth >= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }
                } else {
                    if (opts.outWidth <= opts.outHeight) {
                        height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                    } else {
                        width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                    }
                }

                Matrix matrix = new Matrix();
                matrix.postScale((float) width / bitmap.getWidth(),
                        (float) height / bitmap.getHeight());
                Bitmap sysBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                if (null != sysBitmap) {
                    if (color == EPS_CM_MONOCHROME) {
                        Bitmap rtvBitmap = createGrayBitmap(sysBitmap);
                        sysBitmap = rtvBitmap;
                        rtvBitmap = null;
                    }
                    if (sysBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = sysBitmap;
                    sysBitmap = null;
                    System.gc();
                }
            }

        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
        catch (IOException e) {
            EpLog.w("IOException:" + filePath);
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes the whole asset at full size with default settings and no scaling; the result is
     * null if the asset cannot be opened or decoded.
     */
    public static Bitmap loadAssetsBitmap(String filePath, Resources res)
            throws OutOfMemoryError {

        Bitmap bitmap = null;

        try {
            InputStream inputStream = res.getAssets().open(filePath);
            inputStream.mark(0);

            // With no options the decode is full resolution, so memory use follows the asset's
            // full pixel count; OutOfMemoryError is rethrown to the caller.
            bitmap = BitmapFactory.decodeStream(inputStream, null, null);
            inputStream.close();
            System.gc();
        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes filePath by subsampling, then resizes it with createScaledBitmap so the image's
     * shorter side takes the requested size and the longer side follows the ratio. For a 4000x3000
     * file asked for 800x800, width becomes (int)(800*1.333) = 1066 and height stays 800; a square
     * or taller image keeps width and derives height.
     */
    public static Bitmap loadScaledBitmap(String filePath, int width,
            int height, int color) throws OutOfMemoryError {

        Bitmap rtnBitmap = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = (opts.outWidth / width) + 1;
            } else {
                opts.inSampleSize = (opts.outHeight / height) + 1;
            }
            opts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
            if (null != bitmap) {
                if (opts.outWidth > opts.outHeight) {
                    width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                } else {
                    height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                }
                rtnBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
                        false);

                if (null != rtnBitmap) {
                    if (color == EPS_CM_MONOCHROME) {
                        Bitmap rtvBitmap = createGrayBitmap(rtnBitmap);
                        rtnBitmap = rtvBitmap;
                        rtvBitmap = null;
                    }
                    // If createScaledBitmap handed back the decoded bitmap itself and no gray copy
                    // was made, recycling it would destroy the result, hence the check.
                    if (rtnBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                    System.gc();
                }
            }

        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }

        return rtnBitmap;
    }

    /**
     * Descriptor form of loadScaledBitmap with the same sizing; the descriptor serves both the
     * bounds pass and the pixel decode and is not closed here.
     */
    public static Bitmap loadScaledBitmapFd(FileDescriptor filePath, int width,
            int height, int color) throws OutOfMemoryError {

        Bitmap rtnBitmap = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(filePath,null, opts);
            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = (opts.outWidth / width) + 1;
            } else {
                opts.inSampleSize = (opts.outHeight / height) + 1;
            }
            opts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(filePath,null, opts);
            if (null != bitmap) {
                if (opts.outWidth > opts.outHeight) {
                    width = (int) (height * ((float) opts.outWidth / (float) opts.outHeight));
                } else {
                    height = (int) (width * ((float) opts.outHeight / (float) opts.outWidth));
                }
                rtnBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
                        false);

                if (null != rtnBitmap) {
                    if (color == EPS_CM_MONOCHROME) {
                        Bitmap rtvBitmap = createGrayBitmap(rtnBitmap);
                        rtnBitmap = rtvBitmap;
                        rtvBitmap = null;
                    }
                    if (rtnBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                    System.gc();
                }
            }

        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }

        return rtnBitmap;
    }
    
    /**
     * Only subsamples: width and height choose inSampleSize and nothing rescales afterwards, so
     * the result is usually not width x height. A 4000x3000 file asked for 800x800 gets factor 6
     * and comes back at whatever reduced size the decoder produces for it.
     */
    public static Bitmap loadBitmap(String filePath, int width, int height,
            int color) throws OutOfMemoryError {
        Bitmap rtnBitmap = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = (opts.outWidth / width) + 1;
            } else {
                opts.inSampleSize = (opts.outHeight / height) + 1;
            }
            opts.inJustDecodeBounds = false;
            rtnBitmap = BitmapFactory.decodeFile(filePath, opts);
            if (color == EPS_CM_MONOCHROME && null != rtnBitmap) {
                Bitmap rtvBitmap = createGrayBitmap(rtnBitmap);
                rtnBitmap = rtvBitmap;
                rtvBitmap = null;
            }
        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }

        return rtnBitmap;
    }

    /**
     * Descriptor form of loadBitmap with the same subsample-only sizing and optional gray copy;
     * the descriptor is not closed here.
     */
    public static Bitmap loadBitmapFd(FileDescriptor filePath, int width,
            int height, int color) throws OutOfMemoryError {
        Bitmap rtnBitmap = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(filePath, null, opts);
            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = (opts.outWidth / width) + 1;
            } else {
                opts.inSampleSize = (opts.outHeight / height) + 1;
            }
            opts.inJustDecodeBounds = false;
            rtnBitmap = BitmapFactory.decodeFileDescriptor(filePath, null, opts);
            if (color == EPS_CM_MONOCHROME && null != rtnBitmap) {
                Bitmap rtvBitmap = createGrayBitmap(rtnBitmap);
                rtnBitmap = rtvBitmap;
                rtvBitmap = null;
            }
        }
         catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }

        return rtnBitmap;
    }

    /**
     * Draws bitmap through a color filter onto a new ARGB_8888 bitmap of the same size and returns
     * that; the source is left untouched and not recycled, so the caller owns both afterwards.
     */
    public static Bitmap createGrayBitmap(Bitmap bitmap) {

        Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // create grayscale image in a canvas
        Canvas canvas = new Canvas(grayBitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Each of the three color rows takes 0.30 of red, 0.59 of green and 0.11 of blue, and the
        // last row keeps alpha. Pure red (255,0,0) becomes about 76.5 in every channel, and white
        // stays white because the weights sum to 1.0.
        cm.set(new float[] { 0.30f, 0.59f, 0.11f, 0, 0, 0.30f, 0.59f, 0.11f,
                0, 0, 0.30f, 0.59f, 0.11f, 0, 0, 0, 0, 0, 1, 0 });
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return grayBitmap;
    }

    /**
     * Builds a 4x5 color matrix from three settings where 50 means unchanged, returned as its
     * 20-value array. With all three at 50 the result is the identity.
     */
    public static float[] getColorMatrixValue(int bright, int contrast, int satu) {

        ColorMatrix super_cm = new ColorMatrix();
        ColorMatrix s_cm = new ColorMatrix();
        ColorMatrix c_cm = new ColorMatrix();
        ColorMatrix b_cm = new ColorMatrix();

        // Set brightness coefficient matrix
        float br = bright - 50;

        // Brightness only adds an offset in the R, G and B translate slots (indices 4, 9 and 14 of
        // the row-major 4x5 array): bright 80 adds 30 to every channel, and bright 0 subtracts 50.
        b_cm.reset();
        float[] src = b_cm.getArray();
        src[4] = br;
        src[9] = br;
        src[14] = br;
        b_cm.set(src);

        //Set contrast coefficient matrix
        float con = (float) contrast / 50;
        // Contrast scales R, G and B on the diagonal (indices 0, 6 and 12) and shifts by (0.5 -
        // 0.5*con)*255, so mid-gray 127.5 stays fixed: contrast 100 gives con 2 and a shift of
        // -127.5, which sends 200 to 272.5 before clamping to 255.
        float translate = (-0.5f * con + 0.5f) * 255;
        c_cm.reset();
        src = c_cm.getArray();
        src[12] = con;
        src[6] = con;
        src[0] = con;
        src[14] = translate;
        src[9] = translate;
        src[4] = translate;
        c_cm.set(src);

        //Set saturation coefficient matrix
        s_cm.reset();
        // Saturation 0 gives sat 0, a fully gray matrix; 100 gives sat 2.
        float sat = (float) satu / 50;
        s_cm.setSaturation(sat);

        //Multiply matrix to get final coefficients.
        super_cm.reset();
        // postConcat applies its argument after what super_cm already holds, so saturation runs
        // first, then brightness, then contrast; in this order contrast also scales the brightness
        // offset, and bright 60 with contrast 100 adds 20, not 10.
        super_cm.postConcat(s_cm);
        super_cm.postConcat(b_cm);
        super_cm.postConcat(c_cm);

        return super_cm.getArray();
    }

    /**
     * @param inputimage
     *            input image
     * @param size
     *            Output data
     */
    public static void getImageSize(String inputimage, int[] size) {
        // The int status from getSize is dropped, so a caller learns the outcome only from what
        // lands in size.
        getSize(inputimage, size);
    }

    public static void getImageSizeFd(int inputImageFd, int[] size) {
        getSizeFd(inputImageFd, size);
    }

    /**--------------------------------------------------------------------------------
        ///<summary>
        /// function name : saveBitmap
        /// function       : save Bitmap to external file
        ///             
        ///---------------------------------------------------------------------------------
        ///<param name="Bitmap bitmap">to be stored Bitmap</param>
        ///<param name="String outFile">output file path</param>
        ///
        ///<returns type="boolean">true:OK false:NG.</returns>
        ///---------------------------------------------------------------------------------
        ///</summary>
     */
    public static boolean saveBitmap(Bitmap bitmap, String outFile, Bitmap.CompressFormat format) {        
        try {
            FileOutputStream out = new FileOutputStream(outFile);            
            // Quality 100 matters only for lossy formats. A true result means the file was opened,
            // written and closed without an exception, because the boolean that compress returns
            // is not checked; a path that cannot be opened gives false.
            bitmap.compress(format, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }        
        return true;
    }
    
    /**
     * Descriptor form of saveBitmap with the same quality and result rules; the bytes go to the
     * descriptor at its current file position.
     */
    public static boolean saveBitmapFd(Bitmap bitmap, FileDescriptor outFile, Bitmap.CompressFormat format) {        
        try {
            FileOutputStream out = new FileOutputStream(outFile);            
            bitmap.compress(format, 100, out);
            out.close();            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }                
        return true;

    }
    
    /**
     * Decodes basepng at sampleSize, paints it over an opaque white canvas, writes that as a
     * quality-100 JPEG in outFolder and returns only the new file's name, not its full path. Null
     * comes back when decoding fails or on a file error.
     */
    public static String png2jpeg(String basepng, String outFolder,
            int sampleSize) {
        Bitmap bmBitmap = null;
        Bitmap whiteBitmap = null;
        FileInputStream fs;
        BitmapFactory.Options opts = null;
        String rtvstring = null;
        boolean retry = true;
        // retried with a larger sample size while memory runs out
        while (retry) {
            try {
                // *****create white bitmap.
                fs = new FileInputStream(new File(basepng));
                opts = new BitmapFactory.Options();
                // Values of 1 or less decode at full size; each OutOfMemoryError raises the value
                // by one for the next pass.
                opts.inSampleSize = sampleSize;

                try {
                    bmBitmap = BitmapFactory.decodeStream(fs, null, opts);
                } finally {
                    // The finally closes the file stream even when decoding throws
                    // OutOfMemoryError, so each retry opens a fresh stream from the start of the
                    // file.
                    fs.close();
                }
                // A file that decodes to null ends the method at once with null; only
                // OutOfMemoryError leads to another pass.
                if (null == bmBitmap) {
                    return null;
                }
                whiteBitmap = Bitmap.createBitmap(bmBitmap.getWidth(),
                        bmBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(whiteBitmap);
                // Filling white first and then drawing the image on top flattens alpha, because
                // JPEG stores none: a fully transparent pixel ends up pure white.
                cv.drawColor(Color.WHITE);
                cv.drawBitmap(bmBitmap, 0, 0, null);

                // *****write out JPEG file
                rtvstring = String.valueOf(System.currentTimeMillis()) + IMAGE_EXTENSIVE_1;
                // The name is the millisecond clock followed by IMAGE_EXTENSIVE_1, and any
                // existing file with that name is deleted first.
                File jpegFile = new File(outFolder, rtvstring);
                if (jpegFile.exists()) {
                    jpegFile.delete();
                }
                // If createNewFile still returns false, nothing is written, yet the name is
                // returned as if the file existed.
                if (jpegFile.createNewFile()) {
                    OutputStream out = new FileOutputStream(jpegFile);
                    out.write(bmp2data(whiteBitmap, Bitmap.CompressFormat.JPEG,
                            100));
                    out.close();
                }
                return rtvstring;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                retry = false;
            } catch (IOException e) {
                e.printStackTrace();
                retry = false;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Both bitmaps are freed and sampleSize grows by one per failure (1, then 2, then
                // 3); there is no upper bound, so the loop stops on success, a null decode or an
                // IOException.
                sampleSize++;
                if (null != bmBitmap) {
                    bmBitmap.recycle();
                    bmBitmap = null;
                }
                if (null != whiteBitmap) {
                    whiteBitmap.recycle();
                    whiteBitmap = null;
                }
                System.gc();
            }

        }
        return null;
    }
    
    /**
     * Descriptor variant of png2jpeg. The descriptor stays open (it is the caller's), and each
     * retry creates a new stream on it that reads from its start.
     */
    public static String png2jpegFd(FileDescriptor basepng, String outFolder,
            int sampleSize) {
        Bitmap bmBitmap = null;
        Bitmap whiteBitmap = null;
        FileInputStream fs;
        BitmapFactory.Options opts = null;
        String rtvstring = null;
        boolean retry = true;
        // retried with a larger sample size while memory runs out
        while (retry) {
            try {
                // *****create white bitmap.
                fs = new FileInputStream(basepng);
                // Setting the shared file position back to 0 makes every pass, including the first
                // on a descriptor the caller has already read, decode from the start of the file.
                fs.getChannel().position(0);
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;

                bmBitmap = BitmapFactory.decodeStream(fs, null, opts);
                if (null == bmBitmap) {
                    return null;
                }
                whiteBitmap = Bitmap.createBitmap(bmBitmap.getWidth(),
                        bmBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(whiteBitmap);
                cv.drawColor(Color.WHITE);
                cv.drawBitmap(bmBitmap, 0, 0, null);

                // *****write out JPEG file
                rtvstring = System.currentTimeMillis() + IMAGE_EXTENSIVE_1;
                File jpegFile = new File(outFolder, rtvstring);
                if (jpegFile.exists()) {
                    jpegFile.delete();
                }
                if (jpegFile.createNewFile()) {
                    OutputStream out = new FileOutputStream(jpegFile);
                    out.write(bmp2data(whiteBitmap, Bitmap.CompressFormat.JPEG,
                            100));
                    out.close();
                }
                return rtvstring;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                retry = false;
            } catch (IOException e) {
                e.printStackTrace();
                retry = false;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                sampleSize++;
                if (null != bmBitmap) {
                    bmBitmap.recycle();
                    bmBitmap = null;
                }
                if (null != whiteBitmap) {
                    whiteBitmap.recycle();
                    whiteBitmap = null;
                }
                System.gc();
            }

        }
        return null;
    }

    /**
     * Compresses bm into memory and returns the bytes, so the whole encoded image is held in RAM
     * before png2jpeg and png2jpegFd write it to disk.
     */
    private static byte[] bmp2data(Bitmap bm, Bitmap.CompressFormat cf, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(cf, quality, baos);
        return baos.toByteArray();
    }

    /**
     * 65536 bytes; loadFrameBitmap3d writes the same size as a literal for its read buffer.
     */
    public static final int BUF_SIZE = 64 * 1024;
}
