/*
 * Arranges child widgets in one row or column. Children with a fixed size keep their own length
 * along the axis, and the leftover length is divided among "share rest" children in proportion to
 * their weights; each child is then aligned or stretched across the other axis. Relayout is
 * deferred: updateChildrensGeometry only sets a flag and requests a render, and the next onDraw
 * does the layout before drawing. Geometry changes reported by the base widget come back here,
 * which schedules a relayout and then passes the event on to any listener set from outside.
 */
package com.epson.flipview;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class FvLinearLayout extends FvWidget implements FvWidget.OnGeometryChangedListener {
	public enum Orientation {
		ORIENTATION_HORIZONTAL,
		ORIENTATION_VERTICAL,
	}
	private final Object mOrientationLock = new Object();
	/**
	 * Read by doUpdateChildrensGeometry while mOrientationLock is held; defaults to horizontal.
	 */
	private Orientation mOrientation = Orientation.ORIENTATION_HORIZONTAL;
	
	public enum StretchType {
		STRETCH_MATCH_PARENT,
		STRETCH_WRAP_CONTENT,
		STRETCH_NONE
	}
	
	/**
	 * Listener set by outside code, kept apart because onResume puts this layout itself into the
	 * base class listener slot.
	 */
	private OnGeometryChangedListener m_OnGeometryChangedListener = null;

	/**
	 * True only while a layout pass runs in doUpdateChildrensGeometry; exposed through
	 * isUpdatingChildrensGeometry.
	 */
	private boolean m_IsUpdatingChildrensGeometry = false;

	private final Object m_EventListenerAccessLock = new Object();
	
	/**
	 * Set by updateChildrensGeometry and consumed by the next onDraw, so several requests made
	 * before one frame lead to a single layout pass.
	 */
	private boolean m_UpdateChildrenRequired = false;
	
	public FvLinearLayout() {
		super();
	}
	
	private void doUpdateChildrensGeometry() {
		// With no surface, or a parent of zero width or height, the pass is skipped; onDraw has
		// already cleared the flag, so nothing runs until another request arrives.
		if (!isSurfaceViewReady() || Float.compare(myWidthIn(Unit.UNIT_FC), 0.0f) == 0 || Float.compare(myHeightIn(Unit.UNIT_FC), 0.0f) == 0) {
			return;
		}
		
		m_IsUpdatingChildrensGeometry = true;
		// Holding the lock makes setOrientation wait until the whole pass has used one
		// orientation.
		synchronized (mOrientationLock) {
			if (mOrientation == Orientation.ORIENTATION_VERTICAL) {
				updateChildrensGeometryVertical();
			} else if (mOrientation == Orientation.ORIENTATION_HORIZONTAL) {
				updateChildrensGeometryHorizontal();
			}
		}
		m_IsUpdatingChildrensGeometry = false;
	}

	public void updateChildrensGeometry() {
		m_UpdateChildrenRequired = true;
		requestRender();
	}
	
	/**
	 * Summed weight of the children that share the leftover length; it is the denominator for
	 * every stretchable child's share.
	 */
	private float calcStretchableChildrensWeightTotal() {
		float result = 0.0f;
		List<FvWidget> children = getChildren();
		{for (FvWidget child : children) {
			if (child.sharingRestEnabled()) {
				result += child.weight();
			}
		}}
		return result;
	}

	/**
	 * FC widths of children that keep their own size; the horizontal pass subtracts this from the
	 * parent width to get the length left for stretchable children.
	 */
	private float calcFixedChildrensWidthTotalInFc() {
		float result = 0.0f;
		List<FvWidget> children = getChildren();
		{for (FvWidget child : children) {
			if (!child.sharingRestEnabled()) {
				result += child.widthIn(Unit.UNIT_FC);
			}
		}}
		return result;
	}

	private float calcFixedChildrensHeightTotalInFc() {
		float result = 0.0f;
		List<FvWidget> children = getChildren();
		{for (FvWidget child : children) {
			if (!child.sharingRestEnabled()) {
				result += child.heightIn(Unit.UNIT_FC);
			}
		}}
		return result;
	}

	private float layoutStretchableChildVertical(FvWidget child, float verticalOffsetCumulated, float weightTotal, float heightForStretchableTotal) {
		// Share of the leftover height in proportion to weight, e.g. a leftover of 0.6 with
		// weights 1 and 2 gives heights of 0.2 and 0.4.
		float childHeight = heightForStretchableTotal * child.weight() / weightTotal;
		if (child.getUnit() == Unit.UNIT_FC) {
			FvFcPoint bottomLeft = child.fcBottomLeft();
			FvFcSize childSize = child.getFcSize();
			child.setGeometry(
					new FvFcPoint(bottomLeft.x(), verticalOffsetCumulated),
					new FvFcSize(childSize.width(), childHeight),
					Anchor.TOP_LEFT
					);
		} else if (child.getUnit() == Unit.UNIT_DP) {
			// DP children get the FC offset and height converted relative to this parent, so both
			// unit kinds land at the same place.
			FvDpPoint bottomLeft = child.dpBottomLeft();
			FvDpSize childSize = child.getDpSize();
			float x = bottomLeft.x();
			// Only the y of the converted point is used; x comes from the child's current
			// position, and alignAndStretchChildVertical replaces it afterwards.
			float y = FvCoordinateUtils.dpPointOf(this, new FvFcPoint(0.0f, verticalOffsetCumulated)).y();
			float width = childSize.width();
			float height = FvCoordinateUtils.dpSizeOf(this, new FvFcSize(0.0f, childHeight)).height();
			child.setGeometry(new FvDpPoint(x, y), new FvDpSize(width, height), Anchor.TOP_LEFT);
		}
		return childHeight;
	}

	private float layoutFixedChildVertical(FvWidget child, float verticalOffsetCumulated) {
		if (child.getUnit() == Unit.UNIT_FC) {
			FvFcPoint bottomLeft = child.fcBottomLeft();
			child.setGeometry(
					new FvFcPoint(bottomLeft.x(), verticalOffsetCumulated),
					child.getFcSize(),
					Anchor.TOP_LEFT
					);
		} else if (child.getUnit() == Unit.UNIT_DP) {
			FvDpPoint bottomLeft = child.dpBottomLeft();
			float x = bottomLeft.x();
			float y = FvCoordinateUtils.dpPointOf(this, new FvFcPoint(0.0f, verticalOffsetCumulated)).y();
			child.setGeometry(new FvDpPoint(x, y), child.getDpSize(), Anchor.TOP_LEFT);
		}
		// Returns the placed child's FC height, which the caller adds to the running offset so the
		// next child starts right after it.
		return child.heightIn(Unit.UNIT_FC);
	}

	private void updateChildrensGeometryVertical() {
		float fixedChildrensHeightTotal = calcFixedChildrensHeightTotalInFc();
		float stretchableChildrensWeightTotal = calcStretchableChildrensWeightTotal();
		float heightForStretchableTotal = myHeightIn(Unit.UNIT_FC) - fixedChildrensHeightTotal;
		float verticalOffsetCumulated = 0.0f;
		// Children are stacked in getChildren order from offset 0; each placement call returns the
		// length it used along the axis.
		List<FvWidget> children = getChildren();
		{for (FvWidget child : children) {
			if (child.sharingRestEnabled()) {
				verticalOffsetCumulated += layoutStretchableChildVertical(
						child,
						verticalOffsetCumulated,
						stretchableChildrensWeightTotal,
						heightForStretchableTotal
						);
			} else {
				verticalOffsetCumulated += layoutFixedChildVertical(child, verticalOffsetCumulated);
			}
			// Must come after placement, because it keeps the y offset and height just set and
			// replaces only x and width.
			alignAndStretchChildVertical(child);
		}}
	}

	private float layoutStretchableChildHorizontal(FvWidget child, float horizontalOffsetCumulated, float weightTotal, float widthForStretchableTotal) {
		// Example: parent width 1.0, one fixed child 0.2 wide, and stretchable weights 1 and 3;
		// the leftover 0.8 gives widths of 0.2 and 0.6.
		float childWidth = widthForStretchableTotal * child.weight() / weightTotal;
		if (child.getUnit() == Unit.UNIT_FC) {
			FvFcPoint topRight = child.fcTopRight();
			FvFcSize childSize = child.getFcSize();
			// The y set here is provisional, because alignAndStretchChildHorizontal, called right
			// after, writes a new top and height.
			child.setGeometry(
					new FvFcPoint(horizontalOffsetCumulated, myHeightIn(Unit.UNIT_FC) - topRight.y()),
					new FvFcSize(childWidth, childSize.height()),
					Anchor.TOP_LEFT
					);
		} else if (child.getUnit() == Unit.UNIT_DP) {
			FvDpPoint topRight = child.dpTopRight();
			FvDpSize childSize = child.getDpSize();
			float x = FvCoordinateUtils.dpPointOf(this, new FvFcPoint(horizontalOffsetCumulated, 0.0f)).x();
			float width = FvCoordinateUtils.dpSizeOf(this, new FvFcSize(childWidth, 0.0f)).width();
			float height = childSize.height();
			child.setGeometry(new FvDpPoint(x, myHeightIn(Unit.UNIT_DP) - topRight.y()), new FvDpSize(width, height), Anchor.TOP_LEFT);
		}
		return childWidth;
	}

	private float layoutFixedChildHorizontal(FvWidget child, float horizontalOffsetCumulated) {
		if (child.getUnit() == Unit.UNIT_FC) {
			FvFcPoint bottomLeft = child.fcBottomLeft();
			child.setGeometry(
					new FvFcPoint(horizontalOffsetCumulated, bottomLeft.y()),
					child.getFcSize(),
					Anchor.TOP_LEFT
					);
		} else if (child.getUnit() == Unit.UNIT_DP) {
			FvDpPoint bottomLeft = child.dpBottomLeft();
			float x = FvCoordinateUtils.dpPointOf(this, new FvFcPoint(horizontalOffsetCumulated, 0.0f)).x();
			float y = bottomLeft.y();
			child.setGeometry(new FvDpPoint(x, y), child.getDpSize(), Anchor.TOP_LEFT);
		}
		// The width is returned in FC whatever the child's unit, so the running offset stays in
		// FC.
		return child.widthIn(Unit.UNIT_FC);
	}
	
	private void updateChildrensGeometryHorizontal() {
		float fixedChildrensWidthTotal = calcFixedChildrensWidthTotalInFc();
		float stretchableChildrensWeightTotal = calcStretchableChildrensWeightTotal();
		float widthForStretchableTotal = myWidthIn(Unit.UNIT_FC) - fixedChildrensWidthTotal;
		float horizontalOffsetCumulated = 0.0f;
		List<FvWidget> children = getChildren();
		{for (FvWidget child : children) {
			if (child.sharingRestEnabled()) {
				horizontalOffsetCumulated += layoutStretchableChildHorizontal(
						child,
						horizontalOffsetCumulated,
						stretchableChildrensWeightTotal,
						widthForStretchableTotal
						);
			} else {
				horizontalOffsetCumulated += layoutFixedChildHorizontal(child, horizontalOffsetCumulated);
			}
			alignAndStretchChildHorizontal(child);
		}}
	}
	
	private void alignAndStretchChildVertical(FvWidget child) {
		float fcWidth;
		float fcLeft;
		// STRETCH_WRAP_CONTENT and STRETCH_NONE both fall through to the gravity branch and keep
		// the child's own width.
		switch (child.getStretchType()) {
		case STRETCH_MATCH_PARENT:
			fcLeft = 0.0f;
			// The full span is written as left 0 and the constant width 1.0 FC.
			fcWidth = 1.0f;
			break;
		default:
		{
			FvGravity g = child.getGravity();
			switch (g) {
			case RIGHT:
				fcWidth = child.widthIn(Unit.UNIT_FC);
				fcLeft = 1.0f - fcWidth;
				break;
				
			case LEFT:
				fcWidth = child.widthIn(Unit.UNIT_FC);
				fcLeft = 0.0f;
				break;

			default:
				fcWidth = child.widthIn(Unit.UNIT_FC);
				// Any gravity other than LEFT or RIGHT centres the child, e.g. a parent of 1.0 and
				// a child of 0.4 give a left of 0.3.
				fcLeft = (myWidthIn(Unit.UNIT_FC) - fcWidth) / 2.0f;
				break;
			}
			break;
		}
		}
		
		// Keeps the y offset and height set by placement and replaces only the horizontal extent.
		FvFcPoint fcNewOffset = new FvFcPoint(fcLeft, child.getFcOffset().y());
		FvFcSize fcNewSize = new FvFcSize(fcWidth, child.getFcSize().height());
		if (child.getUnit() == Unit.UNIT_FC) {
			child.setGeometry(fcNewOffset, fcNewSize, Anchor.TOP_LEFT);
		} else if (child.getUnit() == Unit.UNIT_DP) {
			child.setGeometry(
					FvCoordinateUtils.dpPointOf(this, fcNewOffset),
					FvCoordinateUtils.dpSizeOf(this, fcNewSize),
					Anchor.TOP_LEFT);
		}
	}
	
	private void alignAndStretchChildHorizontal(FvWidget child) {
		float fcHeight;
		float fcTop;
		switch (child.getStretchType()) {
		case STRETCH_MATCH_PARENT:
			fcTop = 0.0f;
			// Fills the parent's whole FC height, starting from the top.
			fcHeight = myHeightIn(Unit.UNIT_FC);
			break;
		default:
		{
			FvGravity g = child.getGravity();
			switch (g) {
			case TOP:
				fcHeight = child.heightIn(Unit.UNIT_FC);
				fcTop = 0.0f;
				break;
				
			case BOTTOM:
				fcHeight = child.heightIn(Unit.UNIT_FC);
				// e.g. a parent height of 1.0 and a child of 0.25 put the top at 0.75.
				fcTop = myHeightIn(Unit.UNIT_FC) - fcHeight;
				break;

			default:
				fcHeight = child.heightIn(Unit.UNIT_FC);
				// Any gravity other than TOP or BOTTOM centres the child vertically.
				fcTop = (myHeightIn(Unit.UNIT_FC) - fcHeight) / 2.0f;
				break;
			}
			break;
		}
		}
		
		FvFcPoint fcNewOffset = new FvFcPoint(child.getFcOffset().x(), fcTop);
		FvFcSize fcNewSize = new FvFcSize(child.getFcSize().width(), fcHeight);
		if (child.getUnit() == Unit.UNIT_FC) {
			child.setGeometry(fcNewOffset, fcNewSize, Anchor.TOP_LEFT);
		} else if (child.getUnit() == Unit.UNIT_DP) {
			child.setGeometry(
					FvCoordinateUtils.dpPointOf(this, fcNewOffset),
					FvCoordinateUtils.dpSizeOf(this, fcNewSize),
					Anchor.TOP_LEFT);
		}
	}
	
	@Override
	public void onGeometryChanged(FvWidget sender) {
		// Every change reported through the base class first schedules a relayout; the outside
		// listener is then called under the lock, so it cannot be swapped during the call.
		updateChildrensGeometry();
		synchronized (m_EventListenerAccessLock) {
			if (m_OnGeometryChangedListener != null) {
				m_OnGeometryChangedListener.onGeometryChanged(sender);
			}
		}
	}

	public void setOrientation(Orientation orientation) {
		synchronized (mOrientationLock) {
			mOrientation = orientation;
		}
	}

	/**
	 * Read without taking the lock.
	 */
	public Orientation getOrientation() {
		return mOrientation;
	}
	
	@Override
	public void onResume(boolean contextLost) {
		// Registers this layout as the base class listener through super, bypassing the override
		// below, so geometry changes reach onGeometryChanged; a relayout is then scheduled for the
		// resumed surface.
		super.setOnGeometryChangedListener(this);
		super.onResume(contextLost);
		updateChildrensGeometry();
	}
	
	/**
	 * Stores the caller's listener here instead of replacing the base registration, so outside
	 * code cannot unhook the relayout trigger.
	 */
	@Override
	public void setOnGeometryChangedListener(OnGeometryChangedListener listener) {
		synchronized (m_EventListenerAccessLock) {
			m_OnGeometryChangedListener = listener;
		}
	}

	public boolean isUpdatingChildrensGeometry() {
		return m_IsUpdatingChildrensGeometry;
	}

	@Override
	public void onDraw(GL10 gl) {
		// Runs the deferred layout inside the render pass, before children draw, so the frame
		// being drawn uses the updated positions.
		if (m_UpdateChildrenRequired) {
			m_UpdateChildrenRequired = false;
			doUpdateChildrensGeometry();
		}
		super.onDraw(gl);
	}
}
