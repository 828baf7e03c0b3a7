package com.epson.pocketdocument.scenes;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.imagesource.FvResourceSource;
import com.epson.flipview.texture.FvTexturePool;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.document.PostIt;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.pdf.MyPdfRenderer;
import com.epson.pocketdocument.utilities.FabDirector;
import com.epson.pocketdocument.utilities.MenuIconCreator;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This scene shows one document in single or dual view, with a thumbnail book, pinned-document
 * panels and nested menus. It is the listener for all of them.
 */
public class DocumentViewScene extends FvScene implements FvWidget.OnTapListener, FvWidget.OnLongPressListener, FvWidget.OnUpListener, FvWidget.OnStylusUpListener, FvWidget.OnScrollVerticalListener, FvMenu.OnMenuTapListener, FvLinkingBookPanelDual.OnLeftPageLongPressListener, FvLinkingBookPanelDual.OnRightPageLongPressListener, FvLinkingBookPanel.OnCurrentPageChangedListener, FvLinkingBookPanelDual.OnCurrentPageChangedListener, FvBook.OnPageTapListener, PinnedDocumentPanel.OnCloseButtonTapListener, FvBook.OnPageLongTapListener, FvBook.OnPageLiftUpFixedListener, NfcDetectionHandler.OnNfcTagDetectedListener
{
    /**
     * This is the delay in milliseconds before the handwrite canvas is prepared.
     */
    private static long PREPARE_HANDWRITE_WAIT = 500;
    /**
     * These margins are passed to MenuIconCreator in the order bottom, left, right.
     */
    private static int SHARE_EXPORT_BOTTOM_MARGIN    = 20;
    private static int SHARE_EXPORT_LR_MARGIN        = 60;
    private static int SHARE_EXPORT_ALL_RIGHT_MARGIN = 120;
    private static int SHARE_EXPORT_ALL_LEFT_MARGIN  = 40;

    /**
     * PAGE mode hides the whole-document share and export items.
     */
    private enum MenuMode
    {
        MENU_MODE_MAIN,
        MENU_MODE_PAGE,
    }

    private enum ViewMode
    {
        VIEW_MODE_SINGLE,
        VIEW_MODE_DUAL,
    }

    protected MainActivity           mMainActivity = new MainActivity();
    private   GlobalVariables        mGlobalVariables = new GlobalVariables();
    protected MySharedPreferences    mSharedPreferences = new MySharedPreferences(mMainActivity);
    private   LocalFiles             mLocalFiles = new LocalFiles(mMainActivity);

    /**
     * The main panel serves single view, the dual panel serves dual view, and the thumbnail book
     * supplies the spread indices.
     */
    private final FvLinkingBookPanel                mMainPanel      = new FvLinkingBookPanel();
    private final FvLinkingBookPanelDual            mDualPanel      = new FvLinkingBookPanelDual();
    protected final FvBook                          mThumbnail      = new FvBook();

    private final FvFrameLayout                mPinnedDocumentsBase      = new FvFrameLayout();
    private       float                        mPinnedDocumentTop        = 0;
    private final LinkedList<PinnedDocumentPanel> mPinnedDocumentPanels = new LinkedList<>();

    private FvMenu           mMenuRoot             = null;

    private final FvImageButton     mSinglePageButton = new FvImageButton();
    private final FvImageButton     mDualPageButton = new FvImageButton();
    private final FvImageButton     mOddAtLeftButton = new FvImageButton();
    private final FvImageButton     mOddAtRightButton = new FvImageButton();

    private final MyPdfRenderer     mPdfRenderer = MyPdfRenderer.getInstance();
    /**
     * This is the page the current menu acts on; -1 until a menu sets it.
     */
    private       int               mMenuTargetIndex = -1;

    private       MenuMode          mMenuMode = MenuMode.MENU_MODE_MAIN;
    private       ViewMode          mViewMode = ViewMode.VIEW_MODE_SINGLE;

    /**
     * Both threads start as unstarted Thread objects. interrupt() therefore always has a non-null
     * target, even before the first real job.
     */
    private       Thread            mPdfConvertThread = new Thread();
    private       Thread            mPrepareHandwriteThread = new Thread();

    protected FvDocumentFormat  mDocument = null;

    /**
     * This handles every menu item by name. Submenus are expanded in place, and all other items
     * act and then close the menu.
     */
    @Override
    public boolean onMenuTap(FvMenu menu, LinkedList<Integer> itemIndexes, LinkedList<String> itemNames, FvPage page, FvMotionEvent mev)
    {
        // This returns before the final cleanup, so no event is logged and the marked page stays
        // marked.
        if( itemNames.isEmpty() )   // Close menu if tapped outside an item image
        {
            return true;
        }

        ManhattanApplication application = (ManhattanApplication) mMainActivity.getApplication();

        // The parent menu's position and width are captured here so that submenus can reuse them.
        FvMenu.Position position = menu.getPosition();
        float widthProportion = menu.getWidthProportion();

        // true closes the menu and runs the cleanup at the end. Branches that expand a submenu
        // leave this false so the menu stays open.
        boolean isMenuHandledCompletely = false;

        // itemNames and itemIndexes hold the whole path of tapped items through the expanded
        // submenus, the innermost last. So the last entry is the item just tapped, and later
        // branches use contains() to recover an earlier choice on the same path, such as which
        // kind of extra page was picked before "left" or "right".
        String taggedItemName = itemNames.getLast();
        int itemIndex = itemIndexes.getLast();

        if (taggedItemName.equals("pin_this_document"))
        {
            mGlobalVariables.pinnedDocuments.addLast(mDocument);
            // The whole ID list is rewritten in pin order every time, so preferences match
            // pinnedDocuments exactly.
            long pinnedDocumentIdList[] = new long[mGlobalVariables.pinnedDocuments.size()];
            for (int i = 0; i < mGlobalVariables.pinnedDocuments.size(); i++) {
                pinnedDocumentIdList[i] = mGlobalVariables.pinnedDocuments.get(i).getDocumentId();
            }
            mSharedPreferences.setPinnedDocumentIdList(pinnedDocumentIdList);
            // The stored last-viewed page is the spread index plus one. A left-to-right document
            // uses the left page and a right-to-left one the right page; for example, a left index
            // of 4 stores 5.
            if (mDocument.getDirection() == FvDocumentFormat.Direction.Ltr)
            {
                mDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexLeft() + 1);
                mSharedPreferences.setPinnedDocumentLastViewedPageIndex(mDocument, mThumbnail.getPageSpreadIndexLeft() + 1);
            }
            else
            {
                mDocument.setLastViewedPage(mThumbnail.getPageSpreadIndexRight() + 1);
                mSharedPreferences.setPinnedDocumentLastViewedPageIndex(mDocument, mThumbnail.getPageSpreadIndexRight() + 1);
            }
            // The document is written after the last-viewed page is set, so the saved file
            // includes it.
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());

            PinnedDocumentPanel newPinnedDocumentPanel = new PinnedDocumentPanel(mDocument, mPdfRenderer, getResources(), mSharedPreferences);

            // Taps, close taps and long presses on the pinned panel come back to this scene.
            newPinnedDocumentPanel.getBook().setOnPageTapListener(this);
            newPinnedDocumentPanel.setOnCloseButtonTapListener(this);
            newPinnedDocumentPanel.setBackGroundColor(0x77c3d941);
            newPinnedDocumentPanel.setOnLongPressListener(this);

            newPinnedDocumentPanel.setParent(mPinnedDocumentsBase);
            mPinnedDocumentPanels.addLast(newPinnedDocumentPanel);

            // The top is first pushed far negative, so the first test depends only on the area.
            // Each panel counts as 40 units. With an area of 300 and 5 panels, 300 > 200 gives a
            // top of 0. With an area of 100 and 5 panels, the top becomes 100 - 200 = -100, which
            // aligns the last panel with the bottom of the area.
            mPinnedDocumentTop = -Float.MAX_VALUE / 2;
            float locatableArea = calcPinnedDocumentLocatableArea();
            if (mPinnedDocumentTop > 0 || locatableArea > mPinnedDocumentPanels.size() * 40.0f)      // Area can hold all pinned documents
            {
                mPinnedDocumentTop = 0;
            }
            else if (mPinnedDocumentTop + mPinnedDocumentPanels.size() * 40.0f < locatableArea)       // Only the bottom of pinned document status area is visible.
            {
                mPinnedDocumentTop = locatableArea - mPinnedDocumentPanels.size() * 40.0f;
            }
            arrangePinnedDocumentPanelsScrollDetector();

            arrangePinnedBooks();

            newPinnedDocumentPanel.show(FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT, new FvDpPoint(-80.f, -40.f), 500);

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("unpin_this_document"))
        {
            // The match is by document ID, not by reference. The break right after remove() is
            // needed because continuing the for-each over the changed list is not allowed.
            for( FvDocumentFormat doc : mGlobalVariables.pinnedDocuments )
            {
                if (doc.getDocumentId() == mDocument.getDocumentId())
                {
                    mGlobalVariables.pinnedDocuments.remove(doc);
                    mSharedPreferences.removePinnedDocumentLastViewedPageIndex(mDocument);
                    break;
                }
            }
            long pinnedDocumentIdList[] = new long[mGlobalVariables.pinnedDocuments.size()];
            for (int i = 0; i < mGlobalVariables.pinnedDocuments.size(); i++) {
                pinnedDocumentIdList[i] = mGlobalVariables.pinnedDocuments.get(i).getDocumentId();
            }
            mSharedPreferences.setPinnedDocumentIdList(pinnedDocumentIdList);


            // The panel list's lock is held while a panel is removed and the scroll detector is
            // rearranged.
            synchronized (mPinnedDocumentPanels) {
                for( int i = 0; i < mPinnedDocumentPanels.size(); ++i )
                {
                    PinnedDocumentPanel pinnedDocumentPanel = mPinnedDocumentPanels.get(i);
                    if (pinnedDocumentPanel.getDocumentFormat().getDocumentId() == mDocument.getDocumentId()) {
                        // The panel leaves the list at once but stays attached during its 500 ms
                        // fade. It is unset from its parent only when onHidden reports the fade
                        // finished.
                        mPinnedDocumentPanels.remove(i);
                        pinnedDocumentPanel.hide(FvWidget.TransitionAnimationType.FADE_OUT, 500);
                        pinnedDocumentPanel.setOnVisibilityStatusChangedListener(new FvWidget.OnVisibilityStatusChangeCompletedListener() {
                            @Override
                            public void onShown(FvWidget widget) {
                                // Do nothing.
                            }

                            @Override
                            public void onHidden(FvWidget widget) {
                                widget.unsetParent();
                            }
                        });
                        arrangePinnedBooks(true);
                        break;
                    }
                }
                arrangePinnedDocumentPanelsScrollDetector();
            }

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("remove_handwrite"))
        {
            removeHandwrite(mMenuTargetIndex);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("remove_all_handwrite"))
        {
            // The menu closes whether or not the user confirms. Handwriting is removed only on the
            // positive button.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            builder.setMessage(R.string.document_view_remove_all_handwrite);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.document_view_button_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeAllHandwrite();
                }
            });
            builder.show();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it"))
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            // The width is capped at 400 dp and at 80% of the scene. On a 1000 dp scene this gives
            // 0.4; on a 400 dp scene it gives 0.8.
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_r), "add_post_it_r", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_g), "add_post_it_g", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_b), "add_post_it_b", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_c), "add_post_it_c", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_m), "add_post_it_m", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_y), "add_post_it_y", this);
            menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_k), "add_post_it_k", this);
            // The submenu opens at the parent menu's position and width, replacing the values set
            // above.
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if (taggedItemName.equals("remove_post_it"))
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            List<PostIt> postItList = listPostIt(mDocument, mMenuTargetIndex);
            // This reversal must stay in step with the index mirroring in the color-removal
            // branch. Changing one without the other removes the wrong note.
            if( mMenuTargetIndex >= mThumbnail.getPageSpreadIndexRight() )
            {
                Collections.reverse(postItList);    // Make min index the top item of post-its pile
            }
            // The "remove all" item exists only for two or more notes. The color-removal branch
            // relies on this when it shifts the tapped position.
            if( postItList.size() >= 2 )
            {
                menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_all), "remove_post_it_all", this);
            }
            for( PostIt postIt : postItList )
            {
                if( postIt == PostIt.POST_IT_RED )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_r), "remove_post_it_r", this);
                }
                else if( postIt == PostIt.POST_IT_GREEN )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_g), "remove_post_it_g", this);
                }
                else if( postIt == PostIt.POST_IT_BLUE )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_b), "remove_post_it_b", this);
                }
                else if( postIt == PostIt.POST_IT_CYAN )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_c), "remove_post_it_c", this);
                }
                else if( postIt == PostIt.POST_IT_MAGENTA )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_m), "remove_post_it_m", this);
                }
                else if( postIt == PostIt.POST_IT_YELLOW )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_y), "remove_post_it_y", this);
                }
                else if( postIt == PostIt.POST_IT_BLACK )
                {
                    menuBuilder.addItem(new FvResourceSource(getResources(), R.drawable.menu_postit_remove_k), "remove_post_it_k", this);
                }
            }
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if (taggedItemName.equals("add_post_it_r"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_RED);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_g"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_GREEN);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_b"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_BLUE);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_c"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_CYAN);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_m"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_MAGENTA);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_y"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_YELLOW);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("add_post_it_k"))
        {
            addPostIt(mMenuTargetIndex, PostIt.POST_IT_BLACK);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("remove_post_it_all"))
        {
            removeAllPostIt(mMenuTargetIndex);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("remove_post_it_r")
              || taggedItemName.equals("remove_post_it_g")
              || taggedItemName.equals("remove_post_it_b")
              || taggedItemName.equals("remove_post_it_c")
              || taggedItemName.equals("remove_post_it_m")
              || taggedItemName.equals("remove_post_it_y")
              || taggedItemName.equals("remove_post_it_k"))
        {
            // Removal by color maps the tapped position back to a sticky-note index, and it must
            // mirror how the remove submenu was built. When there are two or more notes, position
            // 0 is "remove all", so the position is shifted down by one.
            if( mDocument.getStickyNotes(mMenuTargetIndex).size() > 1 )
            {
                itemIndex--;        // The first item is "remove all" when there are several post-its
            }
            // Pages past the left page of the spread had their list reversed when the submenu was
            // built, so the index is mirrored. For example, with 3 notes on the right page the
            // items are [all, note2, note1, note0]. Tapping note1 gives position 2, then 1 after
            // the shift, then 3 - 1 - 1 = 1.
            if( mMenuTargetIndex > mThumbnail.getPageSpreadIndexLeft() )
            {
                itemIndex = mDocument.getStickyNotes(mMenuTargetIndex).size() - 1 - itemIndex;  // Min index is the top item of post-its pile
            }
            removePostIt(mMenuTargetIndex, itemIndex);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("lift_up_page"))
        {
            liftUpPage(mDocument, mMenuTargetIndex);
            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("lift_down_page"))
        {
            liftDownPage(mDocument, mMenuTargetIndex);
            isMenuHandledCompletely = true;
        }
        else if( taggedItemName.equals("insert_extra_page") )
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_blank_page, R.string.document_view_menu_insert_blank_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_blank", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_wide_ruled_page, R.string.document_view_menu_insert_wide_ruled_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_wide_ruled", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_narrow_ruled_page, R.string.document_view_menu_insert_narrow_ruled_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_narrow_ruled", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_graph_page, R.string.document_view_menu_insert_graph_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_graph", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_copied_page, R.string.document_view_menu_insert_copied_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_copied", this);
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if( taggedItemName.equals("insert_extra_image_page") )
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_camera_page, R.string.document_view_menu_insert_camera_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_camera", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_photo_page, R.string.document_view_menu_insert_photo_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_photo", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_scanner_page, R.string.document_view_menu_insert_scanner_page, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_scanner", this);
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if( taggedItemName.equals("extra_page_blank")
              || taggedItemName.equals("extra_page_wide_ruled")
              || taggedItemName.equals("extra_page_narrow_ruled")
              || taggedItemName.equals("extra_page_graph")
              || taggedItemName.equals("extra_page_copied")
              || taggedItemName.equals("extra_page_camera")
              || taggedItemName.equals("extra_page_photo")
              || taggedItemName.equals("extra_page_scanner") )
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            // The left/right chooser is at most 192 dp wide and never wider than its parent. On an
            // 800 dp scene with a parent of 0.5, it gets 0.24.
            menuBuilder.setWidthProportion(Math.min(widthProportion, (192f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_page_left, R.string.document_view_menu_insert_left, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_add_left", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_page_right, R.string.document_view_menu_insert_right, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "extra_page_add_right", this);
            menuBuilder.setPosition(position);
            menu.expand(menuBuilder, mev, page);
        }
        else if( taggedItemName.equals("extra_page_add_left")
              || taggedItemName.equals("extra_page_add_right") )
        {
            // Decide insertion position
            int insertIndex = mMenuTargetIndex + 1;
            if( taggedItemName.equals("extra_page_add_left")  && mDocument.getDirection() == FvDocumentFormat.Direction.Ltr
             || taggedItemName.equals("extra_page_add_right") && mDocument.getDirection() == FvDocumentFormat.Direction.Rtl )
            {
                insertIndex = mMenuTargetIndex;
            }
            // Insert the chosen kind of page
            Pair<Float, Float> pageSizeMm = mDocument.getPageSizeInMm(mMenuTargetIndex);
            if( itemNames.contains("extra_page_blank") )
            {
                mDocument.insertBlankPage(insertIndex, pageSizeMm.first, pageSizeMm.second);
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateNewPage(mDocument, insertIndex);
                }
                // The thumbnail is updated after the document, because the new source reads page
                // insertIndex from it. Both panels are then moved, even though only one is
                // visible.
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                // The gaze position is a fraction of the page count taken after the add. For
                // example, inserting at 5 into a book that now has 10 pages gives 0.5.
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_wide_ruled") )
            {
                if (pageSizeMm.first > pageSizeMm.second)
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "wide_ruled_page_landscape.pdf", 0, "wide_ruled_page_landscape.png", 297, 210, insertIndex);
                }
                else
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "wide_ruled_page_portrait.pdf", 0, "wide_ruled_page_portrait.png", 210, 297, insertIndex);
                }
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateNewPage(mDocument, insertIndex);
                }
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_narrow_ruled") )
            {
                if (pageSizeMm.first > pageSizeMm.second)
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "narrow_ruled_page_landscape.pdf", 0, "narrow_ruled_page_landscape.png", 297, 210, insertIndex);
                }
                else
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "narrow_ruled_page_portrait.pdf", 0, "narrow_ruled_page_portrait.png", 210, 297, insertIndex);
                }
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateNewPage(mDocument, insertIndex);
                }
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_graph") )
            {
                if (pageSizeMm.first > pageSizeMm.second)
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "graph_page_landscape.pdf", 0, "graph_page_landscape.png", 297, 210, insertIndex);
                }
                else
                {
                    mDocument.insertAssetsPage(getActivity().getAssets(), "graph_page_portrait.pdf", 0, "graph_page_portrait.png", 210, 297, insertIndex);
                }
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateNewPage(mDocument, insertIndex);
                }
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_copied") )
            {
                // The blend mode is read before the insertion. When insertIndex equals the target,
                // the original page moves to the next index and this index then holds the copy.
                FvHandWriteCanvas.BlendMode blendMode = mDocument.getBlendMode(mMenuTargetIndex);

                mDocument.insertCopiedPage(mMenuTargetIndex, insertIndex);
                mDocument.setBlendMode(insertIndex, blendMode);
                mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                if( mSharedPreferences.getAccountSettingsDone() )
                {
                    updateCopiedPage(mDocument, insertIndex);
                }
                mThumbnail.addPage(new FvDocumentSource(mDocument, insertIndex, true, mPdfRenderer), insertIndex);
                mThumbnail.setGazePositionX((float) insertIndex / mThumbnail.getPageCount(), false);
                if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                {
                    mThumbnail.setPageSpreadIndex(insertIndex);
                }

                mMainPanel.setCurrentPageIndex(insertIndex, true);
                mDualPanel.setCurrentPageIndex(insertIndex, true);
            }
            else if( itemNames.contains("extra_page_camera") )
            {
                final int newIndex = insertIndex;
                // The page is inserted only when the photo callback fires, after this handler has
                // already returned. newIndex is captured so the callback uses the index chosen
                // now.
                mMainActivity.takePhoto(new MainActivity.OnPhotoTakenListener() {
                    @Override
                    public void onPhotoTaken(Uri uri) {
                        LinkedList<Uri> uriList = new LinkedList<>();
                        uriList.add(uri);
                        mDocument.insertUriPages(mMainActivity, uriList, newIndex);
                        mDocument.setBlendMode(newIndex, FvHandWriteCanvas.BlendMode.BLEND_MODE_ALPHA_BLENDING);
                        mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
                        if( mSharedPreferences.getAccountSettingsDone() )
                        {
                            updateNewPage(mDocument, newIndex);
                        }
                        mThumbnail.addPage(new FvDocumentSource(mDocument, newIndex, true, mPdfRenderer), newIndex);
                        mThumbnail.setGazePositionX((float) newIndex / mThumbnail.getPageCount(), false);
                        if( mViewMode == ViewMode.VIEW_MODE_SINGLE )
                        {
                            mThumbnail.setPageSpreadIndex(newIndex);
                        }
                        // Moving the panels is delayed 500 ms on a separate thread and then posted
                        // to the UI thread. An interrupt cuts the wait short, but the move still
                        // happens.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMainPanel.setCurrentPageIndex(newIndex, true);
                                        mDualPanel.setCurrentPageIndex(newIndex, true);
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
            else if( itemNames.contains("extra_page_photo") )
            {
                final int newIndex = insertIndex;
                mMainActivity.chooseImage(new MainActivity.OnImageChosenListener()
                                          {
                                              @Override
                                              public void onImageChosen(List<Uri> uriList)
                                              {
                                                  // Photos are added with alpha blending, while
                                                  // scanned pages (below) use multiplication.
                                                  addImagePages(uriList, newIndex, FvHandWriteCanvas.BlendMode.BLEND_MODE_ALPHA_BLENDING);
                                              }
                                          }
                );
            }
            else if( itemNames.contains("extra_page_scanner") )
            {
                final int newIndex = insertIndex;
                mMainActivity.scanViaSmartPanel(new MainActivity.OnScanViaSmartPanelListener()
                                                {
                                                    @Override
                                                    public void onScan(List<Uri> uriList)
                                                    {
                                                        addImagePages(uriList, newIndex, FvHandWriteCanvas.BlendMode.BLEND_MODE_MULTIPLICATION);
                                                    }
                                                }
                );
            }

            FvTexturePool texturePool = getSurfaceView().getTexturePool();
            // Inserting a page shifts every later page up by one index. Cached textures from the
            // insertion point to the end are refreshed for both values of the source flag.
            for (int i = insertIndex; i < mDocument.getTotalNumberOfPages(); i++) {
                texturePool.updateTexture(new FvDocumentSource(mDocument, i, true, mPdfRenderer));
                texturePool.updateTexture(new FvDocumentSource(mDocument, i, false, mPdfRenderer));
            }

            if( mViewMode == ViewMode.VIEW_MODE_DUAL )
            {
                prepareHandwriteCanvasKeepingButton();
            }

            isMenuHandledCompletely = true;
        }
        else if( taggedItemName.equals("remove_extra_page") )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            builder.setMessage(R.string.document_view_remove_extra_page_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.document_view_remove_extra_page_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Set<String> updatePathSet = new HashSet<>();

                    // Every path is read before deletePage. After the deletion, mMenuTargetIndex
                    // names the page that followed, so the lookups would return that page's files.
                    // The index is read when the dialog button is pressed, not when the menu item
                    // was tapped.
                    String pdfPathRelative = mDocument.getPdfPathRelative(mMenuTargetIndex);
                    String thumbnailPathRelative = mDocument.getThumbnailPathRelative(mMenuTargetIndex);
                    boolean isPdfUnique = true;
                    boolean isThumbnailUnique = true;
                    // A PDF or thumbnail file that any other page also references is not listed.
                    // Only files used by the deleted page alone go into the set.
                    for( int pageIndex = 0; pageIndex < mDocument.getTotalNumberOfPages(); pageIndex++ )
                    {
                        if( pageIndex != mMenuTargetIndex )
                        {
                            if( pdfPathRelative.equals(mDocument.getPdfPathRelative(pageIndex)) )
                            {
                                isPdfUnique = false;
                            }
                            if( thumbnailPathRelative.equals(mDocument.getThumbnailPathRelative(pageIndex)) )
                            {
                                isThumbnailUnique = false;
                            }
                        }
                    }
                    // An empty PDF path and a null thumbnail path are never added.
                    if( isPdfUnique && !pdfPathRelative.isEmpty() )
                    {
                        updatePathSet.add(pdfPathRelative);
                    }
                    if( isThumbnailUnique && thumbnailPathRelative != null )
                    {
                        updatePathSet.add(thumbnailPathRelative);
                    }

                    String handwritePath = (String) mDocument.getHandwritePathAndGeometry(mMenuTargetIndex).first;
                    String handwriteThumbnailPath = (String) mDocument.getHandwriteThumbnailPathAndGeometry(mMenuTargetIndex).first;
                    File handwriteFile = new File(handwritePath);
                    File handwriteThumbnailFile = new File(handwriteThumbnailPath);
                    // Handwrite files are listed only if they exist on disk and the page has a
                    // non-empty relative path for them.
                    if( handwriteFile.exists() && !mDocument.getHandwritePathRelative(mMenuTargetIndex).isEmpty() )
                    {
                        updatePathSet.add(mDocument.getHandwritePathRelative(mMenuTargetIndex));
                    }
                    if( handwriteThumbnailFile.exists() && !mDocument.getHandwriteThumbnailPathRelative(mMenuTargetIndex).isEmpty() )
                    {
                        updatePathSet.add(mDocument.getHandwriteThumbnailPathRelative(mMenuTargetIndex));
                    }

                    mDocument.deletePage(mMenuTargetIndex);
                    mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());

                    mThumbnail.removePage(mMenuTargetIndex);

                    // With one page or none left, a dual spread cannot be shown. The scene falls
                    // back to single view, hides the page-layout buttons and shows page 0.
                    if( mDocument.getTotalNumberOfPages() <= 1 && mViewMode == ViewMode.VIEW_MODE_DUAL )
                    {
                        mViewMode = ViewMode.VIEW_MODE_SINGLE;
                        FabDirector.hide(mOddAtLeftButton);
                        FabDirector.hide(mOddAtRightButton);
                        FabDirector.hide(mDualPageButton);
                        FabDirector.hide(mSinglePageButton);

                        showAppropriateMainPanel(false);

                        mMainPanel.setCurrentPageIndex(0, true);

                        if( settingsForLandscapeShouldBeApplied() && portraitDominatesInCurrentDocument() )
                        {
                            mMainPanel.fitToContentWidth();
                            mMainPanel.moveToTop();
                        }

                        if( mSharedPreferences.getStylusModeEnabled() )
                        {
                            // Any pending preparation is interrupted first so that only the latest
                            // one runs. An interrupt during the sleep skips prepareHandwriteCanvas
                            // entirely, because the UI post follows the sleep inside the try.
                            mPrepareHandwriteThread.interrupt();
                            mPrepareHandwriteThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(PREPARE_HANDWRITE_WAIT);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                prepareHandwriteCanvas();
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                        // Do nothing.
                                    }
                                }
                            });
                            mPrepareHandwriteThread.start();
                        }
                        // The single-screen choice is stored under the landscape or the normal
                        // setting, whichever currently applies.
                        if( settingsForLandscapeShouldBeApplied() )
                        {
                            mDocument.setScreenWhenDualAvailableForLandscape(FvDocumentFormat.Screen.Single);
                        }
                        else
                        {
                            mDocument.setScreenWhenDualAvailable(FvDocumentFormat.Screen.Single);
                        }
                    }

                    // The properties file is always sent, because the page list changed.
                    updatePathSet.add(mDocument.getPropertiesPath());

                    // The server is updated only when account settings are done, the plan is not
                    // FREE and the subscription is not DISABLED. The direction changes below use
                    // the same rule.
                    if( mSharedPreferences.getAccountSettingsDone() &&
                            mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE &&
                            mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED )
                    {
                        DocumentSync.getInstance(mMainActivity).updateDocument(mDocument.getDocumentId(), updatePathSet);
                    }

                    FvTexturePool texturePool = getSurfaceView().getTexturePool();
                    // After a deletion, the pages from the removed index onward shift down by one.
                    // Their textures are refreshed so that no index shows the old page.
                    for (int i = mMenuTargetIndex; i < mDocument.getTotalNumberOfPages(); i++) {
                        texturePool.updateTexture(new FvDocumentSource(mDocument, i, true, mPdfRenderer));
                        texturePool.updateTexture(new FvDocumentSource(mDocument, i, false, mPdfRenderer));
                    }

                    if( mViewMode == ViewMode.VIEW_MODE_DUAL )
                    {
                        prepareHandwriteCanvasKeepingButton();
                    }
                }
            });
            builder.show();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("print_this_page"))
        {
            // The global page index is set before the print scene starts. The transition settings
            // must also be applied before startScene for them to take effect.
            mGlobalVariables.currentPageIndex = mMenuTargetIndex;

            // The zoom-out ends at the first pointer's tap position, anchored bottom-left.
            setStartSceneAnimationDestination(mev.getFcPoint(this, 0), FvWidget.Anchor.BOTTOM_LEFT);
            setStartSceneAnimationType(FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT);
            setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
            setStartSceneAnimationDuration(500);
            setStartedSceneFinishAnimationDuration(500);

            mMainActivity.startScene(PrintSingleScene.class, null, FvScene.StartMode.START_MODE_STANDARD);

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("favorite"))
        {
            // The selection is replaced rather than added to, so this document is the only one
            // selected when the favorite scene starts.
            mGlobalVariables.selectedDocuments = new HashSet<>();
            mGlobalVariables.selectedDocuments.add(mDocument);
            mMainActivity.startScene(FavoriteScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
            mMainActivity.getFloatingWidget().updateTabFabFocus(FavoriteScene.class);

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("ltr"))
        {
            // The direction is saved to the file first, then both panels flip their layout so that
            // single and dual views agree.
            mDocument.setDirection(FvDocumentFormat.Direction.Ltr);
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
            if( mSharedPreferences.getAccountSettingsDone() &&
                    mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE &&
                    mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED )
            {
                DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
            }

            mMainPanel.setPageLayoutDirection(FvBook.PageLayoutDirection.LTR);
            mDualPanel.setPageLayoutDirection(FvBook.PageLayoutDirection.LTR);

            isMenuHandledCompletely = true;
        }
        else if( taggedItemName.equals("rtl"))
        {
            mDocument.setDirection(FvDocumentFormat.Direction.Rtl);
            mDocument.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
            if( mSharedPreferences.getAccountSettingsDone() &&
                    mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE &&
                    mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED )
            {
                DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
            }

            mMainPanel.setPageLayoutDirection(FvBook.PageLayoutDirection.RTL);
            mDualPanel.setPageLayoutDirection(FvBook.PageLayoutDirection.RTL);

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("share"))
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_single, R.string.document_view_menu_share_single, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "share_single", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_single_handwrite, R.string.document_view_menu_share_single_handwrite, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "share_single_handwrite", this);
            // The page menu offers only single-page sharing. Whole-document items appear only in
            // the main menu.
            if( mMenuMode == MenuMode.MENU_MODE_MAIN )
            {
                // "All" items use the wider 40 left and 120 right margins; single items use 60 on
                // each side.
                menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_all, R.string.document_view_menu_share_all, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_ALL_LEFT_MARGIN, SHARE_EXPORT_ALL_RIGHT_MARGIN), "share_all", this);
                menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_all_handwrite, R.string.document_view_menu_share_all_handwrite, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_ALL_LEFT_MARGIN, SHARE_EXPORT_ALL_RIGHT_MARGIN), "share_all_handwrite", this);
            }
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if (taggedItemName.equals("export"))
        {
            FvMenu.Builder menuBuilder = new FvMenu.Builder().setPosition(FvMenu.Position.CENTER);
            menuBuilder.setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
            menuBuilder.setWidthProportion(Math.min(0.8f, (400f / widthIn(FvWidget.Unit.UNIT_DP))));
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_single, R.string.document_view_menu_export_single, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "export_single", this);
            menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_single_handwrite, R.string.document_view_menu_export_single_handwrite, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_LR_MARGIN, SHARE_EXPORT_LR_MARGIN), "export_single_handwrite", this);
            if( mMenuMode == MenuMode.MENU_MODE_MAIN )
            {
                menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_all, R.string.document_view_menu_export_all, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_ALL_LEFT_MARGIN, SHARE_EXPORT_ALL_RIGHT_MARGIN), "export_all", this);
                menuBuilder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share_all_handwrite, R.string.document_view_menu_export_all_handwrite, SHARE_EXPORT_BOTTOM_MARGIN, SHARE_EXPORT_ALL_LEFT_MARGIN, SHARE_EXPORT_ALL_RIGHT_MARGIN), "export_all_handwrite", this);
            }
            menuBuilder.setPosition(position);
            menuBuilder.setWidthProportion(widthProportion);
            menu.expand(menuBuilder, mev, page);
        }
        else if (taggedItemName.equals("share_single")
              || taggedItemName.equals("share_single_handwrite")
            )
        {
            // Any conversion still running is interrupted before the new one starts, so only the
            // latest share or export continues.
            mPdfConvertThread.interrupt();
            mPdfConvertThread = new Thread(createPdfConvertForShareRunnable(mMainActivity, taggedItemName, mMenuTargetIndex, mDocument));
            mPdfConvertThread.start();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("share_all")
              || taggedItemName.equals("share_all_handwrite")
                )
        {
            mPdfConvertThread.interrupt();
            mPdfConvertThread = new Thread(createPdfConvertForShareRunnable(mMainActivity, taggedItemName, mMenuTargetIndex, mDocument));
            mPdfConvertThread.start();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("export_single")
              || taggedItemName.equals("export_single_handwrite")
                )
        {
            mPdfConvertThread.interrupt();
            mPdfConvertThread = new Thread(createPdfConvertForExportRunnable(mMainActivity, taggedItemName, mMenuTargetIndex, mDocument));
            mPdfConvertThread.start();

            isMenuHandledCompletely = true;
        }
        else if (taggedItemName.equals("export_all")
                || taggedItemName.equals("export_all_handwrite")
                )
        {
            mPdfConvertThread.interrupt();
            mPdfConvertThread = new Thread(createPdfConvertForExportRunnable(mMainActivity, taggedItemName, mMenuTargetIndex, mDocument));
            mPdfConvertThread.start();

            isMenuHandledCompletely = true;
        }
        else
        {
            // Unknown items also close the menu
            isMenuHandledCompletely = true;
        }

        // This runs only for items that finish the menu. It clears the page mark, restores the
        // dual panel highlight, shows the FABs again after 500 ms, forgets the menu root and logs
        // the item name.
        if (isMenuHandledCompletely)
        {
            mThumbnail.setMarkedPageIndex(-1);
            mDualPanel.setHighlight(true, true);

            showAllRequiredFabsLater(500);

            mMenuRoot = null;

            MyFirebaseAnalytics.logFunctionEvent(taggedItemName);
        }

        return isMenuHandledCompletely;
    }

}
