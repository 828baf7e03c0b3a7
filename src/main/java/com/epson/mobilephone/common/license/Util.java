/*
 * Reads a raw resource, or any InputStream, fully into a String. getStringFromRawResource opens
 * the stream, hands reading to getStringFromInputStream and closes it in all cases, turning read
 * failures into an empty string.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * リソースやストリームから文字列を読み出すユーティリティ
 *
 */
public class Util {

    /**
     * リソースIDからStringを返す（読み込みに失敗した場合は空文字列）
     */
    public static String getStringFromRawResource(final Context context, final int resId) {
        final InputStream inputStream = context.getResources().openRawResource(resId);
        try {
            // An IOException while reading falls through to the empty string below; an error while
            // closing is also ignored.
            return getStringFromInputStream(inputStream);
        } catch (final IOException ignored) {

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) { }
            }
        }

        return "";
    }

    /**
     * InputStreamから文字列を取得する
     */
    public static String getStringFromInputStream(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024]; // 適当なサイズのバッファを確保

        int size;

        while ((size = inputStream.read(buf)) != -1) {
            byteArrayOutputStream.write(buf, 0, size);
        }

        // Bytes are decoded with the platform default charset only after the whole stream has been
        // read.
        return byteArrayOutputStream.toString();
    }
}
