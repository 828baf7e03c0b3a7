package com.epson.flipview.widgets;

import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A class to provide a popup menu.
 *
 * @see FvBook
 */
public class FvMenu extends FvWidget implements FvBook.OnPageTapListener {

    /**
     * A Callback interface that will be called when the menu is canceled.
     */
    public interface OnCancelListener {
        /**
         * Called when the menu is canceled. The parent widget of the canceled menu will be
         * passed in as the parameter.
         *
         * @param parent The parent widget of the menu.
         */
        void onCancel(FvWidget parent);
    }

    /**
     * An enumeration used to specify the position of the menu widget.
     */
    public enum Position {
        /** Used to set the menu position on the left side of the screen. */
        LEFT,
        /** Used to set the menu position at the center of the screen. */
        CENTER,
        /** Used to set the menu position on the right side of the screen. */
        RIGHT
    }

    /**
     * An interface used as a listener for the menu tap on the menu.
     */
    public interface OnMenuTapListener {
        /**
         * Define the behavior when the menu is tapped.
         *
         * @param menu The FvMenu object.
         * @param indices A list of menu item indices which leads to the hierarchy of the
         *        menus that was tapped.
         * @param names A list of strings which leads to the hierarchy of the menus that was
         *        tapped.
         * @param source The page source that was tapped.
         * @param e The motion event.
         * @return Return true to commit the tap and close the menu, false otherwise.
         */
        boolean onMenuTap(FvMenu menu, LinkedList<Integer> indices, LinkedList<String> names,
                FvPage source, FvMotionEvent e);
    }

    /**
     * The class used to create an instance of a menu.
     */
    public static class Builder {
        /**
         * Defaults used when a setter is not called: centered, 48 dp raise, 96 dp tall, 0.8 of the
         * parent width, no images, no items.
         */
        private Position mPosition = Position.CENTER;
        private float mRaiseAmountInDp = FvConstValues.FV_MENU_DEFAULT_RAISE_AMOUNT_IN_DP;
        private float mHeightInDp = FvConstValues.FV_MENU_DEFAULT_ELEMENT_HEIGHT_IN_DP;
        private float mWidthProportion = FvConstValues.FV_MENU_DEFAULT_ELEMENT_WIDTH_PROPORTION;
        private FvAbstractImageSource mCradleImageSource = null;
        private FvAbstractImageSource mRepresentativeImageSource = null;
        private ArrayList<Item> mItemList = new ArrayList<Item>();
        private OnCancelListener mOnMenuCancelListener = null;

        /**
         * Set the menu position.
         *
         * @param pos The position.
         * @return The Builder object.
         */
        public Builder setPosition(Position pos) {
            mPosition = pos;
            return this;
        }

        /**
         * Set the menu raise amount.
         *
         * @param raiseAmountInDp The length in dp.
         * @return The Builder object.
         */
        public Builder setRaiseAmount(float raiseAmountInDp) {
            mRaiseAmountInDp = raiseAmountInDp;
            return this;
        }

        /**
         * Set the menu height.
         *
         * @param heightInDp The length in dp.
         * @return The Builder object.
         */
        public Builder setHeight(float heightInDp) {
            mHeightInDp = heightInDp;
            return this;
        }

        /**
         * Set the menu width. The menu width is defined as the proportion to the parent widget
         * width.
         *
         * @param proportion The menu width in proportion.
         * @return The Builder object.
         */
        public Builder setWidthProportion(float proportion) {
            mWidthProportion = proportion;
            return this;
        }

        /**
         * Set the background image for the menu.
         *
         * @param src The image source.
         * @return The Builder object.
         */
        public Builder setCradleImage(FvAbstractImageSource src) {
            mCradleImageSource = src;
            return this;
        }

        /**
         * Set the representative image for the menu.
         *
         * @param src The image source.
         * @return The Builder object.
         */
        public Builder setRepresentativeImage(FvAbstractImageSource src) {
            mRepresentativeImageSource = src;
            return this;
        }

        /**
         * Add an item to the menu.
         *
         * @param src The image for the item.
         * @param name The name of the item.
         * @param listener The onTap listener.
         * @return The Builder object.
         *
         * @see OnMenuTapListener
         */
        public Builder addItem(FvAbstractImageSource src, String name, OnMenuTapListener listener) {
            // The index is the list size before the add, so items are numbered 0, 1, 2 in the
            // order added; that number is what onMenuTap reports in indices.
            mItemList.add(new Item(src, mItemList.size(), name, listener));
            return this;
        }

        /**
         * Set a listener to know when the menu is canceled.
         *
         * @param listener The listener.
         */
        public void setOnCancelListener(OnCancelListener listener) {
            mOnMenuCancelListener = listener;
        }

        /**
         * Create an instance and show the menu.
         *
         * @param parent The parent widget to which the menu will belong.
         * @param e The motion event.
         * @return The created FvMenu object.
         *
         * @see FvMenu
         * @see #setPosition(Position)
         * @see #setRaiseAmount(float)
         * @see #setHeight(float)
         * @see #setWidthProportion(float)
         * @see #setCradleImage(FvAbstractImageSource)
         * @see #setRepresentativeImage(FvAbstractImageSource)
         * @see #addItem(FvAbstractImageSource, String, OnMenuTapListener)
         */
        public FvMenu show(FvWidget parent, FvMotionEvent e) {
            FvMenu menu = new FvMenu();
            // When the menu finishes hiding, for example after a committed tap, it detaches itself
            // from its parent.
            menu.setOnVisibilityStatusChangedListener(new OnVisibilityStatusChangeCompletedListener() {
                @Override
                public void onShown(FvWidget self) {
                }

                @Override
                public void onHidden(FvWidget self) {
                    self.unsetParent();
                }
            });
            // The listener is copied now, so calling setOnCancelListener on the builder after show
            // has no effect on this menu.
            menu.setOnCancelListener(mOnMenuCancelListener);
            menu.setParent(parent);

            FvDpPoint menuTopRightInDp;
            {
                FvDpPoint tmpPoint = FvCoordinateUtils.dpPointOf(parent, e.getFcPoint(parent, 0));
                menuTopRightInDp = new FvDpPoint(tmpPoint.x(), tmpPoint.y() + mRaiseAmountInDp);
            }
            // The x taken from the tap is overwritten here, so the horizontal placement depends
            // only on the parent width and the width proportion.
            menuTopRightInDp.setX(parent.widthIn(Unit.UNIT_DP) / 4.0f - parent.widthIn(Unit.UNIT_DP) * mWidthProportion / 2.0f);

            Anchor anchor;
            // A sub-menu takes its y from the parent menu's body rather than from the tap point.
            if (parent instanceof FvMenu) {
                menuTopRightInDp.setY(((FvMenu) parent).mBody.dpTopRight().y());
            }
            // Keeps the body inside the parent. For example, parent 600 dp tall, height 96 dp, y
            // 550 gives 550 + 96 > 600, so y becomes 504. A height larger than the parent gives a
            // negative y.
            if (menuTopRightInDp.y() + mHeightInDp > parent.heightIn(Unit.UNIT_DP)) {
                menuTopRightInDp.setY(parent.heightIn(Unit.UNIT_DP) - mHeightInDp);
            }
            // LEFT keeps BOTTOM_LEFT; CENTER and RIGHT replace it below.
            anchor = Anchor.BOTTOM_LEFT;
            if (mPosition == Position.CENTER) {
                anchor = Anchor.BOTTOM;
            }
            if (mPosition == Position.RIGHT) {
                anchor = Anchor.BOTTOM_RIGHT;
            }
            // The menu widget covers the whole parent so taps outside the body reach FvMenu.onTap,
            // which closes the menu.
            menu.setGeometry(
                    parent.getFcOffset(),
                    parent.getFcSize(),
                    Anchor.CENTER
                    );
            // The body size must be set before setupFvMenuElements, which reads it through
            // mBody.myWidthIn and myHeightIn.
            menu.mBody.setGeometry(
                    menuTopRightInDp,
                    new FvDpSize(parent.widthIn(Unit.UNIT_DP) * mWidthProportion, mHeightInDp),
                    anchor
                );
            // The body starts hidden so the show animation below has a hidden state to start from.
            menu.mBody.hideImmediately();
            // Returns true to mark taps on the body as handled. Taps that reach the menu itself
            // close it in onTap.
            menu.mBody.setOnTapListener(new OnTapListener() {
                @Override
                public boolean onTap(FvWidget widget, FvMotionEvent e) {
                    return true;
                }
            });
            menu.mBody.setParent(menu);
            setupFvMenuElements(menu);
            // The body grows from the tap point, mapped to global coordinates, over 500 ms.
            menu.mBody.show(
                    TransitionAnimationType.ZOOM_OUT_FADE_OUT,
                    FvCoordinateUtils.mapToGlobal(parent, e.getFcPoint(parent, 0)),
                    Anchor.BOTTOM_LEFT,
                    500);
            menu.setAbsorbTouchEventEnabled(true);

            // These overwrite the constructor defaults so getPosition and getWidthProportion
            // report the builder values.
            menu.mPosition = mPosition;
            menu.mWidthProportion = mWidthProportion;
            return menu;
        }

        /**
         * Setup the config of the components in menu widget.
         *
         * @param menu The menu widget.
         */
        private void setupFvMenuElements(FvMenu menu) {
            //cradle
            menu.mCradle.setGeometry(
                    new FvFcPoint(0.0f, 0.0f),
                    new FvFcSize(menu.mBody.myWidthIn(Unit.UNIT_FC), menu.mBody.myHeightIn(Unit.UNIT_FC) / 2.5f),
                    Anchor.BOTTOM);
            // The cradle is 1/2.5 of the body height, i.e. 40%, pinned to the bottom.
            menu.mCradle.setFitType(FvImageLabel.FitType.FIT_TO_WIDGET);
            if (mCradleImageSource != null) {
                menu.mCradle.setImageFromImageSource(mCradleImageSource);
            }
            menu.mCradle.setParent(menu.mBody);

            //representativeImage
            menu.mRepresentativeImage.setGeometry(
                    new FvFcPoint(0.03f, 0.015f),
                    new FvFcSize(0.22f, 0.22f),
                    Anchor.BOTTOM_LEFT
                    );
            if (mRepresentativeImageSource != null) {
                menu.mRepresentativeImage.setImageFromImageSource(mRepresentativeImageSource);
            }
            menu.mRepresentativeImage.setParent(menu.mBody);

            //book
            if (mRepresentativeImageSource == null) {
                menu.mBook.setGeometry(
                        new FvFcPoint(0.06f, 0.0f),
                        new FvFcSize(0.903f, menu.mBody.myHeightIn(Unit.UNIT_FC)),
                        Anchor.BOTTOM_RIGHT
                        );
            } else {
                menu.mBook.setGeometry(
                        new FvFcPoint(0.05f, 0.0f),
                        new FvFcSize(0.75f, menu.mBody.myHeightIn(Unit.UNIT_FC)),
                        Anchor.BOTTOM_RIGHT
                        );
            }
            // Swapping, marks and lift-up are off so the pages act as static buttons.
            menu.mBook.setPageSwapEnabled(false);
            menu.mBook.setKeepMarkEnabled(false);
            menu.mBook.setPageLiftUpEnabled(false);
            menu.mBook.setPageBackgroundTintColor(0.4f, 0.4f, 0.4f, 1.0f);
            menu.mBook.setBaseAspectRatio(1.0f);
            for (Item each : mItemList) {
                MenuPage page = new MenuPage(each);
                // Every page starts selected. onPageTap narrows the selection to one page, and
                // closing a sub-menu calls selectAllPages to restore it.
                page.setSelected(true);
                menu.mBook.addPage(page);
            }
            // This is float division, so with no items it gives Infinity rather than throwing.
            menu.mBook.setGazePositionX(1.0f / menu.mBook.getPageCount(), false);
            menu.mBook.setOnPageTapListener(menu);
            menu.mBook.setDrawingBlankWhenPageNotReady(false);
            menu.mBook.setParent(menu.mBody);
        }
    }

    /**
     * index is the item's position in the builder list and name its label; both feed the path
     * passed to onMenuTap.
     */
    private static class Item {
        FvAbstractImageSource imageSource;
        int index;
        String name;
        OnMenuTapListener listener;
        public Item(FvAbstractImageSource imageSource, int index, String name, OnMenuTapListener listener) {
            this.imageSource = imageSource;
            this.index = index;
            this.name = name;
            this.listener = listener;
        }
    }

    private static class MenuPage extends FvPage {
        Item item;

        public MenuPage(Item item) {
            super(item.imageSource);
            this.item = item;
            setTransparent(true);
        }
    }

    private OnCancelListener mOnCancelListener = null;
    /**
     * -1 and "" remain for a top-level menu. expand overwrites them for a sub-menu.
     */
    private int mIndexInParent = -1;
    private String mNameInParent = "";
    /**
     * Once a tap is committed, further page taps are ignored.
     */
    private boolean mMenuCommitted = false;

    private Position mPosition;
    private float mWidthProportion;
    private FvWidget mBody = new FvWidget();
    private FvImageLabel mCradle = new FvImageLabel();
    private FvImageLabel mRepresentativeImage = new FvImageLabel();
    private FvBook mBook = new FvBook();
    /**
     * The currently open sub-menu, or null. The chain of mNextMenu links leads down to the deepest
     * open menu.
     */
    FvMenu mNextMenu = null;

    /**
     * A constructor used to create an instance. Use the Builder class to create an instance of FvMenu.
     *
     * @see Builder
     */
    private FvMenu() {
        mPosition = Position.CENTER;
        mWidthProportion = FvConstValues.FV_MENU_DEFAULT_ELEMENT_WIDTH_PROPORTION;
    }

    /**
     * Set a listener to know when the menu is canceled.
     *
     * @param listener The listener.
     */
    public void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    /**
     * Open a sub menu.
     *
     * @param builder The builder.
     * @param e The motion event.
     * @param source The page source.
     */
    public void expand(Builder builder, FvMotionEvent e, FvPage source) {
        // The sub-menu is shown as a child of this menu. onPageTap relies on that child to ignore
        // taps while the sub-menu is open.
        mNextMenu = builder.show(this, e);
        // For any other page type the sub-menu keeps -1 and "" as its place in the parent.
        if (source instanceof MenuPage) {
            MenuPage mp = (MenuPage) source;
            mNextMenu.mIndexInParent = mp.item.index;
            mNextMenu.mNameInParent = mp.item.name;
        }
    }

    /**
     * Close the menu.
     */
    public void contract() {
        // Only the deepest open menu closes. Each call removes one level.
        if (null == mNextMenu) {
            FvWidget parent = getParent();
            final FvMenu parentMenu = parent instanceof FvMenu ? (FvMenu)parent : null;
            if (null == parentMenu) {
                // The cancel listener only fires for a top-level menu, and it fires before the
                // hide animation runs.
                if (mOnCancelListener != null) {
                    mOnCancelListener.onCancel(parent);
                }
            } else {
                // Cleared at once so the next contract on the parent closes the parent itself.
                parentMenu.mNextMenu = null;
            }
            mBody.setOnVisibilityStatusChangedListener(new OnVisibilityStatusChangeCompletedListener() {
                @Override
                public void onShown(FvWidget self) {
                }

                @Override
                public void onHidden(FvWidget self) {
                    // Detach and reselect the parent's pages only after the 500 ms hide has
                    // finished.
                    unsetParent();
                    if (null != parentMenu) {
                        parentMenu.mBook.selectAllPages();
                    }
                }
            });
            mBody.hide(TransitionAnimationType.ZOOM_OUT_FADE_OUT, 500);
        } else {
            mNextMenu.contract();
        }
    }

    @Override
    protected void onScrollVerticalEnd(FvMotionEvent startE, FvMotionEvent endE) {
        super.onScrollVerticalEnd(startE, endE);
        // Closes only when both the last step and the whole drag reduced y in FC units.
        if (endE.getPreviousYInFc(this) - endE.getYInFc(this) > 0.0f
        && endE.getDownYInFc(this) - endE.getYInFc(this) > 0.0f) {
            contract();
        }
    }

    public Position getPosition() {
        return mPosition;
    }

    public float getWidthProportion() {
        return mWidthProportion;
    }

    public FvWidget getBody() {
        return mBody;
    }

    public FvMenu getNextMenu() {
        return mNextMenu;
    }

    @Override
    protected void onScrollVerticalEndFling(FvMotionEvent startE, FvMotionEvent endE, float velocityY) {
        super.onScrollVerticalEndFling(startE, endE, velocityY);
        if (velocityY < 0.0f) {
            contract();
        }
    }

    public void onPageTap(FvBook book, FvPage page, int index, FvMotionEvent e) {
        // Ignore taps after a commit, and while a sub-menu (a child FvMenu) is open.
        if (mMenuCommitted) {
            return;
        }
        for (FvWidget each : getChildren()) {
            if (each instanceof FvMenu) {
                return;
            }
        }
        if (page instanceof MenuPage) {
            MenuPage mp = (MenuPage) page;
            mBook.setSelectedPageIndex(index);
            // Builds the path from the root. For example, tapping item 2 of a sub-menu opened from
            // root item 1 gives indices [1, 2]. currentMenu ends at the root menu.
            LinkedList<Integer> indices = new LinkedList<Integer>();
            LinkedList<String> names = new LinkedList<String>();
            indices.add(mp.item.index);
            names.add(mp.item.name);
            FvMenu currentMenu = this;
            while (currentMenu.getParent() instanceof FvMenu) {
                indices.addFirst(currentMenu.mIndexInParent);
                names.addFirst(currentMenu.mNameInParent);
                currentMenu = (FvMenu) currentMenu.getParent();
            }
            // A null listener given to addItem throws a NullPointerException here.
            mMenuCommitted = mp.item.listener.onMenuTap(this, indices, names, page, e);
            if (mMenuCommitted) {
                // After a 150 ms pause off the UI thread, the root menu fades out over 500 ms on
                // the UI thread; sub-menus are its children. If the sleep is interrupted, nothing
                // is hidden but the menu stays committed.
                final FvMenu finalCurrentMenu = currentMenu;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finalCurrentMenu.hide(TransitionAnimationType.FADE_OUT, 500);
                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onTap(FvMotionEvent e) {
        super.onTap(e);
        // A tap outside the body closes the deepest open menu.
        contract();
    }

    @Override
    protected void onSurfaceChanged(float widthInFc, float heightInFc) {
        super.onSurfaceChanged(widthInFc, heightInFc);
        // Only the top-level menu removes itself on a surface change; sub-menus are its children.
        if (!(getParent() instanceof FvMenu)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unsetParent();
                }
            });
        }
    }

}
