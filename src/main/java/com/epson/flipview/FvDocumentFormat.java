/*
 * Loads, edits and saves the metadata of one stored document: a properties.xml file in the
 * document's directory, plus per-page records kept in mPageElements under zero-based page indices.
 * Reading parses the XML, optionally through an AES decryption stream, keeps the DOM in mDocument
 * and dispatches on the root's dataFormatVersion attribute to one of the read_0_x methods.
 * writeDocument later updates that same DOM in place through the write_0_x method for
 * mDataFormatVersion and serializes it back. Page insert and delete methods rebuild the index map,
 * adjust mTotalNumberOfPages and create or delete image files under the document's subfolders.
 * Apart from writeHandwrittenBitmap they change only memory until writeDocument is called; the
 * static sFileIoLock keeps properties-file parsing and serialization from overlapping across all
 * instances.
 */
package com.epson.flipview;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.epson.flipview.widgets.FvHandWriteCanvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FvDocumentFormat {
    /**
     * Where the document came from. read_0_5 maps the stored source text to these values and
     * write_0_5 maps them back, with any unrecognized text becoming Unknown. Versions before 0.5
     * store no source, so documents read in those formats keep Unknown.
     */
    public enum Source {
        FromBlank,
        FromImport,
        FromPcDriver,
        Unknown
    }

    /**
     * Page-turn direction stored in versions 0.4 and 0.5. When reading, only the exact text RTL
     * gives Rtl; anything else, including a missing element, gives Ltr.
     */
    public enum Direction {
        Ltr,
        Rtl
    }

    /**
     * Single- or dual-screen choice, stored for portrait from 0.4 and separately for landscape
     * from 0.5. Any stored text other than the single and dual strings, including the notDecided
     * string, reads back as NotDecided.
     */
    public enum Screen {
        Single,
        Dual,
        NotDecided
    }

    /**
     * Which side odd pages appear on. Reading yields Right only for the exact text right, so a
     * missing or unknown element means Left.
     */
    public enum OddPageAt {
        Left,
        Right
    }

    /**
     * Thumbnail placement. Version 0.4 reads only Normal or Sunk and writes any value other than
     * Normal as the sunk text, while 0.5 also stores and restores NotDecided.
     */
    public enum ThumbnailPosition {
        Normal,
        Sunk,
        NotDecided
    }

    /**
     * Format versions this class can read and write. readProperties and writeDocument compare
     * mDataFormatVersion against these strings with equals, so any other value read from a file
     * selects no reader and no writer.
     */
    public static final String DATA_FORMAT_VERSION_0_1 = "0.1";
    public static final String DATA_FORMAT_VERSION_0_3 = "0.3"; // contain multiple contents
    public static final String DATA_FORMAT_VERSION_0_4 = "0.4"; // contain multiple contents
    public static final String DATA_FORMAT_VERSION_0_5 = "0.5"; // contain additional changes

    /**
     * Name of the XML file inside a document directory. The constructors read it from the document
     * directory itself, while the writers build parent/documentId/properties.xml from the parent
     * directory they are given.
     */
    private static final String PROPERTIES_FILE = "properties.xml";
    private static final String TAG_ID_ROOT = "document";
    private static final String ATTRIBUTE_DATA_FORMAT_VERSION = "dataFormatVersion";

    //TAG_IDs for the version 0.1
    private static final String TAG_ID_TITLE = "title";
    /**
     * Root-level elements of version 0.1 that every later version also writes. Scalar values are
     * read with getLastTextContent, so when an element repeats, the last one counts.
     */
    private static final String TAG_ID_TOTAL_NUMBER_OF_PAGES = "totalNumberOfPages";
    private static final String TAG_ID_LAST_ACCESS_TIME = "lastAccessTime";
    private static final String TAG_ID_LAST_VIEWED_PAGE = "lastViewedPage";
    private static final String TAG_ID_PRINT_COUNT = "printCount";
    private static final String TAG_ID_PAGE_PROPERTY_LIST = "pagePropertyList";
    private static final String TAG_ID_PAGE_PROPERTY = "pageProperty";
    private static final String TAG_ID_STICKY_NOTE_LIST = "stickyNoteList";
    private static final String TAG_ID_STICKY_NOTE = "stickyNote";
    private static final String TAG_ID_LIFT_UP = "liftUp";
    /**
     * Version 0.1 keeps page sizes in a list separate from page properties; each pageSize carries
     * the page number as an attribute and text such as 210.0x297.0, width first.
     */
    private static final String TAG_ID_PAGE_SIZE_LIST = "pageSizeList";
    private static final String TAG_ID_PAGE_SIZE = "pageSize";

    /**
     * In version 0.1 this attribute holds a one-based page number; from 0.3 on it holds a
     * zero-based index.
     */
    private static final String ATTRIBUTE_PAGE_INDEX = "index";
    private static final String ATTRIBUTE_COLOR = "color";

    //TAG_IDs for the version 0.3 (additional to the version 0.1)
    private static final String TAG_ID_PAGE_LIST = "pageList";
    /**
     * From 0.3 each page is one page element inside pageList, holding its own size, content,
     * handwrite, lift-up and sticky-note children.
     */
    private static final String TAG_ID_PAGE = "page";
    private static final String TAG_ID_CONTENT = "content";
    private static final String TAG_ID_HANDWRITE = "handwrite";

    /**
     * Paths in these attributes are stored relative to the document directory. The readers prefix
     * mDirPath and the writers strip it, so records read from a file hold full paths in memory.
     */
    private static final String ATTRIBUTE_PATH = "path";
    private static final String ATTRIBUTE_THUMBNAIL_PATH = "thumbnailPath";
    /**
     * Zero-based page number inside the content file, which lets several pages share one
     * multi-page file.
     */
    private static final String ATTRIBUTE_INDEX_IN_FILE = "indexInFile";

    /**
     * Read and written only by the 0.5 code. getRotation returns this stored value instead of
     * reading the content file while the document is in thumbnail mode.
     */
    private static final String ATTRIBUTE_ROTATION_FOR_THUMBNAIL_MODE = "rotationForThumbnailMode";

    // TAG_IDs for the version 0.4 (additional to the version 0.3)
    private static final String TAG_ID_VIEW_MODE_DIRECTION = "viewModeDirection";
    private static final String TAG_ID_VIEW_MODE_SCREEN = "viewModeScreen";
    private static final String TAG_ID_VIEW_MODE_ODD_PAGE_AT = "viewModeOddPageAt";
    private static final String TAG_ID_VIEW_MODE_THUMBNAIL_POSITION = "viewModeThumbnailPosition";
    /**
     * Text values written for the view-mode elements. The readers compare against the same
     * constants, so changing one would stop files already written from reading back the same way.
     */
    private static final String DIRECTION_LTR = "LTR";
    private static final String DIRECTION_RTL = "RTL";
    /**
     * Screen texts shared by the portrait and landscape screen elements; write_0_5 also uses the
     * notDecided text for an undecided thumbnail position.
     */
    private static final String SCREEN_SINGLE = "singleScreen";
    private static final String SCREEN_DUAL = "dualScreen";
    private static final String SCREEN_NOT_DECIDED = "notDecided";
    private static final String ODD_PAGE_AT_LEFT = "left";
    private static final String ODD_PAGE_AT_RIGHT = "right";
    private static final String THUMBNAIL_POSITION_NORMAL = "normalThumbnail";
    private static final String THUMBNAIL_POSITION_SUNK = "sunkThumbnail";

    // TAG_IDs for the version 0.5 (additional to the version 0.4)
    private static final String TAG_ID_MAX_EXTRA_PAGE_UUID = "maxExtraPageUuid";
    /**
     * Source element of version 0.5; the four strings map one-to-one onto the Source enum.
     */
    private static final String TAG_ID_SOURCE = "source";
    private static final String SOURCE_UNKNOWN = "unknown";
    private static final String SOURCE_FROM_BLANK = "fromBlank";
    private static final String SOURCE_FROM_IMPORT = "fromImport";
    private static final String SOURCE_FROM_PC_DRIVER = "fromPcDriver";
    /**
     * Free text identifying where the document was last modified. Only write_0_5 stores it, from
     * whatever writeDocument(modifiedOnDevice, dirPath) or setModifiedOnDevice supplied.
     */
    private static final String TAG_ID_MODIFIED_ON_DEVICE = "modifiedOnDevice";

    /**
     * Thumbnail-mode flag stored as the text true or false; only version 0.5 reads and writes it.
     */
    private static final String TAG_ID_THUMBNAIL_MODE = "thumbnailMode";
    private static final String BOOLEAN_TRUE = "true";
    private static final String BOOLEAN_FALSE = "false";

    /**
     * Landscape counterparts of the screen and thumbnail-position settings, so each orientation
     * keeps its own value; only version 0.5 stores them.
     */
    private static final String TAG_ID_VIEW_MODE_SCREEN_FOR_LANDSCAPE = "viewModeScreenForLandscape";
    private static final String TAG_ID_VIEW_MODE_THUMBNAIL_POSITION_FOR_LANDSCAPE = "viewModeThumbnailPositionForLandscape";

    /**
     * Attributes on a 0.5 content element that mark pages created by the insert methods and give
     * each one an identifier taken from mMaxExtraPageUuid.
     */
    private static final String ATTRIBUTE_EXTRA_PAGE = "extraPage";
    private static final String ATTRIBUTE_EXTRA_PAGE_UUID = "extraPageUuid";

    /**
     * Subfolders of a document directory. Version 0.1 finds files in them by page number plus one;
     * later versions use the paths stored for each page.
     */
    private static final String THUMBNAIL_DIR = "thumbnails"; //This is subfolder name of document folder
    private static final String HANDWRITES_DIR = "handwrites"; //This is subfolder name of document folder
    private static final String HANDWRITE_THUMBNAILS_DIR = "handwrite_thumbnails"; //This is subfolder name of document folder
    /**
     * Single content file holding every page of a version 0.1 document; page index i maps to page
     * i of this file.
     */
    private static final String CONTENT_FILE = "content.pdf";

    /**
     * Folder for files added by the insert methods. Asset copies get the prefix, so their names
     * fail the integer parse in findNextContentBitmapUuid and never count as numbered files.
     */
    private static final String EXTRA_CONTENTS_DIR = "extra_contents";
    private static final String EXTRA_CONTENTS_ASSETS_PREFIX = "assets_";

    /**
     * Per-page blend mode stored on the content element in 0.5; any value other than alpha reads
     * back as multiplication.
     */
    private static final String ATTRIBUTE_BLEND_MODE = "blendMode";
    private static final String BLEND_MODE_ALPHA = "alpha";
    private static final String BLEND_MODE_MULTIPLY = "multiply";

    /**
     * Length in pixels of the longer side of the generated content and handwriting thumbnails.
     */
    private static final int CONTENT_THUMBNAIL_RESOLUTION = 256;
    private static final int HANDWRITE_THUMBNAIL_RESOLUTION = 256;

    /**
     * Static lock so that parsing and serializing properties files never overlap, even between
     * different instances in the same process.
     */
    private static final Object sFileIoLock = new Object();
    /**
     * Buffer size for stream copies and for the pipe that carries decrypted PDF data.
     */
    private static final int BUF_SIZE = 4096;
    private static final byte MARKER_SOI_0 = (byte) 0xff; // Marker for Start of Image
    private static final byte MARKER_SOI_1 = (byte) 0xd8; // Marker for Start of Image
    /**
     * Leading bytes that isPNG compares with the start of a file.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Per-page record. Empty strings mean no file, contentPath pairs a file path with the
     * zero-based page inside that file, and all records are replaced when a document is read.
     */
    private class PageElement {
        Pair<String, Integer> contentPath = new Pair<>("", 0);
        String contentThumbnailPath = "";
        int rotationForThumbnailMode = 0; //In degrees.
        String handwritePath = "";
        String handwriteThumbnailPath = "";
        /**
         * Page width and height in millimetres, as getPageSizeInMm reports them; written as WxH
         * text.
         */
        Pair<Float, Float> pageSize = new Pair<>(0f, 0f);
        /**
         * Lift-up value stored per page; stripAdditionalChanges resets positive values to zero.
         */
        float liftUp = 0f;
        /**
         * Sticky notes are recorded only by their colour strings, in document order.
         */
        List<String> stickyNotes = new LinkedList<>();

        /**
         * True for pages created by the insert methods; stripAdditionalChanges removes every such
         * page.
         */
        boolean isExtraPage = false;
        /**
         * Identifier issued from mMaxExtraPageUuid; -1 means none was issued.
         */
        int extraPageUuid = -1;

        /**
         * Handwriting blend mode for this page; multiplication is also what getBlendMode returns
         * for a missing page.
         */
        FvHandWriteCanvas.BlendMode blendMode = FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION;
    }

    /**
     * New instances start at 0.5; readProperties overwrites it with the file's attribute, which
     * may be any string.
     */
    private String mDataFormatVersion = DATA_FORMAT_VERSION_0_5;
    /**
     * Document directory. Its last path component must be the numeric document id, which the
     * constructors parse and the relative-path getters search for.
     */
    private String mDirPath = "";
    /**
     * Also names the subfolder that the writers append to the parent directory they are given.
     */
    private long mDocumentId = 0;
    private String mTitle = "";
    /**
     * Page count kept apart from the map size. The path and geometry getters reject indices
     * outside 0 to this value minus one, and the insert and delete methods adjust it together with
     * the map.
     */
    private int mTotalNumberOfPages = 0;
    private Source mSource = Source.Unknown;
    private long mLastAccessTime = 0;
    private int mLastViewedPage = 0;
    private int mPrintCount = 0;
    /**
     * Highest extra-page identifier issued so far. Each insert increments it before use, so the
     * first extra page gets 0.
     */
    private int mMaxExtraPageUuid = -1;
    /**
     * Set by enterThumbnailMode after it deletes most document files; getRotation then relies on
     * the stored rotations.
     */
    private boolean mIsThumbnailMode = false;
    private Direction mDirection = Direction.Ltr;
    /**
     * Portrait screen setting written as viewModeScreen; NotDecided by default and whenever the
     * stored text is unrecognized.
     */
    private Screen mScreenWhenDualAvailable = Screen.NotDecided;
    private OddPageAt mOddPageAt = OddPageAt.Left;
    private ThumbnailPosition mThumbnailPosition = ThumbnailPosition.Normal;
    private Screen mScreenWhenDualAvailableForLandscape = Screen.NotDecided;
    /**
     * Starts as NotDecided, unlike the portrait thumbnail position, which starts as Normal.
     */
    private ThumbnailPosition mThumbnailPositionForLandscape = ThumbnailPosition.NotDecided;
    /**
     * Written only by write_0_5; writeHandwrittenBitmap overwrites it with its first argument on
     * every save.
     */
    private String mModifiedOnDevice = "";
    private HashMap<Integer, FvDocumentFormat.PageElement> mPageElements = new HashMap<>(); // Keys are zero-based page indices.

    private Document mDocument = null; //This is for tree structure of XML. Set by readProperties() or created by the first writeDocument().

    /**
     * Encryption state, set only by the three-argument constructor; the same key and IV are used
     * for every encrypted file of this document.
     */
    private boolean mIsCrypted = false;
    private SecretKey mSecretKey = null;
    private IvParameterSpec mIvParameterSpec = null;

    /**
     * Creates an empty in-memory document with default fields and no directory. setDocumentId must
     * be called before writing, because the writers use the id to build the output path.
     */
    public FvDocumentFormat() {

    }

    /**
     * Opens an existing unencrypted document. The directory name must parse as a long, otherwise
     * NumberFormatException propagates; XML parse failures are only printed and leave the default
     * field values.
     */
    public FvDocumentFormat(String dirPath) {
        mDirPath = dirPath;
        File file = new File(mDirPath);
        mDocumentId = Long.parseLong(file.getName());
        readProperties(dirPath + File.separator + PROPERTIES_FILE);
    }

    /**
     * Opens an encrypted document. The properties file is read with the given key and IV directly,
     * and the encryption state is stored afterwards, so later reads and writes of page files use
     * the same pair.
     */
    public FvDocumentFormat(String dirPath, SecretKey secretKey, IvParameterSpec ivParameterSpec) {
        mDirPath = dirPath;
        File file = new File(mDirPath);
        mDocumentId = Long.parseLong(file.getName());
        readProperties(dirPath + File.separator + PROPERTIES_FILE, secretKey, ivParameterSpec);
        mIsCrypted = true;
        mSecretKey = secretKey;
        mIvParameterSpec = ivParameterSpec;
    }

    /**
     * Accepts only 0.3, 0.4 and 0.5 and ignores any other string. The new version selects a
     * different writer on the next writeDocument; write_0_4 and write_0_5 also copy it onto the
     * root attribute.
     */
    public void setDataFormatVersion(String dataFormatVersion) {
        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            return; // changing version from 0.1 is not supported
        }

        if (dataFormatVersion.equals(DATA_FORMAT_VERSION_0_3) || dataFormatVersion.equals(DATA_FORMAT_VERSION_0_4) || dataFormatVersion.equals(DATA_FORMAT_VERSION_0_5)) {
            mDataFormatVersion = dataFormatVersion;
        }
    }

    public boolean isCrypted() {
        return mIsCrypted;
    }

    /**
     * Builds an AES/CBC/PKCS7Padding encrypting stream around outputStream. Returns null if the
     * cipher cannot be created or initialized, so callers must check for null. The final padded
     * block is written only when the returned stream is closed.
     */
    public static CipherOutputStream createCipherOutputStream(OutputStream outputStream, SecretKey secretKey, IvParameterSpec ivParameterSpec) {
        final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return new CipherOutputStream(outputStream, cipher);
    }

    /**
     * Decrypting counterpart of the method above; returns null on any cipher setup failure.
     * Closing the returned CipherInputStream also closes inputStream.
     */
    public static CipherInputStream createCipherInputStream(InputStream inputStream, SecretKey secretKey, IvParameterSpec ivParameterSpec) {
        final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return new CipherInputStream(inputStream, cipher);
    }

    /**
     * Uses the document's own key and IV. Returns null for unencrypted documents, so callers
     * either check isCrypted first or handle null.
     */
    public CipherInputStream createCipherInputStream(InputStream inputStream) {
        if (mIsCrypted) {
            return createCipherInputStream(inputStream, mSecretKey, mIvParameterSpec);
        } else {
            return null;
        }
    }

    /**
     * Opens the content file of a page for decrypted reading; the caller owns and must close the
     * returned stream. Returns null for unencrypted documents and when the file cannot be opened,
     * for example when the page has no content file and the path is empty.
     */
    public CipherInputStream createContentPdfCipherInputStream(int originalPageIndex) {
        if (mIsCrypted) {
            FileInputStream fileInputStream = null;
            String contentPdfPath = getPdfPathAndIndex(originalPageIndex).first;
            try {
                fileInputStream = new FileInputStream(contentPdfPath);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return null;
            }
            return createCipherInputStream(fileInputStream);
        } else {
            return null;
        }
    }

    public CipherOutputStream createCipherOutputStream(OutputStream outputStream) {
        if (mIsCrypted) {
            return createCipherOutputStream(outputStream, mSecretKey, mIvParameterSpec);
        } else {
            return null;
        }
    }

    /**
     * Returns the read end of a pipe while a background thread decrypts the page's content file
     * into the write end, so a consumer that needs a file descriptor can read the plain PDF
     * without a decrypted copy on disk. Returns null for unencrypted documents or when the pipe
     * cannot be created. If the file cannot be opened, the write end is closed and the reader sees
     * end of stream at once.
     */
    public ParcelFileDescriptor getDecryptedPdfFileDescriptor(int originalPageIndex) {
        if (!mIsCrypted) {
            return null;
        }
        // All setup happens in the constructor on the calling thread; start only launches the copy
        // loop, which does nothing if setup failed.
        PdfStreamDecryption pdfStreamDecryption = new PdfStreamDecryption(originalPageIndex);
        pdfStreamDecryption.start();
        return pdfStreamDecryption.getInputFileDescriptor();
    }

    /**
     * Thread that copies decrypted bytes from one content file into a pipe. Each instance serves
     * one descriptor and makes one pass over the file.
     */
    private class PdfStreamDecryption extends Thread {
        private FileInputStream mPdfFileInputStream = null;
        private CipherInputStream mPdfCipherInputStream = null;
        private ParcelFileDescriptor mReadPipeFd = null;
        private ParcelFileDescriptor mWritePipeFd = null;
        private ParcelFileDescriptor.AutoCloseOutputStream mPipeOutputStream = null;

        /**
         * Prepares the pipe and streams on the caller's thread. On any failure it returns early
         * and leaves mPipeOutputStream null, so run does nothing.
         */
        public PdfStreamDecryption(int originalPageIndex) {
            ParcelFileDescriptor[] pfds = null;
            try {
                pfds = ParcelFileDescriptor.createPipe();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // createPipe returns the read end first and the write end second.
            if (pfds.length < 2) {
                return;
            }
            mReadPipeFd = pfds[0];
            mWritePipeFd = pfds[1];
            // Resolves the same content path that getPdfPathAndIndex gives for direct reads.
            String contentPdfPath = getPdfPathAndIndex(originalPageIndex).first;
            try {
                mPdfFileInputStream = new FileInputStream(contentPdfPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                try {
                    // Closing the write end lets the reader see end of stream instead of waiting
                    // for data that will never come.
                    mWritePipeFd.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return;
            }
            // This outer-class method returns null when the document is not encrypted, but the
            // caller has already checked that.
            mPdfCipherInputStream = createCipherInputStream(mPdfFileInputStream);
            if (mPdfCipherInputStream == null) {
                try {
                    mWritePipeFd.close();
                    mPdfFileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            // Wrapping the write end means that closing the stream in run also closes the
            // descriptor, which ends the reader's stream.
            mPipeOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(mWritePipeFd);
        }

        public ParcelFileDescriptor getInputFileDescriptor() {
            return mReadPipeFd;
        }

        @Override
        public void run() {
            // Setup failed earlier; the write end is already closed or never existed.
            if (mPipeOutputStream == null) {
                return;
            }
            byte[] buffer = new byte[BUF_SIZE];
            try {
                int readLen;
                // Copies until read returns a non-positive count. Writes to the pipe block while
                // its buffer is full, so the thread runs at the reader's pace.
                while ((readLen = mPdfCipherInputStream.read(buffer)) > 0) {
                    mPipeOutputStream.write(buffer, 0, readLen);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the pipe output first signals end of data to the reader; the
                    // decryption and file streams are released afterwards.
                    mPipeOutputStream.close();
                    mPdfCipherInputStream.close();
                    mPdfFileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Interprets a parsed tree. A root not named document is ignored entirely, leaving mDocument
     * unset, so the next write builds a new tree. An unrecognized version attribute is stored as
     * is: no reader runs, and writeDocument then writes nothing because no writer matches.
     */
    private synchronized void readProperties(Document document) {
        Element rootElement = document.getDocumentElement();
        if (!rootElement.getTagName().equals(TAG_ID_ROOT)) {
            return;
        }
        mDocument = document;
        // getAttribute returns an empty string for a missing attribute, which matches no version.
        mDataFormatVersion = rootElement.getAttribute(ATTRIBUTE_DATA_FORMAT_VERSION);
        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            read_0_1(rootElement);
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_3)) {
            read_0_3(rootElement);
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_4)) {
            read_0_4(rootElement);
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_5)) {
            read_0_5(rootElement);
        }
    }

    /**
     * Parses an unencrypted properties file. Only the file parse holds sFileIoLock; interpretation
     * runs afterwards under the instance lock of the synchronized overload.
     */
    private void readProperties(String propertiesPath) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document;
            synchronized (sFileIoLock) {
                File inputFile = new File(propertiesPath);
                document = documentBuilder.parse(inputFile);
            }
            readProperties(document);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as above but reads through a decrypting stream. try-with-resources closes the cipher
     * stream and then the file stream before the tree is interpreted.
     */
    private void readProperties(String propertiesPath, SecretKey secretKey, IvParameterSpec ivParameterSpec) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document;
            synchronized (sFileIoLock) {
                try (FileInputStream fileInputStream = new FileInputStream(propertiesPath);
                     CipherInputStream cipherInputStream = createCipherInputStream(fileInputStream, secretKey, ivParameterSpec)) {
                    document = documentBuilder.parse(new InputSource(cipherInputStream));
                }
            }
            readProperties(document);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of the last element with the given tag anywhere below element, not only
     * among direct children, or an empty string when there is none. For example, with two title
     * elements holding A and B it returns B. An empty result makes the numeric parses in the
     * readers fail and fall back to their defaults.
     */
    private String getLastTextContent(Element element, String tag) {
        NodeList nodeList = element.getElementsByTagName(tag);
        if (nodeList.getLength() <= 0) {
            return "";
        }
        Node node = nodeList.item(nodeList.getLength() - 1); // if there's more than one, the last one of them is used.
        if (node == null) {
            return "";
        }
        try {
            return node.getTextContent();
        } catch (DOMException e) {
            return "";
        }
    }

    /**
     * Reads the original layout, where page sizes and page properties sit in two separate lists
     * and page numbers are one-based. Both lists feed the same records, matched by page number, so
     * a page may appear in either list or in both. Entries with unparsable numbers are skipped.
     */
    private void read_0_1(Element rootElement) {
        mTitle = getLastTextContent(rootElement, TAG_ID_TITLE);

        try {
            mTotalNumberOfPages = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_TOTAL_NUMBER_OF_PAGES));
        } catch (NumberFormatException e) {
            mTotalNumberOfPages = 0;
        }

        try {
            mLastAccessTime = Long.parseLong(getLastTextContent(rootElement, TAG_ID_LAST_ACCESS_TIME));
        } catch (NumberFormatException e) {
            mLastAccessTime = 0;
        }

        try {
            mLastViewedPage = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_LAST_VIEWED_PAGE));
        } catch (NumberFormatException e) {
            mLastViewedPage = 0;
        }

        try {
            mPrintCount = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_PRINT_COUNT));
        } catch (NumberFormatException e) {
            mPrintCount = 0;
        }

        // Records from any earlier read are discarded before the lists are applied.
        mPageElements.clear();

        NodeList pageSizeListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_SIZE_LIST);
        // Only the first pageSizeList is used; any further ones are ignored.
        Node pageSizeList = pageSizeListNodeList.item(0);
        if (pageSizeList != null && pageSizeList instanceof Element) {
            NodeList pageSizeNodeList = ((Element) pageSizeList).getElementsByTagName(TAG_ID_PAGE_SIZE);
            for (int i = 0; i < pageSizeNodeList.getLength(); i++) {
                Node pageSize = pageSizeNodeList.item(i);
                if (pageSize instanceof Element) {
                    String indexStr = ((Element) pageSize).getAttribute(ATTRIBUTE_PAGE_INDEX);
                    String pageSizeStr = pageSize.getTextContent();
                    try {
                        // MessageFormat splits the text at the first x: 210.0x297.0 gives the
                        // strings 210.0 and 297.0, which are then parsed as floats. Text without
                        // an x raises ParseException, and the entry is skipped.
                        MessageFormat messageFormat = new MessageFormat("{0}x{1}");
                        Object[] widthHeightStr = messageFormat.parse(pageSizeStr);
                        float width = Float.parseFloat((String) widthHeightStr[0]);
                        float height = Float.parseFloat((String) widthHeightStr[1]);
                        int index = Integer.parseInt(indexStr);
                        // Converts the one-based page number to the map key: index 1 becomes key
                        // 0. A record created here may also receive properties from the second
                        // list.
                        PageElement pe = mPageElements.get(index - 1);
                        if (pe == null) {
                            pe = new PageElement();
                            mPageElements.put(index - 1, pe);
                        }
                        pe.pageSize = new Pair<>(width, height);
                    } catch (ParseException | NumberFormatException e) {

                    }
                }
            }
        }

        NodeList pagePropertyListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_PROPERTY_LIST);
        Node pagePropertyList = pagePropertyListNodeList.item(0);
        if (pagePropertyList != null && pagePropertyList instanceof Element) {
            NodeList pagePropertyNodeList = ((Element) pagePropertyList).getElementsByTagName(TAG_ID_PAGE_PROPERTY);
            for (int i = 0; i < pagePropertyNodeList.getLength(); i++) {
                Node pageProperty = pagePropertyNodeList.item(i);
                if (!(pageProperty instanceof Element)) {
                    continue;
                }
                Element pagePropertyElement = (Element) pageProperty;
                String indexStr = pagePropertyElement.getAttribute(ATTRIBUTE_PAGE_INDEX);
                int index;
                try {
                    index = Integer.parseInt(indexStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
                // Reuses the record created from the size list when one exists, so size and
                // properties end up in the same record.
                PageElement pe = mPageElements.get(index - 1);
                if (pe == null) {
                    pe = new PageElement();
                    mPageElements.put(index - 1, pe);
                }

                NodeList stickyNoteListNodeList = pagePropertyElement.getElementsByTagName(TAG_ID_STICKY_NOTE_LIST);
                Node stickyNoteList = stickyNoteListNodeList.item(0);
                if (stickyNoteList != null && stickyNoteList instanceof Element) {
                    List<String> stickyNotes = pe.stickyNotes;
                    NodeList stickyNoteNodeList = ((Element) stickyNoteList).getElementsByTagName(TAG_ID_STICKY_NOTE);
                    for (int j = 0; j < stickyNoteNodeList.getLength(); j++) {
                        Node stickyNote = stickyNoteNodeList.item(j);
                        if (!(stickyNote instanceof Element)) {
                            continue;
                        }
                        Element stickyNoteElement = (Element) stickyNote;
                        String color = stickyNoteElement.getAttribute(ATTRIBUTE_COLOR);
                        // Colours are appended in document order; the record is new for this read,
                        // so notes from an earlier read do not linger.
                        stickyNotes.add(color);
                    }
                }

                NodeList liftUpNodeList = pagePropertyElement.getElementsByTagName(TAG_ID_LIFT_UP);
                Node liftUpNode = liftUpNodeList.item(0);
                // Only the first liftUp below the page property is read; an unparsable value
                // leaves the default 0.
                if (liftUpNode != null) {
                    String liftUpText = liftUpNode.getTextContent();
                    try {
                        float liftUp = Float.parseFloat(liftUpText);
                        pe.liftUp = liftUp;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads the layout with one page element per page. Records are keyed by each page's position
     * in pageList, not by its index attribute, which is parsed only as a check: a non-numeric
     * index or indexInFile stops the whole read and leaves later pages absent. A missing page size
     * or content element, or a non-element handwrite node, skips the rest of that page but keeps
     * its partly filled record.
     */
    private void read_0_3(Element rootElement) {
        mTitle = getLastTextContent(rootElement, TAG_ID_TITLE);

        try {
            mTotalNumberOfPages = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_TOTAL_NUMBER_OF_PAGES));
        } catch (NumberFormatException e) {
            mTotalNumberOfPages = 0;
        }

        try {
            mLastAccessTime = Long.parseLong(getLastTextContent(rootElement, TAG_ID_LAST_ACCESS_TIME));
        } catch (NumberFormatException e) {
            mLastAccessTime = 0;
        }

        try {
            mLastViewedPage = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_LAST_VIEWED_PAGE));
        } catch (NumberFormatException e) {
            mLastViewedPage = 0;
        }

        try {
            mPrintCount = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_PRINT_COUNT));
        } catch (NumberFormatException e) {
            mPrintCount = 0;
        }

        mPageElements.clear();

        NodeList pageListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_LIST);
        Node pageList = pageListNodeList.item(0);
        if (pageList == null || !(pageList instanceof Element)) {
            return;
        }
        NodeList pageNodeList = ((Element) pageList).getElementsByTagName(TAG_ID_PAGE);
        for (int i = 0; i < pageNodeList.getLength(); i++) {
            // The record is stored before any field is read, so every position in the list gets an
            // entry even if parsing of that page stops early.
            PageElement pe = new PageElement();
            // Basically we assume that the indices (written in value of the attribute "index" of the XML elements) are in ascending order.
            mPageElements.put(i, pe);

            Node pageNode = pageNodeList.item(i);
            if (!(pageNode instanceof Element)) {
                continue;
            }
            Element pageElement = (Element) pageNode;
            String indexStr = pageElement.getAttribute(ATTRIBUTE_PAGE_INDEX);
            int index;
            try {
                index = Integer.parseInt(indexStr); // this is zero-based index
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Returning here abandons all remaining pages, unlike the continue statements,
                // which skip only the rest of one page.
                return;
            }

            // Only the first pageSize below the page is used.
            Node pageSizeNode = pageElement.getElementsByTagName(TAG_ID_PAGE_SIZE).item(0);
            if (!(pageSizeNode instanceof Element)) {
                continue;
            }
            String pageSizeStr = pageSizeNode.getTextContent();
            try {
                MessageFormat messageFormat = new MessageFormat("{0}x{1}");
                Object[] widthHeightStr = messageFormat.parse(pageSizeStr);
                float width = Float.parseFloat((String) widthHeightStr[0]);
                float height = Float.parseFloat((String) widthHeightStr[1]);
                pe.pageSize = new Pair<>(width, height);
            } catch (ParseException | NumberFormatException e) {

            }

            Node contentNode = pageElement.getElementsByTagName(TAG_ID_CONTENT).item(0);
            if (!(contentNode instanceof Element)) {
                continue;
            }
            Element contentElement = (Element) contentNode;
            String contentPath = contentElement.getAttribute(ATTRIBUTE_PATH);
            if (!contentPath.isEmpty()) {
                // Turns the stored relative path into a full one, adding a separator only when
                // mDirPath lacks a trailing one: docs/12 and extra_contents/0.jpg give
                // docs/12/extra_contents/0.jpg. An empty path stays empty, meaning the page has no
                // content file.
                contentPath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + contentPath;
            }
            String indexStrInContent = contentElement.getAttribute(ATTRIBUTE_INDEX_IN_FILE);
            String thumbnailPath = contentElement.getAttribute(ATTRIBUTE_THUMBNAIL_PATH);
            if (!thumbnailPath.isEmpty()) {
                thumbnailPath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + thumbnailPath;
            }
            int indexInFile;
            try {
                indexInFile = Integer.parseInt(indexStrInContent); // this is zero-based index
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
            pe.contentPath = new Pair<>(contentPath, indexInFile);
            pe.contentThumbnailPath = thumbnailPath;

            // A page without a handwrite element keeps empty handwriting paths.
            Node handwriteNode = pageElement.getElementsByTagName(TAG_ID_HANDWRITE).item(0);
            if (handwriteNode != null) {
                if (!(handwriteNode instanceof Element)) {
                    continue;
                }
                Element handwriteElement = (Element) handwriteNode;
                String handwritePath = handwriteElement.getAttribute(ATTRIBUTE_PATH);
                String handwriteThumbnailPath = handwriteElement.getAttribute(ATTRIBUTE_THUMBNAIL_PATH);
                if (!handwritePath.isEmpty()) {
                    handwritePath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + handwritePath;
                    pe.handwritePath = handwritePath;
                }
                if (!handwriteThumbnailPath.isEmpty()) {
                    handwriteThumbnailPath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + handwriteThumbnailPath;
                    pe.handwriteThumbnailPath = handwriteThumbnailPath;
                }
            }

            Node liftUpNode = pageElement.getElementsByTagName(TAG_ID_LIFT_UP).item(0);
            if (liftUpNode != null) {
                String liftUpText = liftUpNode.getTextContent();
                try {
                    float liftUp = Float.parseFloat(liftUpText);
                    pe.liftUp = liftUp;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // An unparsable lift-up also skips this page's sticky notes.
                    continue;
                }
            }

            NodeList stickyNoteListNodeList = pageElement.getElementsByTagName(TAG_ID_STICKY_NOTE_LIST);
            Node stickyNoteList = stickyNoteListNodeList.item(0);
            if (stickyNoteList != null && stickyNoteList instanceof Element) {
                List<String> stickyNotes = pe.stickyNotes;
                NodeList stickyNoteNodeList = ((Element) stickyNoteList).getElementsByTagName(TAG_ID_STICKY_NOTE);
                for (int j = 0; j < stickyNoteNodeList.getLength(); j++) {
                    Node stickyNote = stickyNoteNodeList.item(j);
                    if (!(stickyNote instanceof Element)) {
                        continue;
                    }
                    Element stickyNoteElement = (Element) stickyNote;
                    String color = stickyNoteElement.getAttribute(ATTRIBUTE_COLOR);
                    stickyNotes.add(color);
                }
            }
        }
    }

    /**
     * Same page handling as read_0_3, plus the four view-mode settings stored at root level.
     * Thumbnail position can only come out as Normal or Sunk here, never NotDecided, and the
     * source and landscape fields keep their current values.
     */
    private void read_0_4(Element rootElement) {
        mTitle = getLastTextContent(rootElement, TAG_ID_TITLE);

        try {
            mTotalNumberOfPages = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_TOTAL_NUMBER_OF_PAGES));
        } catch (NumberFormatException e) {
            mTotalNumberOfPages = 0;
        }

        try {
            mLastAccessTime = Long.parseLong(getLastTextContent(rootElement, TAG_ID_LAST_ACCESS_TIME));
        } catch (NumberFormatException e) {
            mLastAccessTime = 0;
        }

        try {
            mLastViewedPage = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_LAST_VIEWED_PAGE));
        } catch (NumberFormatException e) {
            mLastViewedPage = 0;
        }

        try {
            mPrintCount = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_PRINT_COUNT));
        } catch (NumberFormatException e) {
            mPrintCount = 0;
        }

        String directionText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_DIRECTION);
        // Missing or unrecognized direction text means left to right.
        mDirection = directionText.equals(DIRECTION_RTL) ? Direction.Rtl : Direction.Ltr;

        String screenText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN);
        if (screenText.equals(SCREEN_SINGLE)) {
            mScreenWhenDualAvailable = Screen.Single;
        } else if (screenText.equals(SCREEN_DUAL)) {
            mScreenWhenDualAvailable = Screen.Dual;
        } else {
            mScreenWhenDualAvailable = Screen.NotDecided;
        }

        String oddPageAtText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_ODD_PAGE_AT);
        mOddPageAt = oddPageAtText.equals(ODD_PAGE_AT_RIGHT) ? OddPageAt.Right : OddPageAt.Left;

        String thumbnailPositionText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION);
        // Only the sunk text selects Sunk; anything else, including a missing element, gives
        // Normal.
        mThumbnailPosition = thumbnailPositionText.equals(THUMBNAIL_POSITION_SUNK) ? ThumbnailPosition.Sunk : ThumbnailPosition.Normal;

        mPageElements.clear();

        NodeList pageListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_LIST);
        Node pageList = pageListNodeList.item(0);
        if (pageList == null || !(pageList instanceof Element)) {
            return;
        }
        NodeList pageNodeList = ((Element) pageList).getElementsByTagName(TAG_ID_PAGE);
        for (int i = 0; i < pageNodeList.getLength(); i++) {
            PageElement pe = new PageElement();
            // Basically we assume that the indices (written in value of the attribute "index" of the XML elements) are in ascending order.
            mPageElements.put(i, pe);

            Node pageNode = pageNodeList.item(i);
            if (!(pageNode instanceof Element)) {
                continue;
            }
            Element pageElement = (Element) pageNode;
            String indexStr = pageElement.getAttribute(ATTRIBUTE_PAGE_INDEX);
            int index;
            try {
                index = Integer.parseInt(indexStr); // this is zero-based index
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }

            Node pageSizeNode = pageElement.getElementsByTagName(TAG_ID_PAGE_SIZE).item(0);
            if (!(pageSizeNode instanceof Element)) {
                continue;
            }
            String pageSizeStr = pageSizeNode.getTextContent();
            try {
                MessageFormat messageFormat = new MessageFormat("{0}x{1}");
                Object[] widthHeightStr = messageFormat.parse(pageSizeStr);
                float width = Float.parseFloat((String) widthHeightStr[0]);
                float height = Float.parseFloat((String) widthHeightStr[1]);
                pe.pageSize = new Pair<>(width, height);
            } catch (ParseException | NumberFormatException e) {

            }

            Node contentNode = pageElement.getElementsByTagName(TAG_ID_CONTENT).item(0);
            if (!(contentNode instanceof Element)) {
                continue;
            }
            Element contentElement = (Element) contentNode;
            String contentPath = contentElement.getAttribute(ATTRIBUTE_PATH);
            if (!contentPath.isEmpty()) {
                contentPath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + contentPath;
            }
            String indexStrInContent = contentElement.getAttribute(ATTRIBUTE_INDEX_IN_FILE);
            String thumbnailPath = contentElement.getAttribute(ATTRIBUTE_THUMBNAIL_PATH);
            if (!thumbnailPath.isEmpty()) {
                thumbnailPath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + thumbnailPath;
            }
            int indexInFile;
            try {
                indexInFile = Integer.parseInt(indexStrInContent); // this is zero-based index
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
            pe.contentPath = new Pair<>(contentPath, indexInFile);
            pe.contentThumbnailPath = thumbnailPath;

            Node handwriteNode = pageElement.getElementsByTagName(TAG_ID_HANDWRITE).item(0);
            if (handwriteNode != null) {
                if (!(handwriteNode instanceof Element)) {
                    continue;
                }
                Element handwriteElement = (Element) handwriteNode;
                String handwritePath = handwriteElement.getAttribute(ATTRIBUTE_PATH);
                String handwriteThumbnailPath = handwriteElement.getAttribute(ATTRIBUTE_THUMBNAIL_PATH);
                if (!handwritePath.isEmpty()) {
                    handwritePath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + handwritePath;
                    pe.handwritePath = handwritePath;
                }
                if (!handwriteThumbnailPath.isEmpty()) {
                    handwriteThumbnailPath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + handwriteThumbnailPath;
                    pe.handwriteThumbnailPath = handwriteThumbnailPath;
                }
            }

            Node liftUpNode = pageElement.getElementsByTagName(TAG_ID_LIFT_UP).item(0);
            if (liftUpNode != null) {
                String liftUpText = liftUpNode.getTextContent();
                try {
                    float liftUp = Float.parseFloat(liftUpText);
                    pe.liftUp = liftUp;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
            }

            NodeList stickyNoteListNodeList = pageElement.getElementsByTagName(TAG_ID_STICKY_NOTE_LIST);
            Node stickyNoteList = stickyNoteListNodeList.item(0);
            if (stickyNoteList != null && stickyNoteList instanceof Element) {
                List<String> stickyNotes = pe.stickyNotes;
                NodeList stickyNoteNodeList = ((Element) stickyNoteList).getElementsByTagName(TAG_ID_STICKY_NOTE);
                for (int j = 0; j < stickyNoteNodeList.getLength(); j++) {
                    Node stickyNote = stickyNoteNodeList.item(j);
                    if (!(stickyNote instanceof Element)) {
                        continue;
                    }
                    Element stickyNoteElement = (Element) stickyNote;
                    String color = stickyNoteElement.getAttribute(ATTRIBUTE_COLOR);
                    stickyNotes.add(color);
                }
            }
        }
    }

    /**
     * Reads the current layout. Unlike the older readers, it keys pages by their zero-based index
     * attribute, so gaps or an unordered list come back as written. Missing indexInFile, rotation
     * and extraPageUuid values fall back to 0, 0 and -1, since pages without a content file store
     * no path or page number. A non-numeric page index still stops the whole read.
     */
    private void read_0_5(Element rootElement) {
        mTitle = getLastTextContent(rootElement, TAG_ID_TITLE);

        try {
            mTotalNumberOfPages = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_TOTAL_NUMBER_OF_PAGES));
        } catch (NumberFormatException e) {
            mTotalNumberOfPages = 0;
        }

        String sourceString = getLastTextContent(rootElement, TAG_ID_SOURCE);
        if (sourceString.equals(SOURCE_FROM_BLANK)) {
            mSource = Source.FromBlank;
        } else if (sourceString.equals(SOURCE_FROM_IMPORT)) {
            mSource = Source.FromImport;
        } else if (sourceString.equals(SOURCE_FROM_PC_DRIVER)) {
            mSource = Source.FromPcDriver;
        } else {
            mSource = Source.Unknown;
        }

        String thumbnailModeString = getLastTextContent(rootElement, TAG_ID_THUMBNAIL_MODE);
        // Only ever sets the flag; any other text leaves the current value, which is false for an
        // instance built by a constructor.
        if (thumbnailModeString.equals(BOOLEAN_TRUE)) {
            mIsThumbnailMode = true;
        }

        try {
            mLastAccessTime = Long.parseLong(getLastTextContent(rootElement, TAG_ID_LAST_ACCESS_TIME));
        } catch (NumberFormatException e) {
            mLastAccessTime = 0;
        }

        try {
            mLastViewedPage = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_LAST_VIEWED_PAGE));
        } catch (NumberFormatException e) {
            mLastViewedPage = 0;
        }

        // A missing or empty value gives -1, so the first extra page inserted afterwards gets
        // identifier 0.
        try {
            mMaxExtraPageUuid = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_MAX_EXTRA_PAGE_UUID));
        } catch (NumberFormatException e) {
            mMaxExtraPageUuid = -1;
        }

        try {
            mPrintCount = Integer.parseInt(getLastTextContent(rootElement, TAG_ID_PRINT_COUNT));
        } catch (NumberFormatException e) {
            mPrintCount = 0;
        }

        String directionText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_DIRECTION);
        mDirection = directionText.equals(DIRECTION_RTL) ? Direction.Rtl : Direction.Ltr;

        String screenForDualText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN);
        if (screenForDualText.equals(SCREEN_SINGLE)) {
            mScreenWhenDualAvailable = Screen.Single;
        } else if (screenForDualText.equals(SCREEN_DUAL)) {
            mScreenWhenDualAvailable = Screen.Dual;
        } else {
            mScreenWhenDualAvailable = Screen.NotDecided;
        }

        String oddPageAtText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_ODD_PAGE_AT);
        mOddPageAt = oddPageAtText.equals(ODD_PAGE_AT_RIGHT) ? OddPageAt.Right : OddPageAt.Left;

        String thumbnailPositionForDualText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION);
        if (thumbnailPositionForDualText.equals(THUMBNAIL_POSITION_NORMAL)) {
            mThumbnailPosition = ThumbnailPosition.Normal;
        } else if (thumbnailPositionForDualText.equals(THUMBNAIL_POSITION_SUNK)) {
            mThumbnailPosition = ThumbnailPosition.Sunk;
        } else {
            mThumbnailPosition = ThumbnailPosition.NotDecided;
        }

        String screenForLandscapeText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN_FOR_LANDSCAPE);
        if (screenForLandscapeText.equals(SCREEN_SINGLE)) {
            mScreenWhenDualAvailableForLandscape = Screen.Single;
        } else if (screenForLandscapeText.equals(SCREEN_DUAL)) {
            mScreenWhenDualAvailableForLandscape = Screen.Dual;
        } else {
            mScreenWhenDualAvailableForLandscape = Screen.NotDecided;
        }

        String thumbnailPositionForLandscapeText = getLastTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION_FOR_LANDSCAPE);
        if (thumbnailPositionForLandscapeText.equals(THUMBNAIL_POSITION_NORMAL)) {
            mThumbnailPositionForLandscape = ThumbnailPosition.Normal;
        } else if (thumbnailPositionForLandscapeText.equals(THUMBNAIL_POSITION_SUNK)) {
            mThumbnailPositionForLandscape = ThumbnailPosition.Sunk;
        } else {
            mThumbnailPositionForLandscape = ThumbnailPosition.NotDecided;
        }

        mModifiedOnDevice = getLastTextContent(rootElement,TAG_ID_MODIFIED_ON_DEVICE);

        mPageElements.clear();

        NodeList pageListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_LIST);
        Node pageList = pageListNodeList.item(0);
        if (pageList == null || !(pageList instanceof Element)) {
            return;
        }
        NodeList pageNodeList = ((Element) pageList).getElementsByTagName(TAG_ID_PAGE);
        for (int i = 0; i < pageNodeList.getLength(); i++) {
            // Non-element nodes are skipped before a record is made, so they leave no entry.
            Node pageNode = pageNodeList.item(i);
            if (!(pageNode instanceof Element)) {
                continue;
            }
            PageElement pe = new PageElement();
            Element pageElement = (Element) pageNode;
            String indexStr = pageElement.getAttribute(ATTRIBUTE_PAGE_INDEX);
            int index;
            try {
                index = Integer.parseInt(indexStr); // this is zero-based index
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
            // A repeated index replaces the earlier record with the later one.
            mPageElements.put(index, pe);

            Node pageSizeNode = pageElement.getElementsByTagName(TAG_ID_PAGE_SIZE).item(0);
            if (!(pageSizeNode instanceof Element)) {
                continue;
            }
            String pageSizeStr = pageSizeNode.getTextContent();
            try {
                MessageFormat messageFormat = new MessageFormat("{0}x{1}");
                Object[] widthHeightStr = messageFormat.parse(pageSizeStr);
                float width = Float.parseFloat((String) widthHeightStr[0]);
                float height = Float.parseFloat((String) widthHeightStr[1]);
                pe.pageSize = new Pair<>(width, height);
            } catch (ParseException | NumberFormatException e) {

            }

            Node contentNode = pageElement.getElementsByTagName(TAG_ID_CONTENT).item(0);
            if (!(contentNode instanceof Element)) {
                continue;
            }
            Element contentElement = (Element) contentNode;
            String contentPath = contentElement.getAttribute(ATTRIBUTE_PATH);
            if (!contentPath.isEmpty()) {
                contentPath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + contentPath;
            }
            String indexStrInContent = contentElement.getAttribute(ATTRIBUTE_INDEX_IN_FILE);
            String thumbnailPath = contentElement.getAttribute(ATTRIBUTE_THUMBNAIL_PATH);
            if (!thumbnailPath.isEmpty()) {
                thumbnailPath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + thumbnailPath;
            }
            // Defaults to the first page of the file when the attribute is absent, as it is for
            // pages written without a content path.
            int indexInFile = 0;
            try {
                indexInFile = Integer.parseInt(indexStrInContent); // this is zero-based index
            } catch (NumberFormatException e) {

            }
            pe.contentPath = new Pair<>(contentPath, indexInFile);
            pe.contentThumbnailPath = thumbnailPath;

            String rotationForThumbnailModeStr = contentElement.getAttribute(ATTRIBUTE_ROTATION_FOR_THUMBNAIL_MODE);
            int rotationForThumbnailMode = 0;
            try {
                rotationForThumbnailMode = Integer.parseInt(rotationForThumbnailModeStr);
            } catch (NumberFormatException e) {

            }
            pe.rotationForThumbnailMode = rotationForThumbnailMode;

            // Any value other than the exact text true means an ordinary page.
            pe.isExtraPage = contentElement.getAttribute(ATTRIBUTE_EXTRA_PAGE).equals(BOOLEAN_TRUE);

            // Left at -1 when the attribute is absent or not a number.
            try {
                pe.extraPageUuid = Integer.parseInt(((Element) contentNode).getAttribute(ATTRIBUTE_EXTRA_PAGE_UUID));
            } catch (NumberFormatException e) {

            }

            String blendModeStr = contentElement.getAttribute(ATTRIBUTE_BLEND_MODE);
            // Only the alpha text selects alpha blending; a missing attribute means
            // multiplication.
            pe.blendMode = blendModeStr.equals(BLEND_MODE_ALPHA) ? FvHandWriteCanvas.BlendMode.BLEND_MODE_ALPHA_BLENDING : FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION;

            Node handwriteNode = pageElement.getElementsByTagName(TAG_ID_HANDWRITE).item(0);
            if (handwriteNode != null) {
                if (!(handwriteNode instanceof Element)) {
                    continue;
                }
                Element handwriteElement = (Element) handwriteNode;
                String handwritePath = handwriteElement.getAttribute(ATTRIBUTE_PATH);
                String handwriteThumbnailPath = handwriteElement.getAttribute(ATTRIBUTE_THUMBNAIL_PATH);
                if (!handwritePath.isEmpty()) {
                    handwritePath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + handwritePath;
                    pe.handwritePath = handwritePath;
                }
                if (!handwriteThumbnailPath.isEmpty()) {
                    handwriteThumbnailPath = (mDirPath.endsWith(File.separator) ? mDirPath : (mDirPath + File.separator)) + handwriteThumbnailPath;
                    pe.handwriteThumbnailPath = handwriteThumbnailPath;
                }
            }

            Node liftUpNode = pageElement.getElementsByTagName(TAG_ID_LIFT_UP).item(0);
            if (liftUpNode != null) {
                String liftUpText = liftUpNode.getTextContent();
                try {
                    float liftUp = Float.parseFloat(liftUpText);
                    pe.liftUp = liftUp;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
            }

            NodeList stickyNoteListNodeList = pageElement.getElementsByTagName(TAG_ID_STICKY_NOTE_LIST);
            Node stickyNoteList = stickyNoteListNodeList.item(0);
            if (stickyNoteList != null && stickyNoteList instanceof Element) {
                List<String> stickyNotes = pe.stickyNotes;
                NodeList stickyNoteNodeList = ((Element) stickyNoteList).getElementsByTagName(TAG_ID_STICKY_NOTE);
                for (int j = 0; j < stickyNoteNodeList.getLength(); j++) {
                    Node stickyNote = stickyNoteNodeList.item(j);
                    if (!(stickyNote instanceof Element)) {
                        continue;
                    }
                    Element stickyNoteElement = (Element) stickyNote;
                    String color = stickyNoteElement.getAttribute(ATTRIBUTE_COLOR);
                    stickyNotes.add(color);
                }
            }
        }
    }

    /**
     * Saves the properties. dirPath is the directory that contains the document directory, so the
     * file written is dirPath/documentId/properties.xml. The first call on a document that was
     * never read creates a tree holding only the root and its version attribute; later calls
     * update mDocument in place, so elements this writer does not touch are kept from the file
     * that was read.
     */
    public synchronized void writeDocument(String dirPath) {
        if (mDocument == null) {
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                mDocument = docBuilder.newDocument();
                Element rootElement = mDocument.createElement(TAG_ID_ROOT);
                // Stamps the version on a new root; the 0.4 and 0.5 writers refresh it on every
                // write.
                rootElement.setAttribute(ATTRIBUTE_DATA_FORMAT_VERSION, mDataFormatVersion);
                mDocument.appendChild(rootElement);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
        // An unrecognized version matches no branch, and nothing is written.
        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            write_0_1(dirPath);
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_3)) {
            write_0_3(dirPath);
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_4)) {
            write_0_4(dirPath);
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_5)) {
            write_0_5(dirPath);
        }
    }

    /**
     * Stores the device text before writing; only write_0_5 puts it in the file.
     */
    public synchronized void writeDocument(String modifiedOnDevice, String dirPath) {
        mModifiedOnDevice = modifiedOnDevice;
        writeDocument(dirPath);
    }

    /**
     * Loads a page's handwriting layer as a mutable bitmap, or null when there is none. In 0.1 the
     * file name is the argument plus one, so argument 0 reads handwrites/1.png, and encrypted
     * files are decoded through a cipher stream. From 0.3 the argument is used directly as the
     * zero-based map key and the stored path is decoded as a plain file.
     */
    public Bitmap getHandwrittenBitmap(int oneBasedIndex) {
        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            String handwritePath = mDirPath + File.separator + HANDWRITES_DIR + File.separator + (oneBasedIndex + 1) + ".png";
            File file = new File(handwritePath);
            if (!file.exists()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true; // decode as a mutable bitmap
            if (isCrypted()) {
                InputStream inputStream;
                try {
                    inputStream = new FileInputStream(handwritePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
                // Returns null instead of decoding ciphertext when no cipher stream could be made.
                CipherInputStream cipherInputStream = createCipherInputStream(inputStream);
                if (cipherInputStream == null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(cipherInputStream, null, options);
                try {
                    cipherInputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bitmap;
            } else {
                return BitmapFactory.decodeFile(handwritePath, options);
            }
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_3) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_4) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_5)) {
            PageElement pe = mPageElements.get(oneBasedIndex);
            if (pe == null) {
                return null;
            }
            String handwritePath = pe.handwritePath;
            // Paths default to empty strings rather than null; an empty path fails the exists
            // check below and also gives null.
            if (handwritePath == null) {
                return null;
            }
            File file = new File(handwritePath);
            if (!file.exists()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true; // decode as a mutable bitmap
            return BitmapFactory.decodeFile(handwritePath, options);
        } else {
            return null;
        }
    }

    /**
     * Loads the handwriting thumbnail with the same indexing as getHandwrittenBitmap. The 0.1
     * result is immutable because no options are passed, while the branch for later versions asks
     * for a mutable bitmap.
     */
    public Bitmap getHandwrittenBitmapThumbnail(int oneBasedIndex) {
        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            String handwriteThumbnailPath = mDirPath + File.separator + HANDWRITE_THUMBNAILS_DIR + File.separator + (oneBasedIndex + 1) + ".png";
            File file = new File(handwriteThumbnailPath);
            if (!file.exists()) {
                return null;
            } else {
                if (isCrypted()) {
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(handwriteThumbnailPath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    }
                    CipherInputStream cipherInputStream = createCipherInputStream(inputStream);
                    if (cipherInputStream == null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(cipherInputStream); // note that we don't use BitmapFactory.Options to change bitmap size here
                    try {
                        cipherInputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                } else {
                    return BitmapFactory.decodeFile(handwriteThumbnailPath); // note that we don't use BitmapFactory.Options to change bitmap size here
                }
            }
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_3) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_4) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_5)) {
            PageElement pe = mPageElements.get(oneBasedIndex);
            if (pe == null) {
                return null;
            }
            String handwriteThumbnailPath = pe.handwriteThumbnailPath;
            if (handwriteThumbnailPath == null) {
                return null;
            }
            File file = new File(handwriteThumbnailPath);
            if (!file.exists()) {
                return null;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true; // this option enables users to modify the fetched bitmap
                return BitmapFactory.decodeFile(handwriteThumbnailPath, options);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns one more than the largest integer file-name stem among the pages' handwriting files,
     * as a string. Stems that are not integers are ignored, and so are empty paths, whose missing
     * dot makes substring throw. For example, files 0.png and 3.png give 4, and no numbered files
     * give 0. Thumbnails are not scanned; the writers give a new thumbnail the same stem as its
     * layer.
     */
    private String findNextHandwriteUuid() {
        int max = -1;

        for (PageElement pe : mPageElements.values()) {
            try {
                File file = new File(pe.handwritePath);
                String name = file.getName();
                String uuidString = name.substring(0, name.lastIndexOf('.'));
                int uuid = Integer.parseInt(uuidString);
                max = Math.max(max, uuid);
            } catch (Exception e) {

            }
        }

        max++;
        return "" + max;
    }

    /**
     * Saves a page's handwriting layer and its thumbnail, then rewrites the properties. The
     * argument is both the map key and, for versions 0.1 to 0.4, the base of new file names. An
     * existing stored path is overwritten in place; otherwise a new path is made and recorded,
     * named by findNextHandwriteUuid in 0.5. Nothing happens when the page has no record.
     */
    public synchronized void writeHandwrittenBitmap(String dirPath, int oneBasedIndex, Bitmap bitmap) {
        int index = oneBasedIndex;
        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            // Version 0.1 names handwriting files one-based, so key 0 is written to 1.png.
            index++;
        }
        // The same value names both the layer and its thumbnail, so the two stay paired by stem.
        String newUuid = findNextHandwriteUuid();
        PageElement pageElement = mPageElements.get(oneBasedIndex);
        if (pageElement == null) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        String path = pageElement.handwritePath;
        if (path == null || path.isEmpty()) {
            String handwritesDir = mDirPath + File.separator + HANDWRITES_DIR;
            File dir = new File(handwritesDir);
            if (!dir.exists()) {
                // Creates the handwrites folder on first use.
                dir.mkdirs();
            }
            if (mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_1) ||
                    mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_3) ||
                    mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_4)) {
                path = handwritesDir + File.separator + index + ".png";
            } else {
                path = handwritesDir + File.separator + newUuid + ".png";
            }
            pageElement.handwritePath = path;
        }
        if (isCrypted()) {
            CipherOutputStream cipherOutputStream = null;
            try {
                // Opened without append, so a shorter new image fully replaces the old ciphertext.
                fileOutputStream = new FileOutputStream(new File(path), false);
                cipherOutputStream = createCipherOutputStream(fileOutputStream, mSecretKey, mIvParameterSpec);
                if (cipherOutputStream != null) {
                    // PNG is lossless, so the quality argument has no effect here; 100 is simply a
                    // valid value.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, cipherOutputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The cipher stream is closed first so that its final block reaches the file.
                    if (cipherOutputStream != null) {
                        cipherOutputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A write failure here returns before the thumbnail and properties are touched,
            // whereas a failure in the encrypted branch carries on to the thumbnail.
            try {
                File file = new File(path);
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        //Write thumbnail
        int thumbnailWidth = HANDWRITE_THUMBNAIL_RESOLUTION;
        int thumbnailHeight = HANDWRITE_THUMBNAIL_RESOLUTION;
        // Scales so that the longer side is 256 pixels and rounds the shorter side: 1000x500 gives
        // 256x128, and 600x900 gives 171x256, because 256*600/900 is about 170.7 and adding 0.5
        // before truncating gives 171.
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            thumbnailHeight = (int) ((float) (HANDWRITE_THUMBNAIL_RESOLUTION * bitmap.getHeight()) / (float) bitmap.getWidth() + 0.5f);
        } else {
            thumbnailWidth = (int) ((float) (HANDWRITE_THUMBNAIL_RESOLUTION * bitmap.getWidth()) / (float)bitmap.getHeight() + 0.5f);
        }

        // Filtering is requested for a smoother downscale.
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, thumbnailHeight, true);

        // The thumbnail follows the same reuse-or-create rule as the main file.
        path = pageElement.handwriteThumbnailPath;
        if (path == null || path.isEmpty()) {
            String handwriteThumbnailsDir = mDirPath + File.separator + HANDWRITE_THUMBNAILS_DIR;
            File dir = new File(handwriteThumbnailsDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_1) ||
                    mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_3) ||
                    mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_4)) {
                path = handwriteThumbnailsDir + File.separator + index + ".png";
            } else {
                path = handwriteThumbnailsDir + File.separator + newUuid + ".png";
            }
            pageElement.handwriteThumbnailPath = path;
        }

        if (isCrypted()) {
            CipherOutputStream cipherOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(new File(path), false);
                cipherOutputStream = createCipherOutputStream(fileOutputStream, mSecretKey, mIvParameterSpec);
                if (cipherOutputStream != null) {
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, cipherOutputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The cipher stream is closed first so that its final block reaches the file.
                    if (cipherOutputStream != null) {
                        cipherOutputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                File file = new File(path);
                fileOutputStream = new FileOutputStream(file);
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // The first argument is passed on as the modifiedOnDevice text, and the parent of mDirPath
        // is the directory writeDocument expects, so this document's own properties.xml is
        // rewritten.
        writeDocument(dirPath, (new File(mDirPath)).getParentFile().getAbsolutePath());
    }

    /**
     * Passes an empty string, which becomes the modifiedOnDevice value written by writeDocument.
     */
    public synchronized void writeHandwrittenBitmap(int oneBasedIndex, Bitmap bitmap) {
        writeHandwrittenBitmap("", oneBasedIndex, bitmap);
    }

    /**
     * Variant that writes each image to tempHandwritePath first and then moves it over the final
     * file with an atomic replace, so the final path holds either the old image or the complete
     * new one. Returns false when the page has no record, when a plain write fails or when either
     * move fails; the temp file has to be on the same file system as the document for the atomic
     * move to work.
     */
    public synchronized boolean writeHandwrittenBitmap(String dirPath, int oneBasedIndex, Bitmap bitmap, String tempHandwritePath) {
        int index = oneBasedIndex;
        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            index++;
        }
        String newUuid = findNextHandwriteUuid();
        PageElement pageElement = mPageElements.get(oneBasedIndex);
        if (pageElement == null) {
            return false;
        }
        FileOutputStream fileOutputStream = null;
        String path = pageElement.handwritePath;
        if (path == null || path.isEmpty()) {
            String handwritesDir = mDirPath + File.separator + HANDWRITES_DIR;
            File dir = new File(handwritesDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_1) ||
                    mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_3) ||
                    mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_4)) {
                path = handwritesDir + File.separator + index + ".png";
            } else {
                path = handwritesDir + File.separator + newUuid + ".png";
            }
            pageElement.handwritePath = path;
        }
        if (isCrypted()) {
            CipherOutputStream cipherOutputStream = null;
            try {
                // Encrypted data goes to the temp file, not to the final path.
                fileOutputStream = new FileOutputStream(new File(tempHandwritePath), false);
                cipherOutputStream = createCipherOutputStream(fileOutputStream, mSecretKey, mIvParameterSpec);
                if (cipherOutputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, cipherOutputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The cipher stream is closed first so that its final block reaches the file.
                    if (cipherOutputStream != null) {
                        cipherOutputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                File file = new File(tempHandwritePath);
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        FileSystem system = FileSystems.getDefault();
        Path src = system.getPath(tempHandwritePath);
        Path dest = system.getPath(path);
        try {
            // ATOMIC_MOVE throws an IOException, including AtomicMoveNotSupportedException, when
            // the rename cannot be done atomically; the method then returns false before the
            // thumbnail is made.
            Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        //Write thumbnail
        int thumbnailWidth = HANDWRITE_THUMBNAIL_RESOLUTION;
        int thumbnailHeight = HANDWRITE_THUMBNAIL_RESOLUTION;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            thumbnailHeight = (int) ((float) (HANDWRITE_THUMBNAIL_RESOLUTION * bitmap.getHeight()) / (float) bitmap.getWidth() + 0.5f);
        } else {
            thumbnailWidth = (int) ((float) (HANDWRITE_THUMBNAIL_RESOLUTION * bitmap.getWidth()) / (float)bitmap.getHeight() + 0.5f);
        }

        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, thumbnailHeight, true);

        path = pageElement.handwriteThumbnailPath;
        if (path == null || path.isEmpty()) {
            String handwriteThumbnailsDir = mDirPath + File.separator + HANDWRITE_THUMBNAILS_DIR;
            File dir = new File(handwriteThumbnailsDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_1) ||
                    mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_3) ||
                    mDataFormatVersion.equals(FvDocumentFormat.DATA_FORMAT_VERSION_0_4)) {
                path = handwriteThumbnailsDir + File.separator + index + ".png";
            } else {
                path = handwriteThumbnailsDir + File.separator + newUuid + ".png";
            }
            pageElement.handwriteThumbnailPath = path;
        }

        if (isCrypted()) {
            CipherOutputStream cipherOutputStream = null;
            try {
                // The temp path is free again after the first move, so it is reused for the
                // thumbnail.
                fileOutputStream = new FileOutputStream(new File(tempHandwritePath), false);
                cipherOutputStream = createCipherOutputStream(fileOutputStream, mSecretKey, mIvParameterSpec);
                if (cipherOutputStream != null) {
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, cipherOutputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The cipher stream is closed first so that its final block reaches the file.
                    if (cipherOutputStream != null) {
                        cipherOutputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                File file = new File(tempHandwritePath);
                fileOutputStream = new FileOutputStream(file);
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        system = FileSystems.getDefault();
        src = system.getPath(tempHandwritePath);
        dest = system.getPath(path);
        try {
            Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // As in the other overload, the first argument becomes the modifiedOnDevice text.
        writeDocument(dirPath, (new File(mDirPath)).getParentFile().getAbsolutePath());
        return true;
    }

    /**
     * Passes an empty modifiedOnDevice, as the two-argument overload does.
     */
    public synchronized boolean writeHandwrittenBitmap(int oneBasedIndex, Bitmap bitmap, String tempHandwritePath) {
        return writeHandwrittenBitmap("", oneBasedIndex, bitmap, tempHandwritePath);
    }

    /**
     * Puts text into the last element with the given tag below parentElement, matching how
     * getLastTextContent reads the last one. When no such element exists, the one created here is
     * not added to the tree, which is why every writer first appends any missing element to the
     * root.
     */
    private synchronized void setTextContent(Element parentElement, String tag, String text) {
        NodeList pageSizeListNodeList = parentElement.getElementsByTagName(tag);
        Node pageSizeList = pageSizeListNodeList.getLength() > 0 ?
                (pageSizeListNodeList.item(pageSizeListNodeList.getLength() - 1) == null ?
                        mDocument.createElement(tag) : pageSizeListNodeList.item(pageSizeListNodeList.getLength() - 1)) : mDocument.createElement(tag);
        for (int i = 0; i < pageSizeListNodeList.getLength() - 1; i++) {
            // remove the former nodes with the same name.
            parentElement.removeChild(pageSizeListNodeList.item(0));
        }
        pageSizeList.setTextContent(text);
    }

    /**
     * Writes the original layout: scalar values at root level, then a pageSizeList and a
     * pagePropertyList built fresh from the map with one-based page numbers, then serialization.
     * Every page gets a sticky-note list and a liftUp element, even when it is empty or zero.
     */
    private void write_0_1(String dirPath) {
        if (mDocument == null) {
            return;
        }
        Element rootElement = mDocument.getDocumentElement();
        // Each scalar element is appended only when missing, so that setTextContent below finds a
        // node in the tree to fill.
        if (rootElement.getElementsByTagName(TAG_ID_TITLE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_TITLE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_TOTAL_NUMBER_OF_PAGES).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_TOTAL_NUMBER_OF_PAGES);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_LAST_ACCESS_TIME).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_LAST_ACCESS_TIME);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_LAST_VIEWED_PAGE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_LAST_VIEWED_PAGE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_PRINT_COUNT).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_PRINT_COUNT);
            rootElement.appendChild(element);
        }

        setTextContent(rootElement, TAG_ID_TITLE, mTitle);
        setTextContent(rootElement, TAG_ID_TOTAL_NUMBER_OF_PAGES, "" + mTotalNumberOfPages);
        setTextContent(rootElement, TAG_ID_LAST_ACCESS_TIME, "" + mLastAccessTime);
        setTextContent(rootElement, TAG_ID_LAST_VIEWED_PAGE, "" + mLastViewedPage);
        setTextContent(rootElement, TAG_ID_PRINT_COUNT, "" + mPrintCount);

        NodeList pageSizeListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_SIZE_LIST);
        for (int i = 0; i < pageSizeListNodeList.getLength(); i++) {
            // remove the former nodes with the same name.
            rootElement.removeChild(pageSizeListNodeList.item(0));
        }
        // The list is rebuilt from the map on each write, so pages removed from the map drop out
        // of the file.
        Element pageSizeList = mDocument.createElement(TAG_ID_PAGE_SIZE_LIST);
        Set<Integer> keys = mPageElements.keySet();
        for (Integer key : keys) {
            PageElement pe = mPageElements.get(key);
            Pair<Float, Float> pageSize = pe.pageSize;
            // Map keys are zero-based while the 0.1 attribute is one-based: key 0 is written as
            // index 1.
            int index = key + 1;
            Element pageSizeElement = mDocument.createElement(TAG_ID_PAGE_SIZE);
            // Concatenating the floats gives text such as 210.0x297.0, which the MessageFormat
            // pattern in read_0_1 splits again.
            pageSizeElement.setTextContent("" + pageSize.first + "x" + pageSize.second);
            pageSizeElement.setAttribute(ATTRIBUTE_PAGE_INDEX, "" + index);
            pageSizeList.appendChild(pageSizeElement);
        }
        rootElement.appendChild(pageSizeList);

        NodeList pagePropertyListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_PROPERTY_LIST);
        for (int i = 0; i < pagePropertyListNodeList.getLength(); i++) {
            // remove the former nodes with the same name.
            rootElement.removeChild(pagePropertyListNodeList.item(0));
        }
        Element pagePropertyList = mDocument.createElement(TAG_ID_PAGE_PROPERTY_LIST);
        for (Integer key : keys) {
            PageElement pe = mPageElements.get(key);
            int index = key + 1;
            Element pageProperty = mDocument.createElement(TAG_ID_PAGE_PROPERTY);
            pageProperty.setAttribute(ATTRIBUTE_PAGE_INDEX, "" + index);

            List<String> stickyNotes = pe.stickyNotes;
            Element stickyNoteList = mDocument.createElement(TAG_ID_STICKY_NOTE_LIST);
            for (String stickyNote : stickyNotes) {
                Element stickyNoteElement = mDocument.createElement(TAG_ID_STICKY_NOTE);
                stickyNoteElement.setAttribute(ATTRIBUTE_COLOR, stickyNote);
                stickyNoteList.appendChild(stickyNoteElement);
            }
            pageProperty.appendChild(stickyNoteList);

            // Autoboxing a primitive never yields null, so this check always passes and each page
            // gets a liftUp element.
            Float liftUp = pe.liftUp;
            if (liftUp != null) {
                Element liftUpElement = mDocument.createElement(TAG_ID_LIFT_UP);
                liftUpElement.setTextContent("" + liftUp);
                pageProperty.appendChild(liftUpElement);
            }

            pagePropertyList.appendChild(pageProperty);
        }
        rootElement.appendChild(pagePropertyList);

        // The whole file write holds the static lock, so no properties parse runs at the same
        // time.
        synchronized (sFileIoLock) {
            // Only dirPath is created here. The documentId folder under it must already exist,
            // because createNewFile throws when its parent is missing and the method then returns
            // without writing.
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File propertiesFile = new File(dirPath + File.separator + mDocumentId + File.separator + PROPERTIES_FILE);
            if (!propertiesFile.exists()) {
                try {
                    propertiesFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();

                // Encrypted documents are serialized through a cipher stream, and
                // try-with-resources closes it before the file stream so the final padded block is
                // written. If no cipher stream can be made, nothing is serialized and the file
                // stays empty, since opening the output stream has already truncated it.
                if (mIsCrypted) {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(propertiesFile);
                         CipherOutputStream cipherOutputStream = createCipherOutputStream(fileOutputStream, mSecretKey, mIvParameterSpec)) {
                        if (cipherOutputStream != null) {
                            StreamResult result = new StreamResult(cipherOutputStream);
                            DOMSource source = new DOMSource(mDocument);

                            transformer.transform(source, result);
                        }
                    }
                } else {
                    DOMSource source = new DOMSource(mDocument);
                    StreamResult result = new StreamResult(propertiesFile);

                    transformer.transform(source, result);
                }

            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the per-page layout with zero-based index attributes and paths relative to the
     * document directory. Every page gets pageSize, liftUp and a sticky-note list; content and
     * handwrite elements are added whenever their fields are non-null, which holds for the default
     * empty strings too.
     */
    private void write_0_3(String dirPath) {
        if (mDocument == null) {
            return;
        }
        Element rootElement = mDocument.getDocumentElement();
        if (rootElement.getElementsByTagName(TAG_ID_TITLE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_TITLE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_TOTAL_NUMBER_OF_PAGES).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_TOTAL_NUMBER_OF_PAGES);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_LAST_ACCESS_TIME).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_LAST_ACCESS_TIME);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_LAST_VIEWED_PAGE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_LAST_VIEWED_PAGE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_PRINT_COUNT).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_PRINT_COUNT);
            rootElement.appendChild(element);
        }

        setTextContent(rootElement, TAG_ID_TITLE, mTitle);
        setTextContent(rootElement, TAG_ID_TOTAL_NUMBER_OF_PAGES, "" + mTotalNumberOfPages);
        setTextContent(rootElement, TAG_ID_LAST_ACCESS_TIME, "" + mLastAccessTime);
        setTextContent(rootElement, TAG_ID_LAST_VIEWED_PAGE, "" + mLastViewedPage);
        setTextContent(rootElement, TAG_ID_PRINT_COUNT, "" + mPrintCount);

        NodeList pageListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_LIST);
        for (int i = 0; i < pageListNodeList.getLength(); i++) {
            // remove the former nodes with the same name.
            rootElement.removeChild(pageListNodeList.item(0));
        }
        // The page list is rebuilt from the map on each write. Ascending order matters because
        // read_0_3 keys records by position in this list rather than by the index attribute.
        Element pageList = mDocument.createElement(TAG_ID_PAGE_LIST);
        Set<Integer> intKeys = new TreeSet<>(mPageElements.keySet()); //Use a TreeSet to arrange the page indices in ascending order.
        for (Integer intKey : intKeys) {
            PageElement pe = mPageElements.get(intKey);
            int index = intKey; // Note that this index means zero-based one, not one-based.
            Element page = mDocument.createElement(TAG_ID_PAGE);
            page.setAttribute(ATTRIBUTE_PAGE_INDEX, "" + index);

            Pair<Float, Float> pageSize = pe.pageSize;
            Element pageSizeElement = mDocument.createElement(TAG_ID_PAGE_SIZE);
            pageSizeElement.setTextContent("" + pageSize.first + "x" + pageSize.second);
            page.appendChild(pageSizeElement);

            Pair<String, Integer> contentPathAndIndex = pe.contentPath;
            if (contentPathAndIndex != null) {
                String contentPath = contentPathAndIndex.first;
                // Stores the path relative to the document directory: with mDirPath docs/12,
                // docs/12/extra_contents/5.jpg becomes extra_contents/5.jpg once the prefix and
                // then the leading separator are removed. Paths outside the directory are stored
                // unchanged.
                if (contentPath.startsWith(mDirPath)) {
                    contentPath = contentPath.substring(mDirPath.length());
                }
                if (contentPath.startsWith(File.separator)) {
                    contentPath = contentPath.substring(File.separator.length());
                }
                Element contentElement = mDocument.createElement(TAG_ID_CONTENT);
                contentElement.setAttribute(ATTRIBUTE_PATH, contentPath);
                contentElement.setAttribute(ATTRIBUTE_INDEX_IN_FILE, "" + contentPathAndIndex.second);
                String contentThumbnailPath = pe.contentThumbnailPath;
                if (contentThumbnailPath != null) {
                    if (contentThumbnailPath.startsWith(mDirPath)) {
                        contentThumbnailPath = contentThumbnailPath.substring(mDirPath.length());
                    }
                    if (contentThumbnailPath.startsWith(File.separator)) {
                        contentThumbnailPath = contentThumbnailPath.substring(File.separator.length());
                    }
                    contentElement.setAttribute(ATTRIBUTE_THUMBNAIL_PATH, contentThumbnailPath);
                }
                page.appendChild(contentElement);
            }

            String handwritePath = pe.handwritePath;
            if (handwritePath != null) {
                if (handwritePath.startsWith(mDirPath)) {
                    handwritePath = handwritePath.substring(mDirPath.length());
                }
                if (handwritePath.startsWith(File.separator)) {
                    handwritePath = handwritePath.substring(File.separator.length());
                }
                Element handwriteElement = mDocument.createElement(TAG_ID_HANDWRITE);
                handwriteElement.setAttribute(ATTRIBUTE_PATH, handwritePath);
                String handwriteThumbnailPath = pe.handwriteThumbnailPath;
                if (handwriteThumbnailPath != null) {
                    if (handwriteThumbnailPath.startsWith(mDirPath)) {
                        handwriteThumbnailPath = handwriteThumbnailPath.substring(mDirPath.length());
                    }
                    if (handwriteThumbnailPath.startsWith(File.separator)) {
                        handwriteThumbnailPath = handwriteThumbnailPath.substring(File.separator.length());
                    }
                    handwriteElement.setAttribute(ATTRIBUTE_THUMBNAIL_PATH, handwriteThumbnailPath);
                }
                page.appendChild(handwriteElement);
            }

            float liftUp = pe.liftUp;
            Element liftUpElement = mDocument.createElement(TAG_ID_LIFT_UP);
            liftUpElement.setTextContent("" + liftUp);
            page.appendChild(liftUpElement);

            List<String> stickyNotes = pe.stickyNotes;
            Element stickyNoteList = mDocument.createElement(TAG_ID_STICKY_NOTE_LIST);
            for (String stickyNote : stickyNotes) {
                Element stickyNoteElement = mDocument.createElement(TAG_ID_STICKY_NOTE);
                stickyNoteElement.setAttribute(ATTRIBUTE_COLOR, stickyNote);
                stickyNoteList.appendChild(stickyNoteElement);
            }
            page.appendChild(stickyNoteList);

            pageList.appendChild(page);
        }
        rootElement.appendChild(pageList);

        // Same locked write as write_0_1, including the requirement that the documentId folder
        // already exist.
        synchronized (sFileIoLock) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File propertiesFile = new File(dirPath + File.separator + mDocumentId + File.separator + PROPERTIES_FILE);
            if (!propertiesFile.exists()) {
                try {
                    propertiesFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(mDocument);
                StreamResult result = new StreamResult(propertiesFile);

                transformer.transform(source, result);

            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the 0.4 layout: everything write_0_3 stores plus the four view-mode settings. Unlike
     * write_0_3, it adds content and handwrite elements for every page without null checks, with
     * empty attributes when there is no file.
     */
    private void write_0_4(String dirPath) {
        if (mDocument == null) {
            return;
        }
        Element rootElement = mDocument.getDocumentElement();
        // Keeps the root attribute in step with setDataFormatVersion, so the next read selects
        // this layout.
        rootElement.setAttribute(ATTRIBUTE_DATA_FORMAT_VERSION, mDataFormatVersion);

        if (rootElement.getElementsByTagName(TAG_ID_TITLE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_TITLE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_TOTAL_NUMBER_OF_PAGES).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_TOTAL_NUMBER_OF_PAGES);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_LAST_ACCESS_TIME).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_LAST_ACCESS_TIME);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_LAST_VIEWED_PAGE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_LAST_VIEWED_PAGE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_PRINT_COUNT).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_PRINT_COUNT);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_DIRECTION).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_DIRECTION);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_SCREEN).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_SCREEN);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_ODD_PAGE_AT).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_ODD_PAGE_AT);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_THUMBNAIL_POSITION).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_THUMBNAIL_POSITION);
            rootElement.appendChild(element);
        }

        setTextContent(rootElement, TAG_ID_TITLE, mTitle);
        setTextContent(rootElement, TAG_ID_TOTAL_NUMBER_OF_PAGES, "" + mTotalNumberOfPages);
        setTextContent(rootElement, TAG_ID_LAST_ACCESS_TIME, "" + mLastAccessTime);
        setTextContent(rootElement, TAG_ID_LAST_VIEWED_PAGE, "" + mLastViewedPage);
        setTextContent(rootElement, TAG_ID_PRINT_COUNT, "" + mPrintCount);
        // Direction is written as one of two texts; the reader turns anything but RTL into Ltr.
        setTextContent(rootElement, TAG_ID_VIEW_MODE_DIRECTION, mDirection == Direction.Ltr ? DIRECTION_LTR : DIRECTION_RTL);
        if (mScreenWhenDualAvailable == Screen.Single) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN, SCREEN_SINGLE);
        } else if (mScreenWhenDualAvailable == Screen.Dual) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN, SCREEN_DUAL);
        } else {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN, SCREEN_NOT_DECIDED);
        }
        setTextContent(rootElement, TAG_ID_VIEW_MODE_ODD_PAGE_AT, mOddPageAt == OddPageAt.Left ? ODD_PAGE_AT_LEFT : ODD_PAGE_AT_RIGHT);
        // Only Normal writes the normal text; Sunk and NotDecided both write the sunk text, which
        // read_0_4 reads back as Sunk.
        setTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION, mThumbnailPosition == ThumbnailPosition.Normal ? THUMBNAIL_POSITION_NORMAL : THUMBNAIL_POSITION_SUNK);

        NodeList pageListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_LIST);
        for (int i = 0; i < pageListNodeList.getLength(); i++) {
            // remove the former nodes with the same name.
            rootElement.removeChild(pageListNodeList.item(i));
        }
        // Rebuilt on each write. read_0_4 also keys records by position, so ascending order keeps
        // keys stable across a save and a load.
        Element pageList = mDocument.createElement(TAG_ID_PAGE_LIST);
        Set<Integer> intKeys = new TreeSet<>(mPageElements.keySet()); //Use a TreeSet to arrange the page indices in ascending order.
        for (Integer intKey : intKeys) {
            PageElement pe = mPageElements.get(intKey);
            int index = intKey; // Note that this index means zero-based one, not one-based.
            Element page = mDocument.createElement(TAG_ID_PAGE);
            page.setAttribute(ATTRIBUTE_PAGE_INDEX, "" + index);

            Pair<Float, Float> pageSize = pe.pageSize;
            Element pageSizeElement = mDocument.createElement(TAG_ID_PAGE_SIZE);
            pageSizeElement.setTextContent("" + pageSize.first + "x" + pageSize.second);
            page.appendChild(pageSizeElement);

            Pair<String, Integer> contentPathAndIndex = pe.contentPath;
            String contentPath = contentPathAndIndex.first;
            if (contentPath.startsWith(mDirPath)) {
                contentPath = contentPath.substring(mDirPath.length());
            }
            if (contentPath.startsWith(File.separator)) {
                contentPath = contentPath.substring(File.separator.length());
            }
            Element contentElement = mDocument.createElement(TAG_ID_CONTENT);
            contentElement.setAttribute(ATTRIBUTE_PATH, contentPath);
            contentElement.setAttribute(ATTRIBUTE_INDEX_IN_FILE, "" + contentPathAndIndex.second);

            String contentThumbnailPath = pe.contentThumbnailPath;
            if (contentThumbnailPath.startsWith(mDirPath)) {
                contentThumbnailPath = contentThumbnailPath.substring(mDirPath.length());
            }
            if (contentThumbnailPath.startsWith(File.separator)) {
                contentThumbnailPath = contentThumbnailPath.substring(File.separator.length());
            }
            contentElement.setAttribute(ATTRIBUTE_THUMBNAIL_PATH, contentThumbnailPath);
            page.appendChild(contentElement);

            String handwritePath = pe.handwritePath;
            if (handwritePath.startsWith(mDirPath)) {
                handwritePath = handwritePath.substring(mDirPath.length());
            }
            if (handwritePath.startsWith(File.separator)) {
                handwritePath = handwritePath.substring(File.separator.length());
            }
            Element handwriteElement = mDocument.createElement(TAG_ID_HANDWRITE);
            handwriteElement.setAttribute(ATTRIBUTE_PATH, handwritePath);

            String handwriteThumbnailPath = pe.handwriteThumbnailPath;
            if (handwriteThumbnailPath.startsWith(mDirPath)) {
                handwriteThumbnailPath = handwriteThumbnailPath.substring(mDirPath.length());
            }
            if (handwriteThumbnailPath.startsWith(File.separator)) {
                handwriteThumbnailPath = handwriteThumbnailPath.substring(File.separator.length());
            }
            handwriteElement.setAttribute(ATTRIBUTE_THUMBNAIL_PATH, handwriteThumbnailPath);
            page.appendChild(handwriteElement);

            float liftUp = pe.liftUp;
            Element liftUpElement = mDocument.createElement(TAG_ID_LIFT_UP);
            liftUpElement.setTextContent("" + liftUp);
            page.appendChild(liftUpElement);

            List<String> stickyNotes = pe.stickyNotes;
            Element stickyNoteList = mDocument.createElement(TAG_ID_STICKY_NOTE_LIST);
            for (String stickyNote : stickyNotes) {
                Element stickyNoteElement = mDocument.createElement(TAG_ID_STICKY_NOTE);
                stickyNoteElement.setAttribute(ATTRIBUTE_COLOR, stickyNote);
                stickyNoteList.appendChild(stickyNoteElement);
            }
            page.appendChild(stickyNoteList);

            pageList.appendChild(page);
        }
        rootElement.appendChild(pageList);

        synchronized (sFileIoLock) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File propertiesFile = new File(dirPath + File.separator + mDocumentId + File.separator + PROPERTIES_FILE);
            if (!propertiesFile.exists()) {
                try {
                    propertiesFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(mDocument);
                StreamResult result = new StreamResult(propertiesFile);

                transformer.transform(source, result);

            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the current layout: everything 0.4 stores plus source, maxExtraPageUuid, thumbnail
     * mode, the two landscape settings and modifiedOnDevice, and for each page the extra-page
     * marks, blend mode and thumbnail-mode rotation. read_0_5 uses the page index attribute as the
     * key, so gaps in the map survive a save and a load.
     */
    private void write_0_5(String dirPath) {
        if (mDocument == null) {
            return;
        }
        Element rootElement = mDocument.getDocumentElement();
        // Refreshes the root's version attribute so the next read selects read_0_5.
        rootElement.setAttribute(ATTRIBUTE_DATA_FORMAT_VERSION, mDataFormatVersion);

        if (rootElement.getElementsByTagName(TAG_ID_TITLE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_TITLE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_TOTAL_NUMBER_OF_PAGES).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_TOTAL_NUMBER_OF_PAGES);
            rootElement.appendChild(element);
        }

        if (rootElement.getElementsByTagName(TAG_ID_SOURCE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_SOURCE);
            rootElement.appendChild(element);
        }

        if (rootElement.getElementsByTagName(TAG_ID_LAST_ACCESS_TIME).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_LAST_ACCESS_TIME);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_LAST_VIEWED_PAGE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_LAST_VIEWED_PAGE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_PRINT_COUNT).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_PRINT_COUNT);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_MAX_EXTRA_PAGE_UUID).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_MAX_EXTRA_PAGE_UUID);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_THUMBNAIL_MODE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_THUMBNAIL_MODE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_DIRECTION).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_DIRECTION);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_SCREEN).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_SCREEN);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_ODD_PAGE_AT).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_ODD_PAGE_AT);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_THUMBNAIL_POSITION).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_THUMBNAIL_POSITION);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_SCREEN_FOR_LANDSCAPE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_SCREEN_FOR_LANDSCAPE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_VIEW_MODE_THUMBNAIL_POSITION_FOR_LANDSCAPE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_VIEW_MODE_THUMBNAIL_POSITION_FOR_LANDSCAPE);
            rootElement.appendChild(element);
        }
        if (rootElement.getElementsByTagName(TAG_ID_MODIFIED_ON_DEVICE).getLength() == 0) {
            Element element = mDocument.createElement(TAG_ID_MODIFIED_ON_DEVICE);
            rootElement.appendChild(element);
        }

        setTextContent(rootElement, TAG_ID_TITLE, mTitle);
        setTextContent(rootElement, TAG_ID_TOTAL_NUMBER_OF_PAGES, "" + mTotalNumberOfPages);

        // Each Source value has its own text; Unknown is written explicitly rather than left out.
        if (mSource == Source.FromBlank) {
            setTextContent(rootElement, TAG_ID_SOURCE, SOURCE_FROM_BLANK);
        } else if (mSource == Source.FromImport) {
            setTextContent(rootElement, TAG_ID_SOURCE, SOURCE_FROM_IMPORT);
        } else if (mSource == Source.FromPcDriver) {
            setTextContent(rootElement, TAG_ID_SOURCE, SOURCE_FROM_PC_DRIVER);
        } else {
            setTextContent(rootElement, TAG_ID_SOURCE, SOURCE_UNKNOWN);
        }

        // Written even while still -1, which read_0_5 parses back to -1.
        setTextContent(rootElement, TAG_ID_MAX_EXTRA_PAGE_UUID, "" + mMaxExtraPageUuid);

        setTextContent(rootElement, TAG_ID_LAST_ACCESS_TIME, "" + mLastAccessTime);
        setTextContent(rootElement, TAG_ID_LAST_VIEWED_PAGE, "" + mLastViewedPage);
        setTextContent(rootElement, TAG_ID_PRINT_COUNT, "" + mPrintCount);
        // Written as true or false; read_0_5 acts only on true.
        setTextContent(rootElement, TAG_ID_THUMBNAIL_MODE, mIsThumbnailMode ? BOOLEAN_TRUE : BOOLEAN_FALSE);

        setTextContent(rootElement, TAG_ID_VIEW_MODE_DIRECTION, mDirection == Direction.Ltr ? DIRECTION_LTR : DIRECTION_RTL);
        if (mScreenWhenDualAvailable == Screen.Single) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN, SCREEN_SINGLE);
        } else if (mScreenWhenDualAvailable == Screen.Dual) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN, SCREEN_DUAL);
        } else {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN, SCREEN_NOT_DECIDED);
        }
        setTextContent(rootElement, TAG_ID_VIEW_MODE_ODD_PAGE_AT, mOddPageAt == OddPageAt.Left ? ODD_PAGE_AT_LEFT : ODD_PAGE_AT_RIGHT);

        if (mThumbnailPosition == ThumbnailPosition.Normal) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION, THUMBNAIL_POSITION_NORMAL);
        } else if (mThumbnailPosition == ThumbnailPosition.Sunk) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION, THUMBNAIL_POSITION_SUNK);
        } else {
            // NotDecided is written with the notDecided text, which read_0_5 maps back to
            // NotDecided because it matches neither thumbnail text.
            setTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION, SCREEN_NOT_DECIDED);
        }

        if (mScreenWhenDualAvailableForLandscape == Screen.Single) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN_FOR_LANDSCAPE, SCREEN_SINGLE);
        } else if (mScreenWhenDualAvailableForLandscape == Screen.Dual) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN_FOR_LANDSCAPE, SCREEN_DUAL);
        } else {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_SCREEN_FOR_LANDSCAPE, SCREEN_NOT_DECIDED);
        }
        if (mThumbnailPositionForLandscape == ThumbnailPosition.Normal) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION_FOR_LANDSCAPE, THUMBNAIL_POSITION_NORMAL);
        } else if (mThumbnailPositionForLandscape == ThumbnailPosition.Sunk) {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION_FOR_LANDSCAPE, THUMBNAIL_POSITION_SUNK);
        } else {
            setTextContent(rootElement, TAG_ID_VIEW_MODE_THUMBNAIL_POSITION_FOR_LANDSCAPE, SCREEN_NOT_DECIDED);
        }

        // Stored as given, possibly empty.
        setTextContent(rootElement, TAG_ID_MODIFIED_ON_DEVICE, mModifiedOnDevice);

        NodeList pageListNodeList = rootElement.getElementsByTagName(TAG_ID_PAGE_LIST);
        for (int i = 0; i < pageListNodeList.getLength(); i++) {
            // remove the former nodes with the same name.
            rootElement.removeChild(pageListNodeList.item(i));
        }
        // Rebuilt on each write from the map in ascending key order.
        Element pageList = mDocument.createElement(TAG_ID_PAGE_LIST);
        Set<Integer> intKeys = new TreeSet<>(mPageElements.keySet()); //Use a TreeSet to arrange the page indices in ascending order.
        for (Integer intKey : intKeys) {
            PageElement pe = mPageElements.get(intKey);
            int index = intKey; // Note that this index means zero-based one, not one-based.
            Element page = mDocument.createElement(TAG_ID_PAGE);
            page.setAttribute(ATTRIBUTE_PAGE_INDEX, "" + index);

            Pair<Float, Float> pageSize = pe.pageSize;
            Element pageSizeElement = mDocument.createElement(TAG_ID_PAGE_SIZE);
            pageSizeElement.setTextContent("" + pageSize.first + "x" + pageSize.second);
            page.appendChild(pageSizeElement);

            Pair<String, Integer> contentPathAndIndex = pe.contentPath;
            String contentPath = contentPathAndIndex.first;
            if (contentPath.startsWith(mDirPath)) {
                contentPath = contentPath.substring(mDirPath.length());
            }
            if (contentPath.startsWith(File.separator)) {
                contentPath = contentPath.substring(File.separator.length());
            }

            Element contentElement = mDocument.createElement(TAG_ID_CONTENT);
            // Pages without a content file, such as those from insertBlankPage, get no path or
            // indexInFile attribute; read_0_5 then defaults indexInFile to 0.
            if (!contentPath.isEmpty()) {
                contentElement.setAttribute(ATTRIBUTE_PATH, contentPath);
                contentElement.setAttribute(ATTRIBUTE_INDEX_IN_FILE, "" + contentPathAndIndex.second);
            }

            // Ordinary pages carry neither attribute, so read_0_5 leaves them non-extra with
            // identifier -1.
            if (pe.isExtraPage) {
                contentElement.setAttribute(ATTRIBUTE_EXTRA_PAGE, BOOLEAN_TRUE);
                contentElement.setAttribute(ATTRIBUTE_EXTRA_PAGE_UUID, "" + pe.extraPageUuid);
            }
            // Only the alpha-blending mode writes alpha; every other value writes multiply.
            contentElement.setAttribute(ATTRIBUTE_BLEND_MODE, pe.blendMode == FvHandWriteCanvas.BlendMode.BLEND_MODE_ALPHA_BLENDING ? BLEND_MODE_ALPHA : BLEND_MODE_MULTIPLY);

            String contentThumbnailPath = pe.contentThumbnailPath;
            if (contentThumbnailPath.startsWith(mDirPath)) {
                contentThumbnailPath = contentThumbnailPath.substring(mDirPath.length());
            }
            if (contentThumbnailPath.startsWith(File.separator)) {
                contentThumbnailPath = contentThumbnailPath.substring(File.separator.length());
            }
            if (!contentThumbnailPath.isEmpty()) {
                contentElement.setAttribute(ATTRIBUTE_THUMBNAIL_PATH, contentThumbnailPath);
            }
            // Written for every page, including a rotation of 0.
            contentElement.setAttribute(ATTRIBUTE_ROTATION_FOR_THUMBNAIL_MODE, "" + pe.rotationForThumbnailMode);

            page.appendChild(contentElement);

            // The handwrite element is always written; an empty path reads back as no handwriting.
            String handwritePath = pe.handwritePath;
            if (handwritePath.startsWith(mDirPath)) {
                handwritePath = handwritePath.substring(mDirPath.length());
            }
            if (handwritePath.startsWith(File.separator)) {
                handwritePath = handwritePath.substring(File.separator.length());
            }
            Element handwriteElement = mDocument.createElement(TAG_ID_HANDWRITE);
            handwriteElement.setAttribute(ATTRIBUTE_PATH, handwritePath);

            String handwriteThumbnailPath = pe.handwriteThumbnailPath;
            if (handwriteThumbnailPath.startsWith(mDirPath)) {
                handwriteThumbnailPath = handwriteThumbnailPath.substring(mDirPath.length());
            }
            if (handwriteThumbnailPath.startsWith(File.separator)) {
                handwriteThumbnailPath = handwriteThumbnailPath.substring(File.separator.length());
            }
            handwriteElement.setAttribute(ATTRIBUTE_THUMBNAIL_PATH, handwriteThumbnailPath);
            page.appendChild(handwriteElement);

            float liftUp = pe.liftUp;
            Element liftUpElement = mDocument.createElement(TAG_ID_LIFT_UP);
            liftUpElement.setTextContent("" + liftUp);
            page.appendChild(liftUpElement);

            List<String> stickyNotes = pe.stickyNotes;
            Element stickyNoteList = mDocument.createElement(TAG_ID_STICKY_NOTE_LIST);
            for (String stickyNote : stickyNotes) {
                Element stickyNoteElement = mDocument.createElement(TAG_ID_STICKY_NOTE);
                stickyNoteElement.setAttribute(ATTRIBUTE_COLOR, stickyNote);
                stickyNoteList.appendChild(stickyNoteElement);
            }
            page.appendChild(stickyNoteList);

            pageList.appendChild(page);
        }
        rootElement.appendChild(pageList);

        // Serialized under the static lock as in the other writers; the documentId folder under
        // dirPath must already exist.
        synchronized (sFileIoLock) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File propertiesFile = new File(dirPath + File.separator + mDocumentId + File.separator + PROPERTIES_FILE);
            if (!propertiesFile.exists()) {
                try {
                    propertiesFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(mDocument);
                StreamResult result = new StreamResult(propertiesFile);

                transformer.transform(source, result);

            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changing the id changes where the writers put the file and what the relative-path getters
     * search for; mDirPath is not updated.
     */
    public void setDocumentId(long documentId) {
        mDocumentId = documentId;
    }

    public long getDocumentId() {
        return mDocumentId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTotalNumberOfPages(int totalNumberOfPages) {
        mTotalNumberOfPages = totalNumberOfPages;
    }

    public int getTotalNumberOfPages() {
        return mTotalNumberOfPages;
    }

    public void setSource(Source source) {
        mSource = source;
    }

    public Source getSource() {
        return mSource;
    }

    public void setLastAccessTime(long lastAccessTime) {
        mLastAccessTime = lastAccessTime;
    }

    public long getLastAccessTime() {
        return mLastAccessTime;
    }

    public void setLastViewedPage(int lastViewedPage) {
        mLastViewedPage = lastViewedPage;
    }

    public int getLastViewedPage() {
        return mLastViewedPage;
    }

    public void setPrintCount(int printCount) {
        mPrintCount = printCount;
    }

    /**
     * Returns the int count widened to long.
     */
    public long getPrintCount() {
        return mPrintCount;
    }

    /**
     * Changes memory only; the new count reaches the file on the next writeDocument.
     */
    public void incrementPrintCount() {
        mPrintCount++;
    }

    public void setDirection(Direction direction) {
        mDirection = direction;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public void setScreenWhenDualAvailable(Screen screenWhenDualAvailable) {
        mScreenWhenDualAvailable = screenWhenDualAvailable;
    }

    public Screen getScreenWhenDualAvailable() {
        return mScreenWhenDualAvailable;
    }

    public void setOddPageAt(OddPageAt oddPageAt) {
        mOddPageAt = oddPageAt;
    }

    public OddPageAt getOddPageAt() {
        return mOddPageAt;
    }

    public void setThumbnailPosition(ThumbnailPosition thumbnailPosition) {
        mThumbnailPosition = thumbnailPosition;
    }

    public ThumbnailPosition getThumbnailPosition() {
        return mThumbnailPosition;
    }

    public void setScreenWhenDualAvailableForLandscape(Screen screen) {
        mScreenWhenDualAvailableForLandscape = screen;
    }

    public Screen getScreenWhenDualAvailableForLandscape() {
        return mScreenWhenDualAvailableForLandscape;
    }

    public void setThumbnailPositionForLandscape(ThumbnailPosition thumbnailPosition) {
        mThumbnailPositionForLandscape = thumbnailPosition;
    }

    public ThumbnailPosition getThumbnailPositionForLandscape() {
        return mThumbnailPositionForLandscape;
    }

    public void setModifiedOnDevice(String modifiedOnDevice) {
        mModifiedOnDevice = modifiedOnDevice;
    }

    public String getModifiedOnDevice() {
        return mModifiedOnDevice;
    }

    /**
     * Replaces a page's notes with a copy of the list, so later changes to the caller's list do
     * not affect the record. Ignored for an index with no record.
     */
    public void setStickyNotes(int originalPageIndex, List<String> stickyNotes) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe != null) {
            pe.stickyNotes = new LinkedList<String>(stickyNotes);
        }
    }

    /**
     * Returns the record's own list, so changes made by the caller alter the page's notes
     * directly; a missing page yields a new empty list that is not stored.
     */
    public List<String> getStickyNotes(int originalPageIndex) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            return new LinkedList<String>();
        }
        return pe.stickyNotes;
    }

    /**
     * Ignored for an index with no record.
     */
    public void setLiftUp(int originalPageIndex, float liftUp) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe != null) {
            pe.liftUp = liftUp;
        }
    }

    public float getLiftUp(int originalPageIndex) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            return 0;
        }
        return pe.liftUp;
    }

    /**
     * Rotation to apply when showing a page. In thumbnail mode it returns the stored
     * rotationForThumbnailMode, since enterThumbnailMode may have deleted the content files.
     * Otherwise it asks FvUtils.getExifRotationInfo for paths ending in jpg, jpeg or bmp, ignoring
     * case, and returns 0 for all others, including PDFs and empty paths.
     */
    public int getRotation(int originalPageIndex) {
        String pdfPath = getPdfPathAndIndex(originalPageIndex).first;
        if (isInThumbnailMode()) {
            PageElement pe = mPageElements.get(originalPageIndex);
            if (pe == null) {
                return 0;
            }
            return pe.rotationForThumbnailMode;
        } else if (pdfPath.toLowerCase().endsWith("jpg") || pdfPath.toLowerCase().endsWith("jpeg") || pdfPath.toLowerCase().endsWith("bmp")) {
            return FvUtils.getExifRotationInfo(pdfPath);
        } else {
            return 0;
        }
    }

    /**
     * Inserts an empty extra page at originalPageIndex, shifting that page and all later ones up
     * by one: for pages 0, 1 and 2, inserting at 1 moves old 1 to 2 and old 2 to 3. The new record
     * gets a fresh extra-page identifier, the given size in millimetres and no content or
     * handwriting files. Only memory changes; writeDocument persists it.
     */
    public synchronized void insertBlankPage(int originalPageIndex, float width, float height) {
        // A new map is built instead of shifting keys in place, so no entry is overwritten before
        // it has been moved.
        HashMap<Integer, PageElement> pageElements = new HashMap<>();
        for (Integer key : mPageElements.keySet()) {
            PageElement pe = mPageElements.get(key);
            if (key < originalPageIndex) {
                pageElements.put(key, pe);
            } else {
                pageElements.put(key + 1, pe);
            }
        }

        PageElement pe = new PageElement();
        pe.isExtraPage = true;
        mMaxExtraPageUuid++;
        pe.extraPageUuid = mMaxExtraPageUuid;
        pe.pageSize = new Pair<>(width, height);
        pageElements.put(originalPageIndex, pe);

        mPageElements = pageElements;
        mTotalNumberOfPages++;
    }

    /**
     * Inserts at insertTo a new extra page that duplicates the page at copyFrom, where copyFrom is
     * an index from before the insertion. The copy shares the source's content file and thumbnail
     * paths, which deletePage checks before removing files, while handwriting is copied to new
     * files so the two pages can be drawn on separately. Nothing happens if copyFrom has no
     * record.
     */
    public synchronized void insertCopiedPage(int copyFrom, int insertTo) {
        PageElement pe = mPageElements.get(copyFrom);
        if (pe == null) {
            return;
        }

        // The size is read from the source record before the map is rebuilt.
        float width = pe.pageSize.first;
        float height = pe.pageSize.second;

        HashMap<Integer, PageElement> pageElements = new HashMap<>();
        for (Integer key : mPageElements.keySet()) {
            PageElement peTmp = mPageElements.get(key);
            if (key < insertTo) {
                pageElements.put(key, peTmp);
            } else {
                pageElements.put(key + 1, peTmp);
            }
        }

        PageElement newPe = new PageElement();
        newPe.isExtraPage = true;
        mMaxExtraPageUuid++;
        newPe.extraPageUuid = mMaxExtraPageUuid;

        newPe.pageSize = new Pair<>(width, height);
        newPe.contentPath = pe.contentPath;
        newPe.contentThumbnailPath = pe.contentThumbnailPath;
        newPe.rotationForThumbnailMode = pe.rotationForThumbnailMode;

        // Handwriting is duplicated only when both the layer and its thumbnail paths are set;
        // otherwise the copy starts without handwriting.
        if (!pe.handwritePath.isEmpty() && !pe.handwriteThumbnailPath.isEmpty()) {
            // Both copies share one new stem, found before the new record is in the map.
            String newUuid = findNextHandwriteUuid();

            String newHandwritePath = mDirPath + File.separator + HANDWRITES_DIR + File.separator + newUuid + ".png";
            String newHandwriteThumbnailPath = mDirPath + File.separator + HANDWRITE_THUMBNAILS_DIR + File.separator + newUuid + ".png";

            FileSystem system = FileSystems.getDefault();
            Path srcPath = system.getPath(pe.handwritePath);
            Path destPath = system.getPath(newHandwritePath);
            Path srcThumbnailPath = system.getPath(pe.handwriteThumbnailPath);
            Path destThumbnailPath = system.getPath(newHandwriteThumbnailPath);

            try {
                // Files.copy without REPLACE_EXISTING throws if a target file already exists; the
                // exception is printed.
                Files.copy(srcPath, destPath);
                Files.copy(srcThumbnailPath, destThumbnailPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            newPe.handwritePath = newHandwritePath;
            newPe.handwriteThumbnailPath = newHandwriteThumbnailPath;
        }
        pageElements.put(insertTo, newPe);

        mPageElements = pageElements;
        mTotalNumberOfPages++;
    }

    /**
     * Returns one more than the largest integer file-name stem among all content files and content
     * thumbnails, as a string. Names such as content.pdf or copies with the assets_ prefix do not
     * parse and are ignored. For example, extra_contents/2.jpg and thumbnails/5.jpg give 6, and no
     * numbered files give 0. Scanning the thumbnails too keeps a new name from matching an
     * existing thumbnail.
     */
    private String findNextContentBitmapUuid() {
        int maxUuid = -1;

        for (PageElement pe : mPageElements.values()) {
            try {
                File contentFile = new File(pe.contentPath.first);
                String name = contentFile.getName();
                String uuidString = name.substring(0, name.lastIndexOf('.'));
                int uuid = Integer.parseInt(uuidString);
                maxUuid = Math.max(maxUuid, uuid);
            } catch (Exception e) {

            }

            try {
                File file = new File(pe.contentThumbnailPath);
                String name = file.getName();
                String uuidString = name.substring(0, name.lastIndexOf('.'));
                int uuid = Integer.parseInt(uuidString);
                maxUuid = Math.max(maxUuid, uuid);
            } catch (Exception e) {

            }
        }

        maxUuid++;
        return "" + maxUuid;
    }

    /**
     * Saves a bitmap as a new extra page at originalPageIndex: a JPEG at quality 90 in
     * extra_contents and a 256-pixel JPEG thumbnail at quality 30 in thumbnails, both named by
     * findNextContentBitmapUuid. The thumbnails folder must already exist, since only
     * extra_contents is created here. If writing fails, the page map is left unchanged.
     */
    public synchronized void insertBitmapPage (Bitmap bitmap, int originalPageIndex) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        float pageWidth = 0;
        float pageHeight = 0;

        // Equals 297/210, the ratio of the two A4 sides named below.
        final float NORMAL_ASPECT = 1.4142857f;

        //Decide the page size in mm from the A4 sides (210 and 297).
        if (bitmapWidth > bitmapHeight) {
            // Landscape bitmaps wider than that ratio take the long side 297 as their width;
            // others take the short side 210 as their height. A 4000x3000 bitmap has ratio 1.33,
            // so the page is 280x210 mm; a 3000x1000 bitmap has ratio 3, so it is 297x99 mm.
            float dry_aspect = (float) bitmapWidth / (float) bitmapHeight;
            if (dry_aspect > NORMAL_ASPECT) {
                pageWidth = 297f;
                pageHeight = 297f * bitmapHeight / bitmapWidth;
            } else {
                pageHeight = 210f;
                pageWidth = 210f * bitmapWidth / bitmapHeight;
            }
        } else {
            // Portrait and square bitmaps follow the same rule turned sideways: 1000x1000 becomes
            // 210x210 mm and 1000x3000 becomes 99x297 mm.
            float dry_aspect = (float) bitmapHeight / (float) bitmapWidth;
            if (dry_aspect > NORMAL_ASPECT) {
                pageHeight = 297f;
                pageWidth = 297f * bitmapWidth / bitmapHeight;
            } else {
                pageWidth = 210f;
                pageHeight = 210f * bitmapHeight / bitmapWidth;
            }
        }

        HashMap<Integer, PageElement> pageElements = new HashMap<>();
        for (Integer key : mPageElements.keySet()) {
            PageElement pe = mPageElements.get(key);
            if (key < originalPageIndex) {
                pageElements.put(key, pe);
            } else {
                pageElements.put(key + 1, pe);
            }
        }

        String extraContentsDir = mDirPath + File.separator + EXTRA_CONTENTS_DIR;
        File extraDir = new File(extraContentsDir);
        if (!extraDir.exists()) {
            extraDir.mkdirs();
        }

        // Taken before the new record exists, so the number is greater than every numbered content
        // or thumbnail file already recorded.
        String newUuid = findNextContentBitmapUuid();

        PageElement pe = new PageElement();
        pe.isExtraPage = true;
        mMaxExtraPageUuid++;
        pe.extraPageUuid = mMaxExtraPageUuid;

        pe.pageSize = new Pair<>(pageWidth, pageHeight);
        pe.contentPath = new Pair<>(mDirPath + File.separator + EXTRA_CONTENTS_DIR + File.separator + newUuid + ".jpg", 0);

        pe.contentThumbnailPath = mDirPath + File.separator + THUMBNAIL_DIR + File.separator + newUuid + ".jpg";

        try {
            FileOutputStream outputStream = new FileOutputStream(pe.contentPath.first);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();

            // Thumbnail sides follow the page proportions with the longer side at 256 pixels,
            // truncated toward zero: a 280x210 mm page gives 256x192.
            int thumbnailWidth = (int) ((float) CONTENT_THUMBNAIL_RESOLUTION * pageWidth / Math.max(pageWidth, pageHeight));
            int thumbnailHeight = (int) ((float) CONTENT_THUMBNAIL_RESOLUTION * pageHeight / Math.max(pageWidth, pageHeight));

            Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, thumbnailHeight, true);

            outputStream = new FileOutputStream(pe.contentThumbnailPath);
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            // Returning before the map is replaced leaves the page list as it was.
            e.printStackTrace();
            return;
        }

        pageElements.put(originalPageIndex, pe);

        mPageElements = pageElements;
        mTotalNumberOfPages++;
    }

    /**
     * True only when every byte matches PNG_SIGNATURE.
     */
    private static boolean isSignatureValid(byte[] signature) {
        return signature.length == PNG_SIGNATURE.length && Arrays.equals(signature, PNG_SIGNATURE);
    }

    /**
     * Reads the first bytes of the file and checks them against PNG_SIGNATURE. A shorter file
     * leaves the rest of the buffer zero, and an unreadable file counts as not PNG.
     */
    private static boolean isPNG(String filePath) {
        try {
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                byte[] fileHeader = new byte[PNG_SIGNATURE.length];
                fileInputStream.read(fileHeader);
                if (!isSignatureValid(fileHeader)) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only when the file starts with the two start-of-image marker bytes; an unreadable file
     * counts as not JPEG.
     */
    private static boolean isJpeg(String filePath) {
        try {
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                byte[] fileHeader = new byte[2];
                fileInputStream.read(fileHeader);
                if (fileHeader[0] != MARKER_SOI_0) {
                    return false;
                }
                if (fileHeader[1] != MARKER_SOI_1) {
                    return false;
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Save specified file as an image(jpeg or png). The image is also compressed to thumbnail file.
     * @return Pair<Pair, Pair>. First Pair<String, String> contains a path of a saved image file and one of the thumbnail file. Second Pair<Integer, Integer> contains geometry for the saved image, swapped when the EXIF rotation is neither 0 nor 180.
     */
    private Pair<Pair<String, String>, Pair<Integer, Integer>> saveAsImageFile(Context context, Uri inputFileUri) {
        // The starting extension only names the temporary copy; the final name is chosen from the
        // first bytes of the copied file.
        InputStream is = null;
        String inputFileName = "tmp.bmp"; // The former extension of the file doesn't matter. We will change extension of file in checking the real file format.

        // Only file and content Uris are handled; any other scheme returns null before anything is
        // written.
        if (inputFileUri.getScheme().equals("file")) {
            File inputFile = new File(inputFileUri.getPath());
            inputFileName = inputFile.getName();
            try {
                is = new FileInputStream(inputFile);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return null;
            }
        } else if (inputFileUri.getScheme().equals("content")) {
            ContentResolver contentResolver = context.getContentResolver();
            // The name, and so the temporary extension, comes from the _data column when the
            // provider offers one; otherwise tmp.bmp is kept.
            Cursor returnCursor = contentResolver.query(inputFileUri, null, null, null, null);
            if (returnCursor == null) {
                return null;
            }
            returnCursor.moveToFirst();
            try {
                // The file name is taken from the "_data" column.
                String picturePath = returnCursor.getString(returnCursor.getColumnIndexOrThrow("_data"));
                // Keeps the text after the last slash: a/b/photo.jpeg gives photo.jpeg.
                inputFileName = picturePath.substring(picturePath.lastIndexOf("/") + 1);
            } catch (Exception e) {

            }
            returnCursor.close();
            try {
                is = contentResolver.openInputStream(inputFileUri);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

        // Extension including its dot, or empty when the name has none: photo.jpeg gives .jpeg.
        String inputFileExt = inputFileName.lastIndexOf(".") >= 0 ? inputFileName.substring(inputFileName.lastIndexOf(".")) : "";

        String extraContentsDir = mDirPath + File.separator + EXTRA_CONTENTS_DIR;
        File extraDir = new File(extraContentsDir);
        if (!extraDir.exists()) {
            extraDir.mkdirs();
        }
        // One number names the copy, its renamed form and the thumbnail.
        String newUuid = findNextContentBitmapUuid();
        String filePathTmp = mDirPath + File.separator + EXTRA_CONTENTS_DIR + File.separator + newUuid + inputFileExt;
        // The thumbnail is always JPEG whatever the image format; the thumbnails folder is not
        // created here.
        String thumbnailPath = mDirPath + File.separator + THUMBNAIL_DIR + File.separator + newUuid + ".jpg";
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(filePathTmp), false);
            byte[] buffer = new byte[BUF_SIZE];
            // Copies until read returns -1; a zero-length read writes nothing and the loop goes
            // on.
            while (true) {
                int readLength = is.read(buffer);
                if (readLength >= 0) {
                    fileOutputStream.write(buffer, 0, readLength);
                } else {
                    break;
                }
            }
            fileOutputStream.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The input stream is closed whether or not the copy succeeded.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        String filePath = "";

        FileSystem system = FileSystems.getDefault();
        try {
            // JPEG and PNG files are renamed to the matching extension; anything else is decoded
            // and saved as PNG. If a rename or the re-encode throws, the catch blocks below keep
            // the temporary name with its original extension.
            if (isJpeg(filePathTmp)) {
                filePath = mDirPath + File.separator + EXTRA_CONTENTS_DIR + File.separator + newUuid + ".jpg";
                Files.move(system.getPath(filePathTmp), system.getPath(filePath),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } else if (isPNG(filePathTmp)) {
                filePath = mDirPath + File.separator + EXTRA_CONTENTS_DIR + File.separator + newUuid + ".png";
                Files.move(system.getPath(filePathTmp), system.getPath(filePath),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } else {
                filePath = mDirPath + File.separator + EXTRA_CONTENTS_DIR + File.separator + newUuid + ".png";
                Bitmap bitmap = BitmapFactory.decodeFile(filePathTmp);
                // Input that BitmapFactory cannot decode gives null.
                if (bitmap == null) {
                    return null;
                } else {
                    FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // The temporary copy is removed once its PNG version is written.
                    new File(filePathTmp).delete();
                }
            }
        } catch (FileNotFoundException e1) {
            filePath = mDirPath + File.separator + EXTRA_CONTENTS_DIR + File.separator + newUuid + inputFileExt;
        } catch (IOException e) {
            filePath = mDirPath + File.separator + EXTRA_CONTENTS_DIR + File.separator + newUuid + inputFileExt;
        }

        BitmapFactory.Options options = null;
        int width = 0;
        int height = 0;
        int maxSize = 0;
        int scale = 0;
        try {
            options = new BitmapFactory.Options();
            // The first decode reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            width = options.outWidth;
            height = options.outHeight;
            maxSize = Math.max(width, height);
            // Integer division, so any image whose longer side exceeds 128 pixels gives a quotient
            // below 2 and a sample size of 1: a 4000x3000 image gives 0 and is decoded at full
            // size. Smaller images get a power of two up to 256.
            scale = CONTENT_THUMBNAIL_RESOLUTION / maxSize;
            if (scale < 2) {
                scale = 1;
            } else if (scale < 4) {
                scale = 2;
            } else if (scale < 8) {
                scale = 4;
            } else if (scale < 16) {
                scale = 8;
            } else if (scale < 32) {
                scale = 16;
            } else if (scale < 64) {
                scale = 32;
            } else if (scale < 128) {
                scale = 64;
            } else if (scale < 256) {
                scale = 128;
            } else {
                scale = 256;
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            if (bitmap == null) {
                return null;
            }
            // Final thumbnail sides with the longer one at 256 pixels: 4000x3000 gives 256x192.
            int thumbnailWidth = width * CONTENT_THUMBNAIL_RESOLUTION / maxSize;
            int thumbnailHeight = height * CONTENT_THUMBNAIL_RESOLUTION / maxSize;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, thumbnailHeight, true);
            FileOutputStream fileOutputStream = new FileOutputStream(thumbnailPath);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            // For EXIF rotations other than 0 and 180, the returned width and height are swapped,
            // so the caller sizes the page as the image is displayed.
            int degree = FvUtils.getExifRotationInfo(filePath);
            if (degree == 0 || degree == 180) {
                return new Pair<>(new Pair<>(filePath, thumbnailPath), new Pair<>(width, height));
            } else {
                return new Pair<>(new Pair<>(filePath, thumbnailPath), new Pair<>(height, width));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Imports each Uri, in list order, as a new extra page starting at index, and shifts the
     * existing pages at or after index up by the number actually imported. Uris that fail to
     * import are skipped and not counted. For example, with index 2 and three successful imports
     * the new pages take keys 2, 3 and 4, and old page 2 moves to 5.
     */
    public synchronized int insertUriPages(Context context, List<Uri> inputFileList, int index) {
        // A copy of the map at entry is the source for the rebuild; mPageElements itself receives
        // temporary entries inside the loop.
        HashMap<Integer, PageElement> pageElementsOld = new HashMap<>(mPageElements);

        HashMap<Integer, PageElement> pageElementsNew = new HashMap<>();
        Set<Integer> keys = pageElementsOld.keySet();
        for (Integer key : keys) {
            PageElement pe = pageElementsOld.get(key);
            if (key < index) {
                pageElementsNew.put(key, pe);
            }
        }

        int insertedTo = index;
        for (Uri inputFileUri : inputFileList) {
            Pair<Pair<String, String>, Pair<Integer, Integer>> ret = saveAsImageFile(context, inputFileUri);
            if (ret == null) {
                continue;
            }
            String filePath = ret.first.first;
            String thumbnailPath = ret.first.second;
            int bitmapWidth = ret.second.first;
            int bitmapHeight = ret.second.second;

            float pageWidth = 0;
            float pageHeight = 0;

            final float NORMAL_ASPECT = 1.4142857f;

            //Decide the page size in mm from the A4 sides (210 and 297).
            if (bitmapWidth > bitmapHeight) {
                float dry_aspect = (float) bitmapWidth / (float) bitmapHeight;
                if (dry_aspect > NORMAL_ASPECT) {
                    pageWidth = 297f;
                    pageHeight = 297f * bitmapHeight / bitmapWidth;
                } else {
                    pageHeight = 210f;
                    pageWidth = 210f * bitmapWidth / bitmapHeight;
                }
            } else {
                float dry_aspect = (float) bitmapHeight / (float) bitmapWidth;
                if (dry_aspect > NORMAL_ASPECT) {
                    pageHeight = 297f;
                    pageWidth = 297f * bitmapWidth / bitmapHeight;
                } else {
                    pageWidth = 210f;
                    pageHeight = 210f * bitmapHeight / bitmapWidth;
                }
            }

            PageElement pe = new PageElement();
            pe.isExtraPage = true;
            mMaxExtraPageUuid++;
            pe.extraPageUuid = mMaxExtraPageUuid;

            pe.pageSize = new Pair<>(pageWidth, pageHeight);
            pe.contentPath = new Pair<>(filePath, 0);
            pe.contentThumbnailPath = thumbnailPath;

            // Caches the EXIF rotation of JPEG and bitmap files so it is still available in
            // thumbnail mode.
            if (pe.contentPath.first.toLowerCase().endsWith("jpg") || pe.contentPath.first.toLowerCase().endsWith("jpeg") || pe.contentPath.first.toLowerCase().endsWith("bmp")) {
                if (new File(pe.contentPath.first).exists()) {
                    pe.rotationForThumbnailMode = FvUtils.getExifRotationInfo(pe.contentPath.first);
                }
            }

            // The key reduces to insertedTo, the next free slot after the pages already inserted.
            pageElementsNew.put(index + insertedTo - index, pe);
            // Adding the record to the current map, which is replaced below, lets
            // findNextContentBitmapUuid in the next iteration see the file just saved, so
            // successive imports get different numbers.
            mPageElements.put(mPageElements.size(), pe);
            insertedTo++;
        }

        for (Integer key : keys) {
            PageElement pe = pageElementsOld.get(key);
            if (key < index) {
                continue;
            }
            pageElementsNew.put(key + insertedTo - index, pe);
        }
        mPageElements = pageElementsNew;
        // The page count grows by the number of imports that succeeded.
        mTotalNumberOfPages += (insertedTo - index);

        return insertedTo - index; // Number of inserted pages.
    }

    /**
     * Inserts a page whose content comes from an app asset. The asset and its thumbnail are copied
     * into extra_contents and thumbnails under the assets_ prefix only when no copy exists yet, so
     * several pages made from one asset share one file. indexInContent selects the page inside the
     * asset file.
     */
    public synchronized void insertAssetsPage(AssetManager assetManager, String assetsFileName, int indexInContent, String thumbnailFileName, float width, float height, int index) {
        HashMap<Integer, PageElement> pageElements = new HashMap<>();
        for (Integer key : mPageElements.keySet()) {
            PageElement pe = mPageElements.get(key);
            if (key < index) {
                pageElements.put(key, pe);
            } else {
                pageElements.put(key + 1, pe);
            }
        }

        String extraContentsDir = mDirPath + File.separator + EXTRA_CONTENTS_DIR;
        File extraDir = new File(extraContentsDir);
        if (!extraDir.exists()) {
            extraDir.mkdirs();
        }

        String fileName = new File(assetsFileName).getName();
        // The thumbnail asset is opened by this last path component alone, not by the full
        // thumbnailFileName.
        String thumbnailFileNameForUuid = new File(thumbnailFileName).getName();

        PageElement pe = new PageElement();
        pe.isExtraPage = true;
        mMaxExtraPageUuid++;
        pe.extraPageUuid = mMaxExtraPageUuid;

        pe.pageSize = new Pair<>(width, height);
        pe.contentPath = new Pair<>(mDirPath + File.separator + EXTRA_CONTENTS_DIR + File.separator + EXTRA_CONTENTS_ASSETS_PREFIX + fileName, indexInContent);
        pe.contentThumbnailPath = mDirPath + File.separator + THUMBNAIL_DIR + File.separator + EXTRA_CONTENTS_ASSETS_PREFIX + thumbnailFileNameForUuid;

        // An existing copy is reused rather than overwritten.
        if (!new File(pe.contentPath.first).exists()) {
            try (InputStream is = assetManager.open(assetsFileName);
                 FileOutputStream fileOutputStream = new FileOutputStream(pe.contentPath.first)) {
                byte[] buffer = new byte[BUF_SIZE];
                while (true) {
                    int readLength = is.read(buffer);
                    if (readLength >= 0) {
                        fileOutputStream.write(buffer, 0, readLength);
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!new File(pe.contentThumbnailPath).exists()) {
            try (InputStream is = assetManager.open(thumbnailFileNameForUuid);
                 FileOutputStream fileOutputStream = new FileOutputStream(pe.contentThumbnailPath)) {
                byte[] buffer = new byte[BUF_SIZE];
                while (true) {
                    int readLength = is.read(buffer);
                    if (readLength >= 0) {
                        fileOutputStream.write(buffer, 0, readLength);
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (pe.contentPath.first.toLowerCase().endsWith("jpg") || pe.contentPath.first.toLowerCase().endsWith("jpeg") || pe.contentPath.first.toLowerCase().endsWith("bmp")) {
            if (new File(pe.contentPath.first).exists()) {
                pe.rotationForThumbnailMode = FvUtils.getExifRotationInfo(pe.contentPath.first);
            }
        }

        pageElements.put(index, pe);

        mPageElements = pageElements;
        mTotalNumberOfPages++;
    }

    /**
     * Removes a page, shifting later pages down by one, and deletes its files. The content file
     * and content thumbnail are deleted only if no other page refers to the same path, as happens
     * for pages of one multi-page file or pages made by insertCopiedPage; handwriting files are
     * deleted whenever set. An index with no record is ignored.
     */
    public synchronized void deletePage(int originalPageIndex) {
        if (!mPageElements.containsKey(originalPageIndex)) {
            return;
        }

        HashMap<Integer, PageElement> pageElements = new HashMap<>();
        PageElement pageElementToDelte = mPageElements.get(originalPageIndex);
        boolean existSamePdfPath = false;
        boolean existSameThumbnailPath = false;
        String toDeletePdfPath = pageElementToDelte.contentPath.first;
        String toDeleteThumbnailPath = pageElementToDelte.contentThumbnailPath;
        for (Integer key : mPageElements.keySet()) {
            PageElement pe = mPageElements.get(key);
            if (key != originalPageIndex) {
                // Empty paths never count as shared.
                if (!toDeletePdfPath.isEmpty() && toDeletePdfPath.equals(pe.contentPath.first)) {
                    existSamePdfPath = true;
                }
                if (!toDeleteThumbnailPath.isEmpty() && toDeleteThumbnailPath.equals(pe.contentThumbnailPath)) {
                    existSameThumbnailPath = true;
                }
            }
            if (key < originalPageIndex) {
                pageElements.put(key, pe);
            } else if (key == originalPageIndex) {

            } else {
                pageElements.put(key - 1, pe);
            }
        }
        // The map and count are updated before any file is deleted, so a failed delete does not
        // keep the page.
        mPageElements = pageElements;
        mTotalNumberOfPages--;

        try {
            if (!existSamePdfPath) {
                // File.delete returns false instead of throwing when the file is missing or the
                // path is empty.
                new File(toDeletePdfPath).delete();
            }
            if (!existSameThumbnailPath) {
                new File(toDeleteThumbnailPath).delete();
            }
            if (!pageElementToDelte.handwritePath.isEmpty()) {
                new File(pageElementToDelte.handwritePath).delete();
            }
            if (!pageElementToDelte.handwriteThumbnailPath.isEmpty()) {
                new File(pageElementToDelte.handwriteThumbnailPath).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getExtraPageAttribute(int originalPageIndex) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            return false;
        }
        return pe.isExtraPage;
    }

    /**
     * Returns -1 for a missing page, the same value ordinary pages hold.
     */
    public int getExtraPageUuid(int originalPageIndex) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            return -1;
        }
        return pe.extraPageUuid;
    }

    /**
     * Ignored when the page has no record; only write_0_5 stores the value.
     */
    public void setBlendMode(int originalPageIndex, FvHandWriteCanvas.BlendMode blendMode) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe != null) {
            pe.blendMode = blendMode;
        }
    }

    public FvHandWriteCanvas.BlendMode getBlendMode(int originalPageIndex) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            return FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION;
        } else {
            return pe.blendMode;
        }
    }

    public boolean isInThumbnailMode() {
        return mIsThumbnailMode;
    }

    /**
     * Deletes a file or a directory tree depth first, since a directory can only be deleted once
     * empty. The first failed delete throws FileNotFoundException with the path and stops the
     * walk.
     */
    private void deleteAll(File file) throws IOException {
        if (file.isDirectory()) {
            for (File childFile : file.listFiles()) {
                deleteAll(childFile);
            }
        }
        if (!file.delete()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
    }

    /**
     * Deletes the document's files except the two thumbnail folders and properties.xml, also
     * keeping handwrites and extra_contents when keepHandwrite is true, then sets the flag in
     * memory. A failure inside one subtree is ignored and the remaining entries are still
     * processed. The page records keep their content paths afterwards.
     */
    public void enterThumbnailMode(boolean keepHandwrite) {
        Set<Integer> keys = mPageElements.keySet();
        for (Integer key : keys) {
            PageElement pe = mPageElements.get(key);
            String pdfFileName = pe.contentPath.first;
        }
        File file = new File(mDirPath);
        for (File childFile : file.listFiles()) {
            try {
                if (childFile.isDirectory()) {
                    if (childFile.getName().equals(THUMBNAIL_DIR) || childFile.getName().equals(HANDWRITE_THUMBNAILS_DIR)) {

                    } else {
                        if (keepHandwrite) {
                            if (childFile.getName().equals(HANDWRITES_DIR) || childFile.getName().equals(EXTRA_CONTENTS_DIR)) {

                            } else {
                                deleteAll(childFile);
                            }
                        } else {
                            deleteAll(childFile);
                        }
                    }
                } else {
                    if (childFile.getName().equals(PROPERTIES_FILE)) {

                    } else {
                        // Top-level files other than properties.xml are removed, including
                        // content.pdf when present.
                        childFile.delete();
                    }
                }
            } catch (IOException e) {

            }
        }

        // The flag reaches the file only through write_0_5.
        mIsThumbnailMode = true;
    }

    /**
     * Clears the flag only; deleted files are not restored.
     */
    public void exitThumbnailMode() {
        mIsThumbnailMode = false;
    }

    public String getDocumentDirPath() {
        return mDirPath;
    }

    /**
     * Content file and zero-based page within it for a page. Indices outside 0 to
     * mTotalNumberOfPages minus one, missing records and unknown versions give an empty path and
     * 0. Version 0.1 keeps every page in content.pdf, so page 3 is page 3 of that file; later
     * versions return the record's own pair.
     */
    public Pair<String, Integer> getPdfPathAndIndex(int originalPageIndex) {
        int index = originalPageIndex; // zero-based

        if (index < 0 || index >= mTotalNumberOfPages) {
            return new Pair<>("", 0);
        }

        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            String pdfDirPath = mDirPath;

            String pdfPath = pdfDirPath.endsWith(File.separator) ?
                    pdfDirPath + CONTENT_FILE : pdfDirPath + File.separator + CONTENT_FILE;
            return new Pair<>(pdfPath, originalPageIndex);

        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_3) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_4) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_5)) {
            PageElement pe = mPageElements.get(index);
            if (pe == null) {
                return new Pair<>("", 0);
            } else {
                return pe.contentPath;
            }
        } else {
            return new Pair<>("", 0);
        }
    }

    /**
     * Part of the content path after the document id directory, found at the last occurrence of
     * the id text: with id 12, docs/12/extra_contents/5.jpg gives extra_contents/5.jpg. Empty when
     * there is no path or nothing follows the id.
     */
    public String getPdfPathRelative(int originalPageIndex) {
        String pdfFilePath = getPdfPathAndIndex(originalPageIndex).first;
        if (pdfFilePath.isEmpty()) {
            return "";
        }
        String contentPathIdentifier = "" + mDocumentId;
        int index = pdfFilePath.lastIndexOf(contentPathIdentifier) + contentPathIdentifier.length() + 1; // 1 is the length of slash character /(or \).
        if (index < pdfFilePath.length()) {
            return pdfFilePath.substring(index);
        } else {
            return "";
        }
    }

    /**
     * Sets a page's content file and page number, creating the record if needed without changing
     * mTotalNumberOfPages. For existing paths ending in jpg, jpeg or bmp, the EXIF rotation is
     * cached for thumbnail mode.
     */
    public void setPdfPathAndIndex(int originalPageIndex, String path, int pageIndexInFile) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            pe = new PageElement();
            mPageElements.put(originalPageIndex, pe);
        }
        pe.contentPath = new Pair<>(path, pageIndexInFile);

        if (pe.contentPath.first.toLowerCase().endsWith("jpg") || pe.contentPath.first.toLowerCase().endsWith("jpeg") || pe.contentPath.first.toLowerCase().endsWith("bmp")) {
            if (new File(pe.contentPath.first).exists()) {
                pe.rotationForThumbnailMode = FvUtils.getExifRotationInfo(pe.contentPath.first);
            }
        }
    }

    /**
     * Thumbnail path and size for a page; the size is in the second inner pair and the first inner
     * pair is always (0,0). Only the image header is decoded, and when decoding fails
     * BitmapFactory reports -1 for width and height. In 0.1 the file is found by page number plus
     * one, trying .jpg, .png, .JPG and .PNG in that order, and is decrypted for encrypted
     * documents.
     */
    public Pair<String, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> getThumbnailPathAndGeometry(int originalPageIndex) {
        int index = originalPageIndex; // zero-based

        if (index < 0 || index >= mTotalNumberOfPages) {
            return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
        }

        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            String dirPath = mDirPath;

            String thumbnailDirectory = dirPath.endsWith(File.separator) ?
                    dirPath + THUMBNAIL_DIR + File.separator : dirPath + File.separator + THUMBNAIL_DIR + File.separator;
            String extensions[] = { ".jpg", ".png", ".JPG", ".PNG" };
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // This is necessary to load only geometry information of the bitmap
            for (String extension : extensions) {
                String thumbnailFileName = thumbnailDirectory + (index + 1) + extension;
                File file = new File(thumbnailFileName);
                if (file.exists()) {
                    if (isCrypted()) {
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(thumbnailFileName);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // A failure to open or decrypt stops the search and gives the empty
                            // result, even if a later extension would have matched.
                            break;
                        }
                        CipherInputStream cipherInputStream = createCipherInputStream(inputStream);
                        if (cipherInputStream == null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        BitmapFactory.decodeStream(cipherInputStream, null, options);
                        try {
                            cipherInputStream.close();
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        BitmapFactory.decodeFile(thumbnailFileName, options);
                    }
                    return new Pair<>(thumbnailFileName, new Pair<>(new Pair<>(0, 0), new Pair<>(options.outWidth, options.outHeight)));
                }
            }
            return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_3) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_4) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_5)) {
            PageElement pe = mPageElements.get(index);
            if (pe == null) {
                return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
            } else {
                String thumbnailFileName = pe.contentThumbnailPath;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // This is necessary to load only geometry information of the bitmap
                // Decoded directly from the stored path; an empty or missing path yields -1
                // dimensions rather than an empty result.
                BitmapFactory.decodeFile(thumbnailFileName, options);
                return new Pair<>(thumbnailFileName, new Pair<>(new Pair<>(0, 0), new Pair<>(options.outWidth, options.outHeight)));
            }
        } else {
            return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
        }
    }

    /**
     * Same id-based cut as getPdfPathRelative, applied to the thumbnail path.
     */
    public String getThumbnailPathRelative(int originalPageIndex) {
        String thumbnailFilePath = getThumbnailPathAndGeometry(originalPageIndex).first;
        if (thumbnailFilePath.isEmpty()) {
            return "";
        }
        String contentPathIdentifier = "" + mDocumentId;
        int index = thumbnailFilePath.lastIndexOf(contentPathIdentifier) + contentPathIdentifier.length() + 1; // 1 is the length of slash character /(or \).
        if (index < thumbnailFilePath.length()) {
            return thumbnailFilePath.substring(index);
        } else {
            return "";
        }
    }

    /**
     * Creates the record if needed, without changing the page count.
     */
    public void setThumbnailPath(int originalPageIndex, String thumbnailPath) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            pe = new PageElement();
            mPageElements.put(originalPageIndex, pe);
        }
        pe.contentThumbnailPath = thumbnailPath;
    }

    /**
     * Full handwriting path, or an empty string when the page has none or has no record.
     */
    public String getHandwritePath(int originalPageIndex) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            return "";
        }
        return pe.handwritePath;
    }

    /**
     * Cuts the path after the last occurrence of the document id; an empty path gives an empty
     * string, because the computed start is not below its length.
     */
    public String getHandwritePathRelative(int originalPageIndex) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            return "";
        }
        String contentPathIdentifier = "" + mDocumentId;
        String handwritePath = pe.handwritePath;
        int index = handwritePath.lastIndexOf(contentPathIdentifier) + contentPathIdentifier.length() + 1; // 1 is the length of slash character /(or \).
        if (index < handwritePath.length()) {
            return handwritePath.substring(index);
        } else {
            return "";
        }
    }

    /**
     * Handwriting file and its size for a page, in the same nested form as
     * getThumbnailPathAndGeometry. Version 0.1 looks for page number plus one with .png and then
     * .PNG; later versions give an empty result when the stored file does not exist.
     */
    public Pair<String, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> getHandwritePathAndGeometry(int originalPageIndex) {
        int index = originalPageIndex; // zero-based

        if (index < 0 || index >= mTotalNumberOfPages) {
            return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
        }

        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            String dirPath = mDirPath;

            String handwriteDirectory = dirPath.endsWith(File.separator) ?
                    dirPath + HANDWRITES_DIR + File.separator : dirPath + File.separator + HANDWRITES_DIR + File.separator;
            String extensions[] = { ".png", ".PNG" };
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // This is necessary to load only geometry information of the bitmap
            for (String extension : extensions) {
                String handwriteFileName = handwriteDirectory + (index + 1) + extension;
                File file = new File(handwriteFileName);
                if (file.exists()) {
                    if (isCrypted()) {
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(handwriteFileName);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            break;
                        }
                        CipherInputStream cipherInputStream = createCipherInputStream(inputStream);
                        if (cipherInputStream == null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        BitmapFactory.decodeStream(cipherInputStream, null, options);
                        try {
                            cipherInputStream.close();
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        BitmapFactory.decodeFile(handwriteFileName, options);
                    }
                    return new Pair<>(handwriteFileName, new Pair<>(new Pair<>(0, 0), new Pair<>(options.outWidth, options.outHeight)));
                }
            }
            return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_3) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_4) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_5)) {
            PageElement pe = mPageElements.get(index);
            if (pe == null) {
                return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
            } else {
                String handwriteFileName = pe.handwritePath;
                if (handwriteFileName == null) {
                    handwriteFileName = "";
                }
                File file = new File(handwriteFileName);
                if (!file.exists()) {
                    return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true; // This is necessary to load only geometry information of the bitmap
                    BitmapFactory.decodeFile(handwriteFileName, options);
                    return new Pair<>(handwriteFileName, new Pair<>(new Pair<>(0, 0), new Pair<>(options.outWidth, options.outHeight)));
                }
            }
        } else {
            return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
        }
    }

    /**
     * Unlike setPdfPathAndIndex, does nothing when the page has no record.
     */
    public void setHandwritePath(int originalPageIndex, String handwritePath) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe != null) {
            pe.handwritePath = handwritePath;
        }
    }

    /**
     * Same as getHandwritePathAndGeometry, but for the handwriting thumbnail and its folder.
     */
    public Pair<String, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> getHandwriteThumbnailPathAndGeometry(int originalPageIndex) {
        int index = originalPageIndex; // zero-based

        if (index < 0 || index >= mTotalNumberOfPages) {
            return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
        }

        if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_1)) {
            String dirPath = mDirPath;

            String handwriteThumbnailDirectory = dirPath.endsWith(File.separator) ?
                    dirPath + HANDWRITE_THUMBNAILS_DIR + File.separator : dirPath + File.separator + HANDWRITE_THUMBNAILS_DIR + File.separator;
            String extensions[] = { ".png", ".PNG" };
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // This is necessary to load only geometry information of the bitmap
            for (String extension : extensions) {
                String handwriteThumbnailFileName = handwriteThumbnailDirectory + (index + 1) + extension;
                File file = new File(handwriteThumbnailFileName);
                if (file.exists()) {
                    if (isCrypted()) {
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(handwriteThumbnailFileName);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            break;
                        }
                        CipherInputStream cipherInputStream = createCipherInputStream(inputStream);
                        if (cipherInputStream == null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        BitmapFactory.decodeStream(cipherInputStream, null, options);
                        try {
                            cipherInputStream.close();
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        BitmapFactory.decodeFile(handwriteThumbnailFileName, options);
                    }
                    return new Pair<>(handwriteThumbnailFileName, new Pair<>(new Pair<>(0, 0), new Pair<>(options.outWidth, options.outHeight)));
                }
            }
            return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
        } else if (mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_3) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_4) ||
                mDataFormatVersion.equals(DATA_FORMAT_VERSION_0_5)) {
            PageElement pe = mPageElements.get(index);
            if (pe == null) {
                return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
            } else {
                String handwriteThumbnailFileName = pe.handwriteThumbnailPath;
                if (handwriteThumbnailFileName == null) {
                    handwriteThumbnailFileName = "";
                }
                File file = new File(handwriteThumbnailFileName);
                if (!file.exists()) {
                    return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true; // This is necessary to load only geometry information of the bitmap
                    BitmapFactory.decodeFile(handwriteThumbnailFileName, options);
                    return new Pair<>(handwriteThumbnailFileName, new Pair<>(new Pair<>(0, 0), new Pair<>(options.outWidth, options.outHeight)));
                }
            }
        } else {
            return new Pair<>("", new Pair<>(new Pair<>(0, 0), new Pair<>(0, 0)));
        }
    }

    /**
     * Does nothing when the page has no record.
     */
    public void setHandwriteThumbnailPath(int originalPageIndex, String handwriteThumbnailPath) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe != null) {
            pe.handwriteThumbnailPath = handwriteThumbnailPath;
        }
    }

    /**
     * Same id-based cut as getHandwritePathRelative, applied to the thumbnail path.
     */
    public String getHandwriteThumbnailPathRelative(int originalPageIndex) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            return "";
        }
        String contentPathIdentifier = "" + mDocumentId;
        String handwriteThumbnailPath = pe.handwriteThumbnailPath;
        int index = handwriteThumbnailPath.lastIndexOf(contentPathIdentifier) + contentPathIdentifier.length() + 1; // 1 is the length of slash character /(or \).
        if (index < handwriteThumbnailPath.length()) {
            return handwriteThumbnailPath.substring(index);
        } else {
            return "";
        }
    }

    /**
     * A missing page reports 1x1 mm, which getMostFrequentAspectRatio counts as aspect ratio 1.
     */
    public Pair<Float, Float> getPageSizeInMm(int originalPageIndex) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            return new Pair<>(1f, 1f);
        }
        return pe.pageSize;
    }

    /**
     * Creates the record if needed, without changing the page count.
     */
    public void setPageSizeInMm(int originalPageIndex, float width, float height) {
        PageElement pe = mPageElements.get(originalPageIndex);
        if (pe == null) {
            pe = new PageElement();
            mPageElements.put(originalPageIndex, pe);
        }
        pe.pageSize = new Pair<>(width, height);
    }

    /**
     * Returns the height-to-width ratio shared by the most pages, or 1 for a document with no
     * pages; ratios are compared as exact floats. The TreeMap iterates in ascending order and only
     * a strictly greater count replaces the current choice, so a tie goes to the smaller ratio:
     * three pages at 297/210 and three at 210/297 give about 0.707.
     */
    public float getMostFrequentAspectRatio() {
        TreeMap<Float, Integer> frequencyForAspectRatio = new TreeMap<>();
        for (int i = 0; i < getTotalNumberOfPages(); i++) {
            Pair<Float, Float> pageSizeInMm = getPageSizeInMm(i);
            float aspectRatio = pageSizeInMm.second / pageSizeInMm.first;
            if (frequencyForAspectRatio.containsKey(aspectRatio)) {
                frequencyForAspectRatio.put(aspectRatio, frequencyForAspectRatio.get(aspectRatio) + 1);
            } else {
                frequencyForAspectRatio.put(aspectRatio, 1);
            }
        }
        float mostFrequentAspectRatio = 1f;
        int maxFrequency = 0;
        Set<Float> aspectRatios = frequencyForAspectRatio.keySet();
        for (float aspectRatio : aspectRatios) {
            int frequency = frequencyForAspectRatio.get(aspectRatio);
            if (frequency > maxFrequency) {
                mostFrequentAspectRatio = aspectRatio;
                maxFrequency = frequency;
            }
        }
        return mostFrequentAspectRatio;
    }

    /**
     * Undoes in-memory edits: deletes every extra page, then deletes all handwriting files, clears
     * sticky notes and lift-up on the remaining pages, and resets the direction to left to right.
     * Nothing is written to the properties file here.
     */
    public void stripAdditionalChanges() {
        List<Integer> removedOriginalIndices = new LinkedList<>();
        // Collects indices from the highest down, so each deletion shifts only pages above those
        // still queued: with extra pages at 1 and 3, page 3 goes first and page 1 keeps its index.
        for (int i = getTotalNumberOfPages() - 1; i >= 0; i--) {
            if (mPageElements.get(i).isExtraPage) {
                removedOriginalIndices.add(i);
            }
        }
        for (int removedOriginalIndex : removedOriginalIndices) {
            deletePage(removedOriginalIndex);
        }

        for (int i = 0; i < getTotalNumberOfPages(); i++) {
            PageElement pe = mPageElements.get(i);
            if (!pe.handwritePath.isEmpty()) {
                new File(pe.handwritePath).delete();
                pe.handwritePath = "";
            }
            if (!pe.handwriteThumbnailPath.isEmpty()) {
                new File(pe.handwriteThumbnailPath).delete();
                pe.handwriteThumbnailPath = "";
            }
            if (!getStickyNotes(i).isEmpty()) {
                List<String> li = new LinkedList<>();
                setStickyNotes(i, li);
            }
            // Only positive values are reset; zero and negative values are left as they are.
            if (getLiftUp(i) > 0) {
                setLiftUp(i, 0);
            }
        }
        setDirection(Direction.Ltr);
    }

    /**
     * Identity is the document id alone, matching equals, so two instances for the same directory
     * are equal whatever state they have loaded.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(mDocumentId).hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof FvDocumentFormat) {
            FvDocumentFormat other = (FvDocumentFormat)object;
            if (mDocumentId == other.mDocumentId) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Debug text with the scalar fields and one line per page in ascending key order, for example
     * [0] 210.0x297.0.
     */
    @Override
    public String toString() {
        String displayString = "id:" + mDocumentId;
        displayString += " title:" + mTitle;
        displayString += " totalNumberOfPages:" + mTotalNumberOfPages;
        displayString += " lastAccessTime:" + mLastAccessTime;
        displayString += " lastViewedPage:" + mLastViewedPage;
        displayString += " printCount:" + mPrintCount;
        TreeSet<Integer> pageIndices = new TreeSet<>(mPageElements.keySet());
        for (int pageIndex : pageIndices) {
            PageElement pe = mPageElements.get(pageIndex);
            displayString += "\n";
            displayString += "[" + pageIndex + "] ";
            displayString += (pe == null ? "null " : pe.pageSize.first) + "x";
            displayString += (pe == null ? " null " : pe.pageSize.second) + "" ;
        }
        return displayString;
    }

    public int getOriginalPageIndex(int displaysPageIndex) {
        return 0;
    }

    /**
     * Returns only the file name, relative to the document directory, not a full path.
     */
    public String getPropertiesPath() {
        return PROPERTIES_FILE;
    }

}
