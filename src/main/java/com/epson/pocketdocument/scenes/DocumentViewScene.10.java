package com.epson.pocketdocument.scenes;
import android.util.Pair;
import android.view.MotionEvent;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDocumentFormat;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvDocumentSource;
import com.epson.flipview.imagesource.FvResourceSource;
import com.epson.flipview.widgets.FvHandWriteCanvas;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvLinkingBookPanelDual;
import com.epson.flipview.widgets.FvMenu;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.NfcDetectionHandler;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.document.PostIt;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.utilities.BookSetUpper;
import com.epson.pocketdocument.utilities.MenuIconCreator;
import com.epson.pocketdocument.widgets.PinnedDocumentPanel;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Scene showing one document as a single or dual page panel, with a thumbnail book. Long presses
 * open menus acting on mMenuTargetIndex, and taps on documents in the book open them in a pinned
 * document scene.
 */
public class DocumentViewScene extends FvScene implements FvWidget.OnTapListener, FvWidget.OnLongPressListener,
          FvWidget.OnUpListener, FvWidget.OnStylusUpListener, FvWidget.OnScrollVerticalListener, FvMenu.OnMenuTapListener,
          FvLinkingBookPanelDual.OnLeftPageLongPressListener, FvLinkingBookPanelDual.OnRightPageLongPressListener,
          FvLinkingBookPanel.OnCurrentPageChangedListener, FvLinkingBookPanelDual.OnCurrentPageChangedListener,
          FvBook.OnPageTapListener, PinnedDocumentPanel.OnCloseButtonTapListener, FvBook.OnPageLongTapListener,
        FvBook.OnPageLiftUpFixedListener, NfcDetectionHandler.OnNfcTagDetectedListener
{
    /**
     * MAIN is the panel menu, PAGE the thumbnail page menu; showMenu and showPageMenu each set it.
     */
    private enum MenuMode
    {
        MENU_MODE_MAIN,
        MENU_MODE_PAGE
    }

    /**
     * Decides which panel's handwriting canvases the removal checks look at.
     */
    private enum ViewMode
    {
        VIEW_MODE_SINGLE,
        VIEW_MODE_DUAL
    }

    protected MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    protected MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    private LocalFiles mLocalFiles = new LocalFiles(mMainActivity);

    private final FvLinkingBookPanel mMainPanel = new FvLinkingBookPanel();
    private final FvLinkingBookPanelDual mDualPanel = new FvLinkingBookPanelDual();
    protected final FvBook mThumbnail = new FvBook();

    private FvMenu mMenuRoot = null;
    /**
     * -1 until a long press picks a page; both menus and their checks read it.
     */
    private int mMenuTargetIndex = -1;
    private MenuMode mMenuMode = MenuMode.MENU_MODE_MAIN;
    private ViewMode mViewMode = ViewMode.VIEW_MODE_SINGLE;
    private boolean mThumbnailLongPressed = false;

    protected FvDocumentFormat mDocument = null;

    /**
     * True when the menu target page has saved handwriting on disk or an unsaved modified canvas.
     * The saved file is checked first, in either view mode.
     */
    private boolean needRemoveHandwrite()
    {
        boolean handwriteFileExists = new File(mDocument.getHandwritePathAndGeometry(mMenuTargetIndex).first).exists();
        if (handwriteFileExists)
        {
            return true;
        }

        // In single view the main panel's one canvas is checked without comparing its page to
        // mMenuTargetIndex.
        if (mViewMode == ViewMode.VIEW_MODE_SINGLE)
        {
            FvHandWriteCanvas canvas = mMainPanel.getHandwriteCanvas();
            return (canvas != null) && canvas.isModified();
        }

        Pair<FvHandWriteCanvas, FvHandWriteCanvas> handwriteCanvases = mDualPanel.getHandwriteCanvases();
        // In dual view a modified canvas only counts when it belongs to the page the menu targets.
        // A modified right-hand canvas does not offer removal for the left page.
        return (((mMenuTargetIndex == mDualPanel.getCurrentLeftPageIndex())
                && (handwriteCanvases.first != null) && handwriteCanvases.first.isModified())
                  || ((mMenuTargetIndex == mDualPanel.getCurrentRightPageIndex())
                  && (handwriteCanvases.second != null) && handwriteCanvases.second.isModified()));
    }

    /**
     * True when any page has saved handwriting, or when a canvas currently on screen has unsaved
     * strokes.
     */
    private boolean needRemoveAllHandwrite()
    {
        // The thumbnail's page count bounds the scan. Any page with a saved handwriting file is
        // enough to return true.
        for (int i = 0; i < mThumbnail.getPageCount(); i++)
        {
            boolean handwriteFileExists = new File(mDocument.getHandwritePathAndGeometry(i).first).exists();
            if (handwriteFileExists)
            {
                return true;
            }
        }

        if (mViewMode == ViewMode.VIEW_MODE_SINGLE)
        {
            FvHandWriteCanvas canvas = mMainPanel.getHandwriteCanvas();
            return (canvas != null) && canvas.isModified();
        }

        Pair<FvHandWriteCanvas, FvHandWriteCanvas> handwriteCanvases = mDualPanel.getHandwriteCanvases();
        // Unlike needRemoveHandwrite, either modified canvas counts, whichever page it shows.
        return ((handwriteCanvases.first != null) && handwriteCanvases.first.isModified())
                || ((handwriteCanvases.second != null) && handwriteCanvases.second.isModified());
    }

    /**
     * Maps stored sticky-note ids to PostIt values by enum name. Ids that match no name are
     * skipped, and order and duplicates are kept. An empty result hides the remove item in both
     * menus.
     */
    private List<PostIt> listPostIt(FvDocumentFormat document, int pageIndex)
    {
        List<PostIt> postItList = new LinkedList<>();

        for (String postItId : document.getStickyNotes(pageIndex))
        {
            if (postItId.equals(PostIt.POST_IT_RED.name()))
            {
                postItList.add(PostIt.POST_IT_RED);
            }
            else if (postItId.equals(PostIt.POST_IT_GREEN.name()))
            {
                postItList.add(PostIt.POST_IT_GREEN);
            }
            else if (postItId.equals(PostIt.POST_IT_BLUE.name()))
            {
                postItList.add(PostIt.POST_IT_BLUE);
            }
            else if (postItId.equals(PostIt.POST_IT_CYAN.name()))
            {
                postItList.add(PostIt.POST_IT_CYAN);
            }
            else if (postItId.equals(PostIt.POST_IT_MAGENTA.name()))
            {
                postItList.add(PostIt.POST_IT_MAGENTA);
            }
            else if (postItId.equals(PostIt.POST_IT_YELLOW.name()))
            {
                postItList.add(PostIt.POST_IT_YELLOW);
            }
            else if (postItId.equals(PostIt.POST_IT_BLACK.name()))
            {
                postItList.add(PostIt.POST_IT_BLACK);
            }
        }

        return postItList;
    }

    /**
     * Any positive lift value counts as lifted. liftUpPage stores 0.16 and liftDownPage stores 0.
     */
    private boolean pageLiftedUp(FvDocumentFormat document, int pageIndex)
    {
        return document.getLiftUp(pageIndex) > 0.0f;
    }

    private void liftUpPage(FvDocumentFormat document, int pageIndex)
    {
        document.setLiftUp(pageIndex, 0.16f);
        // The document is written locally before any sync, so it is saved even when sync is
        // skipped.
        document.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        // Properties are synced only when account setup is done and the plan is not FREE and the
        // subscription is not DISABLED.
        if (mSharedPreferences.getAccountSettingsDone() && (mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE) && (mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED))
        {
            DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
        }
        // Refreshes the thumbnail book so the new lift value shows without reopening the document.
        BookSetUpper.updatePhysicalProperties(mThumbnail, getResources(), true);
    }

    private void liftDownPage(FvDocumentFormat document, int pageIndex)
    {
        document.setLiftUp(pageIndex, 0.0f);
        document.writeDocument(mSharedPreferences.getDeviceId(), mLocalFiles.getDocumentsPath());
        if (mSharedPreferences.getAccountSettingsDone() && (mSharedPreferences.getSubscriptionPlan() != BillingUtil.SubscriptionPlan.FREE) && (mSharedPreferences.getSubscriptionStatus() != BillingUtil.SubscriptionStatus.DISABLED))
        {
            DocumentSync.getInstance(mMainActivity).updateDocumentProperties(mDocument);
        }
        BookSetUpper.updatePhysicalProperties(mThumbnail, getResources(), true);
    }

    private void showMenu(FvMotionEvent motionEvent, FvMenu.Position position)
    {
        mMenuMode = MenuMode.MENU_MODE_MAIN;

        FvMenu.Builder builder = new FvMenu.Builder()
                .setPosition(position)
                .setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
        if (position != FvMenu.Position.CENTER)
        {
            // Side menus in dual view cover a fixed 0.4 of the width, leaving the other page
            // visible.
            builder.setWidthProportion(0.4f);
        }
        else
        {
            // A centered menu caps at 400 dp. On a 360 dp wide scene 400/360 is about 1.11, so the
            // 0.8 limit gives 288 dp. On an 800 dp scene 400/800 = 0.5, which gives exactly 400
            // dp.
            builder.setWidthProportion(Math.min(0.8f, 400.0f / widthIn(FvWidget.Unit.UNIT_DP)));
        }

        boolean pinned = false;
        for (FvDocumentFormat document : mGlobalVariables.pinnedDocuments)
        {
            // Pinned state is matched by document id, not by object.
            if (document.getDocumentId() == mDocument.getDocumentId())
            {
                pinned = true;
                break;
            }
        }
        if (pinned)
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_unpin, R.string.document_view_menu_unpin_this_page), "unpin_this_document", this);
        }
        else
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_pin, R.string.document_view_menu_pin_this_page), "pin_this_document", this);
        }

        if (needRemoveHandwrite())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_handwrite, R.string.document_view_menu_remove_handwrite), "remove_handwrite", this);
        }
        if (needRemoveAllHandwrite())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_all_handwrite, R.string.document_view_menu_remove_all_handwrite), "remove_all_handwrite", this);
        }

        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_add_post_it, R.string.document_view_menu_add_postit), "add_post_it", this);
        if (!listPostIt(mDocument, mMenuTargetIndex).isEmpty())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_post_it, R.string.document_view_menu_remove_postit), "remove_post_it", this);
        }

        if (pageLiftedUp(mDocument, mMenuTargetIndex))
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_lift_down_page, R.string.document_view_menu_lift_down_page), "lift_down_page", this);
        }
        else
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_lift_up_page, R.string.document_view_menu_lift_up_page), "lift_up_page", this);
        }

        if (mDocument.getExtraPageAttribute(mMenuTargetIndex))
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_page, R.string.document_view_menu_remove_extra_page), "remove_extra_page", this);
        }
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_page, R.string.document_view_menu_insert_extra_page), "insert_extra_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_image_page, R.string.document_view_menu_insert_extra_image_page), "insert_extra_image_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_print_this_page, R.string.document_view_menu_print_this_page), "print_this_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_favorite, R.string.document_view_menu_add_to_favorite), "favorite", this);

        if (mDocument.getDirection() == FvDocumentFormat.Direction.Ltr)
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_rtl, R.string.document_view_menu_rtl), "rtl", this);
        }
        else
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_ltr, R.string.document_view_menu_ltr), "ltr", this);
        }

        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share, R.string.document_view_menu_share), "share", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_export, R.string.document_view_menu_export), "export", this);

        // Cancelling undoes what opening the menu did. Both dual pages are highlighted again, the
        // floating buttons come back, and mMenuRoot is cleared.
        builder.setOnCancelListener(new FvMenu.OnCancelListener()
        {
            @Override
            public void onCancel(FvWidget fvWidget)
            {
                mMenuRoot = null;
                mDualPanel.setHighlight(true, true);
                showAllRequiredFabs();
            }
        });

        // mMenuRoot keeps the open menu; it is null whenever no menu is shown.
        mMenuRoot = builder.show(this, motionEvent);

        hideAllFabs();
    }

    private void showMenu(FvMotionEvent motionEvent)
    {
        showMenu(motionEvent, FvMenu.Position.CENTER);
    }

    /**
     * The thumbnail page menu lacks the pin, remove-all-handwriting, favorite and direction items
     * of the document menu.
     */
    private void showPageMenu(FvMotionEvent motionEvent)
    {
        mMenuMode = MenuMode.MENU_MODE_PAGE;

        // Anchor the menu at the top edge of the thumbnail book, keeping the tapped x position.
        float globalHeight = FvCoordinateUtils.globalPxPointOf(this, mThumbnail.dpTopRight()).y();

        // obtain() makes copies, so moving their y does not change the events the caller still
        // holds.
        MotionEvent rawCurrentEvent = MotionEvent.obtain(motionEvent.getRawCurrentEvent());
        rawCurrentEvent.setLocation(rawCurrentEvent.getX(), globalHeight);

        MotionEvent rawPreviousEvent = MotionEvent.obtain(motionEvent.getRawPreviousEvent());
        rawPreviousEvent.setLocation(rawPreviousEvent.getX(), globalHeight);

        MotionEvent rawDownEvent = MotionEvent.obtain(motionEvent.getRawDownEvent());
        rawDownEvent.setLocation(rawDownEvent.getX(), globalHeight);

        // Pointer ids and event and tool types are carried over unchanged; only the y positions
        // differ.
        FvMotionEvent leveledMotionEvent = new FvMotionEvent(motionEvent.getEventType(), motionEvent.getToolType(),
                rawCurrentEvent, rawPreviousEvent, rawDownEvent,
                motionEvent.getFinger1PointerId(), motionEvent.getFinger2PointerId());

        FvMenu.Builder builder = new FvMenu.Builder()
                .setPosition(FvMenu.Position.CENTER)
                .setCradleImage(new FvResourceSource(getResources(), R.drawable.menu_cradle));
        builder.setWidthProportion(Math.min(0.8f, 400.0f / widthIn(FvWidget.Unit.UNIT_DP)));

        if (needRemoveHandwrite())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_handwrite, R.string.document_view_menu_remove_handwrite), "remove_handwrite", this);
        }

        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_add_post_it, R.string.document_view_menu_add_postit), "add_post_it", this);
        if (!listPostIt(mDocument, mMenuTargetIndex).isEmpty())
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_post_it, R.string.document_view_menu_remove_postit), "remove_post_it", this);
        }

        if (pageLiftedUp(mDocument, mMenuTargetIndex))
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_lift_down_page, R.string.document_view_menu_lift_down_page), "lift_down_page", this);
        }
        else
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_lift_up_page, R.string.document_view_menu_lift_up_page), "lift_up_page", this);
        }

        if (mDocument.getExtraPageAttribute(mMenuTargetIndex))
        {
            builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_remove_page, R.string.document_view_menu_remove_extra_page), "remove_extra_page", this);
        }
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_page, R.string.document_view_menu_insert_extra_page), "insert_extra_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_insert_image_page, R.string.document_view_menu_insert_extra_image_page), "insert_extra_image_page", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_print_this_page, R.string.document_view_menu_print_this_page), "print_this_page", this);

        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_share, R.string.document_view_menu_share), "share", this);
        builder.addItem(MenuIconCreator.createMenuIcon(getResources(), R.drawable.menu_export, R.string.document_view_menu_export), "export", this);

        builder.setOnCancelListener(new FvMenu.OnCancelListener()
        {
            @Override
            public void onCancel(FvWidget fvWidget)
            {
                mMenuRoot = null;
                // Cancelling clears the thumbnail page mark.
                mThumbnail.setMarkedPageIndex(-1);
                showAllRequiredFabs();
            }
        });

        mMenuRoot = builder.show(this, leveledMotionEvent);

        hideAllFabs();
    }

    @Override
    public boolean onLongPress(FvWidget widget, FvMotionEvent motionEvent)
    {
        // Runs on every long press, before the widget is identified and before any menu reads
        // handwriting state.
        saveCurrentHandwriteCanvasIfUpdated();

        if (widget == mThumbnail)
        {
            // Cleared again in onUp when the finger lifts from the thumbnail.
            mThumbnailLongPressed = true;
        }
        else if (widget == mMainPanel)
        {
            // When long-press menus are forbidden, a long press on the main panel only saves
            // handwriting.
            if (!mSharedPreferences.getForbidLongPressMenuEnabled())
            {
                // The main panel's current page becomes the target that every menu action reads.
                mMenuTargetIndex = mMainPanel.getCurrentPageIndex();
                showMenu(motionEvent);
            }
        }
        else if (widget instanceof PinnedDocumentPanel)
        {
            openPinnedPanelCloseButtons();
        }

        return true;
    }

    @Override
    public void onRightPageLongPress(FvLinkingBookPanelDual linkingBookPanel, int pageIndex, FvPage fvPage, FvMotionEvent motionEvent)
    {
        // A negative page index is ignored.
        if ((pageIndex >= 0) && !mSharedPreferences.getForbidLongPressMenuEnabled())
        {
            // Only the pressed page stays highlighted while its menu is open; cancel restores
            // both.
            mDualPanel.setHighlight(false, true);
            mMenuTargetIndex = pageIndex;
            showMenu(motionEvent, FvMenu.Position.RIGHT);
        }
    }

    @Override
    public void onLeftPageLongPress(FvLinkingBookPanelDual linkingBookPanel, int pageIndex, FvPage fvPage, FvMotionEvent motionEvent)
    {
        if ((pageIndex >= 0) && !mSharedPreferences.getForbidLongPressMenuEnabled())
        {
            mDualPanel.setHighlight(true, false);
            mMenuTargetIndex = pageIndex;
            showMenu(motionEvent, FvMenu.Position.LEFT);
        }
    }

    @Override
    public boolean onUp(FvWidget widget, FvMotionEvent motionEvent)
    {
        if (widget == mThumbnail)
        {
            mThumbnailLongPressed = false;
        }

        return true;
    }

    @Override
    public void onPageTap(FvBook book, FvPage page, int landingPageIndex, FvMotionEvent motionEvent)
    {
        FvAbstractImageSource source = page.getTextureSource();
        // Only pages backed by a document source open a document; other taps are ignored.
        if (!(source instanceof FvDocumentSource))
        {
            return;
        }

        // A fresh format is loaded from the tapped document's directory rather than reusing the
        // page's instance.
        FvDocumentFormat documentFormat = new FvDocumentFormat(((FvDocumentSource) source).getDocumentFormat().getDocumentDirPath());
        if (this instanceof PinnedDocumentViewScene)
        {
            // The tapped document is already shown in this scene.
            if ((mDocument != null) && (documentFormat.getDocumentId() == mDocument.getDocumentId()))
            {
                return;
            }
        }
        // The target document and landing page go through mGlobalVariables because startScene
        // below is passed null arguments.
        mGlobalVariables.currentDocument = documentFormat;
        mGlobalVariables.currentPageIndex = landingPageIndex;

        // The transition animates toward the tap point, 500 ms in each direction.
        setStartSceneAnimationDestination(motionEvent.getFcPoint(this, 0), Anchor.BOTTOM_LEFT);
        setStartSceneAnimationType(TransitionAnimationType.ZOOM_OUT_FADE_OUT);
        setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_END);
        setStartSceneAnimationDuration(500);
        setStartedSceneFinishAnimationDuration(500);

        StartMode startMode;
        // A pinned scene is replaced rather than stacked, so opening pinned documents one after
        // another does not grow the scene stack.
        if (this instanceof PinnedDocumentViewScene)
        {
            startMode = StartMode.START_MODE_REPLACE;
        }
        else
        {
            startMode = StartMode.START_MODE_STANDARD;
        }
        startScene(PinnedDocumentViewScene.class, null, startMode);
    }

    @Override
    public void onPageLongTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent motionEvent)
    {
        // Only dynamic thumbnail pages open the page menu, and only when long-press menus are
        // allowed.
        if (book.pageIsDynamic(pageIndex) && !mSharedPreferences.getForbidLongPressMenuEnabled())
        {
            mMenuTargetIndex = pageIndex;
            showPageMenu(motionEvent);
        }
    }
}
