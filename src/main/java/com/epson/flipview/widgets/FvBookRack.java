/*
 * Lays out a rack widget that stacks one or more FvBook children in equal-height vertical bands.
 * An image label and a title label sit in the first band, and an optional more-text label is
 * created the first time any more-text setter is called. arrangeChildren computes every child's
 * geometry. It runs when the rack's geometry changes, because onResume registers the rack as its
 * own geometry listener, and again when more text, book margins or page layout direction are set.
 * The page layout direction decides which side the title, image and books are anchored to, and the
 * more label goes on the opposite side. Taps on the title and more labels are passed to listeners
 * together with the rack.
 */
package com.epson.flipview.widgets;

import android.content.res.Resources;

import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.widgets.fvbook.FvBook;

import java.util.LinkedList;
import java.util.List;

/**
 * book-rack：一个代表图片对应多个Book
 */
public class FvBookRack extends FvWidget implements FvWidget.OnGeometryChangedListener {

    /**
     * FvBook Rack的代表图类型
     */
    public static enum RepresentativeImageType {
        /** 默认类型 代表图居中小显示 */
        IMAGE_TYPE_NORMAL,
        /** 代表图大显示 显示范围包含下部*/
        IMAGE_TYPE_GRADATION
    }

    /** 标题栏领域被点击时的callback*/
    public static interface OnTitleTapListener {
        /**
         * 标题领域被点击通知
         * @param FvBookRack 点击对象FvBookRack
         */
        public void onTitleTapped(FvBookRack FvBookRack);
    }

    /** More Text被点击时的callback*/
    public static interface OnMoreTextTapListener {
        /**
         * MoreText被点击通知
         * @param FvBookRack 点击对象FvBookRack
         */
        public void onMoreTextTapped(FvBookRack FvBookRack);
    }

    /** 代表图widget Image Label */
    private FvImageLabel mFvImageLabel = new FvImageLabel();
    /** 文字显示widget Title Text Label*/
    private FvTextLabel mTitleFvTextLabel = new FvTextLabel();
    /** 文字显示widget More Text Label*/
    private FvTextLabel mFvMoreTextLabel = null;

    /** 子widget Book */
    private List<FvBook> mFvBookList = new LinkedList<FvBook>();
    /** 子widget的数量 */
    private int mBundles= 0;

    /** Image label的宽 */
    private float mImageLabelWidth = 0.4f;
    /** Book Label的宽 */
    private float mBookWidth = 1f;
    /** Title Text Label的宽*/
    private float mTextLabelWidth = 0.4f;
    /** Title Text Label的高 */
    private float mTextLabelHeight = 0.5f;
    /** 标题栏的上下间隔 */
    private float mTextLabelMarginV = 4;
    /** 标题栏的左右间隔*/
    private float mTextLabelMarginH = 4;
    /** More Text Label的宽*/
    private float mMoreTextLabelWidth = 0.3f;

    /** 子widget Book的上端空白间隔与Book原有高的比例 */
    private float mBookMarginRatioTop = 0f;
    /** 子widget Book的下端空白间隔与Book原有高的比例 */
    private float mBookMarginRatioBottom = 0f;
    /** top,left到bottom,right 还是top,right到bottom,left */
    private FvBook.PageLayoutDirection mPageLayoutDirection = FvBook.PageLayoutDirection.LTR;

    /** More Text被点击时callback */
    private OnMoreTextTapListener mOnMoreTextTapListener = null;
    /** 标题栏被点击时callback */
    private OnTitleTapListener mOnTitleTapListener = null;
    /** OnGeometryChangedListener 侦听者*/
    private OnGeometryChangedListener mOnGeometryChangedListener = null;
    /**
     * Guards only mOnGeometryChangedListener, separately from the rack's own monitor used by the
     * synchronized methods.
     */
    private final Object mEventListenerAccessLock = new Object();

    /**
     * 构造Book rack
     * @param FvBook
     *            Rack中显示的Book
     */
    public FvBookRack(FvBook FvBook) {
        // The title tap handler always returns false, even after notifying a listener; the
        // more-text handler instead returns true when a listener is set.
        this.mTitleFvTextLabel.setOnTapListener(new OnTapListener() {
            @Override
            public boolean onTap(FvWidget widget, FvMotionEvent e) {
                if (mOnTitleTapListener != null) {
                    mOnTitleTapListener.onTitleTapped(FvBookRack.this);
                }
                return false;
            }
        });
        this.mFvBookList.add(FvBook);
        // The rack's direction starts as the book's own, so arrangeChildren anchors on the
        // matching side.
        this.mPageLayoutDirection = FvBook.getPageLayoutDirection();
        this.addChild(mFvImageLabel);
        this.addChild(FvBook);
        this.addChild(mTitleFvTextLabel);
    }

    /**
     * 构造Book Rack
     * @param FvBookList Rack中显示的Book列表
     */
    public FvBookRack(List<FvBook> FvBookList) {
        this.mTitleFvTextLabel.setOnTapListener(new OnTapListener() {
            @Override
            public boolean onTap(FvWidget widget, FvMotionEvent e) {
                if (mOnTitleTapListener != null) {
                    mOnTitleTapListener.onTitleTapped(FvBookRack.this);
                }
                return false;
            }
        });
        // The caller's list is stored by reference, so later changes to it by the caller, or
        // through getBookList, change what arrangeChildren lays out.
        this.mFvBookList = FvBookList;
        this.addChild(mFvImageLabel);
        for (FvBook FvBook : FvBookList) {
            this.addChild(FvBook);
            // After the loop the rack holds the direction of the last book in the list; an empty
            // list leaves it at LTR.
            this.mPageLayoutDirection = FvBook.getPageLayoutDirection();
        }
        this.addChild(mTitleFvTextLabel);
    }

    /**
     * 注册More Text Label Widget
     */
    private void registerMoreTextLabel() {
        // Any existing more label is detached from its parent before a fresh one replaces it, so
        // at most one is a child.
        if (this.mFvMoreTextLabel != null) {
            this.mFvMoreTextLabel.unsetParent();
        }
        this.mFvMoreTextLabel = new FvTextLabel();
        this.mFvMoreTextLabel.setTextGravity(FvGravity.CENTER);
        // Reports the tap as handled (true) only when a more-text listener is set.
        this.mFvMoreTextLabel.setOnTapListener(new OnTapListener() {
            @Override
            public boolean onTap(FvWidget widget, FvMotionEvent e) {
                if (mOnMoreTextTapListener != null) {
                    mOnMoreTextTapListener.onMoreTextTapped(FvBookRack.this);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The new label has no geometry of its own until arrangeChildren next runs.
        this.addChild(mFvMoreTextLabel);
    }

    /** 更新子widget的位置 */
    private synchronized void arrangeChildren() {
        this.mBundles = this.mFvBookList.size();
        // Splits the rack height into one band per book; a rack 3 FC tall holding 3 books gives
        // unitHeight 1.
        float unitHeight = this.myHeightIn(Unit.UNIT_FC) / mBundles;
        // Converts the 4 dp by 4 dp title margins into FC units relative to this rack.
        FvFcSize margin1 = FvCoordinateUtils.fcSizeOf(this, new FvDpSize(mTextLabelMarginH, mTextLabelMarginV));
        FvWidget.Anchor titleLabelAnchorType;
        FvWidget.Anchor moreTextLabelAnchorType;
        FvGravity titleTextAlign;
        // Only LTR anchors title, image and books at the top-left with the more label on the
        // right; every other direction mirrors these choices.
        if (mPageLayoutDirection == FvBook.PageLayoutDirection.LTR) {
            titleLabelAnchorType = FvWidget.Anchor.TOP_LEFT;
            moreTextLabelAnchorType = FvWidget.Anchor.RIGHT;
            titleTextAlign = FvGravity.BOTTOM_LEFT;
        } else {
            titleLabelAnchorType = FvWidget.Anchor.TOP_RIGHT;
            moreTextLabelAnchorType = FvWidget.Anchor.LEFT;
            titleTextAlign = FvGravity.BOTTOM_RIGHT;
        }
        // 调整图片位置
        FvFcPoint imagePosition = new FvFcPoint(0,  0);
        // The image label covers the first band only, 0.4 FC wide.
        FvFcSize imageSize = new FvFcSize(mImageLabelWidth, unitHeight);
        this.mFvImageLabel.setGeometry(imagePosition, imageSize, titleLabelAnchorType);
        // 设置大图片适应
        if (this.mFvImageLabel.getImageHeightInPx() * mImageLabelWidth
                > this.heightIn(Unit.UNIT_FC)
                * this.mFvImageLabel.getImageWidthInPx()) {
            this.mFvImageLabel.setFitType(FvImageLabel.FitType.FILL_KEEP_ASPECT_RATIO);
            this.mFvImageLabel.setGravityType(FvGravity.TOP);
        } else {
            this.mFvImageLabel.setFitType(FvImageLabel.FitType.FIT_KEEP_ASPECT_RATIO);
            this.mFvImageLabel.setGravityType(FvGravity.CENTER);
        }
        // 调整标题位置
        FvFcPoint titleLabelPosition = new FvFcPoint(
                margin1.width(),
                unitHeight - mTextLabelHeight
                        - margin1.height());
        // The width loses a margin on each side. With a 0.02 margin this gives 0.4-0.04=0.36. The
        // y at 194 is 1-0.5-0.02=0.48, so the title's bottom edge sits one margin above the band's
        // bottom.
        FvFcSize titleLabelSize = new FvFcSize(
                mTextLabelWidth - margin1.width() * 2, mTextLabelHeight);
        this.mTitleFvTextLabel.setGeometry(titleLabelPosition, titleLabelSize,
                titleLabelAnchorType);
        this.mTitleFvTextLabel.setTextGravity(titleTextAlign);
        // More 位置
        FvFcPoint moreTextLabelPosition = new FvFcPoint(margin1.width(), 0);
        // The more label spans the first band's height minus a margin above and below, inset by
        // one margin from its anchored side.
        FvFcSize moreTextLabelSize = new FvFcSize(mMoreTextLabelWidth,
                unitHeight - margin1.height() * 2);
        // Skipped until a more-text setter has created the label.
        if (this.mFvMoreTextLabel != null) {
            this.mFvMoreTextLabel.setGeometry(moreTextLabelPosition,
                moreTextLabelSize, moreTextLabelAnchorType);
        }
        // 调整book margin
        int i = 0;
        // Both margins are fractions of a band. With unitHeight 1, top 0.1 and bottom 0.2, each
        // book is 0.7 tall.
        float realHeight = unitHeight * (1 - this.mBookMarginRatioTop - this.mBookMarginRatioBottom);
        for (FvBook FvBook : this.mFvBookList) {
            // Book i starts at unitHeight*(i+top ratio), so with the numbers above the second book
            // starts at 1.1.
            FvFcPoint position = new FvFcPoint(0,
                    unitHeight * (i + this.mBookMarginRatioTop));
            FvFcSize size = new FvFcSize(mBookWidth, realHeight);
            FvBook.setGeometry(position, size, titleLabelAnchorType);
            i++;
        }
    }

    /** 设置该rack的代表图
     * @param res    Resource
     * @param resId    Resource 的ID
     */
    synchronized public void setRepresentativeImage(Resources res, int resId) {
        this.mFvImageLabel.setImageFromResource(res, resId);
    }

    /** 设置该rack的代表图
     * @param filepath    file path
     */
    synchronized public void setRepresentativeImage(String filepath) {
        this.mFvImageLabel.setImageFromStorage(filepath);
    }

    /** 设置该rack的代表图
     * @param imgSource    image source
     */
    synchronized public void setRepresentativeImage(FvAbstractImageSource imgSource) {
        this.mFvImageLabel.setImageFromImageSource(imgSource);
    }

    /** 对该rack进行命名
     * @param text       Rack 名字
     */
    synchronized public void setText(String text) {
        this.mTitleFvTextLabel.setText(text);
    }

    /** 获取该rack的名字
     * @return       Rack 名字
     */
    synchronized public String getTitleText() {
        return this.mTitleFvTextLabel.getText();
    }

    /** 设置该Title Text Label的文字大小
     * @param textSize    FvFc为基准的文字尺寸
     */
    synchronized public void setTitleTextSize(float textSize) {
        this.mTitleFvTextLabel.setTextSize(textSize);
    }

    /** 设置该Title Text的文字颜色
     * @param textColor    文字颜色
     */
    synchronized public void setTitleTextColor(int textColor) {
        this.mTitleFvTextLabel.setTextColor(textColor);
    }

    /** 对该rack More Text Label 进行命名
     * @param text 名字
     */
    synchronized public void setMoreText(String text){
        // Only setMoreText relays out after creating the label; the other more-text setters leave
        // a new label unplaced until the next layout.
        if (this.mFvMoreTextLabel == null) {
            this.registerMoreTextLabel();
        }
        this.mFvMoreTextLabel.setText(text);
        arrangeChildren();
    }

    /**
     * 获取该MoreText的名字
     * @return MoreText 名字
     */
    synchronized public String  getMoreText() {
        // Returns an empty string while no more label has been created.
        return (this.mFvMoreTextLabel == null ? "" : this.mFvMoreTextLabel.getText());
    }

    /** 设置该More Text Label 的文字大小
     * @param textSize    FvFc为基准的文字尺寸
     */
    synchronized public void setMoreTextSize(float textSize) {
        // Creates the label if needed but does not call arrangeChildren.
        if (this.mFvMoreTextLabel == null) {
            this.registerMoreTextLabel();
        }
        this.mFvMoreTextLabel.setTextSize(textSize);
    }

    /** 设置该More Text Label 的文字颜色
     * @param textColor    文字颜色
     */
    synchronized public void setMoreTextColor(int textColor) {
        if (this.mFvMoreTextLabel == null) {
            this.registerMoreTextLabel();
        }
        this.mFvMoreTextLabel.setTextColor(textColor);
    }

    /**
     * 设置该MoreText背景颜色
     * @param textColor    背景颜色
     */
    synchronized public void setMoreTextBackgroundColor(int textColor){
        if (this.mFvMoreTextLabel == null) {
            this.registerMoreTextLabel();
        }
        this.mFvMoreTextLabel.setBackGroundColor(textColor);
    }

    /**
     * 设置该MoreText 的文字对齐方式
     * @param fvGravity    文字对齐方式
     */
    synchronized public void setMoreTextGravity(FvGravity fvGravity) {
        if (this.mFvMoreTextLabel == null) {
            this.registerMoreTextLabel();
        }
        this.mFvMoreTextLabel.setTextGravity(fvGravity);
    }

    /**
     * 设置该FvBookRack 的代表图类型
     * @param type    代表图类型
     */
    synchronized public void setRepresentativeImageType(RepresentativeImageType type) {
        // A null type throws NullPointerException from the enum switch.
        switch (type) {
            // 默认类型
            case IMAGE_TYPE_NORMAL:
                // Image图片
                this.mFvImageLabel.setFitType(FvImageLabel.FitType.FIT_KEEP_ASPECT_RATIO);
                this.mFvImageLabel.setGravityType(FvGravity.CENTER);
                // NORMAL passes the same value to all four setColor arguments, while GRADATION
                // keeps the first two and sets the last two to another value.
                this.mFvImageLabel.setColor(-1, -1, -1, -1);
                break;
            // 渐变类型
            case IMAGE_TYPE_GRADATION:
                // 调整大图片的位置
                if (this.mFvImageLabel.getImageHeightInPx()
                        * this.mImageLabelWidth > this.heightIn(Unit.UNIT_FC)
                        * this.mFvImageLabel.getImageWidthInPx()) {
                    this.mFvImageLabel.setFitType(FvImageLabel.FitType.FILL_KEEP_ASPECT_RATIO);
                    this.mFvImageLabel.setGravityType(FvGravity.TOP);
                } else {
                    this.mFvImageLabel.setFitType(FvImageLabel.FitType.FIT_KEEP_ASPECT_RATIO);
                    this.mFvImageLabel.setGravityType(FvGravity.CENTER);
                }
                // Image图片
                this.mFvImageLabel.setColor(-1, -1, 0xffffff, 0xffffff);
                break;
            default:
                break;
        }
    }

    /**
     * 设置子widget Book的top Margin
     * @param ratio    空白与Book原有高的比例
     */
    public void setBookMarginRatioTop(float ratio) {
        // The method itself is not synchronized; only the layout step inside takes the rack's
        // monitor, and the render request follows it.
        this.mBookMarginRatioTop = ratio;
        this.arrangeChildren();
        this.requestRender();
    }

    /**
     * 设置子widget Book的bottom Margin
     * @param ratio    空白与Book原有高的比例
     */
    public void setBookMarginRatioBottom(float ratio) {
        // Setting top and bottom ratios that sum to 1 or more gives books zero or negative height.
        this.mBookMarginRatioBottom = ratio;
        this.arrangeChildren();
        this.requestRender();
    }

    /**
     * 获取rack内的子Book
     * @return List
     */
    synchronized public List<FvBook> getBookList() {
        // Returns the live list, not a copy.
        return this.mFvBookList;
    }

    /**
     * 获取rack内的子Book的数量
     * @return num
     */
    synchronized public int getBookListSize() {
        // Reads the list's current size, which can differ from mBundles until arrangeChildren runs
        // again.
        return this.mFvBookList.size();
    }

    /**
     * 设置More Text Label被点击事件侦听者
     * @param l    点击事件侦听者 @see OnMoreTextTapListener
     */
    synchronized public void setOnMoreTextTapListener(OnMoreTextTapListener l) {
        this.mOnMoreTextTapListener = l;
    }

    /**
     * 设置标题栏被点击事件侦听者
     * @param l    点击事件侦听者 @see OnTitleTapListener
     */
    synchronized public void setOnTitleTapListener(OnTitleTapListener l) {
        this.mOnTitleTapListener = l;
    }

    /**
     * 设置book 版面布局方向
     * @param d    book 版面布局方向
     */
    public void setPageLayoutDirection(FvBook.PageLayoutDirection d) {
        // Every book gets the new direction before the rack relays out with it; unlike the margin
        // setters, no render is requested here.
        for (FvBook FvBook : mFvBookList) {
            FvBook.setPageLayoutDirection(d);
        }
        this.mPageLayoutDirection = d;
        this.arrangeChildren();
    }

    @Override
    public void setOnGeometryChangedListener(OnGeometryChangedListener l) {
        synchronized (mEventListenerAccessLock) {
            // Stores only the external listener; the rack's own registration goes through super in
            // onResume, so it is not replaced here.
            this.mOnGeometryChangedListener = l;
        }
    }

    @Override
    public void onGeometryChanged(FvWidget widget) {
        // Relays out first, under the rack's monitor, and only then notifies the external listener
        // under the separate lock.
        this.arrangeChildren();
        synchronized (mEventListenerAccessLock) {
            if (this.mOnGeometryChangedListener != null) {
                this.mOnGeometryChangedListener.onGeometryChanged(widget);
            }
        }
    }

    @Override
    public void onResume(boolean doesSparesMemory) {
        // 自己使用这些OnGeometryChangedListener就行了
        super.setOnGeometryChangedListener(this);
        super.onResume(doesSparesMemory);
    }

}
