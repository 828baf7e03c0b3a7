/*
 * Builds single- and multi-page PDF files in the app's export directory from PDF pages, JPEG, PNG
 * and BMP images, and optional handwriting bitmaps. Every public entry point first deletes the
 * plain files already in that directory, so the directory holds only the newest result. Image
 * sources are sized onto an A4-height page and drawn with their EXIF rotation applied. JPEG and
 * PNG files that fail the header checks are re-encoded to a temporary file before PDFBox reads
 * them. A handwriting bitmap is then drawn over the whole page with a blend mode set in an
 * extended graphics state.
 */
package com.epson.pocketdocument.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvUtils;
import com.epson.flipview.widgets.FvHandWriteCanvas.BlendMode;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.ManhattanApplication;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDPageTree;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers; the private constructor stops instances from being made.
 */
public class PdfExporter {

    /**
     * Quality passed to Bitmap.compress when a rejected JPEG source is re-encoded before
     * embedding.
     */
    private static int JPG_QUALITY = 90;
    private static int MAX_PAGE_SIZE = 4096;

    /**
     * Compared whole against the first bytes of a file by isSignatureValid to tell PNG input
     * apart.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89,0x50,0x4e,0x47,0x0d,0x0a,0x1a,0x0a};
    // offset of the chunk type within a chunk (after the 4-byte length)
    private static final int OFFSET_CHUNK_TYPE = 4;
    // offset of the bit depth within the IHDR data (after width and height)
    private static final int OFFSET_COLOR_DEPTH = 8;
    /**
     * Compared against the four type bytes of the first chunk by isIHDRValid.
     */
    private static final byte[] IHDR_CHUNK_TYPE = {0x49, 0x48, 0x44, 0x52};

    /**
     * The two bytes every file must start with for isJpeg to treat it as JPEG.
     */
    private static final byte MARKER_SOI_0 = (byte) 0xff;
    private static final byte MARKER_SOI_1 = (byte) 0xd8;
    private static final byte MARKER_JFIF_APP_MASK = (byte) 0xf0;
    private static final byte MARKER_JFIF_APP_0 = (byte) 0xff;
    private static final byte MARKER_JFIF_APP_1 = (byte) 0xe0;
    private static final byte MARKER_SOF0_0 = (byte) 0xff;
    private static final byte MARKER_SOF0_1 = (byte) 0xc0;
    private static final byte MARKER_SOF2_0 = (byte) 0xff;
    private static final byte MARKER_SOF2_1 = (byte) 0xc2;

    /**
     * Base name of the temporary re-encoded image; the extension is chosen from the source path,
     * so each export reuses the same one or two names.
     */
    private static String TMP_CONVERT_FILENAME_BODY = "tmpConvert";

    private PdfExporter() {
    }

    /**
     * Copies an existing PDF into the emptied export directory under the given name, adding ".pdf"
     * if the name lacks it in any letter case. For example, "Notes" becomes "Notes.pdf" and
     * "Notes.PDF" is kept as is. Returns the new file, or null when LocalFiles.copyFile reports
     * failure.
     */
    public static File copyPdfToExport(Context context, String srcPdfPath, String filename) {

        File exportFile = new LocalFiles(context).getExportFile();
        if (!exportFile.exists()) {
            exportFile.mkdirs();
        }
        // Only plain files are deleted; subdirectories and their contents are left in place.
        for (File file : exportFile.listFiles()) {
            if (file.isFile()) {
                file.delete();
            }
        }

        if (!filename.toLowerCase().endsWith(".pdf")) {
            filename += ".pdf";
        }

        if (LocalFiles.copyFile(srcPdfPath, exportFile.getAbsolutePath()+ File.separator + filename)) {
            return new File(exportFile.getAbsolutePath() + File.separator + filename);
        }

        return null;
    }

    /**
     * Same export without a handwriting bitmap: nothing is drawn over the page, and an encrypted
     * source PDF is still accepted because the encryption check only applies when a bitmap is
     * given.
     */
    public static File pickPageToExport(
            final Context context,
            final String pdfPath,
            final int pageIndex,
            final String contentTitle, final int _pageIndex,
            final BlendMode blendMode,
            int defaultWidth,
            int defaultHeight) {
        return pickPageToExport(context, pdfPath, pageIndex, contentTitle, _pageIndex, null, blendMode, defaultWidth, defaultHeight);
    }

    /**
     * Reads only the first two bytes; any read error is logged and reported as not JPEG.
     */
    private static boolean isJpeg(String filepath){
        try (FileInputStream fis = new FileInputStream(filepath)) {

            byte[] b = new byte[2];

            // check soi marker
            fis.read(b);
            if(b[0] != MARKER_SOI_0 || b[1] != MARKER_SOI_1){
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the frame header reports 3 or 4 color components, so a one-component
     * grayscale JPEG is rejected and later re-encoded by the exporters.
     */
    public static boolean isAcceptableJpeg(String filepath){
        try (FileInputStream fis = new FileInputStream(filepath)) {

            byte[] b = new byte[2];

            // check soi marker
            fis.read(b);
            // MARKER_JFIF_APP_0 holds the same value as MARKER_SOI_0, so this is the same
            // start-of-image check as isJpeg.
            if(b[0] != MARKER_JFIF_APP_0 || b[1] != MARKER_SOI_1){
                return false;
            }

            // Each pass reads a two-byte marker. A baseline (0xffc0) or progressive (0xffc2)
            // frame header ends the loop; end of file, a non-marker or start of scan rejects the
            // file, and any other marker has its segment skipped.
            while (true) {

                if (fis.read(b) != 2 || b[0] != MARKER_SOF0_0 || b[1] == (byte) 0xda) {
                    return false;
                }

                if (b[0] == MARKER_SOF0_0 && b[1] == MARKER_SOF0_1
                        || b[0] == MARKER_SOF2_0 && b[1] == MARKER_SOF2_1) {
                    break;
                } else {
                    skipMarkerSegment(fis);
                }
            }

            // skip length: 2 bytes, precision: 1 byte, image height: 2 bytes, image width: 2 bytes
            int l = 7;
            // After the skip the stream sits on the component count inside the frame header.
            fis.skip(l);

            // read number of color components: 1 byte
            int channelCount = fis.read();

            // If the file ends early, read returns -1, which fails this check.
            return channelCount == 3 || channelCount == 4;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Reads the two-byte segment length (which includes the length bytes themselves)
    // and skips the rest of the segment.
    private static void skipMarkerSegment(FileInputStream fis) throws IOException {
        // Big-endian length: bytes 0x00 and 0x10 give 16, so 14 more bytes are skipped. At end of
        // file both reads return -1, l becomes -1 and nothing is skipped.
        int l = fis.read() << 8 | fis.read();
        int skippedLength = l - 2;
        // Math.max keeps skip from receiving a negative count when a length below 2 is read.
        fis.skip(Math.max(skippedLength, 0));
    }

    /**
     * Checks only the signature bytes; unlike isAcceptablePNG, it does not inspect the header
     * chunk.
     */
    private static boolean isPNG(String filepath) {
        try (FileInputStream fis = new FileInputStream(filepath)) {
            byte[] b = new byte[PNG_SIGNATURE.length];
            fis.read(b);
            if (!isSignatureValid(b)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Accepts only PNG files with a bit depth of 8 and color type 2 (RGB) or 6 (RGBA).
    public static boolean isAcceptablePNG(String filepath) {
        // Walks the fixed layout: 8 signature bytes, the 4-byte length of the first chunk, its
        // 4-byte type, then 8 bytes of width and height before the bit depth and color type.
        try (FileInputStream fis = new FileInputStream(filepath)) {
            byte[] b = new byte[PNG_SIGNATURE.length];

            // check signature
            fis.read(b);
            if (!isSignatureValid(b)) {
                return false;
            }

            // check chunk type
            fis.skip(OFFSET_CHUNK_TYPE);
            // A file whose first chunk is not the expected header type is rejected rather than
            // searched further.
            byte[] chunkType = new byte[IHDR_CHUNK_TYPE.length];
            fis.read(chunkType);
            if (!isIHDRValid(chunkType)) {
                return false;
            }

            // check color depth
            fis.skip(OFFSET_COLOR_DEPTH);

            int colorDepth = fis.read();
            if (colorDepth != 8) {
                return false;
            }

            int colorType = fis.read();
            // A 16-bit, grayscale or palette PNG returns false here and is re-encoded by the
            // exporters.
            return colorType == 2 || colorType == 6;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // returns false when the file has some issues THAT CAUSE PdfExporter to fail
    private static boolean checkAcceptableImage(String filepath) {
        // The broad signature test picks the detailed check, so a file passes only the check for
        // the format its bytes show.
        if (isJpeg(filepath)){
            return isAcceptableJpeg(filepath);
        } else if (isPNG(filepath)) {
            return isAcceptablePNG(filepath);
        }

        // Files that are neither JPEG nor PNG, such as BMP, are passed to PDFBox unchanged.
        return true;
    }

    /**
     * The length test makes a short buffer fail before the element comparison.
     */
    private static boolean isSignatureValid(byte[] sigExpected) {
        return sigExpected.length == PNG_SIGNATURE.length && Arrays.equals(sigExpected, PNG_SIGNATURE);
    }

    private static boolean isIHDRValid(byte[] chunkTypeExpected) {
        return chunkTypeExpected.length == IHDR_CHUNK_TYPE.length && Arrays.equals(chunkTypeExpected, IHDR_CHUNK_TYPE);
    }

    /**
     * Writes a one-page PDF named after contentTitle and _pageIndex. pageIndex picks the page
     * inside a source PDF, while _pageIndex only numbers the file name. The page comes from
     * pdfPath when it ends in pdf, jpg, png or bmp. Otherwise it is a blank page sized to the
     * bitmap, or to defaultWidth by defaultHeight. A non-null bitmap is then drawn over it.
     * Returns the saved file, or null on any I/O failure or when an encrypted PDF is given with a
     * bitmap.
     */
    public static File pickPageToExport(
            final Context context,
            final String pdfPath,
            final int pageIndex,
        final String contentTitle, final int _pageIndex,
            final Bitmap bitmap,
            final BlendMode blendMode,
            int defaultWidth,
            int defaultHeight) {

        // Like the other entry points, this clears the export directory first, so earlier exports
        // are removed.
        File exportFile = new LocalFiles(context).getExportFile();
        if (!exportFile.exists()) {
            exportFile.mkdirs();
        }

        for (File file : exportFile.listFiles()) {
            if (file.isFile()) {
                file.delete();
            }
        }

        // Characters that are not allowed in file names are replaced with underscores before the
        // name is built.
        String filename = contentTitle.replaceAll(
                "[[<|>|:|\\*|?|\"|/|\\\\|\\|]]", "_");

        if (filename.toLowerCase().endsWith(".pdf")) {
            filename = filename.substring(0, filename.length() - 4);
        }

        // For example, title "Report.pdf" with _pageIndex 0 becomes "Report(1).pdf"; the shown
        // page number is one-based.
        filename = filename + "(" + (_pageIndex + 1) + ").pdf";

        String filepath = Paths.get(exportFile.getAbsolutePath(), filename).toString();

        // doc is the output being written; document is only opened for a PDF source and supplies
        // the page that is added to doc.
        PDDocument doc = new PDDocument();
        PDDocument document = null;

        try {

            PDPage page = null;
            // The source type is chosen by path suffix in any letter case, not by file content.
            if (pdfPath.toLowerCase().endsWith("pdf")) {
                document = PDDocument.load(new File(pdfPath));
                // An encrypted PDF is exported as is only when there is no bitmap to draw onto it.
                if (!document.isEncrypted() || bitmap == null) {
                    page = document.getPage(pageIndex);
                } else {
                    return null;
                }
            } else if (pdfPath.toLowerCase().endsWith("jpg") || pdfPath.toLowerCase().endsWith("png") || pdfPath.toLowerCase().endsWith("bmp")) {

                PDRectangle pageSize;

                // inJustDecodeBounds reads only the pixel size without decoding pixels. Width and
                // height are swapped for 90 or 270 degree EXIF rotation, so a 3000x4000 file
                // tagged 90 is treated as 4000x3000.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pdfPath, opts);
                int rotation = FvUtils.getExifRotationInfo(pdfPath);
                int width = rotation == 0 || rotation == 180 ? opts.outWidth : opts.outHeight;
                int height = rotation == 0 || rotation == 180 ? opts.outHeight : opts.outWidth;

                // The longer side is set to the A4 height (about 842 points) and the other side is
                // scaled to match. A 4000x3000 image gives about 842 by 631.5 points. A square
                // image takes the else branch and gives 842 by 842.
                if (width > height) {
                    float pageWidth = PDRectangle.A4.getHeight();
                    float pageHeight = height * pageWidth / width;
                    pageSize = new PDRectangle(pageWidth, pageHeight);
                } else {
                    float pageHeight = PDRectangle.A4.getHeight();
                    float pageWidth = width * pageHeight / height;
                    pageSize = new PDRectangle(pageWidth, pageHeight);
                }
                page = new PDPage(pageSize);

                String path = pdfPath;
                // A rejected JPEG or PNG is decoded and written back as a fresh 8-bit RGB or RGBA
                // file, so PDFBox receives a layout that passes the checks above.
                boolean converted = !checkAcceptableImage(path);
                if (converted) {
                    Bitmap bitmap1 = BitmapFactory.decodeFile(path);
                    // The temporary file keeps JPEG form only for a jpg source; png and bmp
                    // sources are written as PNG.
                    path = new LocalFiles(context).getTmpPath()
                        +"/"
                        +TMP_CONVERT_FILENAME_BODY
                        +(pdfPath.toLowerCase().endsWith("jpg") ? ".jpg" : ".png");
                    FileOutputStream out = new FileOutputStream(path);

                    if (pdfPath.toLowerCase().endsWith("jpg")) {
                        bitmap1.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, out);
                    } else {
                        bitmap1.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    out.close();
                }

                try {
                    // createFromFileByContent picks the image decoder from the file bytes, so the
                    // converted temp file and the original are both read correctly.
                    PDImageXObject img = PDImageXObject.createFromFileByContent(new File(path), doc);
                    // Content is appended without compression, and the stream must be closed
                    // before the page is saved.
                    PDPageContentStream stream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false);
                    PDRectangle pdRectangle = page.getCropBox();

                    // rotate and draw the image based on the rotation information
                    switch (rotation) {
                        // Turns the coordinate system by 270 degrees around the point at x 0 and
                        // the top edge of the crop box. The image is then drawn with page height
                        // and page width swapped, matching its stored, unrotated pixel layout.
                        case 90:
                            stream.transform(Matrix.getRotateInstance(Math.toRadians(270), 0, pdRectangle.getHeight() + pdRectangle.getLowerLeftY()));
                            stream.drawImage(img, 0, 0, pageSize.getHeight(), pageSize.getWidth());
                            break;
                        case 180:
                            // Turns the coordinate system by 180 degrees around the crop box's
                            // top-right corner. The image keeps the page's width and height.
                            stream.transform(Matrix.getRotateInstance(Math.toRadians(180), pdRectangle.getWidth() + pdRectangle.getLowerLeftX(), pdRectangle.getHeight() + pdRectangle.getLowerLeftY()));
                            stream.drawImage(img, 0, 0, pageSize.getWidth(), pageSize.getHeight());
                            break;
                        case 270:
                            stream.transform(Matrix.getRotateInstance(Math.toRadians(90), 0, pdRectangle.getHeight() + pdRectangle.getLowerLeftY()));
                            // After a 90-degree turn around the top-left point, the image is
                            // placed at negative offsets with swapped sides.
                            stream.drawImage(img, -pageSize.getHeight(), -pageSize.getWidth(), pageSize.getHeight(), pageSize.getWidth());
                            break;
                        default:
                            stream.drawImage(img, 0, 0, pageSize.getWidth(), pageSize.getHeight());
                            break;
                    }
                    stream.close();
                    // The temp file is deleted only after drawing succeeds; an exception returns
                    // before this line.
                    if (converted) {
                        LocalFiles.deleteFile(path);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

            } else if (bitmap != null) {
                // Bitmap pixels are used directly as points, so a 1000x1400 bitmap makes a 1000 by
                // 1400 point page.
                PDRectangle pageSize = new PDRectangle(bitmap.getWidth(), bitmap.getHeight());
                page = new PDPage(pageSize);
            } else {
                PDRectangle pageSize = new PDRectangle(defaultWidth, defaultHeight);
                page = new PDPage(pageSize);
            }

            // This runs for every source type, so handwriting lands on PDF pages, image pages and
            // blank pages alike.
            if (bitmap != null) {
                try {
                    PDImageXObject img = LosslessFactory.createFromImage(doc, bitmap);
                    // The fifth argument resets the graphics state around earlier content, so the
                    // rotation set while drawing the image does not carry into the overlay.
                    PDPageContentStream stream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false, true);
                    PDExtendedGraphicsState extendedGraphicsState = new PDExtendedGraphicsState();
                    // The BM key is set straight on the COS dictionary; any other mode leaves it
                    // unset, so the overlay uses the default blending.
                    if (blendMode == BlendMode.BLEND_MODE_ALPHA_BLENDING) {
                        extendedGraphicsState.getCOSObject().setItem(COSName.BM, COSName.ALPHA);
                    } else if (blendMode == BlendMode.BLEND_MODE_MULTIPLICATION) {
                        extendedGraphicsState.getCOSObject().setItem(COSName.BM, COSName.MULTIPLY);
                    }
                    // A constant fill alpha of 1.0 keeps the overlay fully opaque apart from the
                    // bitmap's own alpha.
                    extendedGraphicsState.setNonStrokingAlphaConstant(1.0f);
                    stream.setGraphicsStateParameters(extendedGraphicsState);
                    // The overlay is stretched across the media box, so its pixel size does not
                    // need to match the page size.
                    stream.drawImage(img, 0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    stream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // For a PDF source the page still belongs to document, which is closed only in the
            // finally block after this save.
            doc.addPage(page);
            doc.save(filepath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both documents are closed on every path, including early returns.
            try {
                doc.close();
                if (document != null) {
                    document.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return new File(filepath);
    }

    /**
     * Writes the whole document to one PDF in the export directory. It returns the file with true
     * on completion, or null with false on any failure. When the document folder holds a
     * content.pdf, that file is copied first. Each logical page is then matched against the copied
     * pages and either kept, drawn on with handwriting, or built and inserted at its position. The
     * output file on disk carries state between loop passes: each pass loads it, changes one page
     * and saves it.
     */
    public static Pair<File, Boolean> concatPageToExport(
            Context context,
            FvDocumentFormat doc,
            int defaultWidth,
            boolean overwriteHandwriting) {
        File exportFile = new LocalFiles(context).getExportFile();
        if (!exportFile.exists()) {
            exportFile.mkdirs();
        }

        for (File file : exportFile.listFiles()) {
            if (file.isFile()) {
                file.delete();
            }
        }

        // Caps the base file name at 30 characters, applied after the ".pdf" suffix is stripped.
        int PAPER_SIZE_MAX = 30;


        String filename = doc.getTitle().replaceAll(
                "[<|>|:|\\*|?|\"|/|\\\\|\\|]", "_");

        if (filename.toLowerCase().endsWith(".pdf")) {
            filename = filename.substring(0, filename.length() - 4);
        }
        // For example, a 40-character title keeps its first 30 characters and then gets ".pdf"
        // added.
        int fileNameMaxSize = Math.min(filename.length(), PAPER_SIZE_MAX );
        filename = filename.substring(0, fileNameMaxSize ) + ".pdf";

        String filepath = Paths.get(exportFile.getAbsolutePath(), filename).toString();
        File file = new File(filepath);

        // The PDF is looked for directly in the document folder first, then in its contents
        // subfolder.
        String docFilepath = Paths.get(doc.getDocumentDirPath(), "content.pdf").toString();
        String docAltFilepath = Paths.get(doc.getDocumentDirPath(), "contents", "content.pdf").toString();
        // Each entry is a source path with a page index inside that PDF. It is compared with
        // doc.getPdfPathAndIndex results through Pair.equals, so both path and index must match.
        List<Pair<String, Integer>> pagesCopied = new ArrayList<>();

        // copy pdf pages
        do {

            // The do-while(false) runs once; with no content.pdf the output starts empty and every
            // page is built in the loop.
            if (new File(docFilepath).exists()
             || new File(docAltFilepath).exists()) {

                String pdfSource;
                if (new File(docFilepath).exists()) {
                    pdfSource = docFilepath;
                } else {
                    pdfSource = docAltFilepath;
                }

                try {
                    // Files.copy without options fails if the target exists; the directory was
                    // just emptied, so the only clash is a matching subdirectory name.
                    Files.copy(Paths.get(pdfSource), Paths.get(filepath));
                } catch (IOException e) {
                    e.printStackTrace();
                    return new Pair<>(null, false);
                }

                PDDocument idoc = null;
                try {
                    // The source is opened only to count its pages; one entry is recorded for each
                    // page index.
                    idoc = PDDocument.load(new File(pdfSource));
                    int count = idoc.getNumberOfPages();
                    for (int i = 0; i< count; i++) {
                        pagesCopied.add(new Pair<>(pdfSource, i));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return new Pair<>(null, false);
                } finally {
                    try {
                        if (idoc != null) {
                            idoc.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return new Pair<>(null, false);
                    }
                }

            }

        } while (false);

        // Only pages listed in doc are visited; extra pages in the copied file are never removed.
        for (int i=0; i<doc.getTotalNumberOfPages(); i++) {

            // The shared cancel flag is cleared when it is seen. The loop then ends and the partly
            // written file is still returned with true.
            if (ManhattanApplication.getInstance().shouldStopPdfExportingByUserRequest) {
                Log.d("PdfExporter", "# user cancels exporting");
                ManhattanApplication.getInstance().shouldStopPdfExportingByUserRequest = false;
                break;
            }

            // A null path means the page has no source and is left out of the output.
            Pair<String, Integer> source = doc.getPdfPathAndIndex(i);

            if (source.first == null) {
                continue;
            }

            Bitmap bitmap = doc.getHandwrittenBitmap(i);
            // A copied page with nothing to draw on it is already in the output file, so it is
            // just marked used and skipped without loading the output.
            if (!pagesCopied.isEmpty() && pagesCopied.contains(source)) {
                if (!overwriteHandwriting || bitmap == null) {
                    pagesCopied.remove(source);
                    continue;
                }
            }

            PDDocument output;
            try {
                // The first built page starts a new document when no content.pdf was copied; later
                // passes reload the file saved by the pass before.
                if (!file.exists()) {
                    output = new PDDocument();
                } else {
                    output = PDDocument.load(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return new Pair<>(null, false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return new Pair<>(null, false);
            }

            PDDocument document = null;
            try {
                // Handwriting cannot be written into an encrypted output, so the whole export
                // fails in that case.
                if (output.isEncrypted() && overwriteHandwriting) {
                    return new Pair<>(null, false);
                }

                PDPage page = null;
                if (!pagesCopied.isEmpty() && pagesCopied.contains(source)) {
                    pagesCopied.remove(source);
                    // The copied page is taken at the loop index i, not at source.second.
                    // Handwriting is then drawn onto that existing page instead of adding a new
                    // one.
                    page = output.getPage(i);
                }

                if (page == null) {
                    // A pdf source page is imported from its own document, which stays open until
                    // the finally block after output is saved.
                    if (source.first.toLowerCase().endsWith("pdf")) {
                        document = PDDocument.load(new File(source.first));
                        page = document.getPage(source.second);
                    } else if (source.first.isEmpty()) {
                        // mm -> inch -> points
                        Pair<Float, Float> size = doc.getPageSizeInMm(i);
                        // Each side is converted to inches and then scaled to points, so
                        // A4 at 210 by 297 mm becomes about 595 by 842 points.
                        PDRectangle pageSize = new PDRectangle((size.first * 0.03937f) * 72 ,
                                (size.second * 0.03937f) * 72);
                        page = new PDPage(pageSize);
                    } else {
                        // Same A4-height sizing and EXIF handling as in pickPageToExport, but the
                        // image is drawn into output.
                        PDRectangle pageSize;

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(source.first, opts);
                        int rotation = FvUtils.getExifRotationInfo(source.first);
                        int width = rotation == 0 || rotation == 180 ? opts.outWidth : opts.outHeight;
                        int height = rotation == 0 || rotation == 180 ? opts.outHeight : opts.outWidth;

                        if (width > height) {
                            float pageWidth = PDRectangle.A4.getHeight();
                            float pageHeight = height * pageWidth / width;
                            pageSize = new PDRectangle(pageWidth, pageHeight);
                        } else {
                            float pageHeight = PDRectangle.A4.getHeight();
                            float pageWidth = width * pageHeight / height;
                            pageSize = new PDRectangle(pageWidth, pageHeight);
                        }
                        page = new PDPage(pageSize);

                        String path = source.first;
                        // A rejected image is re-encoded to the shared temp path; the next
                        // converted page overwrites it after this one deletes it.
                        boolean converted = !checkAcceptableImage(path);
                        if (converted) {
                            Bitmap bitmap1 = BitmapFactory.decodeFile(path);
                            path = new LocalFiles(context).getTmpPath()
                                +"/"
                                +TMP_CONVERT_FILENAME_BODY
                                +(source.first.toLowerCase().endsWith("jpg") ? ".jpg" : ".png");
                            FileOutputStream out = new FileOutputStream(path);

                            if (source.first.toLowerCase().endsWith("jpg")) {
                                bitmap1.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, out);
                            } else {
                                bitmap1.compress(Bitmap.CompressFormat.PNG, 100, out);
                            }
                            out.close();
                        }

                        try {
                            // The image is created in output, the document it will be saved in.
                            PDImageXObject img = PDImageXObject.createFromFileByContent(new File(path), output);
                            PDPageContentStream stream = new PDPageContentStream(output, page, PDPageContentStream.AppendMode.APPEND, false);
                            PDRectangle pdRectangle = page.getCropBox();

                            switch (rotation) {
                                case 90:
                                    stream.transform(Matrix.getRotateInstance(Math.toRadians(270), 0, pdRectangle.getHeight() + pdRectangle.getLowerLeftY()));
                                    stream.drawImage(img, 0, 0, pageSize.getHeight(), pageSize.getWidth());
                                    break;
                                case 180:
                                    stream.transform(Matrix.getRotateInstance(Math.toRadians(180), pdRectangle.getWidth() + pdRectangle.getLowerLeftX(), pdRectangle.getHeight() + pdRectangle.getLowerLeftY()));
                                    stream.drawImage(img, 0, 0, pageSize.getWidth(), pageSize.getHeight());
                                    break;
                                case 270:
                                    stream.transform(Matrix.getRotateInstance(Math.toRadians(90), 0, pdRectangle.getHeight() + pdRectangle.getLowerLeftY()));
                                    stream.drawImage(img, -pageSize.getHeight(), -pageSize.getWidth(), pageSize.getHeight(), pageSize.getWidth());
                                    break;
                                default:
                                    stream.drawImage(img, 0, 0, pageSize.getWidth(), pageSize.getHeight());
                                    break;
                            }
                            stream.close();
                            if (converted) {
                                LocalFiles.deleteFile(path);
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return new Pair<>(null, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return new Pair<>(null, false);
                        }
                    }

                    // Inserts the built page so that it ends up at index i in the output.
                    addPage(output, i, page);
                }

                // Without overwriteHandwriting, bitmaps are ignored and pages are exported without
                // handwriting.
                if (overwriteHandwriting && bitmap != null) {
                    try {
                        PDImageXObject img = LosslessFactory.createFromImage(output, bitmap);
                        // The blend mode comes from doc for this page, unlike the single-page
                        // export, which takes it as an argument.
                        PDPageContentStream stream = new PDPageContentStream(output, page, PDPageContentStream.AppendMode.APPEND, false, true);
                        PDExtendedGraphicsState extendedGraphicsState = new PDExtendedGraphicsState();
                        if (doc.getBlendMode(i) == BlendMode.BLEND_MODE_ALPHA_BLENDING) {
                            extendedGraphicsState.getCOSObject().setItem(COSName.BM, COSName.ALPHA);
                        } else if (doc.getBlendMode(i) == BlendMode.BLEND_MODE_MULTIPLICATION) {
                            extendedGraphicsState.getCOSObject().setItem(COSName.BM, COSName.MULTIPLY);
                        }
                        extendedGraphicsState.setNonStrokingAlphaConstant(1.0f);
                        stream.setGraphicsStateParameters(extendedGraphicsState);
                        stream.drawImage(img, 0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                        stream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return new Pair<>(null, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return new Pair<>(null, false);
                    }
                }

                // The title is written on every pass, so it is set even when only the first page
                // is changed.
                output.getDocumentInformation().setTitle(doc.getTitle());
                output.save(file);

            } catch (IOException e) {
                e.printStackTrace();
                return new Pair<>(null, false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return new Pair<>(null, false);
            } finally {
                // output is closed before document because pages imported from document may still
                // be read while output is in use.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (document != null) {
                        document.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return new Pair<>(null, false);
                }
            }

        }

        // Reached after the last page or after a user cancel.
        return new Pair<>(file, true);
    }

    /**
     * Inserts page so it gets index pageIndex when possible. With 3 pages and index 1, it goes
     * after page 0. With index 0, it goes before the first page. With index 5, or an empty
     * document, it is appended at the end.
     */
    private static void addPage(PDDocument doc, int pageIndex, PDPage page) {
        if (pageIndex >= doc.getNumberOfPages() || doc.getNumberOfPages() == 0) {
            doc.addPage(page);
        } else {
            PDPageTree tree = doc.getDocumentCatalog().getPages();
            if (pageIndex == 0) {
                tree.insertBefore(page, doc.getPage(0));
            } else {
                // Inserting after page pageIndex - 1 puts the new page at pageIndex and moves
                // later pages back by one.
                tree.insertAfter(page, doc.getPage(pageIndex - 1));
            }
        }
    }
}
