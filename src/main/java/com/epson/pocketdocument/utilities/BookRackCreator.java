/*
 * Builds a book for a document and the rack tile shown around it. createBook fills a new FvBook
 * with the document's pages, lift-up baselines and sticky notes, then opens it at the last viewed
 * spread. createBookRack reads the document back from the book's first page source. It therefore
 * needs a book made from FvDocumentSource pages; for any other book the rack is returned with no
 * text or image.
 */
package com.epson.pocketdocument.utilities;

import android.content.res.Resources;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvGravity;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.widgets.FvBookRack;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.constants.Colors;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.constants.Values;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** 本棚を作成し、物理的特性等をセットアップするモジュール */
public class BookRackCreator {
    //書棚代表画像を配置することによるブックの上端マージン
    private static final float BOOK_MARGIN_TOP = 0.1f;


    private BookRackCreator() {
    }

    /** 指定されたDocumentFormatを元に、ブックを作成する */
    public static FvBook createBook(FvDocumentFormat documentFormat, FvDocumentSource.PdfRenderer pdfRender, Resources resources) {
        final FvBook book = new FvBook();
        BookSetUpper.setupWithPhysicalProperties(book, documentFormat, true, pdfRender, resources);
        // The stored last-viewed page minus one becomes the spread index, so a stored 1 opens the
        // book at spread 0.
        book.setPageSpreadIndex(documentFormat.getLastViewedPage() - 1);
        return book;
    }






    //DocumentIdから生成日時を作る
    private static String getDocumentCreatedDateString(FvDocumentFormat documentFormat){
        // The document id is treated as seconds since the epoch and scaled to the milliseconds
        // Date expects.
        final Date d = new Date(documentFormat.getDocumentId() * 1000L);
        // The no-argument SimpleDateFormat uses the default locale's short date and time pattern,
        // and the zone is then set to the device default.
        final SimpleDateFormat dateFormat = new SimpleDateFormat();
        final TimeZone timeZone = TimeZone.getDefault();
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(d);
    }

    public static FvBookRack createBookRack(FvBook book, FvDocumentSource.PdfRenderer pdfRenderer){
        final FvBookRack bookRack= new FvBookRack(book);

        final FvPage frontPage = book.getFirstPage();
        // Without a first page there is no document to read, so the rack keeps only the book.
        if(frontPage == null) return bookRack;

        final FvAbstractImageSource abstractImageSource = frontPage.getTextureSource();
        // Title, date and direction are all read from the document format, which only an
        // FvDocumentSource provides here.
        if(!(abstractImageSource instanceof FvDocumentSource)) return bookRack;

        final FvDocumentFormat documentFormat = ((FvDocumentSource)abstractImageSource).getDocumentFormat();
        final String title = documentFormat.getTitle();
        final int titleLength = Math.min(title.length(), Values.DOCUMENT_TITLE_DISPLAY_MAX_LENGTH); //30文字の制限を入れる
        bookRack.setText(title.substring(0, titleLength));
        bookRack.setTitleTextSize(Dimens.BOOK_RACK_TITLE_TEXT_SIZE); //dp

        final String dateCreatedStr = getDocumentCreatedDateString(documentFormat);
        bookRack.setMoreText(dateCreatedStr);
        bookRack.setMoreTextSize(Dimens.BOOK_RACK_MORE_TEXT_SIZE); //dp
        bookRack.setMoreTextColor(Colors.BOOK_RACK_MORE_TEXT_COLOR);
        // The date sits at the bottom right for left-to-right documents and at the bottom left
        // otherwise, so right-to-left books mirror it.
        if (documentFormat.getDirection() == FvDocumentFormat.Direction.Ltr){
            bookRack.setMoreTextGravity(FvGravity.BOTTOM_RIGHT);
        }
        else {
            bookRack.setMoreTextGravity(FvGravity.BOTTOM_LEFT);
        }

        final int numPages = documentFormat.getTotalNumberOfPages();
        // A document with no pages gets no representative image, because the image source is built
        // from page index 0.
        if(numPages > 0) {
            final FvDocumentSource imgSrc = new FvDocumentSource(documentFormat, 0, true, pdfRenderer);
            bookRack.setRepresentativeImage(imgSrc);
            bookRack.setRepresentativeImageType(FvBookRack.RepresentativeImageType.IMAGE_TYPE_GRADATION);
        }

        // Set after the image step, and applied even when no representative image was set.
        bookRack.setBookMarginRatioTop(BOOK_MARGIN_TOP);
        return bookRack;
    }
}
