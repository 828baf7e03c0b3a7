/*
 * Builds FvBook objects from resource ids, file paths, asset paths or MediaStore rows, and builds
 * FvBookRack lists from the device's MediaStore images with one rack per shooting day. The rack
 * builder reads images in date-taken order. It starts a new rack whenever the day changes and a
 * new book within a day whenever pagesPerBook pages have gathered, and it labels each rack with
 * its day. When GPS tagging is on, each page's city is looked up with Geocoder, and addPageTag
 * turns each change of city into an emblem drawn by CityNameImageBuilder. DayTags splits a
 * timestamp into calendar fields for the day test.
 */
package com.epson.flipview.widgets.fvbook;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvImageBuilder;
import com.epson.flipview.FvLog;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvAssetsSource;
import com.epson.flipview.imagesource.FvFileSource;
import com.epson.flipview.imagesource.FvImageBuilderSource;
import com.epson.flipview.imagesource.FvMediaStoreSource;
import com.epson.flipview.imagesource.FvResourceSource;
import com.epson.flipview.widgets.FvBookRack;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * {@code FvBook}の生成を助けるクラスです。
 *
 */
public class FvBookFactory {
    /**
     * Only static factory methods are offered; the class has no instances.
     */
    private FvBookFactory() {}
    /**
     * 指定したリソースから{@code FvBook}を生成します。
     *
     * @param res {@code Resources}
     * @param imgRes イメージリソースIDの配列
     * @param transparentSupported 透明色を含むリソースを指定します。
     * @return 生成した{@code FvBook}
     */
    public static FvBook createFvBookFromResourceIds(final Resources res, final int[] imgRes,
                                                     boolean transparentSupported) {
        // One source per id, in array order, each with the same transparency setting.
        List<FvAbstractImageSource> targetResources = new ArrayList<FvAbstractImageSource>();
        for (int id: imgRes) {
            FvResourceSource src = new FvResourceSource(res, id);
            src.enableTransparent(transparentSupported);
            targetResources.add(src);
        }

        return new FvBook(targetResources);
    }


    /**
     * 指定したフルパスから{@code FvBook}を生成します。
     *
     * @param fullpaths ファイルフルパスの配列
     * @param transparentSupported 透明色を含むリソースを指定します。
     * @return 生成した{@code FvBook}
     */
    public static FvBook createFvBookFromFile(final List<String> fullpaths,
                                              boolean transparentSupported) {
        // One file source per path, in list order, each with the same transparency setting.
        List<FvAbstractImageSource> targetResources = new ArrayList<FvAbstractImageSource>();
        for (String fullpath: fullpaths) {
            FvFileSource src = new FvFileSource(fullpath);
            src.enableTransparent(transparentSupported);
            targetResources.add(src);
        }

        return new FvBook(targetResources);
    }

    /**
     * Same as createFvBookFromFile, except that each path is read through the assets of res.
     */
    public static FvBook createFvBookFromAssets(final Resources res, final List<String> fullpaths,
                                                boolean transparentSupported) {
        List<FvAbstractImageSource> targetResources = new ArrayList<FvAbstractImageSource>();
        for (String fullpath: fullpaths) {
            FvAssetsSource src = new FvAssetsSource(res, fullpath);
            src.enableTransparent(transparentSupported);
            targetResources.add(src);
        }

        return new FvBook(targetResources);
    }

    /**
     * {@code Cursor}から{@code FvBook}のリストを生成します。
     * @param context コンテキスト
     * @param cursor {@code Cursor}
     * @param pagesPerBook 1つの{@code FvBook}が持つ概算のページ数
     * @return 生成された{@code FvBook}のリスト
     */
    public static List<FvBook> createFvBookFromMediaStoreCursor(Context context, final Cursor cursor, final int pagesPerBook) {
        List<FvBook> books = new LinkedList<FvBook>();
        // Starts at sqrt(2), so the common aspect ratio given to the books is never below that,
        // even when every image is flatter.
        float maxAppectRatio = FvConstValues.SQRT_2;

        // Cursorを読み出す
        LinkedList<FvAbstractImageSource> pages = new LinkedList<FvAbstractImageSource>();
        // -1 when the cursor has no display-name column; transparency then stays at its default
        // for every page.
        final int displayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

        cursor.moveToFirst();
        // The do/while reads the current row before testing isAfterLast, so the cursor needs at
        // least one row.
        do {
            // A full book is closed before the next row is added, so with pagesPerBook 3 and 7
            // rows the books hold 3, 3 and 1 pages.
            if (pages.size() >= pagesPerBook) {
                books.add(new FvBook(pages));
                pages = new LinkedList<FvAbstractImageSource>();
            }

            FvMediaStoreSource src = new FvMediaStoreSource(cursor);
            pages.add(src);

            // 各ファイルの透過対応の判別
            if (displayName >= 0) {
                String name = cursor.getString(displayName);
                if (name == null) {
                    FvLog.d("no name");
                } else {
                    int extPos = name.lastIndexOf('.');
                    // Only a "jpg" extension (in any case) or a name with no dot keeps the image
                    // opaque: "a.JPG" stays opaque, while "a.png" and "a.jpeg" get transparency.
                    if (extPos < 0 || name.substring(extPos + 1).equalsIgnoreCase("jpg")) {
                        // 拡張子がjpg以外の場合のみ透過を有効にする
                    } else {
                        src.enableTransparent(true);
                    }
                }
            }

            // The largest aspect ratio over all rows is kept, and it is applied to every book only
            // after the last book exists.
            if (maxAppectRatio < src.getAspectRatio()) {
                maxAppectRatio = src.getAspectRatio();
            }
            cursor.moveToNext();
        } while (!cursor.isAfterLast());

        // The last book, which may be partly filled, is always added, so the returned list is
        // never empty.
        books.add(new FvBook(pages));

        // 全てのFvBookの高さを統一する（最大のアスペクト比を基準にする）
        for (FvBook book: books) {
            book.setBaseAspectRatio(maxAppectRatio);
        }

        // The cursor is left open and positioned after its last row; closing it is up to the
        // caller.
        return books;
    }

    /**
     * 撮影日を基準にした{@code FvBook}のラックを生成します（ラベル付与）。
     * TagDesignInfoクラスを引数に渡すことで、ラベルのデザイン・文字色を決定します。
     * @param context Context
     * @param pagesPerBook 1冊のFvBookのページ数の目安
     * @param isUesGps trueであり、infoがnullでなければ、GPSのタグ付けをします
     * @param info ラベルのデザイン情報
     * @return 生成した{@code FvBookRack}のリスト
     */
    public static List<FvBookRack> createMediaStoreBookRacksByDate(Context context, final int pagesPerBook, boolean isUesGps, FvTagDesignInfo info) {
        List <FvBookRack> bookRacks = new LinkedList <FvBookRack>();
        // Holds one city name per page of the book being filled, in page order, and is filled only
        // when GPS tagging is on; addPageTag reads it by position, so it is reset at the same
        // points as pages.
        List<String> citiesName = new LinkedList<String>();

        // Date of the day being collected; it starts at time 0 and is set from each page added.
        DayTags tmpDayTags = new DayTags(0);

        // Cursorを読み出す
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.MediaColumns.DATA,
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.Images.ImageColumns.LATITUDE,
                        MediaStore.Images.ImageColumns.LONGITUDE,
                        MediaStore.MediaColumns.WIDTH,
                        MediaStore.MediaColumns.HEIGHT,
                        MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, // selection, selectionArgs
                MediaStore.Images.ImageColumns.DATE_TAKEN);
        // A null cursor gives an empty list; otherwise rows come sorted by DATE_TAKEN, so images
        // from one day are contiguous, which the day test below relies on.
        if (null == cursor) {
            return bookRacks;
        }

        cursor.moveToFirst();
        final int displayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        final int dateTaken = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        final int latitude = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
        final int longitude = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);

        LinkedList<FvAbstractImageSource> pages = new LinkedList<FvAbstractImageSource>();
        List<FvBook> books = new LinkedList<FvBook>();

        // When the result has no rows, the loop body never runs and the list comes back empty.
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            // ラベル付けをするためのデータを記憶する
            Long takenDate = cursor.getLong(dateTaken);
            // DayTags converts in the default time zone, so day boundaries follow the device's
            // local time.
            DayTags tmpTags = new DayTags(takenDate);

            // 日毎に改ページをする
            if ((tmpDayTags.year != tmpTags.year ||
                    tmpDayTags.month != tmpTags.month ||
                    tmpDayTags.day != tmpTags.day) &&
                    pages.size() > 0) {

                // The pages.size() > 0 guard stops the first row, which is compared against the
                // time-0 DayTags, from closing an empty rack.
                FvBook book = new FvBook(pages);
                books.add(book);
                if (isUesGps && info != null) {
                    addPageTag(book, citiesName, info);
                }

                FvBookRack bookRack = new FvBookRack(books);
                // The label uses tmpDayTags, which is the previous page's day and not the new
                // row's; month and day are ints, so they appear without leading zeros.
                bookRack.setText(tmpDayTags.year + "年 " + tmpDayTags.month + "月" + tmpDayTags.day + "日");
                bookRack.setTitleTextSize(12);

                bookRacks.add(bookRack);
                pages = new LinkedList<FvAbstractImageSource>();
                citiesName = new LinkedList<String>();

                // リストのクリア
                books = new LinkedList<FvBook>();

                tmpDayTags.year = tmpTags.year;
                tmpDayTags.month = tmpTags.month;
                tmpDayTags.day = tmpTags.day;
            }

            // ページ数が目安に達した場合の改ページ
            if (pages.size() >= pagesPerBook) {
                FvBook book = new FvBook(pages);
                books.add(book);

                if (isUesGps && info != null) {
                    addPageTag(book, citiesName, info);
                }

                pages = new LinkedList<FvAbstractImageSource>();
                citiesName = new ArrayList<String>();

                tmpDayTags.year = tmpTags.year;
                tmpDayTags.month = tmpTags.month;
                tmpDayTags.day = tmpTags.day;
            }

            FvMediaStoreSource src = new FvMediaStoreSource(cursor);
            pages.add(src);
            // tmpDayTags now refers to this page's DayTags, which replaces the field copies made
            // above; the next row's day test and the final label both use the latest page's day.
            tmpDayTags = tmpTags;

            String name = cursor.getString(displayName);
            // A null name is treated as having no extension and stays opaque.
            int extPos = name == null ? -1 : name.lastIndexOf('.');
            if (extPos < 0 || name.substring(extPos + 1).equalsIgnoreCase("jpg")) {
                // 拡張子がjpg以外の場合のみ透過を有効にする
            } else {
                src.enableTransparent(true);
            }

            String cityName = "";
            if (isUesGps && info != null) {
                // GPS関連のラベル付け
                List<Address> addresses;
                Geocoder geocoder = new Geocoder(context, Locale.JAPAN);

                // 座標がないデータもある
                double lat = cursor.getDouble(latitude);
                double lon = cursor.getDouble(longitude);
                // A latitude of exactly 0 is taken as no position, so such pages keep an empty
                // city name, as do pages whose lookup finds no address.
                if (lat != 0) {
                    try {
                        addresses = geocoder.getFromLocation(lat, lon, 1);
                        if (addresses.size() > 0) {
                            // getLocality can return null; addPageTag then skips that page instead
                            // of tagging it as unknown.
                            cityName = addresses.get(0).getLocality();
                        }
                    } catch (IOException e) {
                        // A geocoder I/O failure ends the whole scan: the cursor is closed and
                        // only the racks of days already finished are returned, so the books of
                        // the current day are dropped.
                        e.printStackTrace();
                        cursor.close();
                        return bookRacks;
                    }
                }

                // One entry per page, added in the same iteration as the page, which keeps the
                // list aligned with pages.
                citiesName.add(cityName);
            }
        }
        // Closes the last day, which the loop never closes because no later row changes the date.
        if (pages.size() > 0) {
            FvBook book = new FvBook(pages);
            books.add(book);
            if (isUesGps && info != null) {
                addPageTag(book, citiesName, info);
            }

            FvBookRack bookRack = new FvBookRack(books);
            bookRack.setText(tmpDayTags.year + "年 " + tmpDayTags.month + "月" + tmpDayTags.day + "日");
            bookRack.setTitleTextSize(12);
            bookRacks.add(bookRack);
        }
        cursor.close();

        return bookRacks;
    }

    /**
     * Walks the city list alongside the page indexes and adds an emblem on the first page of each
     * run of the same city. For example, A, A, "", B, null, B gives emblem A on page 0, 不明 on page
     * 2 and B on page 3; the null page 4 is skipped without breaking the run, so page 5 gets no
     * emblem.
     */
    private static void addPageTag(FvBook book, List<String> citiesName, FvTagDesignInfo info) {
        int page = 0;
        // Starts empty, so the first non-null entry always gets an emblem: a named city differs
        // from "", and an empty name becomes 不明.
        String preCityName = "";
        for (String cityName :citiesName) {
            if (cityName == null) {
                page++;
                continue;
            }

            // An empty name means there was no position or no address and is shown as 不明;
            // consecutive unknown pages share one emblem.
            if (cityName.compareTo("") == 0) {
                cityName = "不明";
                if (!preCityName.equals(cityName)) {
                    CityNameImageBuilder builder = new CityNameImageBuilder(cityName, info);
                    book.addEmblem(page, new FvImageBuilderSource(builder));
                    preCityName = cityName;
                }
            } else if (preCityName.compareTo(cityName) != 0) {
                CityNameImageBuilder builder = new CityNameImageBuilder(cityName, info);
                book.addEmblem(page, new FvImageBuilderSource(builder));
                preCityName = cityName;
            }

            page++;
        }
    }

    /**
     * Draws a city name centred on a square bitmap, either over a green 1024x1024 fill or over the
     * design's background image scaled into a square; its identity and ordering come from the name
     * alone.
     */
    private static class CityNameImageBuilder extends FvImageBuilder {
        String mName;
        FvTagDesignInfo mTagDesignInfo;
        int mMaxResolution = 0;

        public CityNameImageBuilder(String name, FvTagDesignInfo info) {
            super();
            mName = name;
            mTagDesignInfo = info;

            // bitmapの最大辺の長さをテクスチャを最大サイズにする
            if (mTagDesignInfo.backgroundImage != null) {
                int longSide = mTagDesignInfo.backgroundImage.getWidth() > mTagDesignInfo.backgroundImage.getHeight() ?
                        mTagDesignInfo.backgroundImage.getWidth() : mTagDesignInfo.backgroundImage.getHeight();
                // The size is known before createImage runs, so getWidth and getHeight can report
                // it up front; createImage overwrites it with the size it actually produced.
                mMaxResolution = FvGLUtils.nearestPowerOf2(longSide);
            } else {
                // 背景画像がnullの場合は1024とする
                mMaxResolution = 1024;
            }
        }

        @Override
        public Bitmap createImage() {
            Paint paint = new Paint();
            paint.setColor(Color.GREEN);//背景画像がnullの場合しか見えない
            // Without a background image, the text is drawn in textColor over a 1024x1024 fill in
            // this paint's green.
            if (mTagDesignInfo.backgroundImage == null) {
                //背景画像がnullの場合は文字だけの画像を作成
                Bitmap bitmapr = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmapr);
                canvas.drawRect(0, 0, 1024, 1024, paint);

                // 文字をタグに書き込む
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(mTagDesignInfo.textColor);

                // 1024 / length is integer division, done before the 0.8 factor: a 3-character
                // name gives 341 × 0.8 = 272.8, truncated to 272. addPageTag never passes an empty
                // or null name, so the divisor is at least 1.
                textPaint.setTextSize((int) (1024 / mName.length() * 0.8));

                StaticLayout staticLayout = new StaticLayout(mName, textPaint, 1024,
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

                canvas.save();

                // Vertical centring puts the layout's top half its height above the middle row,
                // 512.
                int top = 512 - staticLayout.getHeight() / 2;//文字列の描画開始点
                canvas.translate(0, top);
                staticLayout.draw(canvas);

                // restore undoes the translate, so nothing drawn later on this canvas is shifted.
                canvas.restore();

                // 求めたサイズを記憶する
                mMaxResolution = 1024;
                return bitmapr;
            }

            // 背景画像のリサイズ
            Bitmap bitmap2 = mTagDesignInfo.backgroundImage;
            int textureSize;
            int x1 = 0, y1 = 0;
            float width = bitmap2.getWidth();
            float height = bitmap2.getHeight();
            // The long side is scaled to nearestPowerOf2 of itself, the short side keeps the
            // aspect ratio, and the result is centred along the short axis; for a background half
            // as tall as it is wide, with texture size T, it becomes T by T/2 and is drawn at y1 =
            // T/4.
            if (width < height) {
                textureSize = FvGLUtils.nearestPowerOf2((int)height);
                int scaledWidth = (int)(textureSize * (width / height));
                bitmap2 = Bitmap.createScaledBitmap(bitmap2, scaledWidth, textureSize, false);
                x1 = (textureSize - scaledWidth) / 2;
                y1 = 0;
            } else {
                textureSize = FvGLUtils.nearestPowerOf2((int)width);
                int scaledHeight = (int)(textureSize * (height / width));
                bitmap2 = Bitmap.createScaledBitmap(bitmap2, textureSize, scaledHeight, false);
                y1 = (textureSize - scaledHeight) / 2;
                x1 = 0;
            }

            // キリの良い空のbitmapを作る
            Bitmap bitmapr = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmapr);
            // キリの良い空のbitmapの中央に背景画像を書き込む
            canvas.drawBitmap(bitmap2, x1, y1, paint);

            // 中央表示の処理
            // 文字をタグに書き込む
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(mTagDesignInfo.textColor);

            // Same integer-division sizing as above, scaled to textureSize instead of 1024.
            textPaint.setTextSize((int) (textureSize / mName.length() * 0.8));

            StaticLayout staticLayout = new StaticLayout(mName, textPaint, bitmapr.getWidth(),
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            canvas.save();

            int top = bitmapr.getHeight()/2 - staticLayout.getHeight()/2;//文字列の描画開始点
            canvas.translate(0, top);
            staticLayout.draw(canvas);

            canvas.restore();

            // 求めたサイズを記憶する
            mMaxResolution = bitmapr.getWidth();

            return bitmapr;
        }

        @Override
        public int getResolution() {
            return mMaxResolution;
        }

        @Override
        public int getWidth() {
            return mMaxResolution;
        }

        @Override
        public int getHeight() {
            return mMaxResolution;
        }

        @Override
        public int hashCode() {
            // hashCode and compareToMe use only mName, so two builders with the same name but
            // different design info compare as equal.
            return mName.hashCode();
        }

        @Override
        public int compareToMe(FvImageBuilder another) {
            if (another instanceof CityNameImageBuilder) {
                CityNameImageBuilder anotherTmp = (CityNameImageBuilder)another;
                return mName.compareTo(anotherTmp.mName);
            }

            // Any builder of another type compares as 0.
            return 0;
        }

        @Override
        public String toString() {
            // The concatenation yields "null" for a null name instead of throwing.
            return "" + mName;
        }
    }

    /**
     * Calendar fields of a timestamp in milliseconds; all six fields stay 0 if the formatted
     * string does not split into six parts.
     */
    private static class DayTags {
        public int year = 0;
        public int month = 0;
        public int day = 0;
        public int hour = 0;
        public int minute = 0;
        public int second = 0;

        public DayTags(long date) {
            Date date2 = new Date(date);
            // Locale.US keeps the digits ASCII so parseInt succeeds; the time zone is the device
            // default.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss", Locale.US);
            String dayTimes = sdf.format(date2);
            String[] values = dayTimes.split("/");
            if (values.length >= 6) {
                year = Integer.parseInt(values[0]);
                month = Integer.parseInt(values[1]);
                day = Integer.parseInt(values[2]);
                hour = Integer.parseInt(values[3]);
                minute = Integer.parseInt(values[4]);
                second = Integer.parseInt(values[5]);
            }
        }
    }
}
