/*
 * Holds mutable app-wide state shared between screens: the launch mode, the open document and
 * page, the selected and pinned documents, saved shelf positions per directory path, shelf scale
 * and sort order. maintainPinnedDocuments checks the pinned list against the document list from
 * LocalFiles and drops pinned entries whose document no longer exists there.
 */
package com.epson.pocketdocument;

import com.epson.flipview.FvDocumentFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class GlobalVariables {

    public LaunchMode launchMode = LaunchMode.LAUNCH_MODE_STANDARD;

    public FvDocumentFormat currentDocument = null;
    public int currentPageIndex = -1;

    public Set<FvDocumentFormat> selectedDocuments = new HashSet<>();
    public LinkedList<FvDocumentFormat> pinnedDocuments = new LinkedList<>();

    /**
     * Keys are whole LinkedLists, so lookups rely on list equals and hashCode; changing a key list
     * after it is stored leaves its entry unreachable.
     */
    public HashMap<LinkedList<String>, Float> favoriteDirectoryPositions = new HashMap<>();

    public float documentListShelfPosition = 0.0f;
    public float shelfScale = 1.0f;
    public SortOrder sortOrder = SortOrder.SORT_ORDER_TIME_DECENT;

    public boolean nowOnSmartPanelScan = false;

    public enum LaunchMode {
        LAUNCH_MODE_STANDARD, LAUNCH_MODE_IMPORT, LAUNCH_MODE_NFC_TAG, LAUNCH_MODE_SIGN_IN, LAUNCH_MODE_SIGN_OUT
    }

    public enum SortOrder {
        /**
         * 50音昇順
         */
        SORT_ORDER_ALPHABETICAL_ASCENT,
        /**
         * 50音降順
         */
        SORT_ORDER_ALPHABETICAL_DECENT,
        /**
         * 作成日昇順
         */
        SORT_ORDER_TIME_ASCENT,
        /**
         * 作成日降順
         */
        SORT_ORDER_TIME_DECENT
    }

    /**
     * 指定したドキュメントの識別子に一致するドキュメントをLocalFilesから検索し、<br>
     * ピン止めドキュメントリストが実在しないドキュメントを参照していた場合には、<br>
     * 参照を削除する。
     *
     * @param files ドキュメントリスト
     */
    public void maintainPinnedDocuments(LocalFiles files) {
        List<FvDocumentFormat> documentList = files.getDocumentList();

        // Keeps a pinned document only if some listed document has an id equal to it by ==, and
        // keeps pinned order: pinned [A, B, C] against a list holding A and C gives [A, C].
        LinkedList<FvDocumentFormat> newList = this.pinnedDocuments.stream()
                .filter(d1 -> documentList.stream().anyMatch(d2 -> d2.getDocumentId() == d1.getDocumentId()))
                .collect(Collectors.toCollection(LinkedList::new));

        // Refills the same list object rather than assigning newList, so any code already holding
        // pinnedDocuments sees the pruned contents.
        this.pinnedDocuments.clear();
        this.pinnedDocuments.addAll(newList);
    }
}
