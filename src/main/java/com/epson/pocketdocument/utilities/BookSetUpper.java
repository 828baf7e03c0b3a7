/*
 * Fills an FvBook with one page per document page, picks its base aspect ratio and page direction,
 * and then applies each page's lift-up baseline and sticky-note emblems. The setup methods only
 * create pages, so updatePhysicalProperties must run after them: it walks the pages already in the
 * book and reads each one's document format. With regenerate it reloads the format from the
 * document directory, resizes the page list to match and swaps in fresh image sources.
 * arrangePostIt turns sticky-note names into resource emblems spaced along the page's top edge.
 */
package com.epson.pocketdocument.utilities;

import android.content.res.Resources;
import android.graphics.PointF;
import android.util.Pair;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.imagesource.FvResourceSource;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.document.PostIt;
import com.epson.pocketdocument.pdf.MyPdfRenderer;

import java.util.List;
import java.util.TreeMap;

/** FvBookインスタンスをセットアップするモジュール */
public class BookSetUpper {
    private BookSetUpper() {
    }

    //付箋の幅
    private static final float POST_IT_WIDTH = 0.08f;
    //付箋間のマージン
    private static final float POST_IT_H_MARGIN = 0.02f;
    //付箋の本の辺からのマージン
    private static final float POST_IT_H_MARGIN_TO_EDGE = 0.08f;
    //付箋のＹ方向のオフセット
    private static final float POST_IT_Y_OFFSET = -0.03f;

    /**
     * 指定されたDocumentFormat内のページを元に、pagesを生成する。
     * FvDocumentFormatで設定されている「持ち上げ・めくり位置」、「付箋」等の書き込み情報は、本インスタンスでは利用されない。
     */
    public static void setupWithoutPhysicalProperties(FvBook book, FvDocumentFormat documentFormat, boolean hiQuality, FvDocumentSource.PdfRenderer pdfRenderer) {
        //基準アスペクト比をセットする。同一アスペクト比のページの総枚数が一番多いアスペクトをセットする。
        float baseAspectRatio = 1.0f;
        int totalNumPages = 0;
        // Keys are exact float ratios, so pages share a count only when the second size divided by
        // the first gives the identical float.
        final TreeMap<Float, Integer> map = new TreeMap<>();
        for(int index=0; index < documentFormat.getTotalNumberOfPages(); ++index) {
            book.addPage(new FvDocumentSource(documentFormat, index, hiQuality, pdfRenderer));

            final Pair<Float, Float> size = documentFormat.getPageSizeInMm(index);
            final float ratio = size.second / size.first;
            if(map.containsKey(ratio)) {
                map.put(ratio, (int)map.get(ratio) + 1);
            } else {
                map.put(ratio, 1);
            }
        }

        // Keys come in ascending order and only a strictly larger count replaces the choice, so a
        // tie goes to the smallest ratio. For example, three pages at 0.707 and three at 1.414
        // give 0.707. With no pages this loop does nothing and the base stays 1.0.
        for(float ratio : map.keySet()) {
            int cnt = map.get(ratio);
            if(cnt > totalNumPages) {
                totalNumPages = cnt;
                baseAspectRatio = ratio;
            }
        }

        book.setBaseAspectRatio(baseAspectRatio);

        //基本的にドキュメント内での見開き単位の比（ドキュメント内での縮小率）は固定にする
        book.setPageSwapEnabled(false);

        //ドキュメント方向
        if(documentFormat.getDirection() == FvDocumentFormat.Direction.Ltr) {
            book.setPageLayoutDirection(FvBook.PageLayoutDirection.LTR);
        }
        else {
            book.setPageLayoutDirection(FvBook.PageLayoutDirection.RTL);
        }
    }


    /**
     * 指定されたDocumentFormat中のPage情報をもとに、pagesを生成する。（マージ用）
     * FvDocumentFormatで設定されている「持ち上げ・めくり位置」、「付箋」等の書き込み情報は、本インスタンスでは利用されない。
     */
    public static void setupWithoutPhysicalProperties(FvBook book, List<Pair<FvDocumentFormat, Integer>> pairListDocumentFormatAndPageIndex, boolean hiQuality, FvDocumentSource.PdfRenderer pdfRenderer) {
        //基準アスペクト比をセットする。同一アスペクト比のページの総枚数が一番多いアスペクトをセットする。
        float baseAspectRatio = 1.0f;
        int totalNumPages = 0;
        final TreeMap<Float, Integer> map = new TreeMap<>();
        // Each pair names a document format and a page index inside it, so pages from different
        // documents can sit in one book in list order.
        for(int index=0; index < pairListDocumentFormatAndPageIndex.size(); ++index) {
            Pair<FvDocumentFormat, Integer> pair = pairListDocumentFormatAndPageIndex.get(index);
            book.addPage(new FvDocumentSource(pair.first, pair.second, hiQuality, pdfRenderer));

            final Pair<Float, Float> size = pair.first.getPageSizeInMm(pair.second);
            final float ratio = size.second / size.first;
            if(map.containsKey(ratio)) {
                map.put(ratio, (int)map.get(ratio) + 1);
            } else {
                map.put(ratio, 1);
            }
        }

        // Same selection as the single-document overload: the most frequent ratio wins, the
        // smallest ratio wins a tie, and an empty list leaves 1.0.
        for(float ratio : map.keySet()) {
            int cnt = map.get(ratio);
            if(cnt > totalNumPages) {
                totalNumPages = cnt;
                baseAspectRatio = ratio;
            }
        }

        book.setBaseAspectRatio(baseAspectRatio);

        //ドキュメント方向
        if(pairListDocumentFormatAndPageIndex.size() > 0) {
            if(pairListDocumentFormatAndPageIndex.get(0).first.getDirection() == FvDocumentFormat.Direction.Ltr) {
                book.setPageLayoutDirection(FvBook.PageLayoutDirection.LTR);
            }
            else {
                book.setPageLayoutDirection(FvBook.PageLayoutDirection.RTL);
            }
        }

        //基本的にドキュメント内での見開き単位の比（ドキュメント内での縮小率）は固定にする
        book.setPageSwapEnabled(false);
    }


    /**
     * 画像を作り直さずに、指定されたFvBookの物理的特性（持ち上げ、付箋）を更新する。
     */
    public static void updatePhysicalProperties(FvBook book, Resources resources){
        // Keeps the current image sources and only reapplies baselines and emblems.
        updatePhysicalProperties(book, resources, false);
    }

    /**
     * 指定されたFvBookの物理的特性（持ち上げ、付箋）等をセットアップする。
     * regenerateは現在の解像度で画像を作り直すかどうか
     */
    public static void updatePhysicalProperties(FvBook book, Resources resources, boolean regenerate) {
        // Drawing stays locked while pages are added, removed or changed, and each return path
        // below unlocks it again.
        book.lockDrawing();
        FvDocumentFormat documentFormat = null;
        if (regenerate) {
            FvPage firstPage = book.getFirstPage();
            // Regeneration needs a document-backed first page to find the document directory;
            // without one the book is left unchanged.
            if (firstPage == null) { book.unlockDrawing(); return; }
            if (!(firstPage.getTextureSource() instanceof FvDocumentSource)) { book.unlockDrawing(); return; }
            FvDocumentSource source = (FvDocumentSource) firstPage.getTextureSource();
            final FvDocumentFormat srcDocFormat = source.getDocumentFormat();
            // A new format is read from the same directory, so the page count, lift-ups and sticky
            // notes reflect what that directory now holds.
            documentFormat = new FvDocumentFormat(srcDocFormat.getDocumentDirPath());
            //documentFormatのページ数が変わっているかもしれないので、再調整
            while (book.getPageCount() < documentFormat.getTotalNumberOfPages()){
                book.addPage(new FvDocumentSource(documentFormat, book.getPageCount(), true, MyPdfRenderer.getInstance()));
            }
            while (book.getPageCount() > documentFormat.getTotalNumberOfPages()){
                book.removePage(book.getPageCount() - 1);
            }
        }

        for (int index = 0; index < book.getPageCount(); ++index) {
            final FvPage page = book.getPage(index);

            final FvAbstractImageSource imageSource = page.getTextureSource();
            // Pages not backed by a document are left as they are.
            if (!(imageSource instanceof FvDocumentSource)) continue;

            final FvDocumentSource fvDocumentSource = (FvDocumentSource) imageSource;
            final FvDocumentFormat item = fvDocumentSource.getDocumentFormat();
            final int indexInDocumentFormat = fvDocumentSource.getPageIndex();
            final FvDocumentSource.PdfRenderer pdfRenderer = fvDocumentSource.getPdfRenderer();

            if (regenerate) {
                // Each page gets a new high-quality source bound to the reloaded format, keeping
                // its own page index and renderer.
                page.setImageSource(new FvDocumentSource(documentFormat, indexInDocumentFormat, true, pdfRenderer));
                page.setTransparent(true);
                page.setBaseline(documentFormat.getLiftUp(index));
                arrangePostIt(page, documentFormat.getStickyNotes(index), resources);
            }
            else {
                // Without regeneration, the baseline and notes come from the format the page's
                // current source already holds, looked up by the page's position in the book.
                page.setBaseline(item.getLiftUp(index));
                arrangePostIt(page, item.getStickyNotes(index), resources);
            }
        }
        book.unlockDrawing();
    }

    /**
     * 指定されたDocumentFormat内のページを元に、pagesを生成する。
     * また、FvDocumentFormatで設定されている「持ち上げ・めくり位置」、「付箋」等の物理的特性を元に、
     * ページの持ち上げ・めくりぺージやページのエンブレムを対応するページに対して設定する。
     *
     * @param resources updatePhysicalProperties(resources)を呼び出すのに利用
     */
    public static void setupWithPhysicalProperties(FvBook book, FvDocumentFormat documentFormat, boolean hiQuality, FvDocumentSource.PdfRenderer pdfRenderer, Resources resources) {
        // Pages must exist before updatePhysicalProperties runs, since it only walks pages already
        // in the book.
        setupWithoutPhysicalProperties(book, documentFormat, hiQuality, pdfRenderer);

        updatePhysicalProperties(book, resources);
    }

    /**
     * 指定されたPageに対して付箋を配置する。
     * 付箋画像はリソースとして登録しているものだけが取得可能

     * @param stickyNotes 本ページに配置する付箋のリスト
     */
    public static void arrangePostIt(FvPage page, List<String> stickyNotes, Resources resources) {
        //付箋の開始位置
        float anchorX = POST_IT_H_MARGIN_TO_EDGE + POST_IT_WIDTH / 2.0f;
        //付箋間の余白の幅を計算し、一定以下にする
        float marginTmp = (1.0f - POST_IT_WIDTH - POST_IT_H_MARGIN_TO_EDGE * 2.0f) / (stickyNotes.size() - 1);
        // The step spreads the free width, 1 - 0.08 - 0.16 = 0.76, over the gaps, capped at one
        // note width plus margin (0.10). With 2 notes 0.76 is capped to 0.10, and with 9 notes
        // 0.76/8 gives 0.095. With 1 note the float division gives infinity, so the cap applies;
        // the first centre is at 0.12.
        float marginBetweenPostIt = Math.min(marginTmp, POST_IT_WIDTH + POST_IT_H_MARGIN);

        // Clearing first makes repeated calls replace emblems rather than stack them, and keeps
        // emblemIndex equal to each added emblem's position.
        page.removeAllEmblems();
        //追加したエンブレムの番号
        int emblemIndex = 0;
        for(int i=0; i < stickyNotes.size(); ++i) {
            final String stickyNote = stickyNotes.get(i);
            // A name matching none of the PostIt colours is skipped without taking an emblem slot
            // or advancing the anchor, though it still counted when the step was computed.
            int postItIconId = 0;
            if(stickyNote.equals(PostIt.POST_IT_RED.name())) {
                postItIconId = R.drawable.postit_r;
            }
            else if(stickyNote.equals(PostIt.POST_IT_GREEN.name())) {
                postItIconId = R.drawable.postit_g;
            }
            else if(stickyNote.equals(PostIt.POST_IT_BLUE.name())) {
                postItIconId = R.drawable.postit_b;
            }
            else if(stickyNote.equals(PostIt.POST_IT_CYAN.name())) {
                postItIconId = R.drawable.postit_c;
            }
            else if(stickyNote.equals(PostIt.POST_IT_MAGENTA.name())) {
                postItIconId = R.drawable.postit_m;
            }
            else if(stickyNote.equals(PostIt.POST_IT_YELLOW.name())) {
                postItIconId = R.drawable.postit_y;
            }
            else if(stickyNote.equals(PostIt.POST_IT_BLACK.name())) {
                postItIconId = R.drawable.postit_k;
            }
            else {
                continue;
            }

            // The emblem is added at the origin with the note width, then moved to its anchor near
            // the top edge with a small negative y offset.
            page.addEmblem(new FvResourceSource(resources, postItIconId), new PointF(0.0f, 0.0f), POST_IT_WIDTH);
            page.setEmblemPosition(emblemIndex, new PointF(anchorX, POST_IT_Y_OFFSET));
            ++emblemIndex;

            anchorX += marginBetweenPostIt;
        }
    }
}
