package com.epson.flipview;

/**
 * 
 * Specifies a point on the FlipView's simple coordinate system (FV-DP coordinate system).<BR>
 * <BR>
 * The FV-DP system is a x-right, y-up coordinate system with origin (0,0).
 * Length in FV-DP coordinate is strictly same as the length in "density independent pixels."
 */
public class FvDpPoint extends FvPoint {
	/**
	 * Constructs a point on the origin.
	 */
	public FvDpPoint(){
		super();
	}
	
	/**
	 * Constructs a point on the specified coordinate.
	 * 
	 * @param x the x-component of the point
	 * @param y the y-component of the point
	 */	
	public FvDpPoint(float x, float y){
		super(x, y);
	}
	
	/**
	 * Copy-constructor.
	 *  
	 * @param point the original point
	 */
	public FvDpPoint(FvPoint point)
	{
		super(point);
	}
	
	/**
	 * Copy-constructor.
	 *  
	 * @param point the original point
	 */
	public FvDpPoint(FvDpPoint point) 
	{
		super(point);
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return "DpPoint("+x()+", "+y()+")";
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(Object o)
	 */
	public boolean equals(Object o){
		// The instanceof check limits equality to FvDpPoint and its subclasses, so another point
		// type with the same values is never equal. Components compare with ==, so NaN never
		// matches and 0.0 equals -0.0.
		if(!(o instanceof FvDpPoint)) return false;
		FvDpPoint a = (FvDpPoint)o;
		return (x()==a.x() && y()==a.y());
	}	

	public int hashCode(){
		return 31 * Float.floatToIntBits(x() + 0.0f) + Float.floatToIntBits(y() + 0.0f);
	}
}
