package com.epson.flipview;

/**
 * 
 * Provides useful functions for various coordinate systems.
 * 
 */
public class FvCoordinateUtils {
	/**
	 * The private constructor keeps this class from being instantiated, since it holds only static
	 * helpers.
	 */
	private FvCoordinateUtils(){}

	/**
	 * Returns the x-component of the given position converted into FV-C coordinate system.
	 * 
	 * @param widget the widget specifies the coordinate origin.
	 * @param dpX x-component of the position on widget's coordinate system in density-independent pixels.
	 * @return x-component of the position converted into FV-C
	 */
	@Deprecated
	public static float fvCoordinateOfDp(FvWidget widget, float dpX)
	{
		FvSurfaceView s = widget.getSurfaceView();
		
		// Without a surface there is no width to scale by, so 0 is returned.
		if(s==null) return 0;
		
		FvWidget parent = widget.getParent();
		
		float value = dpX;
		float divisor;
		if(parent==null)
		{
			// At the root one FV-C unit spans the whole surface width in dp. For example, 1080 px
			// at density 3 gives 360, so 90 dp becomes 0.25.
			divisor = s.getWidth()/s.getDensity();
		}else{
			// An FC-sized widget is measured in its parent's FV-C units, so dpX is converted at
			// the parent level first. A DP-sized widget divides the raw dp value.
			if(widget.getUnit() == FvWidget.Unit.UNIT_FC)
				value = fvCoordinateOfDp(parent, dpX);
			divisor = widget.width();
		}

		return value / divisor;
	}

	/**
	 * Returns the x-component of the given position converted into density-independent pixels.
	 * 
	 * @param widget the widget specifies the coordinate origin.
	 * @param x x-component of the position on widget's coordinate system in fv coordinate.
	 * @return x-component of the position converted into density-independent pixels.
	 */
	@Deprecated
	public static float dpOfFvCoordinate(FvWidget widget, float x){
		FvSurfaceView s = widget.getSurfaceView();
		FvWidget parent = widget.getParent();
		
		// Only the root needs the surface. Below it, the widget widths carry the scale.
		if(parent==null){
			if(s==null) return 0;
			// For example, x=0.25 on a 1080 px, density 3 surface gives 0.25*1080/3 = 90 dp.
			return x*s.getWidth()/s.getDensity();
		}		
		
		// A DP-sized widget's width is already in dp, so the walk stops here. An FC-sized width is
		// in parent units, so the product is passed up.
		if(widget.getUnit() == FvWidget.Unit.UNIT_DP)
			return x*widget.width();
		else
			return dpOfFvCoordinate(parent, x*widget.width());
	}

	/**
	 * Returns a {@code FvFcPoint} value that is same as the given {@code FvDpPoint} value
	 * but represented in a coordinate system that the specified widget belongs to.
	 * 
	 * @param widget the widget specifies the coordinate system.
	 * @param dpPoint the point represented in density-independent pixels.
	 * @return a {@code FvFcPoint} equivalent to the given {@code FvDpPoint} value.
	 */
	public static FvFcPoint fcPointOf(FvWidget widget, FvDpPoint dpPoint)
	{
		FvFcPoint r = new FvFcPoint();
		FvSurfaceView s = widget.getSurfaceView();
		FvWidget parent = widget.getParent();
		
		// A widget without a surface gets a zero point.
		if(s==null) return r;
		
		// This only scales the components; no origin offset is subtracted, unlike in
		// mapFromGlobal. For example, a 360 dp wide surface maps (90, 180) to (0.25, 0.5).
		if(parent==null){
			float scale = s.widthIn(FvWidget.Unit.UNIT_DP);
			r.set(dpPoint.x()/scale, dpPoint.y()/scale);
		}else if(widget.getUnit()==FvWidget.Unit.UNIT_FC){
			// Convert into the parent's FV-C first, then divide by this widget's width in those
			// units. With width 0.5, the example above becomes (0.5, 1.0).
			FvFcPoint p = fcPointOf(parent, dpPoint);
			r.set(p.x()/widget.widthIn(FvWidget.Unit.UNIT_FC), p.y()/widget.widthIn(FvWidget.Unit.UNIT_FC));
		}else if(widget.getUnit()==FvWidget.Unit.UNIT_DP){
			// DP widths are absolute, so no recursion is needed.
			r.set(dpPoint.x()/widget.widthIn(FvWidget.Unit.UNIT_DP), dpPoint.y()/widget.widthIn(FvWidget.Unit.UNIT_DP));
		}
		
		// A unit that matches neither branch leaves r at the origin.
		return r;
	}
	
	/**
	 * Returns a {@code FvFcSize} value that is same as the given {@code FvDpSize} value
	 * but represented in a coordinate system that the specified widget belongs to.
	 * 
	 * @param widget the widget specifies the coordinate system.
	 * @param dpSize the size represented in density-independent pixels.
	 * @return a {@code FvFcSize} equivalent to the given {@code FvDpSize} value.
	 */
	public static FvFcSize fcSizeOf(FvWidget widget, FvDpSize dpSize)
	{		
		FvFcSize r = new FvFcSize();
		FvSurfaceView s = widget.getSurfaceView();
		FvWidget parent = widget.getParent();
		
		if(s==null) return r;
		
		// This uses the same scaling as fcPointOf, applied to width and height.
		if(parent==null){
			float scale = s.widthIn(FvWidget.Unit.UNIT_DP);
			r.set(dpSize.width()/scale, dpSize.height()/scale);
		}else if(widget.getUnit()==FvWidget.Unit.UNIT_FC){
			FvFcSize s2 = fcSizeOf(parent, dpSize);
			r.set(s2.width()/widget.widthIn(FvWidget.Unit.UNIT_FC), s2.height()/widget.widthIn(FvWidget.Unit.UNIT_FC));
		}else if(widget.getUnit()==FvWidget.Unit.UNIT_DP){
			r.set(dpSize.width()/widget.widthIn(FvWidget.Unit.UNIT_DP), dpSize.height()/widget.widthIn(FvWidget.Unit.UNIT_DP));
		}
		
		return r;
	}
	
	/**
	 * Returns a {@code FvDpPoint} value that is same as the given {@code FvFcPoint} value
	 * but represented in density-independent pixels.
	 * 
	 * @param widget the widget specifies the coordinate system that the {@code FvFcPoint} value belongs to.
	 * @param fcPoint the point represented in {@code FvFcPoint}
	 * 
	 * @return a {@code FvDpPoint} equivalent to the given {@code FvFcPoint} value.
	 */
	public static FvDpPoint dpPointOf(FvWidget widget, FvFcPoint fcPoint)
	{		
		FvDpPoint r = new FvDpPoint();
		FvSurfaceView s = widget.getSurfaceView();
		FvWidget parent = widget.getParent();
		
		// This is the inverse of fcPointOf: it multiplies where that method divides. The surface
		// is only read at the root, so a DP-sized widget below the root converts even without one.
		if(parent==null){
			if(s==null) return r;
			float scale = s.widthIn(FvWidget.Unit.UNIT_DP);
			r.set(fcPoint.x()*scale, fcPoint.y()*scale);			
		}else if(widget.getUnit()==FvWidget.Unit.UNIT_DP){
			r.set(fcPoint.x()*widget.widthIn(FvWidget.Unit.UNIT_DP), fcPoint.y()*widget.widthIn(FvWidget.Unit.UNIT_DP));
		}else if(widget.getUnit()==FvWidget.Unit.UNIT_FC){
			// The point is scaled into parent units and the call recurses, so r is replaced by the
			// parent's result.
			r = dpPointOf(parent, new FvFcPoint(fcPoint.x()*widget.widthIn(FvWidget.Unit.UNIT_FC), fcPoint.y()*widget.widthIn(FvWidget.Unit.UNIT_FC)));
		}
		
		return r;
	}
	
	/**
	 * Returns a {@code FvDpSize} value that is same as the given {@code FvFcSize} value
	 * but represented in density-independent pixels.
	 * 
	 * @param widget the widget specifies the coordinate system that the {@code FvFcSize} value belongs to.
	 * @param fcSize the size represented in {@code FvFcSize}
	 * 
	 * @return a {@code FvDpSize} equivalent to the given {@code FvFcSize} value.
	 */
	public static FvDpSize dpSizeOf(FvWidget widget, FvFcSize fcSize)
	{		
		FvDpSize r = new FvDpSize();
		FvSurfaceView s = widget.getSurfaceView();
		FvWidget parent = widget.getParent();
		
		// This mirrors dpPointOf for width and height.
		if(parent==null){
			if(s==null) return r;
			float scale = s.widthIn(FvWidget.Unit.UNIT_DP);
			r.set(fcSize.width()*scale, fcSize.height()*scale);			
		}else if(widget.getUnit()==FvWidget.Unit.UNIT_DP){
			r.set(fcSize.width()*widget.widthIn(FvWidget.Unit.UNIT_DP), fcSize.height()*widget.widthIn(FvWidget.Unit.UNIT_DP));
		}else if(widget.getUnit()==FvWidget.Unit.UNIT_FC){
			r = dpSizeOf(parent, new FvFcSize(fcSize.width()*widget.widthIn(FvWidget.Unit.UNIT_FC), fcSize.height()*widget.widthIn(FvWidget.Unit.UNIT_FC)));
		}
		
		return r;
		
	}

	/**
	 * Converts the given physical pixel position on screen to position in FV-C coordinate.
	 * 
	 * @param widget the widget to evaluate FV-C
	 * @param physicalPixelPoint the point on screen in physical pixels. The origin is the top-left corner of the view.
	 * @return the given point in FV-C system 
	 */
	public static FvFcPoint globalFcPointOf(FvWidget widget, FvPxPoint physicalPixelPoint)
	{
		FvFcPoint r = new FvFcPoint();
		FvSurfaceView s = widget.getSurfaceView();
		
		if(s==null) return r;
		
		int w = s.getWidth();
		int h = s.getHeight();
		// A non-positive width would divide by zero or flip signs, so the origin is returned.
		if(w<=0) return r;
		
		// Screen y grows downward while FV-C y grows upward, hence h - y. Both axes divide by the
		// width, so one unit is the surface width. On a 1000x500 px surface, (250, 100) becomes
		// (0.25, 0.4).
		r.set(physicalPixelPoint.x()/w, (h-physicalPixelPoint.y())/w);
			
		return r;
	}
	
	/**
	 * Converts the given physical pixel size on screen to size in FV-C coordinate.
	 * 
	 * @param widget the widget to evaluate FV-C
	 * @param physicalPixelSize the size on screen in physical pixel
	 * @return the given size in FV-C system
	 */
	public static FvFcSize globalFcSizeOf(FvWidget widget, FvPxSize physicalPixelSize)
	{
		FvFcSize r = new FvFcSize();
		FvSurfaceView s = widget.getSurfaceView();

		if(s==null) return r;
		
		int w = s.getWidth();
		if(w<=0) return r;
		
		// Sizes need no y flip. Height is also divided by width, so the units match the point
		// conversion.
		r.set(physicalPixelSize.width()/w, physicalPixelSize.height()/w);
		
		return r;
	}
	
	/**
	 * Converts the given physical pixel position on screen to position in density-independent pixels.
	 * 
	 * @param widget the widget to evaluate density
	 * @param physicalPixelPoint the point position in physical pixels. The origin is the top-left corner of the view.
	 * @return the given point represented in density-independent pixels
	 */
	public static FvDpPoint globalDpPointOf(FvWidget widget, FvPxPoint physicalPixelPoint)
	{
		FvDpPoint r = new FvDpPoint();
		FvSurfaceView s = widget.getSurfaceView();

		if(s==null) return r;
		
		float d = s.getDensity();
		int h = s.getHeight();
		// Density is the divisor, so a non-positive value yields the origin.
		if(d<=0) return r;
		
		// Flip y against the height in pixels before scaling. Density 2, height 800 and (100, 200)
		// give (50, 300).
		r.set(physicalPixelPoint.x()/d, (h-physicalPixelPoint.y())/d);
		
		return r;
	}
	
	/**
	 * Converts the given physical pixel size on screen to size in density-independent pixels.
	 * 
	 * @param widget the widget to evaluate density
	 * @param physicalPixelSize the size in physical pixels
	 * @return the given size represented in density-independent pixels
	 */
	public static FvDpSize globalDpSizeOf(FvWidget widget, FvPxSize physicalPixelSize)
	{
		FvDpSize r = new FvDpSize();
		FvSurfaceView s = widget.getSurfaceView();

		if(s==null) return r;
		
		float d = s.getDensity();
		if(d <= 0) return r;
		
		r.set(physicalPixelSize.width()/d, physicalPixelSize.height()/d);
		
		return r;
	}

	/**
	 * Converts density-independent pixel position on screen to physical pixel position.
	 * 
	 * @param widget the widget to evaluate density
	 * @param dpPoint position in density-independent pixel
	 * @return position represented in physical pixel
	 */
	public static FvPxPoint globalPxPointOf(FvWidget widget, FvDpPoint dpPoint)
	{
		FvPxPoint r = new FvPxPoint();
		FvSurfaceView s = widget.getSurfaceView();

		if(s==null) return r;
		
		float d = s.getDensity();
		int h = s.getHeight();
		// A non-positive density returns the origin here too, even though d is only multiplied.
		if(d<=0) return r;
		
		// This is the inverse of globalDpPointOf: scale first, then flip. (50, 300) at density 2
		// and height 800 gives (100, 200).
		r.set(dpPoint.x()*d, h-dpPoint.y()*d);
		
		return r;
	}
	
	/**
	 * Converts density-independent pixel size on screen to physical pixel size.
	 * 
	 * @param widget the widget to evaluate density
	 * @param pixelSize size in density-independent pixels
	 * @return the given size represented in physical pixels
	 */
	public static FvPxSize globalPxSizeOf(FvWidget widget, FvDpSize pixelSize)
	{
		FvPxSize r = new FvPxSize();
		FvSurfaceView s = widget.getSurfaceView();

		if(s==null) return r;
		
		float d = s.getDensity();
		if(d<=0) return r;
		
		r.set(pixelSize.width()*d, pixelSize.height()*d);
		
		return r;
	}

	/**
	 * Maps the given position on the given widget's coordinate system into the global coordinate system.
	 *  
	 * @param widget the widget which defines the source coordinate system.
	 * @param p the position in the source coordinate system
	 * @return the given position in the surface view's global coordinate system.
	 */
	public static FvFcPoint mapToGlobal(FvWidget widget, FvFcPoint p)
	{
		FvFcPoint a = new FvFcPoint();
		FvSurfaceView s = widget.getSurfaceView();
		FvWidget parent = widget.getParent();
		
		if(s==null) return a;
		
		// A parentless root is already global, and p itself is returned rather than a copy. A
		// parentless non-root widget is detached and maps to the origin.
		if(parent==null){
			if(widget.isRoot()) return p;
			return a;
		}
		
		// Child coordinates scale by the widget's FV-C width and shift by its bottom-left corner.
		// A corner of (0.1, 0.2), width 0.5 and p (0.5, 0.5) give (0.35, 0.45), and then the
		// parent repeats the step.
		FvFcPoint o = widget.fcBottomLeft();
		a.set(o.x() + widget.widthIn(FvWidget.Unit.UNIT_FC)*p.x(), o.y() + widget.widthIn(FvWidget.Unit.UNIT_FC)*p.y());
		return mapToGlobal(parent, a);
	}
	
	/**
	 * Maps the given position on the given widget's coordinate system into the global coordinate system.
	 *  
	 * @param widget the widget which defines the source coordinate system.
	 * @param p the position in the source coordinate system, in density-independent pixels.
	 * @return the given position in the surface view's global coordinate system.
	 */
	public static FvDpPoint mapToGlobal(FvWidget widget, FvDpPoint p)
	{
		FvWidget parent = widget.getParent();
		FvDpPoint a = new FvDpPoint();
		
		if(widget.getSurfaceView()==null) return a;
		
		if(parent==null){
			if(widget.isRoot()) return p;
			return a;
		}		
		
		// DP lengths are the same at every level, so only the corner offset is added.
		FvDpPoint o = widget.dpBottomLeft();
		a.set(o.x() + p.x(), o.y() + p.y());
		return mapToGlobal(parent, a);
	}
	
	/**
	 * Maps the x-component of the position on the given widget's coordinate system into the global coordinate system.
	 *  
	 * @param widget the widget which defines the source coordinate system.
	 * @param x x-component of the position in the source coordinate system
	 * @return x-component of the position in the global coordinate system.
	 */
	@Deprecated
	public static float mapToGlobalXInFvCoordinate(FvWidget widget, float x){
		// Each output axis depends only on the same input axis, so the 0 placeholder for the other
		// axis does not affect the result.
		return mapToGlobal(widget, new FvFcPoint(x, 0)).x();
	}	
	
	/**
	 * Maps the y-component of the position on the given widget's coordinate system into the global coordinate system.
	 *  
	 * @param widget the widget which defines the source coordinate system.
	 * @param y y-component of the position in the source coordinate system
	 * @return y-component of the position in the global coordinate system.
	 */	
	@Deprecated
	public static float mapToGlobalYInFvCoordinate(FvWidget widget, float y){
		return mapToGlobal(widget, new FvFcPoint(0, y)).y();
	}	
	
	/**
	 * Maps the x-component of the position on the given widget's coordinate system into the global coordinate system.
	 *  
	 * @param widget the widget which defines the source coordinate system.
	 * @param x x-component of the position in the source coordinate system, in density-independent pixels.
	 * @return x-component of the position in the global coordinate system, in density-independent pixels.
	 */	
	@Deprecated
	public static float mapToGlobalXInDp(FvWidget widget, float x){
		return mapToGlobal(widget, new FvDpPoint(x, 0)).x();
	}
	
	/**
	 * Maps the y-component of the position on the given widget's coordinate system into the global coordinate system.
	 *  
	 * @param widget the widget which defines the source coordinate system.
	 * @param y y-component of the position in the source coordinate system, in density-independent pixels.
	 * @return y-component of the position in the global coordinate system, in density-independent pixels.
	 */	
	@Deprecated
	public static float mapToGlobalYInDp(FvWidget widget, float y){
		return mapToGlobal(widget, new FvDpPoint(0, y)).y();
	}	
	
	/**
	 * Maps the position from the global coordinate system to the coordinate system of the given widget.
	 * 
	 * @param widget the widget which defines the target coordinate system.
	 * @param p the position in the global coordinate system.
	 * @return the given position in the given widget's coordinate system.
	 */
	public static FvFcPoint mapFromGlobal(FvWidget widget, FvFcPoint p)
	{
		FvSurfaceView s = widget.getSurfaceView();
		// Without a surface a zero point is returned, not p.
		if(s==null) return new FvFcPoint();
		
		FvFcPoint ret = new FvFcPoint(p);
		// Undoing mapToGlobal requires the pedigree to list ancestors from the outermost down to
		// the widget itself, because each step subtracts a corner and then divides by a width.
		for(FvWidget w : widget.getPedigree())
		{
			// The root and the scenes base widget are skipped, so their frames count as the global
			// one.
			if(w==s.getRootWidget() || w == s.getScenesBaseWidget()) continue;
			FvFcPoint o = w.fcBottomLeft();
			ret.set(
					(ret.x() - o.x()) / w.widthIn(FvWidget.Unit.UNIT_FC),
					(ret.y() - o.y()) / w.widthIn(FvWidget.Unit.UNIT_FC));
		}
		
		return ret;
	}
	
	/**
	 * Maps the position from the global coordinate system to the coordinate system of the given widget.
	 * 
	 * @param widget the widget which defines the target coordinate system.
	 * @param p the position in the global coordinate system, in density-independent pixels.
	 * @return the given position in the given widget's coordinate system.
	 */
	public static FvDpPoint mapFromGlobal(FvWidget widget, FvDpPoint p)
	{
		FvSurfaceView s = widget.getSurfaceView();
		if(s==null) return new FvDpPoint();
		
		FvDpPoint ret = new FvDpPoint(p);
		for(FvWidget w : widget.getPedigree())
		{
			// This is the same walk as the FV-C overload, using dp corners. DP lengths are the same
			// at every level, so only the corner offset is subtracted.
			if(w==s.getRootWidget() || w == s.getScenesBaseWidget()) continue;
			FvDpPoint o = w.dpBottomLeft();
			ret.set(
					ret.x() - o.x(),
					ret.y() - o.y());
		}
		
		return ret;
	}	
	
	/**
	 * Maps the x-component of the position from the global coordinate system to the coordinate system of the given widget.
	 * 
	 * @param widget the widget which defines the target coordinate system.
	 * @param x x-component of the position in the global coordinate system
	 * @return x-component of the position in the given widget's coordinate system.
	 */
	@Deprecated
	public static float mapFromGlobalXInFvCoordinate(FvWidget widget, float x){
		return mapFromGlobal(widget, new FvFcPoint(x, 0)).x();
	}	
	
	/**
	 * Maps the y-component of the position from the global coordinate system to the coordinate system of the given widget.
	 * 
	 * @param widget the widget which defines the target coordinate system.
	 * @param y y-component of the position in the global coordinate system
	 * @return y-component of the position in the given widget's coordinate system.
	 */
	@Deprecated
	public static float mapFromGlobalYInFvCoordinate(FvWidget widget, float y){
		return mapFromGlobal(widget, new FvFcPoint(0, y)).y();
	}
	
	/**
	 * Maps the x-component of the position from the global coordinate system to the coordinate system of the given widget.
	 * 
	 * @param widget the widget which defines the target coordinate system.
	 * @param x x-component of the position in the global coordinate system, in density-independent pixels.
	 * @return x-component of the position in the given widget's coordinate system, in density-independent pixels.
	 */	
	@Deprecated
	public static float mapFromGlobalXInDp(FvWidget widget, float x){
		return mapFromGlobal(widget, new FvDpPoint(x, 0)).x();
	}	
	
	/**
	 * Maps the y-component of the position from the global coordinate system to the coordinate system of the given widget.
	 * 
	 * @param widget the widget which defines the target coordinate system.
	 * @param y y-component of the position in the global coordinate system, in density-independent pixels.
	 * @return y-component of the position in the given widget's coordinate system, in density-independent pixels.
	 */	
	@Deprecated
	public static float mapFromGlobalYInDp(FvWidget widget, float y){
		return mapFromGlobal(widget, new FvDpPoint(0, y)).y();
	}	

	/**
	 * Maps the given size in the given widget's coordinate system into the global coordinate system.
	 *  
	 * @param widget the widget which defines the source coordinate system.
	 * @param p the size in the source coordinate system
	 * @return the given size in the surface view's global coordinate system.
	 */
	public static FvFcSize mapToGlobal(FvWidget widget, FvFcSize p)
	{
		FvWidget parent = widget.getParent();
		FvFcSize a = new FvFcSize();
		
		if(widget.getSurfaceView()==null) return a;
		
		if(parent==null){
			if(widget.isRoot()) return p;
			return a;
		}
		
		// Sizes scale by the FV-C width only; corner offsets do not apply to them.
		a.set(p.width()*widget.widthIn(FvWidget.Unit.UNIT_FC), p.height()*widget.widthIn(FvWidget.Unit.UNIT_FC));
		return mapToGlobal(parent, a);
	}
	
	/**
	 * Maps the given size in the given widget's coordinate system into the global coordinate system.
	 *  
	 * @param widget the widget which defines the source coordinate system.
	 * @param p the size in the source coordinate system, in density-independent pixels.
	 * @return the given size in the surface view's global coordinate system, in density-independent pixels.
	 */
	public static FvDpSize mapToGlobal(FvWidget widget, FvDpSize p)
	{
		return p;
	}
	
	/**
	 * Maps the given size from the global coordinate system to the coordinate system of the given widget.
	 * 
	 * @param widget the widget which defines the target coordinate system.
	 * @param p the size in the global coordinate system.
	 * @return the given size in the given widget's coordinate system.
	 */
	public static FvFcSize mapFromGlobal(FvWidget widget, FvFcSize p)
	{
		FvSurfaceView s = widget.getSurfaceView();
		if(s==null) return new FvFcSize();
		
		FvFcSize ret = new FvFcSize(p);
		for(FvWidget w : widget.getPedigree())
		{
			if(w==s.getRootWidget() || w == s.getScenesBaseWidget()) continue;
			// Sizes carry no origin, so only the width divisions apply, with the same skips and
			// order as the point version.
			ret.setWidth(ret.width() / w.widthIn(FvWidget.Unit.UNIT_FC));
			ret.setHeight(ret.height() / w.widthIn(FvWidget.Unit.UNIT_FC));
			
		}
		
		return ret;
	}	
	
	/**
	 * Maps the given size from the global coordinate system to the coordinate system of the given widget.
	 * 
	 * @param widget the widget which defines the target coordinate system.
	 * @param p the size in the global coordinate system, in density-independent pixels.
	 * @return the given size in the given widget's coordinate system, in density-independent pixels.
	 */
	public static FvDpSize mapFromGlobal(FvWidget widget, FvDpSize p)
	{
		return p;
	}
}
