/*
 * Document view for a pinned document that keeps its own last viewed page, separate from the
 * document's regular one. On setup it restores the spread from the pinned record, or from the
 * document's last viewed page when no record exists. On leaving, it saves the right-hand page and
 * refreshes the previous scene when that scene shows the same document.
 */
package com.epson.pocketdocument.scenes;

import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.widgets.FvScene;

public class PinnedDocumentViewScene extends DocumentViewScene {

    public PinnedDocumentViewScene() {
        setBackGroundColor(0xff070f41);
    }

    @Override
    protected void setupPanelAndThumbnail() {
        super.setupPanelAndThumbnail();
        // A negative index means no pinned position has been stored for this document.
        int pinnedDocumentLastViewedPageIndex = mSharedPreferences.getPinnedDocumentLastViewedPageIndex(mDocument);
        if(pinnedDocumentLastViewedPageIndex >= 0) {
            // Left-to-right documents step back one before setting the spread, so a stored 5 sets
            // spread index 4; right-to-left documents use the value as is.
            if(mDocument.getDirection() == FvDocumentFormat.Direction.Ltr) { // 左開き
                mThumbnail.setPageSpreadIndex(pinnedDocumentLastViewedPageIndex - 1);
            } else {
                mThumbnail.setPageSpreadIndex(pinnedDocumentLastViewedPageIndex);
            }
        } else {// 一度もピン留めされていないドキュメントについては最後に通常で開いたページを復元する
            if (mDocument.getDirection() == FvDocumentFormat.Direction.Ltr) { // 左開き
                mThumbnail.setPageSpreadIndex(mDocument.getLastViewedPage() - 1);
            } else {
                mThumbnail.setPageSpreadIndex(mDocument.getLastViewedPage());
            }
        }
    }

    @Override
    public void onSceneTransit() {
        super.onSceneTransit();
        // Saves the right-hand page of the current spread, which setupPanelAndThumbnail reads back
        // on the next opening.
        mSharedPreferences.setPinnedDocumentLastViewedPageIndex(mDocument, mThumbnail.getPageSpreadIndexRight());
        FvScene lastScene = mMainActivity.getFvSurfaceView().getLastScene();
        if (lastScene instanceof DocumentViewScene) {
            DocumentViewScene documentViewScene = (DocumentViewScene)lastScene;
            // Only a previous scene showing a document with the same id is refreshed.
            if (documentViewScene.mDocument.getDocumentId() == mDocument.getDocumentId()) {
                documentViewScene.refreshDocument();
            }
        }
    }
}
