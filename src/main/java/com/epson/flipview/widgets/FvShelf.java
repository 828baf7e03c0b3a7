package com.epson.flipview.widgets;

import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvAnimationManager;
import com.epson.flipview.FvConstValues;
import com.epson.flipview.FvCoordinateUtils;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFlingInertiaCalculator;
import com.epson.flipview.FvGLUtils;
import com.epson.flipview.FvLog;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvPxSize;
import com.epson.flipview.FvWidget;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shelf is a scrollable view that arranges FvWidgets vertically like a book shelf.
 *
 * Behavior of this view is:
 *
 *   - scrollable vertically
 *   - scalable between the minimum and the maximum scale
 *   - bounces back when scrolled or scaled beyond its bounds
 *
 * Child widgets are provided by an FvListAdapter.
 */
public class FvShelf extends FvWidget {
    /** This class represents an animation to move particular position of content of Shelf */
    @SuppressWarnings("unused")
    private class SetPositionAnimation extends FvAnimation {
        public float originalPosition = 0;
        public float targetPosition = 0;
    }

    /** This class represents an animation back into the allowed scale range */
    @SuppressWarnings("unused")
    private class BounceBackAnimationForScale extends FvAnimation {
        /** Scale of this shelf */
        public float originalScale = 1;

        /**
         * Vertical focus point of the scaling, in FC.
         * The shelf position is adjusted so that this point stays in place.
         */
        public float focusY = 0;

        /** Expected scale after scaling operation */
        public float targetScale = 1;
    }

    /** This class represents an animation back to neutral position from pulled position */
    @SuppressWarnings("unused")
    private class BounceBackAnimation extends FvAnimation {
        /** Position of Shelf when the animation starts */
        public float originalPosition = 0;

        /** Destination position as a result of animation */
        public float targetPosition = 0;
    }

    /**
     * Fallback child height as a fraction of width, multiplied by the current scale.
     */
    private static final float DEFAULT_CHILDS_HEIGHT       = 0.4f;
    /**
     * The largest overrun the damping curve takes in, which is also where the curve flattens.
     */
    private static final float BOUNCE_AMOUNT_IN_FC         = 0.75f;
    /**
     * Overrun tolerated during the first half of a fling's inertia.
     */
    private static final float INERTIA_CANCEL_THRESHOLD_IN_FC = 0.25f;
    /**
     * A pinch may overshoot the maximum scale by this factor before steps are dropped.
     */
    private static final float BOUNCE_FACTOR_FOR_SCALE_UPPER = 1.25f;
    /**
     * A pinch may overshoot the minimum scale by this factor before steps are dropped.
     */
    private static final float BOUNCE_FACTOR_FOR_SCALE_LOWER = 0.75f;
    private static final float DEFAULT_EDGE_GRADATION_HEIGHT = 0.2f;

    /**
     * Number of mapped items kept beyond each visible end.
     */
    private static final int WIDGET_BUFFER_SIZE = 10;

    /** Provides view for Child */
    private FvListAdapter mAdapter = null;

    /** Listener for content change of item. If null, Shelf does nothing when notifyItemContentChanged() is called. */
    private OnItemContentChangedListener mListener = null;

    /** Current position of Shelf. */
    private float mPosition = 0;

    /** General scale of this shelf. Default value is 1.0. */
    private float mScale = 1;

    /** Minimum scale expected by client. */
    private float mMinScale = FvConstValues.FV_SHELF_DEFAULT_MIN_SCALE;

    /** Maximum scale expected by client. */
    private float mMaxScale = FvConstValues.FV_SHELF_DEFAULT_MAX_SCALE;

    /** Map containing entire child Widgets, with their indices as keys. */
    private HashMap<Integer, FvWidget> mWidgets = new HashMap<Integer, FvWidget>();

    /** Lower bound of index of mapped Widgets. */
    private int mWidgetIndexLowerBound = Integer.MAX_VALUE;

    /** Upper bound of index of mapped Widgets. */
    private int mWidgetIndexUpperBound = Integer.MIN_VALUE;

    /** Bottom offset of the top Widget */
    private float mImaginaryTopOffset = 0;

    /** Top position of that top Widget */
    private float mImaginaryTopTop = 0;

    /** Space left below the bottom Widget */
    private float mImaginaryBottomOffset = 0;

    /** Sum of heights of all visible Widgets */
    private float mImaginaryTotalHeight = 0;

    /** Sum of height of Widget above its position */
    private float mImaginaryUpperHiddenHeight = 0;

    /** Index of Widget which is located top of Shelf virtually */
    private int mImaginaryTopWidgetIndex = -1;

    /** Index of Widget which is located bottom of Shelf virtually */
    private int mImaginaryBottomWidgetIndex = -1;

    /** Top most Widget which is located top of Shelf virtually */
    private FvWidget mImaginaryTopWidget = null;

    /** Bottom most Widget which is located bottom of Shelf virtually */
    private FvWidget mImaginaryBottomWidget = null;

    /** Internal inertia calculator for Shelf */
    private FvFlingInertiaCalculator mFlingInertiaCalculator = null;

    /** Flag to enable bounce back */
    private boolean mBounceBackEnabled = true;

    /** Flag to enable scale of this shelf */
    private boolean mScaleEnabled = true;

    /** Flag to enable vertical edge gradation of child widget */
    private boolean mEdgeGradationEnabled = false;

    /** Vertical height of edge gradation */
    private float mEdgeGradationHeight = DEFAULT_EDGE_GRADATION_HEIGHT;

    /**
     * True between onDown and onUp. While set, onDraw rearranges every frame.
     */
    private boolean mIsOnPressed = false;
    /** Pair of textureID and renderBufferID which is used for edge gradation */
    private Pair<Integer, int[]> mTextureRenderBufferPair = null;

    /** Manager object for multiple animations */
    private FvAnimationManager mAnimationManager = new FvAnimationManager();

    /**
     * Created once and registered with the manager in the constructor. The listeners are attached
     * in onResumeFirst.
     */
    private BounceBackAnimation mBounceBackAnimation = new BounceBackAnimation();
    private SetPositionAnimation mSetPositionAnimation = new SetPositionAnimation();
    private BounceBackAnimationForScale mBounceBackAnimationForScale = new BounceBackAnimationForScale();

    /**
     * Pending add (true) and remove (false) requests for children with their indices.
     * They are applied on the ui thread.
     */
    private LinkedList<Pair<Boolean, Pair<FvWidget, Integer>>> mToBeAddRemoveList = new LinkedList<Pair<Boolean, Pair<FvWidget, Integer>>>();

    /**
     * Listener interface for events caused when notifyItemContentChanged() is called
     */
    public interface OnItemContentChangedListener {
        /**
         * This method will be called when data of item is changed on FvListAdapter.
         * @param widget View which represents Widget. This view needs to be updated based on adapter item.
         * @param item The item whose data is changed.
         */
        void onItemContentChanged(FvWidget widget, Object item);
    }

    /**
     * Default constructor
     */
    public FvShelf() {
        mBounceBackAnimation.setDuration(500);
        mAnimationManager.addAnimation(mBounceBackAnimation);
        mBounceBackAnimationForScale.setDuration(300);
        mAnimationManager.addAnimation(mBounceBackAnimationForScale);
        mSetPositionAnimation.setDuration(500);
        mAnimationManager.addAnimation(mSetPositionAnimation);

        // Both of these animations write mPosition in onDraw, so they are registered with the
        // manager as an excluded pair.
        mAnimationManager.setExcludeAnimations(mBounceBackAnimation, mSetPositionAnimation);
    }

    /**
     * Initialize FvShelf. not for developers.
     */
    @Override
    public void onResumeFirst() {
        // The end listeners set the exact target, so the last position does not depend on the
        // progress of the final frame.
        mSetPositionAnimation.setOnAnimationStatusChangedListener(new FvAnimation.OnAnimationStatusChangedListener() {
            @Override
            public void onAnimationStarted(FvAnimation anim) {}

            @Override
            public void onAnimationEnded(FvAnimation anim) {
                SetPositionAnimation set_pos_anim = (SetPositionAnimation)anim;
                mPosition = set_pos_anim.targetPosition;
                requestRender();
            }

            @Override
            public void onAnimationCanceled(FvAnimation anim, float progress) {}
        });
        mBounceBackAnimation.setOnAnimationStatusChangedListener(new FvAnimation.OnAnimationStatusChangedListener() {
            @Override
            public void onAnimationStarted(FvAnimation anim) {}

            @Override
            public void onAnimationEnded(FvAnimation anim) {
                BounceBackAnimation bb_anim = (BounceBackAnimation)anim;
                mPosition = bb_anim.targetPosition;
                requestRender();
            }

            @Override
            public void onAnimationCanceled(FvAnimation anim, float progress) {}
        });
    }

    /**
     * Sets new adapter.
     * @param adapter Shelf's adapter
     */
    public void setAdapter(FvListAdapter adapter) {
        synchronized(this) {
            mAdapter = adapter;
        }

        // The adapter must be non-null, since it is told about this shelf right away.
        adapter.setObserver(this);

        // Widgets from the previous adapter are released so the next draw rebuilds them from the
        // new one.
        clearMWidgets();
        requestRender();
    }

    /**
     * Enable or disable the elastic overrun at the ends of the shelf.
     * @param enabled True for enabling.
     */
    public void setBounceBackEnabled(boolean enabled) {
        mBounceBackEnabled = enabled;
        requestRender();
    }

    /**
     * @return True if bounce back is enabled.
     */
    public boolean getBounceBackEnabled() {
        return mBounceBackEnabled;
    }

    /**
     * @param enabled
     * Change the condition of child's scale.
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /**
     * @param scale Minimum scale
     */
    public void setMinScale(float scale) {
        mMinScale = scale;
    }

    /**
     * @param scale Maximum scale
     */
    public void setMaxScale(float scale) {
        mMaxScale = scale;
    }

    /**
     * @return Current minimum scale
     */
    public float getMinScale() {
        return mMinScale;
    }

    /**
     * @return Current maximum scale
     */
    public float getMaxScale() {
        return mMaxScale;
    }

    /**
     * @return Current scale
     */
    public float getScale() {
        return mScale;
    }

    /**
     * @param scale Current scale
     */
    public void setScale(float scale) {
        // Clamps into the limits. If the minimum exceeds the maximum, the maximum wins.
        mScale = Math.min(Math.max(scale, mMinScale), mMaxScale);
        requestRender();
    }

    /**
     * Set position of shelf
     * @param new_position Position of shelf
     * @param animate Set true to show scroll animation
     */
    public void setPosition(float new_position, boolean animate) {
        if (animate) {
            mFlingInertiaCalculator = null;

            mSetPositionAnimation.originalPosition = mPosition;
            // The target is clamped to [0, item count - 1]. For an empty adapter this is -1, which
            // onDraw pulls back to 0.
            mSetPositionAnimation.targetPosition =
                    Math.min(mAdapter.getItemCount() - 1.0f, Math.max(0, new_position));
            mSetPositionAnimation.start(this);
        } else {
            // Unclamped. The idle branch of onDraw clamps it on the next frame.
            mPosition = new_position;
        }
        requestRender();
    }

    public void setPosition(float new_position) {
        setPosition(new_position, true);
    }

    public float getPosition() {
        return mPosition;
    }

    /**
     * Set whether to show edge gradation
     * @param enabled True for displaying edge gradation
     */
    public void setEdgeGradationEnabled(boolean enabled) {
        mEdgeGradationEnabled = enabled;
    }

    /**
     * Set vertical length of edge gradation. Applicable only when setEdgeGradationEnabled is set true
     * @param height vertical length of edge gradation
     */
    public void setEdgeGradationHeight(float height) {
        mEdgeGradationHeight = height;
    }

    /**
     * Apply pending add and remove requests on the ui thread.
     */
    private void flushAddRemoveListLater() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(mToBeAddRemoveList) {
                    // Operations are applied in the order they were queued. An index of -1
                    // appends, 0 prepends, and a removal carries a null index.
                    for (Pair<Boolean, Pair<FvWidget, Integer>> op : mToBeAddRemoveList) {
                        boolean is_top = op.first;
                        FvWidget w = op.second.first;
                        Integer index = op.second.second;
                        if (is_top) {
                            if (index < 0) {
                                addChild(w);
                            } else {
                                addChild(w, index);
                            }
                            float child_hei = calcChildsHeightByMyself(w);
                            // A zero height from an unsupported unit falls back to the default
                            // ratio times the current scale.
                            if (child_hei == 0) {
                                child_hei = mScale * DEFAULT_CHILDS_HEIGHT;
                            }
                            w.setSize(new FvFcSize(1.0f, child_hei));
                        } else {
                            w.unsetParent();
                        }
                    }
                    // Each queued request posts a runnable, but the first one drains the whole
                    // list, so later runnables find it empty.
                    mToBeAddRemoveList.clear();
                }
            }
        });
    }

    private void removeChildLater(FvWidget w) {
        synchronized(mToBeAddRemoveList) {
            mToBeAddRemoveList.add(new Pair<Boolean, Pair<FvWidget, Integer>>(false, new Pair<FvWidget, Integer>(w, null)));
        }
        flushAddRemoveListLater();
    }

    private void addChildLater(FvWidget w, int index) {
        synchronized(mToBeAddRemoveList) {
            mToBeAddRemoveList.add(new Pair<Boolean, Pair<FvWidget, Integer>>(true, new Pair<FvWidget, Integer>(w, index)));
        }
        flushAddRemoveListLater();
    }

    private void addChildAtFirstLater(FvWidget w) {
        synchronized(mToBeAddRemoveList) {
            mToBeAddRemoveList.add(new Pair<Boolean, Pair<FvWidget, Integer>>(true, new Pair<FvWidget, Integer>(w, 0)));
        }
        flushAddRemoveListLater();
    }

    private void addChildAtLastLater(FvWidget w) {
        synchronized(mToBeAddRemoveList) {
            mToBeAddRemoveList.add(new Pair<Boolean, Pair<FvWidget, Integer>>(true, new Pair<FvWidget, Integer>(w, -1)));
        }
        flushAddRemoveListLater();
    }

    /**
     * Calculate height of particular child 'w' relative to my width
     * @param w Child to calculate size
     * @param parent_width Factor applied to the resulting height
     * @return Height of w in FC, or 0 for an unsupported unit.
     */
    private float calcChildsHeightByMyself(FvWidget w, float parent_width) {
        if (w.getUnit() == FvWidget.Unit.UNIT_FC) {
            // An FC height is multiplied by the factor passed in, which callers give as the shelf
            // scale or 1.
            return w.heightIn(FvWidget.Unit.UNIT_FC) * parent_width;
        } else if (w.getUnit() == FvWidget.Unit.UNIT_DP) {
            float self_width = widthIn(FvWidget.Unit.UNIT_DP);
            // A DP height is expressed relative to the shelf's own DP width. For example, a 200 dp
            // child in a 400 dp wide shelf gives 0.5 times the factor.
            return (w.heightIn(FvWidget.Unit.UNIT_DP) / self_width) * parent_width;
        }
        // Other units give 0. Callers in the flush path replace 0 with the default height.
        return 0;
    }

    /**
     * Calculate child's height by parent's width
     * @param w Child to calculate size
     * @return Height of w in FC.
     */
    private float calcChildsHeightByMyself(FvWidget w) {
        return calcChildsHeightByMyself(w, 1.0f);
    }

    /**
     * clear all map containing all child Widgets.
     */
    private void clearMWidgets() {
        // The snapshot lets the widgets be detached after the map is emptied under its lock.
        HashMap<Integer, FvWidget> tmp;

        synchronized(mWidgets) {
            tmp = new HashMap<Integer, FvWidget>(mWidgets);
            mWidgets.clear();
            mWidgetIndexLowerBound = Integer.MAX_VALUE;
            mWidgetIndexUpperBound = Integer.MIN_VALUE;
        }

        // Detach the removed widgets on the ui thread
        for (FvWidget w : tmp.values()) {
            removeChildLater(w);
        }
    }

    /**
     * Spawn widgets from the given position up to the current lower bound of mapped widgets
     * @param adapter Adapter to get views
     * @param position Reference position
     * @param parent_height Factor applied to child heights
     */
    private void spawnUpperWidgets(FvListAdapter adapter, float position, float parent_height) {
        float height = myHeightIn(FvWidget.Unit.UNIT_FC);
        float width  = widthIn(FvWidget.Unit.UNIT_DP);

        // Nothing is laid out while the shelf has no size.
        if (height <= 0 || width <= 0) {
            return;
        }

        int total_items = adapter.getItemCount() - 1;
        // floor(position), clamped to a valid item index.
        int upper_bound_index = Math.max(0, Math.min((int)position, total_items));

        float h = 0;
        int k = upper_bound_index - 1;
        LinkedList<FvWidget> makings = new LinkedList<FvWidget>();
        // Creates items from floor(position) down toward the mapped range. It stops at the item
        // just above the lower bound, at the list end, or once the view height is filled.
        while (k < mWidgetIndexLowerBound - 1 && k < total_items && h < height) {
            ++k;
            FvWidget w = null;
            // An index the adapter rejects gets an empty FvWidget in its place, so the map keeps
            // no holes.
            try {
                w = adapter.createWidget(k);
                w.offsetTo(new FvFcPoint(0, 0), FvWidget.Anchor.BOTTOM);
            } catch(IndexOutOfBoundsException e) {
                w = new FvWidget();
            }
            float child_h = calcChildsHeightByMyself(w, parent_height);
            w.setSize(new FvFcSize(1.0f, child_h));
            h += child_h;
            makings.addLast(w);
        }

        // If the new run neither reaches the mapped range nor overlaps it, the old widgets are
        // released so the map stays one contiguous range.
        if (k < mWidgetIndexLowerBound - 1 || upper_bound_index > mWidgetIndexUpperBound + 1) {
            // The new range is not contiguous with the mapped one, so release the mapped widgets.
            clearMWidgets();
        }

        // Popping from the tail and prepending each widget leaves the children ordered by index.
        // makings holds exactly k - upper_bound_index + 1 widgets.
        for (int i = k; i >= upper_bound_index; --i) {
            FvWidget w = makings.pollLast();
            mWidgets.put(i, w);
            addChildAtFirstLater(w);
        }
        mWidgetIndexLowerBound = Math.min(mWidgetIndexLowerBound, upper_bound_index);
        mWidgetIndexUpperBound = Math.max(mWidgetIndexUpperBound, k);
    }

    /**
     * Spawn widgets from the given position downward until the view is filled,
     * then above the position if space is left.
     * @param adapter Adapter to get views
     * @param position Reference position
     * @param parent_width Factor applied to child heights
     */
    private void spawnLowerWidgets(FvListAdapter adapter, float position, float parent_width) {
        float height = myHeightIn(FvWidget.Unit.UNIT_FC);
        float width  = widthIn(FvWidget.Unit.UNIT_DP);

        if (height <= 0 || width <= 0) {
            return;
        }

        // The mapped range ends more than one item above the position, so it cannot be joined and
        // is released.
        if (mWidgetIndexUpperBound < position - 1 && mWidgetIndexUpperBound < adapter.getItemCount() - 1) {
            clearMWidgets();
        }

        float h = 0;
        // left_bound is floor(position) and fills downward. right_bound is the item just above,
        // and fills upward.
        int left_bound  = (int)position;
        int right_bound = left_bound - 1;

        left_bound = Math.max(0, left_bound);
        if (left_bound < adapter.getItemCount()) {
            FvWidget w = null;
            if ((w = mWidgets.get(left_bound)) == null) {
                try {
                    w = adapter.createWidget(left_bound);
                    w.offsetTo(new FvFcPoint(0, 0), FvWidget.Anchor.BOTTOM);
                } catch(IndexOutOfBoundsException e) {
                    w = new FvWidget();
                }
                float child_h = calcChildsHeightByMyself(w, parent_width);
                w.setSize(new FvFcSize(1.0f, child_h));
                mWidgets.put(left_bound, w);

                mWidgetIndexLowerBound = Math.min(mWidgetIndexLowerBound, left_bound);
                mWidgetIndexUpperBound = Math.max(mWidgetIndexUpperBound, left_bound);

                addChildAtLastLater(w);
            }

            ++left_bound;
        }

        int i = left_bound;
        // Fills downward until the view height is covered. Widgets already mapped count toward the
        // height without being re-created.
        while (h < height && i < adapter.getItemCount()) {
            FvWidget w = mWidgets.get(i);
            if (w == null) {
                try {
                    w = adapter.createWidget(i);
                    w.offsetTo(new FvFcPoint(0, 0), FvWidget.Anchor.BOTTOM);
                } catch(IndexOutOfBoundsException e) {
                    w = new FvWidget();
                }
                float child_h = calcChildsHeightByMyself(w, parent_width);
                w.setSize(new FvFcSize(1.0f, child_h));
                mWidgets.put(i, w);

                mWidgetIndexLowerBound = Math.min(mWidgetIndexLowerBound, i);
                mWidgetIndexUpperBound = Math.max(mWidgetIndexUpperBound, i);

                addChildAtLastLater(w);

                h += child_h;
            } else {
                h += calcChildsHeightByMyself(w);
            }
            ++i;
        }

        i = Math.min(adapter.getItemCount() - 1, right_bound);
        // If the list end came first with space left, fills upward from the item above the
        // position, prepending each widget.
        while (h < height && i >= 0) {
            FvWidget w = mWidgets.get(i);
            if (w == null) {
                try {
                    w = adapter.createWidget(i);
                    w.offsetTo(new FvFcPoint(0, 0), FvWidget.Anchor.BOTTOM);
                } catch(IndexOutOfBoundsException e) {
                    w = new FvWidget();
                }
                float child_h = calcChildsHeightByMyself(w, parent_width);
                w.setSize(new FvFcSize(1.0f, child_h));
                mWidgets.put(i, w);

                mWidgetIndexLowerBound = Math.min(mWidgetIndexLowerBound, i);
                mWidgetIndexUpperBound = Math.max(mWidgetIndexUpperBound, i);

                addChildAtFirstLater(w);

                h += child_h;
            } else {
                h += calcChildsHeightByMyself(w);
            }
            --i;
        }
    }

    /**
     * Decides which items are mapped and computes where they would sit if nothing were clamped.
     * The results in the mImaginary fields drive both bounce-back and layout.
     */
    private void arrangeImaginaryChildren() {
        float height = myHeightIn(FvWidget.Unit.UNIT_FC);

        FvListAdapter adapter = mAdapter;
        int total_items = adapter.getItemCount();
        float position = mPosition;
        float parent_width = mScale;

        if (adapter == null) {
            return;
        }
        if (height <= 0) {
            return;
        }

        // Spawn widgets from the position up to the mapped range
        spawnUpperWidgets(adapter, position, parent_width);
        // Spawn widgets from the position downward
        spawnLowerWidgets(adapter, position, parent_width);
        if (mWidgetIndexUpperBound < mWidgetIndexLowerBound) {
            return;
        }

        // Calculate imaginary value
        mImaginaryTopOffset = 0;
        mImaginaryUpperHiddenHeight = 0;
        if (position < 0) {
            mImaginaryTopWidgetIndex = 0;
        } else if (position >= total_items) {
            mImaginaryTopWidgetIndex = total_items - 1;
            float last_child_hei = calcChildsHeightByMyself(mWidgets.get(mImaginaryTopWidgetIndex));
            // Each whole step past the last index pushes the offset up by one more height of the
            // last item.
            for (int dec = total_items; dec < position; ++dec) {
                float wei = calcChildsHeightByMyself(mWidgets.get(mImaginaryTopWidgetIndex));
                mImaginaryTopOffset += wei;
                mImaginaryUpperHiddenHeight += last_child_hei;
            }
        } else if (mWidgetIndexUpperBound >= total_items - 1) {
            float max_pos = calcMaxMPosition();
            if (position > max_pos) {
                // Past the bottom limit, the top index is pinned to floor(max_pos), and the extra
                // items add their heights to the offset. The layout then overruns the bottom
                // instead of skipping items.
                mImaginaryTopWidgetIndex = (int)max_pos;
                for (int upper = (int)position; upper > mImaginaryTopWidgetIndex; --upper) {
                    float wei = calcChildsHeightByMyself(mWidgets.get(upper));
                    mImaginaryTopOffset += wei;
                }
            } else {
                mImaginaryTopWidgetIndex = (int)position;
            }
        } else {
            mImaginaryTopWidgetIndex = (int)position;
        }
        mImaginaryTopWidget = mWidgets.get(mImaginaryTopWidgetIndex);
        float top_wei = calcChildsHeightByMyself(mWidgets.get(Math.max(0, Math.min(total_items - 1, (int)position))));
        // The fractional part of the position, i.e. how much of the top item has scrolled out
        // above. It is negative when the position is negative.
        float positionFraction = position - (int)position;

        // Places the bottom of the top widget so the fractional part of the position is hidden
        // above the view. Example: height 1.0, top widget 0.4 and position 2.25 give an offset of
        // 1.0 - 0.4·0.75 = 0.7. mImaginaryTopTop then becomes 1.1, so a quarter of that widget
        // sits above the top.
        mImaginaryTopOffset += height - top_wei * (1 - positionFraction);
        if (position < 0) {
            // For negative positions, (int) truncates toward zero, so -1.5 gives -1 here and -0.5
            // as positionFraction. Together these push the content down by 1.5 item heights, below the view
            // top, which is what starts the bounce back to 0.
            mImaginaryTopOffset += top_wei * (int)position;
        }
        mImaginaryTopTop = mImaginaryTopOffset + top_wei;

        mImaginaryBottomOffset = mImaginaryTopOffset + calcChildsHeightByMyself(mImaginaryTopWidget);
        mImaginaryBottomWidget = mImaginaryTopWidget;
        mImaginaryTotalHeight = 0;
        for (int i = mImaginaryTopWidgetIndex; i < total_items; ++i) {
            // Walks down from the top item until the view's bottom edge is covered. A positive
            // mImaginaryBottomOffset afterwards means empty space is left below the last item.
            if (mImaginaryBottomOffset <= 0) {
                break;
            }
            mImaginaryBottomWidget = mWidgets.get(i);
            mImaginaryBottomWidgetIndex = i;
            float wei = calcChildsHeightByMyself(mImaginaryBottomWidget);
            mImaginaryTotalHeight += wei;
            mImaginaryBottomOffset -= wei;
        }

        // Height hidden above the view when the last item is shown
        if (mImaginaryBottomWidgetIndex >= total_items - 1 && position >= 0 && mWidgetIndexLowerBound == 0) {
            int upper_bound = Math.min((int)position, mWidgetIndexUpperBound);
            for (int i = 0; i < upper_bound; ++i) {
                mImaginaryUpperHiddenHeight += calcChildsHeightByMyself(mWidgets.get(i));
            }

            float upper_wei = calcChildsHeightByMyself(mWidgets.get(upper_bound));
            mImaginaryUpperHiddenHeight += upper_wei* positionFraction;
        }

        // Release widgets far above the visible range
        if (mWidgetIndexUpperBound < total_items - 1 || mPosition < calcMaxMPosition() + 1) {
            int limit = Math.max(mWidgetIndexLowerBound, mImaginaryTopWidgetIndex - WIDGET_BUFFER_SIZE);
            for (int i = limit - 1; i >= mWidgetIndexLowerBound; --i) {
                FvWidget w = mWidgets.get(i);
                if (w != null) {
                    mWidgets.remove(i);
                    removeChildLater(w);
                }
            }
            mWidgetIndexLowerBound = limit;
        }
        // Release widgets far below the visible range
        if (mPosition > 0) {
            int limit = Math.min(mWidgetIndexUpperBound, mImaginaryBottomWidgetIndex + WIDGET_BUFFER_SIZE);
            for (int i = limit + 1; i <= mWidgetIndexUpperBound; ++i) {
                FvWidget w = null;
                if ((w = mWidgets.get(i)) != null) {
                    mWidgets.remove(i);
                    removeChildLater(w);
                }
            }
            mWidgetIndexUpperBound = limit;
        }
    }

    /**
     * Places the mapped widgets from the imaginary values, applying the damped overrun at either
     * end. Widgets outside the chosen index range are hidden.
     */
    private void arrangeRealChildren() {
        float height = myHeightIn(FvWidget.Unit.UNIT_FC);

        if (height <= 0) {
            return;
        }
        if (mWidgetIndexUpperBound < mWidgetIndexLowerBound) {
            return;
        }

        int   top_index         = mImaginaryTopWidgetIndex;
        float top               = mImaginaryTopTop;
        int   lower_bound_index = mImaginaryBottomWidgetIndex;

        // Calculate bounce back amount if scroll is over top or bottom of shelf.
        float arrangement_top = height;
        // The first item's top is below the view top, so the layout starts at the view top minus
        // the damped overrun. The loop below finds the last index that still reaches into the
        // view.
        if (top < height) {
            // Smoothly bounce back from top overrun using higher order function
            if (mBounceBackEnabled) {
                float h = Math.min(BOUNCE_AMOUNT_IN_FC, height - top);
                // The overrun h is shown as h - 2/3·h², a curve whose slope falls from 1 to 0 at h
                // = 0.75 (BOUNCE_AMOUNT_IN_FC), so the drag feels heavier the further it goes and
                // stops at 0.375 FC. For example, pulling 0.3 FC past the top lowers the layout
                // top by only 0.24 FC.
                arrangement_top += 2.0f / 3.0f * h * h - h;
            }
            // Find the widget reaching the bottom of the view
            float rest = arrangement_top;
            for (lower_bound_index = Math.max(0, mImaginaryTopWidgetIndex);
                 lower_bound_index <= mWidgetIndexUpperBound; ++lower_bound_index) {
                FvWidget w = mWidgets.get(lower_bound_index);
                rest -= calcChildsHeightByMyself(w);
                if (rest < 0) {
                    break;
                }
            }
        } else if (mImaginaryBottomOffset <= 0 || top <= height) {
            arrangement_top = top;
        } else if (mImaginaryTotalHeight > height) {
            float h = Math.min(BOUNCE_AMOUNT_IN_FC, mImaginaryBottomOffset);
            float bounce_amount = 0;
            if (mBounceBackEnabled) {
                // Same damping curve as the top overrun, applied to the gap left below the last
                // item. The stacking below then starts from this lift instead of from 0.
                bounce_amount = -2.0f / 3.0f * h * h + h;
            }
            // Stack widgets upward from the bottom one until the view is filled
            for (top_index = mImaginaryBottomWidgetIndex; top_index >= mWidgetIndexLowerBound; --top_index) {
                FvWidget w = mWidgets.get(top_index);
                bounce_amount += calcChildsHeightByMyself(w);
                if (bounce_amount >= height) {
                    break;
                }
            }
            arrangement_top = bounce_amount;
        } else if (mBounceBackEnabled) {
            float h = Math.min(BOUNCE_AMOUNT_IN_FC, mImaginaryUpperHiddenHeight);
            // Content shorter than the view: the damping curve is applied to the height hidden
            // above. This keeps the list from jumping when the last item is reached while the
            // first is off screen.
            arrangement_top += -2.0f / 3.0f * h * h + h;
        }

        // Every mapped index is visited. Only those between top_index and lower_bound_index are
        // placed and shown.
        for (int i = mWidgetIndexLowerBound; i <= mWidgetIndexUpperBound; ++i) {
            FvWidget w = mWidgets.get(i);
            if (top_index <= i && i <= lower_bound_index) {
                // Arrange Child
                arrangement_top -= calcChildsHeightByMyself(w);
                // Widgets are only moved when their offset actually changes.
                if (w.getFcOffset().y() != arrangement_top) {
                    w.offsetTo(new FvFcPoint(0, arrangement_top),
                               FvWidget.Anchor.BOTTOM);
                }
                if (w.getVisibilityStatus() != FvWidget.VisibilityStatus.SHOWN) {
                    // Visibility changes are posted to the ui thread, while placement happens here
                    // on the drawing thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            w.show(FvWidget.TransitionAnimationType.NONE, 0);
                        }
                    });
                }
            } else {
                if (w.getVisibilityStatus() != FvWidget.VisibilityStatus.HIDDEN) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            w.hide(FvWidget.TransitionAnimationType.NONE, 0);
                        }
                    });
                }
            }
        }
    }

    private void arrangeChildren() {
        // Both passes read and write the map and its bounds, so they run under one lock.
        synchronized(mWidgets) {
            arrangeImaginaryChildren();
            arrangeRealChildren();
        }
    }

    /**
     * Release all widgets and redraw.
     */
    synchronized void notifyDataSetChanged() {
        clearMWidgets();
        requestRender();
    }

    /**
     * Update item view with the new view.
     * @param index Index of item which is changed.
     * @throws IndexOutOfBoundsException Thrown when index is out of range
     */
    void notifyItemChanged(int index) throws IndexOutOfBoundsException {
        FvWidget new_widget = null;
        FvWidget old_widget = null;
        synchronized(mWidgets) {
            // Only mapped indices are re-created. Others are built fresh when they scroll into
            // view.
            if (mWidgetIndexLowerBound <= index && index <= mWidgetIndexUpperBound) {
                old_widget = mWidgets.get(index);
                new_widget = mAdapter.createWidget(index);
                new_widget.offsetTo(new FvFcPoint(0, 0), FvWidget.Anchor.BOTTOM);
                // new_widget was already used on the line above, so this check does not guard that
                // call.
                if (new_widget != null) {
                    mWidgets.put(index, new_widget);
                }
            }
        }
        if (old_widget != null && new_widget != null) {
            removeChildLater(old_widget);
            addChildLater(new_widget, index);
            requestRender();
        }
    }

    /**
     * Set item content changed listener
     * @param listener Listener called when notifyItemContentChanged() method called.
     * @see OnItemContentChangedListener
     */
    public void setOnItemContentChangedListener(OnItemContentChangedListener listener) {
        mListener = listener;
    }

    /**
     * Let Shelf know the item content is changed. If no content listener is set,
     * Shelf does nothing.
     * @param item Item whose content is changed.
     * @see FvListAdapter
     */
    void notifyItemContentChanged(Object item) {
        OnItemContentChangedListener listener = mListener;
        // Iterating a copy lets the listener run while the map changes on another thread.
        HashMap<Integer, FvWidget> map_clone = new HashMap<Integer, FvWidget>(mWidgets);

        if (listener != null) {
            for (int index : map_clone.keySet()) {
                if (mAdapter.getItem(index).equals(item)) {
                    listener.onItemContentChanged(map_clone.get(index), item);
                }
            }
        }
    }

    /**
     * Touch handler
     */
    @Override
    protected void onDown(FvMotionEvent e) {
        // A touch stops every position animation and any fling, so the finger takes over from the
        // current position.
        mBounceBackAnimation.cancel();
        mSetPositionAnimation.cancel();
        mFlingInertiaCalculator = null;
        mIsOnPressed = true;
    }

    /**
     * Touch handler
     */
    @Override
    protected void onUp(FvMotionEvent e) {
        mIsOnPressed = false;
    }

    private float calcDeltaPosition(float delta_y) {
        FvWidget top_widget = mImaginaryTopWidget;
        if (top_widget == null) {
            // No arrangement yet, so a scroll has nothing to measure against and does not move.
            return 0;
        }
        // Converts an FC distance into position units using the top item's height. For example, a
        // 0.2 FC drag over a 0.4 FC item moves the position by 0.5.
        float ret = delta_y / calcChildsHeightByMyself(top_widget);
        return ret;
    }

    /**
     * Calculate appropriate 'position' value range of Shelf to
     * make bottom edge of bottom item fit bottom edge of my view.
     * @return Max value of 'position' variable of Shelf
     */
    private float calcMaxMPosition() {
        FvListAdapter adapter = mAdapter;
        if (mWidgetIndexUpperBound < adapter.getItemCount() - 1) {
            FvLog.w("Cannot calculate max mPosition because bottom widget doesn't exist.");
        }

        float height = myHeightIn(FvWidget.Unit.UNIT_FC);
        float h = 0;
        int i = adapter.getItemCount() - 1;
        while (i >= mWidgetIndexLowerBound) {
            FvWidget w = mWidgets.get(i);
            if (w != null) {
                float child_hei = calcChildsHeightByMyself(w);
                float next = h + child_hei;
                if (next > height) {
                    // Returns the index whose item crosses the view top, plus the fraction of it
                    // hidden above. Example: view height 1.0 and five 0.4 items. Walking up from
                    // index 4, h reaches 0.8 at index 3, so index 2 overflows and the result is 2
                    // + (0.4 - 0.2) / 0.4 = 2.5.
                    return i + (child_hei - (height - h)) / child_hei;
                }
                h = next;
            }
            --i;
        }
        // Every mapped widget fits inside the view, so the furthest position is the first mapped
        // index.
        return mWidgetIndexLowerBound;
    }

    private boolean needsStartBounceBack() {
        boolean ret = false;
        float height = myHeightIn(FvWidget.Unit.UNIT_FC);
        // While a fling still has half its inertia left, up to 0.25 FC of overrun is tolerated
        // before bouncing. This lets a fast fling carry slightly past an end.
        if (mFlingInertiaCalculator != null && mFlingInertiaCalculator.inertiaRemainingHalf()) {
            ret = mImaginaryTopTop < height - INERTIA_CANCEL_THRESHOLD_IN_FC ||
                 (mImaginaryTopTop > height && mImaginaryBottomOffset > INERTIA_CANCEL_THRESHOLD_IN_FC);
        } else {
            ret = mImaginaryTopTop < height || (mImaginaryTopTop > height && mImaginaryBottomOffset > 0);
        }
        return ret;
    }

    /*
      Set bounce back animation based on mImaginaryTopTop and mImaginaryBottomOffset.
     */
    private void startBounceBack() {
        mFlingInertiaCalculator = null;

        mBounceBackAnimation.originalPosition = mPosition;
        float height = myHeightIn(FvWidget.Unit.UNIT_FC);
        // The target is 0 when the first item's top is below the view top. It is the bottom limit
        // when space shows below the last item. Otherwise the target from the previous bounce is
        // kept.
        if (mImaginaryTopTop < height) {
            mBounceBackAnimation.targetPosition = 0;
        } else if (mImaginaryTopTop > height && mImaginaryBottomOffset > 0) {
            mBounceBackAnimation.targetPosition = calcMaxMPosition();
        }
        // Started on the ui thread. requestRender keeps frames coming so onDraw interpolates the
        // position.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBounceBackAnimation.start(FvShelf.this);
                requestRender();
            }
        });
    }

    private boolean needsStartBounceBackForScale() {
        boolean ret = false;
        // True only outside [mMinScale, mMaxScale]. The overshoot allowed in onScale is what
        // brings the scale here.
        ret = (mScale < mMinScale) || (mScale > mMaxScale);
        return ret;
    }

    /*
      Set bounce back animation for scaling based on current mScale.
     */
    private void startBounceBackForScale(float focus_y) {
        mBounceBackAnimationForScale.originalScale = mScale;
        if (mScale < mMinScale) {
            mBounceBackAnimationForScale.targetScale = mMinScale;
        } else if (mScale > mMaxScale) {
            mBounceBackAnimationForScale.targetScale = mMaxScale;
        } else {
            mBounceBackAnimationForScale.targetScale = mScale;
        }
        mBounceBackAnimationForScale.focusY = focus_y;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBounceBackAnimationForScale.start(FvShelf.this);
                requestRender();
            }
        });
    }

    /**
     * Touch handler
     */
    @Override
    protected void onScrollVertical(FvMotionEvent e1, FvMotionEvent e2, float distance_y) {
        if (mWidgets.isEmpty()) {
            return;
        }

        lockDrawing();
        mPosition += calcDeltaPosition(distance_y);
        unlockDrawing();

        requestRender();
    }

    /**
     * Touch handler
     */
    @Override
    protected void onScrollVerticalEndFling(FvMotionEvent e1, FvMotionEvent e2, float velocity_y) {
        mFlingInertiaCalculator = new FvFlingInertiaCalculator(velocity_y, 1000);

        requestRender();
    }

    /**
     * Touch handler
     */
    @Override
    protected void onScrollVerticalEnd(FvMotionEvent e1, FvMotionEvent e2) {
        if (needsStartBounceBack()) {
            startBounceBack();
        }
    }

    /**
     * Touch handler
     */
    @Override
    protected void onScale(FvMotionEvent e) {
        if (!mScaleEnabled) {
            return;
        }

        HashMap<Integer, FvWidget> map_clone = new HashMap<Integer, FvWidget>(mWidgets);

        float delta_factor = e.getScaleFactor();
        // A pinch may overshoot the limits by the bounce factors, e.g. up to 2.5 for a max of 2
        // and down to 0.375 for a min of 0.5. A step that would go further is dropped whole, not
        // clamped.
        if (mScale * delta_factor > mMaxScale * BOUNCE_FACTOR_FOR_SCALE_UPPER) {
            return;
        }
        if (mScale * delta_factor < mMinScale * BOUNCE_FACTOR_FOR_SCALE_LOWER) {
            return;
        }
        mScale *= delta_factor;

        // Resize
        lockDrawing();
        for (FvWidget w : map_clone.values()) {
            float child_hei = calcChildsHeightByMyself(w);
            // Children are resized by the step factor rather than set from mScale, so heights
            // compound. Each step relies on the previous step's sizes.
            w.setSize(new FvFcSize(1.0f, child_hei*delta_factor));
        }
        unlockDrawing();

        // Keep the focus point in place
        int nearest_uppper_index = Math.max(0, (int)mPosition);
        FvWidget nearest_upper_widget = map_clone.get(nearest_uppper_index);
        if (nearest_upper_widget != null) {
            float height = myHeightIn(FvWidget.Unit.UNIT_FC);
            float top_to_focus = height - e.getScaleFocusYInFc(this);
            // Moves the position so the focus point stays fixed. Example: height 1.0 and focus 0.4
            // give 0.6 FC above the focus. A factor of 1.1 grows that by 0.06 FC, which is 0.06 /
            // 0.44 ≈ 0.136 positions for a child now 0.44 tall.
            float delta_pos = top_to_focus * (delta_factor - 1) / calcChildsHeightByMyself(nearest_upper_widget);
            mPosition += delta_pos;
        }

        requestRender();
    }

    /**
     * Touch handler
     */
    @Override
    protected void onScaleEnd(FvMotionEvent e) {
        if (!mScaleEnabled) {
            return;
        }

        if (needsStartBounceBack()) {
            startBounceBack();
        }

        if (needsStartBounceBackForScale()) {
            startBounceBackForScale(e.getScaleFocusYInFc(this));
        }
    }

    /**
     * Draw handler. Updates animations and arranges children.
     * @param gl A utility objects to control OpenGL ES.
     */
    @Override
    synchronized public void onDraw(GL10 gl) {
        if (mAdapter == null) {
            return;
        }

        // Animation progress is advanced before the branches below read it.
        mAnimationManager.update();

        // A snapshot, so resizing does not iterate the live map.
        HashMap<Integer, FvWidget> map_clone = new HashMap<Integer, FvWidget>(mWidgets);

        // Animation for scaling
        if (!map_clone.isEmpty() && mBounceBackAnimationForScale.isOnAnimation()) {
            float last_scale = mScale;
            mScale =
                    mBounceBackAnimationForScale.originalScale +
                    (mBounceBackAnimationForScale.getProgress()) *
                    (mBounceBackAnimationForScale.targetScale - mBounceBackAnimationForScale.originalScale);
            // The ratio to the previous frame's scale, so child heights follow the animation
            // incrementally, as in onScale.
            float factor = mScale / last_scale;

            for (FvWidget w : map_clone.values()) {
                float child_hei = calcChildsHeightByMyself(w);
                w.setSize(new FvFcSize(1.0f, child_hei * factor));
            }

            int nearest_uppper_index = Math.max(0, (int)mPosition);
            FvWidget nearest_upper_widget = map_clone.get(nearest_uppper_index);
            if (nearest_upper_widget != null) {
                float height = myHeightIn(FvWidget.Unit.UNIT_FC);
                float top_to_focus = (height - mBounceBackAnimationForScale.focusY);
                float delta_pos = top_to_focus * (factor - 1) / calcChildsHeightByMyself(nearest_upper_widget);
                mPosition += delta_pos;
            }

            requestRender();
        }

        FvFlingInertiaCalculator inertia_calc = mFlingInertiaCalculator;
        if (inertia_calc != null) {
            synchronized(mWidgets) {
                // Rearrange
                arrangeImaginaryChildren();

                // Inertia moves the position in the same units as a drag. A zero delta ends the
                // fling.
                float delta_pos = calcDeltaPosition(inertia_calc.getDeltaX());
                if (delta_pos != 0) {
                    mPosition += delta_pos;
                } else {
                    // The fling ends when it no longer moves the position.
                    mFlingInertiaCalculator = null;
                }

                // Stop the inertia and bounce back when overrun
                if (needsStartBounceBack()) {
                    startBounceBack();
                }

                arrangeRealChildren();
            }
            requestRender();
        } else if (mBounceBackAnimation.isOnAnimation()) {
            mPosition =
                    mBounceBackAnimation.originalPosition +
                    (mBounceBackAnimation.targetPosition - mBounceBackAnimation.originalPosition) *
                    (mBounceBackAnimation.getProgress());
            arrangeChildren();
            requestRender();
        } else if (mSetPositionAnimation.isOnAnimation()) {
            mPosition =
                    mSetPositionAnimation.originalPosition +
                    (mSetPositionAnimation.targetPosition - mSetPositionAnimation.originalPosition) *
                    (mSetPositionAnimation.getProgress());
            // The animated position never goes above the top. The cancel runs on the ui thread,
            // and mPosition is reset there again in case a frame interpolated in between.
            if (mPosition < 0) {
                mPosition = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSetPositionAnimation.cancel();
                        mPosition = 0;
                    }
                });
            }
            synchronized(mWidgets) {
                arrangeImaginaryChildren();
                // The small tolerance ignores rounding. Once real space shows below the last item,
                // the animation stops at the bottom limit.
                if (mImaginaryBottomOffset > 0.0001f) {
                    final float final_pos = calcMaxMPosition();
                    mPosition = final_pos;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSetPositionAnimation.cancel();
                            mPosition = final_pos;
                            requestRender();
                        }
                    });
                }
                arrangeRealChildren();
            }
            requestRender();
        } else if (mIsOnPressed) {
            // While pressed, no clamping is applied, so a drag can overrun and show the damped
            // bounce.
            arrangeChildren();
            requestRender();
        } else {
            // Clamp the position into the valid range
            if (mPosition < 0) {
                mPosition = 0;
            }
            // The bottom clamp applies only when the last item is mapped, since calcMaxMPosition
            // needs it.
            if (mWidgetIndexUpperBound >= mAdapter.getItemCount() - 1) {
                float max = calcMaxMPosition();
                if (mPosition > max) {
                    mPosition = max;
                }
            }

            // Arrange children with current conditions
            arrangeChildren();
        }
    }

    /**
     * Callback that is called before a child is drawn. Starts off-screen rendering
     * for a child near an edge when edge gradation is enabled.
     * @param gl A utility objects to control OpenGL ES.
     * @param child A child which is about to be drawn
     */
    @Override
    public void onStartDrawingChild(GL10 gl, FvWidget child) {
        // Nothing to do when edge gradation is disabled
        if (mEdgeGradationEnabled == false) {return;}

        // Nothing to do for a hidden child
        if (child.getVisibilityStatus() == FvWidget.VisibilityStatus.HIDDEN) {
            return;
        }

        FvPxSize child_pxsize = FvCoordinateUtils.globalPxSizeOf(child, child.getDpSize());
        float hei = child_pxsize.width();
        // The texture side is the next power of two above the larger pixel dimension, e.g. 512 for
        // a 300 × 120 px child.
        int tex_length = FvGLUtils.nextPowerOf2((int)Math.max(child_pxsize.width(), child_pxsize.height()));

        // The child's top enters the top gradation band, so it is drawn off screen first and faded
        // in onEndDrawingChild.
        if (child.fcTopRight().y() > myHeightIn(FvWidget.Unit.UNIT_FC) - mEdgeGradationHeight) {
            // For top of this Shelf
            gl.glPushMatrix();
            mTextureRenderBufferPair = FvGLUtils.startOffScreenRenderingFromBlank(gl, tex_length);
            float texture_scale_coeff = hei / tex_length;
            // Scales the off-screen drawing so FC units map onto the texture. The translation then
            // moves the child's bottom-left corner to the origin.
            gl.glScalef(texture_scale_coeff, texture_scale_coeff, 0);
            gl.glTranslatef(-child.fcBottomLeft().x(), -child.fcBottomLeft().y(), 0);
        } else if (child.fcBottomLeft().y() < mEdgeGradationHeight) {
            // For Bottom of this Shelf
            gl.glPushMatrix();
            mTextureRenderBufferPair = FvGLUtils.startOffScreenRenderingFromBlank(gl, tex_length);
            float texture_scale_coeff = hei / tex_length;
            gl.glScalef(texture_scale_coeff, texture_scale_coeff, 0);
            gl.glTranslatef(-child.fcBottomLeft().x(), -child.fcBottomLeft().y(), 0);
        }
    }

    /**
     * Callback that is called right after a child is drawn.
     * Draws the off-screen rendered child with faded edges.
     * @param gl A utility objects to control OpenGL ES.
     * @param child A child whose drawing just completed
     */
    @Override
    public void onEndDrawingChild(GL10 gl, FvWidget child) {
        if (mTextureRenderBufferPair != null) {
            FvGLUtils.endOffScreenRendering(gl);

            FvPxSize child_pxsize = FvCoordinateUtils.globalPxSizeOf(child, child.getDpSize());
            int tex_length = FvGLUtils.nextPowerOf2((int)Math.max(child_pxsize.width(), child_pxsize.height()));

            float texture_scale_coeff = child_pxsize.width() / tex_length;
            float height = myHeightIn(FvWidget.Unit.UNIT_FC);
            float child_top = child.fcTopRight().y();
            float child_bottom = child.fcBottomLeft().y();
            float child_width = child.widthIn(FvWidget.Unit.UNIT_FC);
            float child_height = child.heightIn(FvWidget.Unit.UNIT_FC);

            // Part of the child below the top of this Shelf
            float below_top_height = (child_top < myHeightIn(FvWidget.Unit.UNIT_FC)
                    ? 1.0f : 1.0f - (child_top - myHeightIn(FvWidget.Unit.UNIT_FC)) / child_height) * child_height;
            // Part of the child above the bottom of this Shelf
            float above_bottom_height = (child_top > child_height ? 1.0f : child_top / child_height) * child_height;

            float top_factor   = 1.0f;
            float bottom_factor = 1.0f;
            // Widget at index of 0 is always at top in the view of Shelf arrangement
            if (mImaginaryTopWidgetIndex == 0) {
                // The top band shrinks as the first item comes down to the view top. For example,
                // a 0.4 item with its top at 1.1 gives a factor of 0.25 and a 0.05 band. At or
                // below the top there is no fade.
                top_factor = (mImaginaryTopWidget.fcTopRight().y() - height) / mImaginaryTopWidget.heightIn(FvWidget.Unit.UNIT_FC);
                if (top_factor < 0) {top_factor = 0.0f;}
            }
            float top_edge_height = mEdgeGradationHeight * top_factor;
            float top_edge_top    = height - top_edge_height;
            // The last widget is always at bottom in the view of Shelf arrangement
            if (mImaginaryBottomWidgetIndex == mAdapter.getItemCount() - 1) {
                // The bottom band scales with how far the last item reaches below the view bottom.
                bottom_factor = (0.0f-mImaginaryBottomWidget.fcBottomLeft().y()) / mImaginaryBottomWidget.heightIn(FvWidget.Unit.UNIT_FC);
            }
            float bottom_edge_height = mEdgeGradationHeight * bottom_factor;

            float[] vtxs;
            float[] coord;
            float[] colors;

            // Every case uses a six-vertex strip in three rows: top, band edge and bottom. Rows a
            // case does not need collapse to zero area.
            if ((top_edge_top > child_top) &&
                (bottom_edge_height < child_bottom)) {
                // Clear of both edges: draw the whole child
                vtxs = new float[]{0,child_height,0, child_width,child_height,0, 0,0,0,
                                   child_width,0,0, 0,0,0, 0,0,0};
                // Texture v runs downward from 1 at the child's bottom. Each FC length is
                // converted with texture_scale_coeff.
                coord = new float[]{0, 1 - child_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - child_height*texture_scale_coeff,
                                    0, 1,
                                    texture_scale_coeff*child_width, 1,
                                    0, 1,
                                    0, 1};
                // All-opaque white leaves the texture colors unchanged.
                colors = new float[]{1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1};
            } else if ((child_top > height) &&
                       (top_edge_top < child_bottom)) {
                // Over the top, fully inside the top edge
                vtxs = new float[]{0,below_top_height,0, child_width,below_top_height,0, 0,0,0,
                                   child_width,0,0, 0,0,0, 0,0,0};
                coord = new float[]{0, 1 - below_top_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - below_top_height*texture_scale_coeff,
                                    0, 1,
                                    texture_scale_coeff*child_width, 1,
                                    0, 1,
                                    0, 1};
                // Alpha rises from 0 at the view top to below_top_height / top_edge_height at the
                // bottom of the child.
                colors = new float[]{1,1,1,0, 1,1,1,0,
                                     1,1,1,below_top_height/top_edge_height, 1,1,1,below_top_height/top_edge_height,
                                     1,1,1,1, 1,1,1,1};
            } else if ((child_top > height) &&
                       (top_edge_top >= child_bottom)) {
                // Over the top, reaching below the top edge
                float edge_bottom = below_top_height - top_edge_height;
                vtxs = new float[]{0,below_top_height,0, child_width,below_top_height,0, 0,edge_bottom,0,
                                   child_width,edge_bottom,0, 0,0,0, child_width,0,0};
                coord = new float[]{0, 1 - below_top_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - below_top_height*texture_scale_coeff,
                                    0, 1 - edge_bottom*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - edge_bottom*texture_scale_coeff,
                                    0, 1,
                                    texture_scale_coeff*child_width, 1};
                colors = new float[]{1,1,1,0, 1,1,1,0, 1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1};
            } else if ((child_top <= height) &&
                       (top_edge_top < child_bottom)) {
                // Below the top, fully inside the top edge
                vtxs = new float[]{0,child_height,0, child_width,child_height,0, 0,0,0,
                                   child_width,0,0, 0,0,0, 0,0,0};
                coord = new float[]{0, 1 - child_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - texture_scale_coeff*child_height,
                                    0, 1,
                                    texture_scale_coeff*child_width, 1,
                                    0, 1,
                                    0, 1};
                colors = new float[]{1,1,1,(height-child_top)/top_edge_height,
                                     1,1,1,(height-child_top)/top_edge_height,
                                     1,1,1,(height-(child_top-child_height))/top_edge_height,
                                     1,1,1,(height-(child_top-child_height))/top_edge_height,
                                     1,1,1,1, 1,1,1,1};
            } else if ((child_top <= height) &&
                       (top_edge_top >= child_bottom) &&
                       (bottom_edge_height < child_bottom)) {
                // Below the top, crossing the top edge
                float edge_bottom = top_edge_top - child_bottom;
                vtxs = new float[]{0,child_height,0, child_width,child_height,0, 0,edge_bottom,0,
                                   child_width,edge_bottom,0, 0,0,0, child_width,0,0};
                coord = new float[]{0, 1 - child_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - child_height*texture_scale_coeff,
                                    0, 1 - (child_height - (child_top - top_edge_top))*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - (child_height - (child_top - top_edge_top))*texture_scale_coeff,
                                    0, 1,
                                    texture_scale_coeff*child_width, 1};
                colors = new float[]{1,1,1,(height-child_top)/top_edge_height,
                                     1,1,1,(height-child_top)/top_edge_height,
                                     1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1};
            } else if (bottom_edge_height <= 0.0001f + child_bottom) {
                // Clear of the bottom edge: draw the whole child
                vtxs = new float[]{0,child_height,0, child_width,child_height,0, 0,0,0,
                                   child_width,0,0, 0,0,0, 0,0,0};
                coord = new float[]{0, 1 - child_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - child_height*texture_scale_coeff,
                                    0, 1,
                                    texture_scale_coeff*child_width, 1,
                                    0, 1,
                                    0, 1};
                colors = new float[]{1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1};
            } else if (child_bottom < 0 && bottom_edge_height > child_top) {
                // Under the bottom, fully inside the bottom edge
                float edge_top = child_height - above_bottom_height;
                vtxs = new float[]{0,child_height,0, child_width,child_height,0, 0,edge_top,0,
                                   child_width,edge_top,0, 0,edge_top,0, child_width,edge_top,0};
                coord = new float[]{0, 1 - child_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - child_height*texture_scale_coeff,
                                    0, 1 - edge_top*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - edge_top*texture_scale_coeff,
                                    0, 1,
                                    0, 1};
                colors = new float[]{1,1,1,above_bottom_height/bottom_edge_height,
                                     1,1,1,above_bottom_height/bottom_edge_height,
                                     1,1,1,0, 1,1,1,0, 1,1,1,0, 1,1,1,0};
            } else if (child_bottom < 0 && bottom_edge_height <= child_top) {
                // Under the bottom, reaching above the bottom edge
                vtxs = new float[]{0,child_height,0, child_width,child_height,0, 0,bottom_edge_height,0,
                                   child_width,bottom_edge_height,0, 0,0.0f - child_bottom,0, child_width,0.0f - child_bottom,0};
                coord = new float[]{0, 1 - child_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - child_height*texture_scale_coeff,
                                    0, 1 - bottom_edge_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - bottom_edge_height*texture_scale_coeff,
                                    0, 1 - (child_height - above_bottom_height)*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - (child_height - above_bottom_height)*texture_scale_coeff};
                colors = new float[]{1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,0, 1,1,1,0};
            } else if (child_bottom >= 0 && bottom_edge_height > child_top) {
                // Above the bottom, fully inside the bottom edge
                vtxs = new float[]{0,child_height,0, child_width,child_height,0, 0,0,0,
                                   child_width,0,0, 0,0,0, 0,0,0};
                coord = new float[]{0, 1 - child_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - child_height*texture_scale_coeff,
                                    0, 1,
                                    texture_scale_coeff*child_width, 1,
                                    0, 1,
                                    0, 1};
                colors = new float[]{1,1,1,child_top/bottom_edge_height,
                                     1,1,1,child_top/bottom_edge_height,
                                     1,1,1,child_bottom/bottom_edge_height,
                                     1,1,1,child_bottom/bottom_edge_height,
                                     1,1,1,1, 1,1,1,1};
            } else if (child_bottom >= 0 && bottom_edge_height <= child_top) {
                // Above the bottom, crossing the bottom edge
                float edge_top = child_height - (child_top - bottom_edge_height);
                vtxs = new float[]{0,child_height,0, child_width,child_height,0, 0,edge_top,0,
                                   child_width,edge_top,0, 0,0,0, child_width,0,0};
                coord = new float[]{0, 1 - child_height*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - child_height*texture_scale_coeff,
                                    0, 1 - edge_top*texture_scale_coeff,
                                    texture_scale_coeff*child_width, 1 - edge_top*texture_scale_coeff,
                                    0, 1,
                                    texture_scale_coeff*child_width, 1};
                colors = new float[]{1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1,
                                     1,1,1,child_bottom/bottom_edge_height,
                                     1,1,1,child_bottom/bottom_edge_height};
            } else {
                // Zero-area strip: nothing is drawn for a child matching no case.
                vtxs = new float[]{0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0};
                coord = new float[]{0,0, 0,0, 0,0, 0,0, 0,0, 0,0};
                colors = new float[]{1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1, 1,1,1,1};
            }

            FvGLUtils.vertexPointer(gl, vtxs);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureRenderBufferPair.first);
            FvGLUtils.texCoordPointer(gl, coord);

            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            // Four bytes per float, in native order, which is what glColorPointer reads from a
            // direct buffer.
            ByteBuffer vbb = ByteBuffer.allocateDirect(colors.length * 4);
            vbb.order(ByteOrder.nativeOrder());
            FloatBuffer mColorBuffer = vbb.asFloatBuffer();
            mColorBuffer.put(colors);
            ((Buffer) mColorBuffer).position(0);

            gl.glColorPointer(4, GL10.GL_FLOAT, 0, vbb);

            // The strip vertices are relative to the child's bottom, so it is moved back to its
            // place in the shelf.
            gl.glTranslatef(0,child.fcBottomLeft().y(),0);

            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vtxs.length / 3);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

            // The off-screen texture is released after each child. A null pair means no off-screen
            // pass is active.
            FvGLUtils.unregisterTextureAndRenderBuffer(gl, mTextureRenderBufferPair);
            mTextureRenderBufferPair = null;

            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

            // Matches the glPushMatrix done in onStartDrawingChild.
            gl.glPopMatrix();
        }
    }
}
