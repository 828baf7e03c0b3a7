/*
 * Keeps the app's on-disk document store under the application files directory. It builds fixed
 * folder and file paths, offers static copy, delete and listing helpers, and turns a PDF, an asset
 * template or a list of image URIs into a new document folder named by a unique seconds-based id.
 * Each folder holds the content, a thumbnails folder and the properties that
 * FvDocumentFormat.writeDocument saves. Progress goes to an OnCreateFvDocumentProgressListener
 * through main-looper posts: onStart, then onProgress per page, then onFinish. Listing checks each
 * document folder's structure and deletes folders that fail, and the capacity methods delete or
 * thumbnail older documents once the count passes the auto-wipe limit.
 */
package com.epson.pocketdocument;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvUtils;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.utilities.Tools;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocalFiles {
    /**
     * Log tag used by the structure checks in validateDocumentFormat and the deletions in
     * getDocumentList.
     */
    final static private String _T = "LocalFiles";

    /**
     * Null when the no-argument constructor is used. Image import, device-id lookups through
     * MySharedPreferences and the MainActivity texture refresh all read this field, while the path
     * getters use the application singleton instead.
     */
    private Context mContext;

    /**
     * Pixel length of a thumbnail's longer edge. For example, a 600x800 source gives
     * (int)(256*600.5/800)=192 by (int)(256*800.5/800)=256.
     */
    final private static int THUMBNAIL_LONG_SIDE = 256;

    /**
     * Read after each page of a PDF or image import, together with
     * Thread.currentThread().isInterrupted(). Both must be true for the loop to delete the partial
     * folder and return null.
     */
    private boolean mForceStopCreateDocument = false;
    /**
     * Quality for page images re-encoded as JPEG during image import.
     */
    final private static int JPG_QUALITY = 90;
    /**
     * Lower quality for thumbnail JPEGs of every creation path, where small files matter more than
     * detail.
     */
    final private static int JPG_QUALITY_FOR_THUMBNAIL = 30;

    /**
     * Leaves mContext null, so methods that call mContext.getContentResolver() or need a context
     * for MySharedPreferences need the other constructor.
     */
    public LocalFiles() { }

    public LocalFiles(Context tContext) {
        mContext = tContext;
    }

    /**
     * ドキュメント作成処理を強制中断するフラグ
     */
    public void forceStopCreateDocument() {
        // Setting the flag alone does not stop a running import: the worker thread must also be
        // interrupted, because the page loops test both conditions.
        mForceStopCreateDocument = true;
    }

    /**
     * Chunk size for every stream copy in this class.
     */
    private static final int BUF_SIZE = 4096;

    /**
     * ファイルコピー処理.
     *
     * @param fromPath コピー元
     * @param toPath   コピー先
     * @return
     */
    public static boolean copyFile(String fromPath, String toPath) {

        // Declared outside the try so the finally block can close whichever stream was actually
        // opened.
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // A missing source, or a destination whose parent folder does not exist, throws
            // FileNotFoundException here or on the next line, and the method returns false.
            fis = new FileInputStream(fromPath);
            // The destination is created or truncated, never appended to.
            fos = new FileOutputStream(toPath);

            byte[] buf = new byte[BUF_SIZE];
            int size;
            // read returns -1 only at end of stream, so the loop copies until the source is
            // exhausted.
            while ((size = fis.read(buf)) >= 0) {
                fos.write(buf, 0, size);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Output is closed before input. A failed close is only logged and does not turn an
            // otherwise complete copy into false.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after every chunk was written without an IOException.
        return true;
    }

    /**
     * Mirrors a whole directory tree. The first IOException stops the walk and returns false, and
     * whatever was already copied stays at the destination.
     */
    public static boolean copyDirectory(String fromPath, String toPath) {
        try {
            Path sourcePath = Paths.get(fromPath);
            Path destinationPath = Paths.get(toPath);

            // walkFileTree calls preVisitDirectory before visiting a directory's entries, so each
            // target folder exists before visitFile copies files into it.
            Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // relativize maps a source entry to its relative part, which is then resolved
                    // under the destination. For source/a/b the target is dest/a/b, and the root
                    // itself maps to dest, created with any missing parents.
                    Path targetDir = destinationPath.resolve(sourcePath.relativize(dir));
                    Files.createDirectories(targetDir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path targetFile = destinationPath.resolve(sourcePath.relativize(file));
                    // REPLACE_EXISTING lets a copy into an existing destination overwrite files
                    // with the same name instead of failing.
                    Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });

            return true; // Directory copy successful
        } catch (IOException e) {
            return false; // Directory copy failed
        }
    }


    /**
     * ドキュメントが存在するか
     *
     * @param path
     * @return
     */
    public boolean existsDocument(String path) {
        // Any file or directory at the path counts; the contents are not checked.
        File tFile = new File(path);
        if (!tFile.exists()) {
            return false;
        }
        return true;
    }

    /**
     * ファイル削除(ディレクトリの場合は個々のファイルも削除)
     *
     * @param filePath
     * @return
     */
    public static boolean deleteFile(String filePath) {
        // Removes a file, or a directory depth-first with everything below it.
        File file = new File(filePath);

        try {
            // A path that does not exist reports false, so a second delete of the same folder
            // returns false.
            if (!file.exists()) {
                return false;
            }

            // listFiles returns null for a plain file, which skips the recursion and goes straight
            // to delete().
            File[] children = file.listFiles();
            if (children != null) {
                if (children.length > 0) {
                    for (File tChild : children) {
                        // The first child that reports failure stops the walk, leaving that
                        // child's remaining siblings and this directory in place.
                        if (!deleteFile(tChild.getAbsolutePath())) {
                            return false;
                        }
                    }
                }
            }
            // The boolean from delete() is not checked, so true here only means no
            // RuntimeException occurred. wipeOutOverflowedDocuments polls for the folders' absence
            // separately.
            file.delete();
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 指定パスの全ファイルパスを取得
     * @param dirPath
     * @return
     */
    public static List<String> listAllDescendants(String dirPath){
        // Collects absolute paths of regular files only. Directories are recursed into but not
        // listed, and a missing path gives an empty list.
        File file = new File(dirPath);
        List<String> files = new LinkedList<>();

        try {
            if (!file.exists()) {
                return files;
            }

            // Order follows File.listFiles, which guarantees no ordering, so callers must not rely
            // on sorted output.
            File[] children = file.listFiles();
            if (children != null) {
                if (children.length > 0) {
                    for (File tChild : children) {
                        if (tChild.isDirectory()) {
                            // Each subdirectory's file list is appended after the files found
                            // earlier at this level.
                            files.addAll(listAllDescendants(tChild.getAbsolutePath()));
                        } else {
                            files.add(tChild.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException is logged and whatever was collected so far is still returned.
            e.printStackTrace();
        }
        return files;
    }

    /**
     * 本アプリのローカルファイルパス
     *
     * @return
     */
    public String getLocalFilesPath() {
        // Uses the application singleton's context rather than mContext, so every path getter
        // works even on an instance made with the no-argument constructor.
        Context context = ManhattanApplication.getInstance().getApplicationContext();
        return context.getFilesDir().getAbsolutePath();
    }

    public File getLocalFilesFile() {
        return new File(getLocalFilesPath());
    }

    /**
     * キャッシュパス
     *
     * @return
     */
    public String getCachePath() {
        // Each getter below appends one fixed name to the files directory, and the matching File
        // getter wraps the same string. None of them creates the folder; callers such as
        // saveAsTmpFile and holdThumbnailModeDocuments call mkdirs themselves.
        return getLocalFilesPath() + File.separator + "cache";
    }

    public File getCacheFile() {
        return new File(getCachePath());
    }

    /**
     * ドキュメント存在パス
     *
     * @return
     */
    public String getDocumentsPath() {
        // Each document lives in a subfolder here named by its numeric document id, which
        // getDocumentFormat and the copy helpers rebuild as documents/<id>.
        return getLocalFilesPath() + File.separator + "documents";
    }

    public File getDocumentsFile() {
        return new File(getDocumentsPath());
    }

    /**
     * 書き出しパス
     *
     * @return
     */
    public String getExportPath() {
        return getLocalFilesPath() + File.separator + "export";
    }

    public File getExportFile() {
        return new File(getExportPath());
    }

    /**
     * ESC/prパス
     *
     * @return
     */
    public String getEscprPath() {
        return getLocalFilesPath() + File.separator + "escpr";
    }

    public File getEscprFile() {
        return new File(getEscprPath());
    }


    /**
     * 一時ファイルパス
     *
     * @return
     */
    public String getTmpPath() {
        return getLocalFilesPath() + File.separator + "tmp";
    }

    public File getTmpFile() {
        return new File(getTmpPath());
    }

    /**
     * 合成時のサムネイルモードファイル一時保存パス
     * @return
     */
    public String getOnMergingThumbnailModeDocumentsPath(){
        // Target of holdThumbnailModeDocuments and source of
        // getOnMergingThumbnailModeDocumentList.
        return getLocalFilesPath() + File.separator + "onMergingThumbnailModeDocuments";
    }

    public File getOnMergingThumbnailModeDocumentsFile() {
        return new File(getOnMergingThumbnailModeDocumentsPath());
    }

    /**
     * ダウンロードパス
     *
     * @return
     */
    public String getDownloadPath() {
        return getLocalFilesPath() + File.separator + "download";
    }

    public File getDownloadFile() {
        return new File(getDownloadPath());
    }

    /**
     * お気に入りリストXMLパス
     *
     * @return
     */
    public String getFavoriteXmlPath() {
        return getLocalFilesPath() + File.separator + "favorite.xml";
    }

    public File getFavoriteXmlFile() {
        return new File(getFavoriteXmlPath());
    }

    /**
     * お気に入りリストJSONパス
     * @return
     */
    public String getFavoriteJsonPath(){ return getLocalFilesPath() + File.separator + "favorite.json"; }

    public File getFavoriteJsonFile() {
        return new File(getFavoriteJsonPath());
    }

    /**
     * 最近使ったリストXMLパス
     *
     * @return
     */
    public String getRecentlyUsedXmlPath() {
        return getLocalFilesPath() + File.separator + "recently_used.xml";
    }

    public File getRecentlyUsedXmlFile() {
        return new File(getRecentlyUsedXmlPath());
    }

    public String getPropertiesXmlPath() {
        // A single file at the files root, separate from the per-document properties.xml that
        // validateDocumentFormat parses.
        return getLocalFilesPath() + File.separator + "properties.xml";
    }

    public File getPropertiesXmlFile() {
        return new File(getPropertiesXmlPath());
    }


    /**
     * URIからのデータを一時ファイル保存する
     *
     * @param uri
     * @return
     */
    public String saveAsTmpFile(Uri uri) {
        // Copies the URI's bytes into the tmp folder and returns the new file's path, or "" when
        // the scheme is neither file nor content, no cursor is returned, or any open or copy
        // fails.
        InputStream in = null;
        FileOutputStream out = null;
        File tmpFile = null;
        String fileName = null;

        // For file URIs the stored name is the source file's own name.
        if (uri.getScheme().equals("file")) {
            File tFile = new File(uri.getPath());
            fileName = tFile.getName();
            try {
                in = new FileInputStream(tFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "";
            }
        } else if (uri.getScheme().equals("content")) {
            // For content URIs the name comes from the MediaStore DATA column, i.e. the last
            // segment of that path.
            ContentResolver cr = ManhattanApplication.getInstance().getApplicationContext().getContentResolver();
            Cursor cursor = cr.query(uri, null, null, null, null);

            if (cursor == null) {
                return "";
            }

            // The result of moveToFirst is not checked. If the cursor is empty, or the column is
            // missing or null, the read below throws and the timestamp fallback is used instead.
            cursor.moveToFirst();

            // ファイル名が取得できない場合は日時をファイル名にする
            try {
                final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                fileName = path.substring(path.lastIndexOf("/") + 1);
            } catch (Exception e) {
                // The fallback name is fourteen digits from year to second, so two nameless
                // imports in the same second write to the same tmp file.
                fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
            }

            // The cursor is closed before the data stream is opened; only the name was needed from
            // it.
            cursor.close();

            try {
                in = cr.openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "";
            }

        } else {
            return "";
        }

        // The tmp file name comes straight from the source, so a later import with the same name
        // overwrites an earlier tmp copy.
        tmpFile = new File(getTmpPath() + File.separator + fileName);

        byte[] buf = new byte[BUF_SIZE];
        int size;

        try {
            File file = getTmpFile();
            // The tmp folder is created lazily on first use.
            if (!file.exists()) {
                file.mkdirs();
            }

            // false opens in overwrite mode, so leftover bytes from an older, longer file do not
            // survive.
            out = new FileOutputStream(tmpFile, false);
            while ((size = in.read(buf)) >= 0) {
                out.write(buf, 0, size);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Rebuilds the same path as tmpFile, so callers get a path that copyFile or File can open.
        return getTmpPath() + File.separator + fileName;
    }


    /**
     * Callers of the three creation methods that take a listener receive these callbacks via
     * Handler.post on the main looper. They can therefore arrive after the creating method has
     * moved on or returned.
     */
    public interface OnCreateFvDocumentProgressListener {
        /**
         * totalNumberOfPagers is the page count, documentPath the new document folder, and
         * topPageAspectRatio the first page's height divided by its width, or 1.0 for an empty
         * PDF.
         */
        void onStart(int totalNumberOfPagers, String documentTitle, String documentPath, float topPageAspectRatio);

        /**
         * thumbnailBitmap is the page's thumbnail, aspectRatio its height over width, and rotation
         * the clockwise degrees the stored content still needs for display. That value is 0 for
         * PDF pages and for images whose rotation was baked in during import.
         */
        void onProgress(int pageNumber, int totalNumberOfPagers, Bitmap thumbnailBitmap, float aspectRatio, int rotation);

        void onFinish();
    }

    public FvDocumentFormat createFvDocument(String pdfPath, OnCreateFvDocumentProgressListener listener) {
        // The document id is the current time in seconds. When that folder already exists the id
        // is bumped by one until a free name is found, e.g. 1000 and 1001 taken gives 1002.
        long currentUnixTime = System.currentTimeMillis() / 1000L;
        String savePath = getDocumentsPath();
        String newDocumentPath = savePath + File.separator + currentUnixTime;
        File newFile = new File(newDocumentPath);
        while (newFile.exists()) {
            currentUnixTime++;
            newDocumentPath = savePath + File.separator + currentUnixTime;
            newFile = new File(newDocumentPath);
        }
        // The folder is created before the copy because copyFile does not create parent
        // directories.
        newFile.mkdirs();

        // The imported PDF is stored under a fixed name inside the document folder, and every page
        // below refers to this one file.
        String newDocumentPdfPath = newDocumentPath + File.separator + "content.pdf";
        boolean rv = copyFile(pdfPath, newDocumentPdfPath);
        if (!rv) {
            // A failed copy removes the just-created folder so no half-built document remains for
            // getDocumentList.
            deleteFile(newDocumentPath);
            return null;
        }
        File pdfFile = new File(newDocumentPdfPath);
        // An empty copy, or one whose header isReadable checks reject, makes the import return
        // null before any rendering.
        if (pdfFile.length() <= 0) return null;
        if (!isPdfFormatFile(pdfFile)) return null;

        String thumbnailFolderPath = newDocumentPath + File.separator + "thumbnails";
        File newDocFile = new File(thumbnailFolderPath);
        newDocFile.mkdirs();

        FvDocumentFormat fvDocumentFormat = new FvDocumentFormat(newDocumentPath);
        // The default title is the document id formatted as yyyyMMddHHmmss. It is replaced only by
        // a non-empty Title from the PDF's information dictionary.
        Date date = new Date(currentUnixTime * 1000L);
        String title = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

        // PDFBoxでドキュメントの情報を取得する
        PDDocument document = null;
        try {
            // PDFBox is used only to read that title. Any load error is ignored and the timestamp
            // title is kept.
            document = PDDocument.load(pdfFile);

            PDDocumentInformation info = document.getDocumentInformation();
            String tTitle = info.getTitle();
            if (tTitle != null && !tTitle.isEmpty()) {
                title = tTitle;
            }
        } catch (IOException e) {
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                }
            }
        }

        // Using the folder name as the id lets getDocumentFormat(id) rebuild the path from the id
        // alone.
        fvDocumentFormat.setDocumentId(currentUnixTime);
        fvDocumentFormat.setTitle(title);
        fvDocumentFormat.setSource(FvDocumentFormat.Source.FromImport);

        try {
            File file = new File(newDocumentPath + File.separator + "content.pdf");
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // Android's PdfRenderer, rather than PDFBox, supplies the page count, page sizes and
            // rendering.
            PdfRenderer pdfRenderer = new PdfRenderer(pfd);
            final int numberOfPager = pdfRenderer.getPageCount();
            fvDocumentFormat.setTotalNumberOfPages(numberOfPager);

            if (null != listener) {
                float topPageAspectRatio = 1.0f;
                if (numberOfPager > 0) {
                    PdfRenderer.Page page = pdfRenderer.openPage(0);
                    // For example, a 612x792 first page gives 792/612, about 1.294.
                    topPageAspectRatio = (float) page.getHeight() / (float) page.getWidth();
                    page.close();
                }

                // Copies into final locals so the Runnable posted to the main thread can capture
                // them.
                final String finalNewDocumentPath = newDocumentPath;
                final float finalTopPageAspectRatio = topPageAspectRatio;

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        listener.onStart(numberOfPager, fvDocumentFormat.getTitle(), finalNewDocumentPath, finalTopPageAspectRatio);
                    }
                });
            }

            for (int i = 0; i < numberOfPager; i++) {
                // Every page points at the same content.pdf with its own page index.
                fvDocumentFormat.setPdfPathAndIndex(i, newDocumentPath + File.separator + "content.pdf", i);

                final PdfRenderer.Page page = pdfRenderer.openPage(i);
                float mmWidth = 0.0f, mmHeight = 0.0f;
                int width = page.getWidth();
                int height = page.getHeight();

                // The longer side is capped at 297 mm when the page is more elongated than 297/210
                // (1.4142857). Otherwise the shorter side is fixed at 210 mm and the other side is
                // scaled. A 612x792 page gives 210 by 792*210/612, about 271.8; a 500x1000 page
                // gives 148.5 by 297; a square page gives 210 by 210.
                final float baseWidth = 297.0f;

                if (width > height) {
                    if ((float) width / (float) height > 1.4142857f) {
                        mmWidth = baseWidth;
                        mmHeight = height * mmWidth / width;
                    } else {
                        mmHeight = 210.0f;
                        mmWidth = width * mmHeight / height;
                    }
                } else {
                    if ((float) height / (float) width > 1.4142857f) {
                        mmHeight = baseWidth;
                        mmWidth = width * mmHeight / height;
                    } else {
                        mmWidth = 210.0f;
                        mmHeight = height * mmWidth / width;
                    }
                }

                fvDocumentFormat.setPageSizeInMm(i, mmWidth, mmHeight);

                int thumbWidth;
                int thumbHeight;
                // Thumbnail sides are scaled so the longer one becomes 256. For 612x792 that is
                // (int)(256*612.5/792)=197 by (int)(256*792.5/792)=256.
                int longSide = Math.max(page.getWidth(), page.getHeight());
                thumbWidth = (int) (THUMBNAIL_LONG_SIDE * ((float) page.getWidth() + 0.5f) / longSide);
                thumbHeight = (int) (THUMBNAIL_LONG_SIDE * ((float) page.getHeight() + 0.5f) / longSide);
                final Bitmap tBitmap;
                // A very thin page can round one side down to 0, e.g. 1x1000 gives
                // (int)(256*1.5/1000)=0, so a 256x256 bitmap is used instead, since createBitmap
                // needs positive sizes.
                if (thumbWidth > 0 && thumbHeight > 0) {
                    tBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                } else {
                    tBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                }
                // The bitmap is filled white first, so any area the renderer does not paint comes
                // out white in the thumbnail.
                tBitmap.eraseColor(Color.WHITE);
                // The destination rectangle spans the whole bitmap, so the page is scaled to fill
                // the thumbnail exactly.
                page.render(tBitmap, new Rect(0, 0, tBitmap.getWidth(), tBitmap.getHeight()), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();

                // Taken from the rounded thumbnail sizes, so it can differ slightly from the
                // page's own ratio: 197x256 gives about 1.2995.
                final float aspectRatio = (float) thumbHeight / (float) thumbWidth;

                // Thumbnails are named by zero-based page index, e.g. thumbnails/0.jpg for the
                // first page.
                String thumbnailPageFilePath = newDocFile.getAbsoluteFile() + File.separator + i + ".jpg";
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(thumbnailPageFilePath);
                    tBitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY_FOR_THUMBNAIL, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    fvDocumentFormat.setThumbnailPath(i, thumbnailPageFilePath);

                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed thumbnail write closes the renderer, deletes the whole document
                    // folder, posts onFinish and returns null, so the listener is not left
                    // waiting.
                    pdfRenderer.close();
                    deleteFile(newDocumentPath);
                    if (null != listener) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onFinish();
                            }
                        });
                    }
                    return null;
                }

                if (null != listener) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    final int pageNumber = i;
                    handler.post(new Runnable() {
                        public void run() {
                            // The thumbnail bitmap itself is handed to the listener and is not
                            // recycled here. Rotation is 0 because PDF pages are rendered as they
                            // are.
                            listener.onProgress(pageNumber, numberOfPager, tBitmap, aspectRatio, 0);
                        }
                    });
                }

                // The abort check runs after the page's progress is posted, so the listener may
                // already have seen this page when the folder is deleted.
                if (Thread.currentThread().isInterrupted() && mForceStopCreateDocument) {
                    pdfRenderer.close();
                    deleteFile(newDocumentPath);
                    if (null != listener) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onFinish();
                            }
                        });
                    }

                    return null;
                }
            }
            // Closed only after the last page, because the loop opens each page from the same
            // renderer.
            pdfRenderer.close();
        } catch (IOException e) {
            // 生成途中の作成物を削除
            e.printStackTrace();
            // An IOException from opening or rendering removes the partial folder and returns null
            // without posting onFinish.
            deleteFile(newDocumentPath);
            return null;
        }

        // Only now is the document's metadata written, tagged with this device's id, so an aborted
        // or failed import leaves no properties to list.
        fvDocumentFormat.writeDocument(new MySharedPreferences(mContext).getDeviceId(), savePath);
        if (null != listener) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    listener.onFinish();
                }
            });
        }
        // onFinish has been posted but may not have run yet when the caller receives the document.
        return fvDocumentFormat;
    }

    public FvDocumentFormat createFvDocument(String title, AssetManager am, String assetFilePath, int numberOfPages) {
        // Builds a document of numberOfPages identical pages from a single asset file. All pages
        // share one content file at page index 0 and one thumbnail.
        long currentUnixTime = System.currentTimeMillis() / 1000L;
        String savePath = getDocumentsPath();
        String newDocumentPath = savePath + File.separator + currentUnixTime;
        File newFile = new File(newDocumentPath);

        while (newFile.exists()) {
            currentUnixTime++;
            newDocumentPath = savePath + File.separator + currentUnixTime;
            newFile = new File(newDocumentPath);
        }

        newFile.mkdirs();

        // The content extension is the asset path's text after the last dot, e.g. "pdf" for a .pdf
        // asset, giving content.pdf.
        final String ext = assetFilePath.substring(assetFilePath.lastIndexOf(".") + 1);
        final String newDocumentPdfPath = newDocumentPath + File.separator + "content." + ext;

        // try-with-resources closes both streams whether the copy succeeds or throws.
        try (InputStream is = am.open(assetFilePath);
             FileOutputStream os = new FileOutputStream(newDocumentPdfPath)) {

            byte[] buf = new byte[BUF_SIZE];
            int size;
            while ((size = is.read(buf)) >= 0) {
                os.write(buf, 0, size);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String thumbnailFolderPath = newDocumentPath + File.separator + "thumbnails";
        File newDocFile = new File(thumbnailFolderPath);
        newDocFile.mkdirs();
        // A single thumbnail, 0.jpg, is written once and assigned to every page below.
        final String thumbnailPageFilePath = newDocFile.getAbsoluteFile() + File.separator + "0.jpg";

        FvDocumentFormat fvDocumentFormat = new FvDocumentFormat(newDocumentPath);

        fvDocumentFormat.setDocumentId(currentUnixTime);
        fvDocumentFormat.setTitle(title);
        fvDocumentFormat.setSource(FvDocumentFormat.Source.FromBlank);
        fvDocumentFormat.setTotalNumberOfPages(numberOfPages);

        float mmWidth = 0.0f, mmHeight = 0.0f;

        // PDF assets are measured and thumbnailed through PdfRenderer; any other extension is
        // decoded as a bitmap.
        if (ext.toLowerCase().equals("pdf")) {
            try {
                File file = new File(newDocumentPath + File.separator + "content." + ext);
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer pdfRenderer = new PdfRenderer(pfd);
                // Only the first page is opened, because every page of the new document is mapped
                // to index 0 below.
                PdfRenderer.Page page = pdfRenderer.openPage(0);
                int width = page.getWidth();
                int height = page.getHeight();

                final float baseWidth = 297.0f;

                if (width > height) {
                    if ((float) width / (float) height > 1.4142857f) {
                        mmWidth = baseWidth;
                        mmHeight = height * mmWidth / width;
                    } else {
                        mmHeight = 210.0f;
                        mmWidth = width * mmHeight / height;
                    }
                } else {
                    if ((float) height / (float) width > 1.4142857f) {
                        mmHeight = baseWidth;
                        mmWidth = width * mmHeight / height;
                    } else {
                        mmWidth = 210.0f;
                        mmHeight = height * mmWidth / width;
                    }
                }

                int thumbWidth;
                int thumbHeight;
                int longSide = Math.max(page.getWidth(), page.getHeight());
                thumbWidth = (int) (THUMBNAIL_LONG_SIDE * ((float) page.getWidth() + 0.5f) / longSide);
                thumbHeight = (int) (THUMBNAIL_LONG_SIDE * ((float) page.getHeight() + 0.5f) / longSide);
                final Bitmap tBitmap;
                if (thumbWidth > 0 && thumbHeight > 0) {
                    tBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                } else {
                    tBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                }
                tBitmap.eraseColor(Color.WHITE);
                page.render(tBitmap, new Rect(0, 0, tBitmap.getWidth(), tBitmap.getHeight()), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                // Both are closed before the JPEG is written, because nothing else is read from
                // the PDF.
                pdfRenderer.close();

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(thumbnailPageFilePath);
                    tBitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY_FOR_THUMBNAIL, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    deleteFile(newDocumentPath);
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            // For image templates the pixel size feeds the same millimetre sizing used for PDFs.
            Bitmap bitmap = BitmapFactory.decodeFile(newDocumentPath + File.separator + "content." + ext);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            final float baseWidth = 297.0f;

            if (width > height) {
                if ((float) width / (float) height > 1.4142857f) {
                    mmWidth = baseWidth;
                    mmHeight = height * mmWidth / width;
                } else {
                    mmHeight = 210.0f;
                    mmWidth = width * mmHeight / height;
                }
            } else {
                if ((float) height / (float) width > 1.4142857f) {
                    mmHeight = baseWidth;
                    mmWidth = width * mmHeight / height;
                } else {
                    mmWidth = 210.0f;
                    mmHeight = height * mmWidth / width;
                }
            }

            // Here the thumbnail is sized from the millimetre values rather than the pixels. For
            // 210x297 mm that gives (int)(210*256/297)=181 by 256.
            int thumbW = (int) (mmWidth * THUMBNAIL_LONG_SIDE / Math.max(mmWidth, mmHeight));
            int thumbH = (int) (THUMBNAIL_LONG_SIDE * mmHeight / Math.max(mmWidth, mmHeight));

            // The decoded bitmap is replaced by its scaled copy before compression, with filtering
            // enabled.
            bitmap = Bitmap.createScaledBitmap(bitmap, thumbW, thumbH, true);

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(thumbnailPageFilePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY_FOR_THUMBNAIL, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        // Every page gets the same size, the same content file at index 0 and the same thumbnail
        // path.
        for (int pageNum = 0; pageNum < numberOfPages; pageNum++) {
            fvDocumentFormat.setPageSizeInMm(pageNum, mmWidth, mmHeight);
            fvDocumentFormat.setPdfPathAndIndex(pageNum, newDocumentPath + File.separator + "content." + ext, 0);
            fvDocumentFormat.setThumbnailPath(pageNum, thumbnailPageFilePath);
        }

        MySharedPreferences sp = new MySharedPreferences(mContext);
        // No listener is involved here; the document is written and returned directly.
        fvDocumentFormat.writeDocument(sp.getDeviceId(), savePath);

        return fvDocumentFormat;
    }

    /**
     * ドキュメントを回転しない設定で作成
     *
     * @param uris     作成するドキュメントのURIリスト
     * @param listener 進捗監視
     * @return ドキュメント
     */
    public Pair<FvDocumentFormat, Boolean> createNonRotatedFvDocument(List<Uri> uris, OnCreateFvDocumentProgressListener listener, FvHandWriteCanvas.BlendMode mode) {
        // Pairs each URI with a rotation of 0, so createFvDocument takes its no-rotation branch:
        // recognised formats are copied byte for byte, and unrecognised ones are re-encoded as
        // JPEG with their EXIF rotation applied.
        List<Pair<Uri, Integer>> filesToLoad = new LinkedList<>();
        for (Uri uri : uris) {
            filesToLoad.add(new Pair<>(uri, 0));
        }
        return createFvDocument(filesToLoad, listener, mode);
    }

    /**
     * JPEG 形式判定
     *
     * @param prefix ヘッダーバイト配列
     * @return true: JPEG, false: not JPEG
     */
    private static boolean isJpeg(byte[] prefix) {
        // Checks the first two bytes only, so callers must pass at least two bytes; checkFormat
        // passes twelve.
        return prefix[0] == (byte) 0xff && prefix[1] == (byte) 0xd8;
    }

    /**
     * PNG 形式判定
     *
     * @param prefix ヘッダーバイト配列
     * @return true: PNG, false: not PNG
     */
    private static boolean isPng(byte[] prefix) {
        // Reads the first four bytes of the prefix.
        return prefix[0] == (byte) 0x89
                && prefix[1] == (byte) 'P'
                && prefix[2] == (byte) 'N'
                && prefix[3] == (byte) 'G';
    }

    /**
     * BMP 形式判定
     *
     * @param prefix ヘッダーバイト配列
     * @return true: BMP, false: not BMP
     */
    private static boolean isBmp(byte[] prefix) {
        // Like isJpeg, only the first two bytes are compared.
        return prefix[0] == (byte) 0x42
                && prefix[1] == (byte) 0x4D;
    }

    /**
     * GIF 形式判定
     *
     * @param prefix ヘッダーバイト配列
     * @return true: GIF, false: not GIF
     */
    private static boolean isGif(byte[] prefix) {
        // Reads six bytes; byte 4 accepts either of two values, so both variants of the header
        // match.
        return prefix[0] == (byte) 'G'
                && prefix[1] == (byte) 'I'
                && prefix[2] == (byte) 'F'
                && prefix[3] == (byte) 0x38
                && (prefix[4] == (byte) 0x39 || prefix[4] == (byte) 0x37)
                && prefix[5] == (byte) 0x61;
    }

    /**
     * ファイルフォーマットを確認する
     *
     * @param context
     * @param uri     ファイルのURI
     * @return ファイルフォーマットの文字列 ("jpg", "png", "bmp", "gif")
     */
    public static String checkFormat(Context context, Uri uri) {
        // The format is detected from content bytes, not from the URI's name. The returned
        // extension has no leading dot, and "" means unrecognised, a null stream or an
        // IOException.
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            byte[] prologue = new byte[12];

            if (is != null) {
                // The result of this single read is not checked, so bytes it did not fill stay 0
                // and a very short file is compared against zeros.
                is.read(prologue);
                is.close();

                // Checks run in this order and the first match wins.
                if (isJpeg(prologue)) {
                    return "jpg";
                }
                if (isPng(prologue)) {
                    return "png";
                }
                if (isBmp(prologue)) {
                    return "bmp";
                }
                if (isGif(prologue)) {
                    return "gif";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * ドキュメント作成処理
     * 画像からのドキュメント作成
     * 画像フォーマットをそのまま維持
     *
     * @param filesToLoad 作成するドキュメントのURIリスト
     * @param listener    進捗監視
     * @return
     */
    public Pair<FvDocumentFormat, Boolean> createFvDocument(List<Pair<Uri, Integer>> filesToLoad, OnCreateFvDocumentProgressListener listener, FvHandWriteCanvas.BlendMode mode) {
        // Becomes false as soon as any page fails to decode. The document is still built, with a
        // blank page, and the caller sees the flag as the Pair's second value.
        boolean decodeOk = true;
        long currentUnixTime = System.currentTimeMillis() / 1000L;
        String savePath = getDocumentsPath();
        String newDocumentPath = savePath + File.separator + currentUnixTime;

        File newFile = new File(newDocumentPath);
        while (newFile.exists()) {
            currentUnixTime++;
            newDocumentPath = savePath + File.separator + currentUnixTime;
            newFile = new File(newDocumentPath);
        }
        newFile.mkdirs();

        // Image imports store each page as its own file here, named <index><ext>, instead of a
        // single content.pdf.
        File contentsFolder = new File(newDocumentPath + File.separator + "contents");
        contentsFolder.mkdirs();

        String thumbnailFolderPath = newDocumentPath + File.separator + "thumbnails";
        File thumbsFolder = new File(thumbnailFolderPath);
        thumbsFolder.mkdirs();

        FvDocumentFormat fvDocumentFormat = new FvDocumentFormat(newDocumentPath);
        fvDocumentFormat.setDocumentId(currentUnixTime);
        // The title is the name of a tmp copy of the first URI, so this call also writes that copy
        // into the tmp folder. filesToLoad must be non-empty because get(0) runs before any size
        // check.
        fvDocumentFormat.setTitle(new File(saveAsTmpFile(filesToLoad.get(0).first)).getName());
        fvDocumentFormat.setSource(FvDocumentFormat.Source.FromImport);

        try {
            final int numberOfPager = filesToLoad.size();
            fvDocumentFormat.setTotalNumberOfPages(numberOfPager);

            if (null != listener) {
                float topPageAspectRatio = 1.0f;

                if (numberOfPager > 0) {
                    Uri uri = filesToLoad.get(0).first;
                    InputStream is = mContext.getContentResolver().openInputStream(uri);
                    // A full decode fills opt.outWidth and opt.outHeight, which are used here only
                    // to measure the first page.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    BitmapFactory.decodeStream(is, null, opt);
                    if (is != null) {
                        is.close();
                    }
                    // With an EXIF rotation of 90 or 270 the sides are swapped, so the aspect
                    // ratio matches how the image is shown. A 4000x3000 photo tagged 90 reports
                    // 3000 wide by 4000 high, ratio about 1.333.
                    int exifClockWise = Tools.extractOrientation(mContext, uri);

                    int width, height;
                    if (exifClockWise == 0 || exifClockWise == 180) {
                        width = opt.outWidth;
                        height = opt.outHeight;
                    } else {
                        width = opt.outHeight;
                        height = opt.outWidth;
                    }

                    topPageAspectRatio = (float) height / (float) width;

                }

                final String finalNewDocumentPath = newDocumentPath;
                final float finalTopPageAspectRatio = topPageAspectRatio;

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    listener.onStart(numberOfPager, fvDocumentFormat.getTitle(), finalNewDocumentPath, finalTopPageAspectRatio);
                });
            }

            for (int pageNum = 0; pageNum < filesToLoad.size(); pageNum++) {
                Uri uri = filesToLoad.get(pageNum).first;
                // Detected again for each page from that page's own bytes.
                String ext = checkFormat(mContext, uri);

                final String tContentPath;
                Bitmap bitmap;
                float mmWidth = 0.0f, mmHeight = 0.0f;
                int width;
                int height;
                InputStream is = mContext.getContentResolver().openInputStream(uri);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The image is decoded once and reused both for any re-encoding and for the
                // thumbnail; the stream is closed right after.
                bitmap = BitmapFactory.decodeStream(is, null, opt);
                if (is != null) {
                    is.close();
                }
                if (null == bitmap) {
                    // An undecodable page gets a blank 256x256 bitmap so the rest of the import
                    // can continue.
                    bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    decodeOk = false;
                }
                // The caller's extra clockwise rotation in degrees; createNonRotatedFvDocument
                // always passes 0.
                int rot = filesToLoad.get(pageNum).second;
                int exifClockWise = Tools.extractOrientation(mContext, uri);

                if (exifClockWise == 0 || exifClockWise == 180) {
                    width = opt.outWidth;
                    height = opt.outHeight;
                } else {
                    width = opt.outHeight;
                    height = opt.outWidth;
                }

                // With no extra rotation, a recognised file is kept byte for byte, so its EXIF
                // rotation stays pending and is reported in onProgress. An unrecognised one is
                // rotated by its EXIF value and saved as JPEG, which clears the pending rotation.
                if (rot == 0) {
                    if (ext.isEmpty()) {
                        if (exifClockWise != 0) {
                            bitmap = FvUtils.rotateImage(bitmap, exifClockWise);
                            exifClockWise = 0;
                        }
                        // 形式を判定できない画像はJPEGでエンコードする
                        ext = ".jpg";
                        String path = contentsFolder.getAbsoluteFile() + File.separator + pageNum + ext;
                        FileOutputStream fileOutputStream = new FileOutputStream(path);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } else {
                        ext = "." + ext;
                        String path = contentsFolder.getAbsoluteFile() + File.separator + pageNum + ext;
                        // 回転しない画像はそのままコピーする
                        final String tmpPdfPath = saveAsTmpFile(uri);
                        boolean rv = copyFile(tmpPdfPath, path);
                        if (!rv) {
                            deleteFile(newDocumentPath);
                            return null;
                        }
                    }
                } else {
                    // A 90 or 270 request swaps the sides again. For example, EXIF 90 plus a
                    // request of 90 swaps twice, back to the stored orientation, which matches the
                    // combined 180-degree turn.
                    if (rot == 90 || rot == 270) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                    }

                    final int turn;
                    // The sum is not reduced modulo 360, e.g. EXIF 270 plus 180 passes 450 to
                    // FvUtils.rotateImage.
                    turn = (exifClockWise + rot);

                    // Only detected JPEGs stay JPEG; PNG, BMP, GIF and unrecognised images are
                    // written as PNG at quality 100, with the rotation baked into the pixels.
                    final boolean isJpg = ext.equals("jpg");
                    ext = isJpg ? ".jpg" : ".png";
                    String path = contentsFolder.getAbsoluteFile() + File.separator + pageNum + ext;

                    bitmap = FvUtils.rotateImage(bitmap, turn);
                    FileOutputStream fileOutputStream = new FileOutputStream(path);
                    if (isJpg) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, fileOutputStream);
                    } else {
                        // JPEG以外の画像はPNGでエンコードする
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    // The rotation is now in the pixels, so nothing is left to apply when
                    // displaying.
                    exifClockWise = 0;
                }

                // Names the same file written above, because the extension variable already
                // carries its leading dot.
                tContentPath = contentsFolder + File.separator + pageNum + ext;

                // Same millimetre sizing as the PDF import. A 4000x3000 landscape page has ratio
                // 1.333, which is not above 1.4142857, so it gets height 210 and width
                // 4000*210/3000=280.
                final float baseWidth = 297.0f;
                if (width > height) {
                    if ((float) width / (float) height > 1.4142857f) {
                        mmWidth = baseWidth;
                        mmHeight = height * mmWidth / width;
                    } else {
                        mmHeight = 210.0f;
                        mmWidth = width * mmHeight / height;
                    }
                } else {
                    if ((float) height / (float) width > 1.4142857f) {
                        mmHeight = baseWidth;
                        mmWidth = width * mmHeight / height;
                    } else {
                        mmWidth = 210.0f;
                        mmHeight = height * mmWidth / width;
                    }
                }

                // Each page refers to its own file, and the page number is passed as the index
                // argument.
                fvDocumentFormat.setPdfPathAndIndex(pageNum, tContentPath, pageNum);
                fvDocumentFormat.setPageSizeInMm(pageNum, mmWidth, mmHeight);

                // Every page gets the same blend mode passed in by the caller.
                fvDocumentFormat.setBlendMode(pageNum, mode);

                int tWidth, tHeight;
                // Thumbnail sides come from the display-oriented width and height: 4000x3000 gives
                // (int)(4000.5*256/4000)=256 by (int)(3000.5*256/4000)=192.
                float longSide = Math.max(width, height);
                tWidth = (int) ((width + 0.5f) * THUMBNAIL_LONG_SIDE / longSide);
                tHeight = (int) ((height + 0.5f) * THUMBNAIL_LONG_SIDE / longSide);

                final Bitmap tBitmap;
                if (tWidth > 0 && tHeight > 0) {
                    // Falls back to a blank 256x256 when a side rounds to 0, as in the PDF import.
                    tBitmap = Bitmap.createScaledBitmap(bitmap, tWidth, tHeight, true);
                } else {
                    tBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                }

                String filePath = thumbsFolder.getAbsoluteFile() + File.separator + pageNum + ".jpg";
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(filePath);

                    tBitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY_FOR_THUMBNAIL, fileOutputStream);

                    fileOutputStream.flush();
                    fileOutputStream.close();

                    fvDocumentFormat.setThumbnailPath(pageNum, filePath);

                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed thumbnail write removes the whole document folder and posts
                    // onFinish before returning null.
                    deleteFile(newDocumentPath);
                    if (null != listener) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            listener.onFinish();
                        });
                    }
                    return null;
                }

                if (null != listener) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    final int pageNumber = pageNum;
                    // The ratio is taken from the thumbnail, and finalTurn is the rotation still
                    // pending after this page's branch: 0 when the rotation was baked in.
                    final float aspectRatio = (float) tHeight / (float) tWidth;
                    final int finalTurn = exifClockWise;

                    handler.post(() -> {
                        listener.onProgress(pageNumber, numberOfPager, tBitmap, aspectRatio, finalTurn);
                    });
                }

                // The abort test needs both the thread's interrupt and forceStopCreateDocument,
                // and runs after this page's progress is posted.
                if (Thread.currentThread().isInterrupted() && mForceStopCreateDocument) {
                    deleteFile(newDocumentPath);
                    if (null != listener) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            listener.onFinish();
                        });
                    }

                    return null;
                }
            }
        } catch (IOException e) {
            // An IOException while opening a URI or writing a page deletes the partial folder and
            // returns null; onFinish is not posted on this path.
            e.printStackTrace();
            // 生成途中の作成物を削除
            deleteFile(newDocumentPath);
            return null;
        }

        MySharedPreferences sp = new MySharedPreferences(mContext);
        // Properties are written only after every page succeeded, so aborted imports leave no
        // readable document.
        fvDocumentFormat.writeDocument(sp.getDeviceId(), savePath);

        if (null != listener) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                listener.onFinish();
            });
        }
        // The document is returned together with the decode flag, even when some pages are blank
        // placeholders.
        return new Pair<>(fvDocumentFormat, decodeOk);
    }


    /**
     * PDFフォーマットか否か
     * @param file File
     * @return PDFフォーマットの場合true
     */
    private boolean isPdfFormatFile(File file) {
        // The whole file is read into memory even though only its first five bytes are compared.
        byte[] bytes = readBytesFromFile(file);
        return isPdfFormatData(bytes);
    }

    /**
     * PDFヘッダーの内容からPDFフォーマットか否かを判定する
     * @param data バイト配列
     * @return PDFフォーマットの場合true
     */
    private boolean isPdfFormatData(byte[] data) {
        // PDFフォーマットのヘッダーは'%PDF-'で始まっている
        if (data == null || data.length <= 4) {
            // At least five bytes are needed, so an empty array from a failed read is rejected
            // here.
            return false;
        }

        if (data[0] != 0x25 || data[1] != 0x50 || data[2] != 0x44 || data[3] != 0x46 || data[4] != 0x2d) {
            return false;
        }

        return true;
    }

    /**
     * ファイルをバイト配列に読み込む
     * @param file 対象ファイル
     * @return バイト配列 ファイルが大きすぎる場合はサイズ0
     */
    private byte[] readBytesFromFile(File file) {
        // Returns an empty array for files longer than Integer.MAX_VALUE and keeps the allocated
        // array after an exception, so callers see either nothing or a possibly partial buffer.
        byte[] bytes = new byte[0];

        try {

            if (file.length() > Integer.MAX_VALUE) {
                return bytes;
            }

            bytes = new byte[(int) file.length()];
            InputStream input = new FileInputStream(file);
            // A single read may fill fewer bytes than the array holds; the rest stay 0.
            input.read(bytes);
            input.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * ドキュメントの構造が有効かチェック
     *
     * @param path
     * @return true:valid , false:invalid
     */
    public boolean validateDocumentFormat(String path) {
        // Checks run in order and the first failure logs a debug line and returns false: folder
        // exists, properties.xml parses, title present, thumbnail count within the page count, and
        // content present unless in thumbnail mode.
        if (!new File(path).exists()) {
            Log.d(_T, "# invalid dir : " + path);
            return false;
        }

        String xmlPath = path + File.separator + "properties.xml";
        if (!new File(xmlPath).exists()) {
            Log.d(_T, "# invalid properties.xml : " + path);
            return false;
        }

        org.w3c.dom.Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // エンティティ参照を展開しない
            factory.setExpandEntityReferences(false);
            root = factory.newDocumentBuilder().parse(new File(xmlPath)).getDocumentElement();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(_T, "# invalid properties.xml format : " + path);
            return false;
        }
        // Only direct children of the root element are searched for tags; deeper elements are
        // ignored.
        NodeList nodeList = root.getChildNodes();

        // title
        if (!hasTag(nodeList, "title")) {
            Log.d(_T, "# invalid properties.xml title : " + path);
            return false;
        }

        // totalNumberOfPages
        int totalNumberOfPages = 0;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (!(node instanceof org.w3c.dom.Element))
                continue;

            org.w3c.dom.Element element = (org.w3c.dom.Element) node;
            if (element.getTagName().equals("totalNumberOfPages")) {
                String s = element.getTextContent();
                // The first matching element wins. If the tag is missing the count stays 0, so any
                // thumbnail file fails the check below.
                totalNumberOfPages = Integer.parseInt(s);
                break;
            }
        }

        // thumbnailMode
        boolean thumbnailMode = false;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (!(node instanceof org.w3c.dom.Element))
                continue;

            org.w3c.dom.Element element = (org.w3c.dom.Element) node;
            if (element.getTagName().equals("thumbnailMode")) {
                String s = element.getTextContent();
                // Boolean.parseBoolean returns true only for "true", ignoring case; any other text
                // means false.
                thumbnailMode = Boolean.parseBoolean(s);
                break;
            }
        }

        // thumbnails
        String thumbnailsDir = path + File.separator + "thumbnails";
        File thumbnails = new File(thumbnailsDir);
        if (!thumbnails.exists()) {
            Log.d(_T, "# invalid thumbnails dir : " + path);
            return false;
        }

        File[] thumbFiles = thumbnails.listFiles();
        // listFiles returns null when thumbnails is not a directory or cannot be read.
        if (thumbFiles == null) {
            Log.d(_T, "# invalid thumbnails empty : " + path);
            return false;
        }

        // Having more thumbnail files than pages is invalid; having fewer passes, e.g. 3 pages
        // with 2 thumbnails is accepted.
        if (thumbFiles.length > totalNumberOfPages) {
            Log.d(_T, "# invalid thumbnails : " + path);
            return false;
        }

        // ドキュメントの中身があるか
        if (!thumbnailMode) {
            // Either a single content.pdf (PDF import) or a contents folder (image import)
            // satisfies this; thumbnail-mode documents skip the check.
            File doc = new File(path + File.separator + "content.pdf");
            File docs = new File(path + File.separator + "contents");

            if (!doc.exists() && !docs.exists()) {
                Log.d(_T, "# invalid content.pdf or contents : " + path);
                return false;
            }
        }

        return true;
    }

    /**
     * 指定タグの存在確認
     *
     * @param nodeList
     * @param name     指定タグ名
     * @return true: 存在, false:なし
     */
    private boolean hasTag(NodeList nodeList, String name) {
        // Exact, case-sensitive match on direct children; the loop stops at the first hit.
        boolean rtn = false;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if ((node instanceof org.w3c.dom.Element)) {
                org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                if (element.getTagName().equals(name)) {
                    rtn = true;
                    break;
                }
            }
        }
        return rtn;
    }

    /**
     * ドキュメント一覧取得
     *
     * @return
     */
    public List<FvDocumentFormat> getDocumentList() {
        // Every entry in the documents folder is validated, and entries that fail, including stray
        // plain files, are deleted, so this getter changes the disk.
        List<FvDocumentFormat> formatList = new ArrayList<>();
        File documentsFile = getDocumentsFile();
        File[] fileList = documentsFile.listFiles();
        if (fileList == null) {
            return formatList;
        }

        ArrayList<String> errors = new ArrayList<>();

        // ドキュメント構造チェック
        // 不正な構造のものは削除する。
        if (fileList != null) {
            for (File file : fileList) {
                if (!validateDocumentFormat(file.getPath())) {
                    // Invalid paths are collected and deleted only after the loop, so the array
                    // being iterated is not changed underneath it.
                    errors.add(file.getPath());
                } else {
                    try {
                        String documentPath = file.getPath();
                        // An entry that passes validation but whose FvDocumentFormat constructor
                        // throws is logged and skipped, but not deleted.
                        FvDocumentFormat fvDocumentFormat = new FvDocumentFormat(documentPath);
                        formatList.add(fvDocumentFormat);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // エラードキュメントを削除する
        if (errors.size() > 0) {
            for (String path : errors) {
                Log.d(_T, "# delete : " + path);
                deleteFile(path);
            }
        }

        return formatList;
    }

    /**
     * サムネイルモードドキュメント一覧取得
     * @return
     */
    public List<FvDocumentFormat> getOnMergingThumbnailModeDocumentList(){
        // Unlike getDocumentList, entries here are neither validated nor deleted.
        List<FvDocumentFormat> formatList = new ArrayList<>();
        File onMergingThumbnailModeDocumentsFile = getOnMergingThumbnailModeDocumentsFile();
        File[] fileList = onMergingThumbnailModeDocumentsFile.listFiles();
        if (fileList == null) {
            return formatList;
        }

        if (fileList != null) {
            for (File file : fileList) {
                try {
                    String documentPath = file.getPath();
                    FvDocumentFormat fvDocumentFormat = new FvDocumentFormat(documentPath);
                    formatList.add(fvDocumentFormat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return formatList;
    }

    /**
     * ローカルで変更されたドキュメント一覧取得
     *
     * @return
     */
    public List<FvDocumentFormat> getLocallyModifiedDocumentList() {
        // Goes through getDocumentList, so invalid documents are deleted as a side effect.
        List<FvDocumentFormat> documentFormats = new LinkedList<>();
        List<FvDocumentFormat> allDocumentFormats = getDocumentList();

        MySharedPreferences sp = new MySharedPreferences(mContext);
        Set<String> deviceIds = sp.getDeviceIdHistory();

        for (FvDocumentFormat documentFormat : allDocumentFormats) {
            String modifiedOnDeviceId = documentFormat.getModifiedOnDevice();
            // An empty modifier id counts as local. A non-empty one must appear in this device's
            // id history or the document is skipped.
            if (!modifiedOnDeviceId.isEmpty()) {
                if (!deviceIds.contains(modifiedOnDeviceId)) {
                    // ローカルで変更されたのではない
                    continue;
                }
            }

            // A document is added at most once: the first page with handwriting, sticky notes,
            // lift above 0.001 or the extra attribute adds it and stops the page loop.
            for (int pageIndex = 0; pageIndex < documentFormat.getTotalNumberOfPages(); pageIndex++) {
                if (!documentFormat.getHandwritePath(pageIndex).isEmpty()) {
                    documentFormats.add(documentFormat);
                    break;
                }
                if (!documentFormat.getStickyNotes(pageIndex).isEmpty()) {
                    documentFormats.add(documentFormat);
                    break;
                }
                float lift = documentFormat.getLiftUp(pageIndex);
                // The small threshold treats near-zero float lift values as no lift.
                if (lift > 0.001f) {
                    documentFormats.add(documentFormat);
                    break;
                }
                boolean extra = documentFormat.getExtraPageAttribute(pageIndex);
                if (extra) {
                    documentFormats.add(documentFormat);
                    break;
                }
            }
        }

        return documentFormats;
    }

    /**
     * ドキュメントフォーマット取得
     *
     * @param documentId
     * @return
     */
    public FvDocumentFormat getDocumentFormat(long documentId) {
        try {
            // The path is rebuilt from the id, and nothing here checks that the folder exists.
            // null comes back only if the FvDocumentFormat constructor throws.
            String documentPath = getDocumentsPath() + File.separator + documentId;
            return new FvDocumentFormat(documentPath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 設定した容量を超えた場合、古いドキュメントをサムネイルモードに変更する、もしくは削除する
     * @param preferences
     * @param favorite
     */
    public void wipeOutOrMakeThumbnailOverflowedDocuments(MySharedPreferences preferences, Favorite favorite){

        // Nothing is changed while either merge flag is set, so the folders are not altered while
        // a merge is running.
        if(preferences.getFreeToPaymentMergeOnGoing() || preferences.getMergeDocumentsOnGoing()){
            // マージ処理中はスキップ
            return;
        }

        // After account setup, overflowing documents switch to thumbnail mode. Otherwise they are
        // deleted, but only once the wipe-out notice has been shown.
        if(preferences.getAccountSettingsDone()){
            makeOverflowedDocumentsThumbnailMode(preferences);
        }else{
            if(preferences.getDocumentWipeoutInformed()){
                wipeOutOverflowedDocuments(preferences, favorite);
            }
        }
    }

    /**
     * ドキュメントがすべて削除されたことを確認
     * @param documentIds
     */
    private void waitForAllDeleted(List<FvDocumentFormat> documentIds){

        // Polls every 100 ms until no listed folder exists; an empty list returns at once. There
        // is no time limit, and an InterruptedException is swallowed so polling continues.
        boolean allMissing = false;
        while(!allMissing){
            boolean stillExists = false;
            for(FvDocumentFormat documentFormat : documentIds){
                if(new File(documentFormat.getDocumentDirPath()).exists()){
                    stillExists = true;
                    break;
                }
            }
            if(!stillExists){
                allMissing = true;
            }else{
                try{
                    Thread.sleep(100);
                }catch (InterruptedException e){
                }
            }
        }
    }

    /**
     * 設定した容量を超えた場合、古いドキュメントを削除
     */
    public void wipeOutOverflowedDocuments(MySharedPreferences preferences, Favorite favorite) {
        List<FvDocumentFormat> deletedDocumentIds = new LinkedList<>();

        // ワイプアウトが有効か確認
        int autoWipeLimit = preferences.getAutoWipe();

        // A limit of 0 or less turns the wipe-out off, and only the wait below, on an empty list,
        // runs.
        if(autoWipeLimit > 0){
            // 作成日の古い順にソートされている
            List<FvDocumentFormat> fvDocuments = getDocumentList().stream().sorted(Comparator.comparing(documentFormat -> documentFormat.getDocumentId())).collect(Collectors.toList());

            // お気に入り一覧取得
            List<String> favoriteDocuments = favorite.listAllDescendantDocuments();
            // The overflow is the total count minus the favourites count. For example, 12
            // documents with 2 favourites and a limit of 8 give 10, so the two oldest
            // non-favourites are deleted, and favourites met on the way are passed over.
            int overflowItems = fvDocuments.size()-favoriteDocuments.size();

            int deleteIndex = 0;
            while(deleteIndex <= fvDocuments.size()-1){

                if(overflowItems <= autoWipeLimit){
                    break;
                }

                FvDocumentFormat fvDocumentFormat = fvDocuments.get(deleteIndex);
                final String fvDocumentId = Long.valueOf(fvDocumentFormat.getDocumentId()).toString();
                // Favourite entries are compared as id strings, hence the Long-to-String
                // conversion.
                if(favoriteDocuments.contains(fvDocumentId)){
                    // お気に入りドキュメントは削除しない
                }else{
                    deleteFile(fvDocumentFormat.getDocumentDirPath());
                    deletedDocumentIds.add(fvDocumentFormat);
                    // Only real deletions lower the overflow; skipping a favourite still moves the
                    // index forward.
                    overflowItems--;
                }
                deleteIndex++;
            }
        }

        // 配下すべて削除されるまで待つ
        waitForAllDeleted(deletedDocumentIds);
    }

    /**
     * 設定した容量を超えた場合、古いドキュメントをサムネイルモードに変更
     */
    public void makeOverflowedDocumentsThumbnailMode(MySharedPreferences preferences) {
        // ワイプアウトが有効か確認
        int autoWipeLimit = preferences.getAutoWipe();

        // As in the wipe-out, a limit of 0 or less disables this pass.
        if(autoWipeLimit > 0){
            // Each getDocumentList call validates again and can delete invalid folders, so the two
            // lists are built from separate scans.
            List<FvDocumentFormat> fvDocumentsCreationTime =
                    getDocumentList().stream().sorted(
                        Comparator.comparing((FvDocumentFormat documentFormat) -> documentFormat.getDocumentId()).reversed() // 作成日の新しい順にソート
                    ).collect(Collectors.toList());

            List<FvDocumentFormat> fvDocumentsLastAccessTime =
                    getDocumentList().stream().sorted(
                            Comparator.comparing((FvDocumentFormat documentFormat) -> documentFormat.getLastAccessTime()).reversed() // 最終アクセス日の新しい順にソート
                    ).collect(Collectors.toList());

            List<FvDocumentFormat> sortedFvDocuments = new ArrayList<>();

            // 作成日順と最終アクセス日順を交互にマージする
            Set<FvDocumentFormat> stored = new HashSet<>();
            int index1 = 0, index2 = 0;
            // Takes documents in turn from the newest-by-creation and newest-by-access lists. The
            // set prevents adding one twice, which depends on FvDocumentFormat's equals and
            // hashCode. The loop stops when the shorter list runs out.
            while (index1 < fvDocumentsCreationTime.size() && index2 < fvDocumentsLastAccessTime.size()) {
                FvDocumentFormat doc1 = fvDocumentsCreationTime.get(index1);
                FvDocumentFormat doc2 = fvDocumentsLastAccessTime.get(index2);

                if (!stored.contains(doc1)) {
                    sortedFvDocuments.add(doc1);
                    stored.add(doc1);
                }

                if (!stored.contains(doc2)) {
                    sortedFvDocuments.add(doc2);
                    stored.add(doc2);
                }

                index1++;
                index2++;
            }

            // Reversing puts the least recent end first, so the oldest documents are thumbnailed
            // first.
            Collections.reverse(sortedFvDocuments);

            // サーバーに転送予定ドキュメント一覧取得
            Set<String> toBeSentToServerDocuments = preferences.getToBeSentToServerIds();
            // The overflow is the merged count minus the number of ids waiting to be sent to the
            // server, e.g. 20 documents, 3 pending and a limit of 15 give 17, so two documents are
            // thumbnailed.
            int overflowItems = sortedFvDocuments.size()-toBeSentToServerDocuments.size();

            int overIndex = 0;
            while(overIndex <= sortedFvDocuments.size()-1){

                if(overflowItems <= autoWipeLimit){
                    break;
                }

                FvDocumentFormat fvDocumentFormat = sortedFvDocuments.get(overIndex);
                final String fvDocumentId = Long.valueOf(fvDocumentFormat.getDocumentId()).toString();
                if(toBeSentToServerDocuments.contains(fvDocumentId)){
                    // サーバー転送予定のドキュメントはサムネイルモードにしない
                }else{
                    // サムネイルモード開始
                    final boolean remaining = preferences.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.FREE
                            || preferences.getSubscriptionStatus() == BillingUtil.SubscriptionStatus.DISABLED;
                    fvDocumentFormat.enterThumbnailMode(remaining);

                    // ドキュメントテクスチャも更新する
                    Context ctx = mContext;
                    // Textures are refreshed only when the context is the MainActivity, for both
                    // FvDocumentSource variants of every page, so the visible pages match the new
                    // thumbnail state.
                    if(ctx instanceof MainActivity){
                        MainActivity mainActivity = (MainActivity)ctx;
                        FvTexturePool texturePool = mainActivity.getFvSurfaceView().getTexturePool();
                        for (int i = 0; i < fvDocumentFormat.getTotalNumberOfPages(); i++) {
                            texturePool.updateTexture(new FvDocumentSource(fvDocumentFormat, i, false, MyPdfRenderer.getInstance()));
                            texturePool.updateTexture(new FvDocumentSource(fvDocumentFormat, i, true, MyPdfRenderer.getInstance()));
                        }
                    }

                    // 設定ファイル書き込み
                    fvDocumentFormat.writeDocument(new MySharedPreferences(mContext).getDeviceId(), getDocumentsPath());

                    overflowItems--;
                }
                overIndex++;
            }
        }
    }

    /**
     * お気に入り以外のドキュメント数を取得
     * @return
     */
    public int getNonFavoriteDocumentCount(Favorite favorite){
        List<FvDocumentFormat> fvDocuments = getDocumentList();
        // お気に入り一覧取得
        List<String> favoriteDocuments = favorite.listAllDescendantDocuments();
        // Subtracts counts rather than matching ids, and getDocumentList may delete invalid
        // folders first.
        int nonFavoriteDocumentCount = fvDocuments.size()-favoriteDocuments.size();

        return nonFavoriteDocumentCount;
    }

    /**
     * 容量が設定の9割を超えた場合(ニアフル)trueを返す
     * @return
     */
    public boolean getLocalDocumentNearFull(Favorite favorite, MySharedPreferences preferences){
        // ワイプアウトが有効か確認
        int autoWipeLimit = preferences.getAutoWipe();
        int nonFavoriteDocumentCount = getNonFavoriteDocumentCount(favorite);
        boolean nearFull = false;

        // Near full means at least 90% of the limit, e.g. a limit of 50 gives a threshold of 45.0,
        // so 45 non-favourites returns true. A limit of 0 or less never reports near full.
        if(autoWipeLimit > 0 && nonFavoriteDocumentCount >= autoWipeLimit * 0.90f){
            nearFull = true;
        }

        return nearFull;
    }

    /**
     * ドキュメントを複製し、タイトルに端末名を付けて保存
     * @param deviceIdHistory 使用を避けるID
     * @param selectedDocuments 選択ドキュメント一覧
     * @return 複製したドキュメント一覧
     */
    public List<FvDocumentFormat> copyDuplicatedDocuments(Set<String> deviceIdHistory, List<FvDocumentFormat> selectedDocuments){
        List<FvDocumentFormat> mergedDocuments = new LinkedList<>();

        for(FvDocumentFormat fvDocument : selectedDocuments){
            // 空いているドキュメントIDを探す
            long documentBaseId = fvDocument.getDocumentId();
            // Counts down from the original id until no folder and no history entry uses that
            // number. For example, id 1000 with folder 1000 present and 999 free gives 999.
            while(new File(getDocumentsPath() + "/" + documentBaseId).exists() || deviceIdHistory.contains("" + documentBaseId)){
                documentBaseId -= 1L;
            }
            // The whole document folder, including thumbnails and content, is copied under the new
            // id before the copy is loaded and renamed.
            copyDirectory(getDocumentsPath() + "/" + fvDocument.getDocumentId(), getDocumentsPath() + "/" + documentBaseId);
            FvDocumentFormat fvDocumentFormat = new FvDocumentFormat(getDocumentsPath() + "/" + documentBaseId);
            // The device model from Build.MODEL is appended in parentheses, then the copy's
            // properties are written with this device's id.
            fvDocumentFormat.setTitle(fvDocumentFormat.getTitle() + " ("+ Build.MODEL + ")");
            fvDocumentFormat.writeDocument(new MySharedPreferences(mContext).getDeviceId(), getDocumentsPath());
            mergedDocuments.add(fvDocumentFormat);
        }
        return mergedDocuments;
    }

    /**
     * サムネイルモードドキュメントを一時ディレクトリに保持する
     * @param mergedDocuments
     */
    public void holdThumbnailModeDocuments(List<FvDocumentFormat> mergedDocuments){
        File onMergingThumbnailModeDocumentsFile = getOnMergingThumbnailModeDocumentsFile();
        // The holding folder is created on first use, since copyDirectory creates only the
        // per-document subfolders.
        if(!onMergingThumbnailModeDocumentsFile.exists()){
            onMergingThumbnailModeDocumentsFile.mkdirs();
        }
        for(FvDocumentFormat mergedDocument : mergedDocuments){
            // Each document is copied, not moved, into a folder named by its id, so the original
            // stays in documents.
            copyDirectory(getDocumentsPath() + "/" + mergedDocument.getDocumentId(), getOnMergingThumbnailModeDocumentsPath() + "/" + mergedDocument.getDocumentId());
        }
    }

    /**
     * ドキュメントのファイルサイズを算出する
     * @param documentPath 算出するドキュメントパス
     * @return 総ファイルサイズ
     */
    public long calcDocumentFileSize(String documentPath){
        // The argument is a path relative to the documents folder, normally a document id, not a
        // full path.
        Path documentDirPath = Paths.get(getDocumentsPath() + "/" + documentPath);
        // A one-element array lets the anonymous visitor add to the total, since it cannot assign
        // a captured local variable.
        long[] totalSize = {0}; // Using an array to store the total size

        try {
            Files.walkFileTree(documentDirPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    File fileEntry = file.toFile();
                    if (fileEntry.isFile()) {
                        totalSize[0] += fileEntry.length(); // Updating the total size
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // An IOException stops the walk; the sizes summed so far are still returned.
            e.printStackTrace();
        }
        return totalSize[0]; // Returning the computed total size
    }

    /**
     * 複数ドキュメントの合計ファイルサイズを算出する
     * @param documentPaths 算出するドキュメント一覧
     * @return 総ファイルサイズ
     */
    public long calcDocumentFileSize(List<String> documentPaths){
        long totalSize = 0;
        for(String documentPath : documentPaths){
            // Each entry is measured on its own, so shared files are not deduplicated and a
            // missing document adds whatever the failed walk had counted.
            totalSize += calcDocumentFileSize(documentPath);
        }
        return totalSize;
    }
}
