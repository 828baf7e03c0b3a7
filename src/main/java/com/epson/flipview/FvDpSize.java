package com.epson.flipview;

/**
 * 
 * Specifies a size on the FlipView's simple coordinate system (FV-DP coordinate system).<BR> 
 * <BR>
 * The FV-DP system is a x-right, y-up coordinate system with origin (0,0).
 * Length in FV-DP coordinate is strictly same as the length in "density independent pixels."
 */
public class FvDpSize extends FvSize {
	/**
	 * Constructs a size with width=0 and height=0.
	 */
	public FvDpSize(){
		super();
	}
	
	/**
	 * Constructs a size with the specified width and height.
	 * 
	 * @param width the width
	 * @param height the height
	 */	
	public FvDpSize(float width, float height){
		super(width, height);
	}
	
	/**
	 * Copy-constructor.
	 *  
	 * @param size the original size
	 */
	public FvDpSize(FvSize size) 
	{
		super(size);
	}
	
	/**
	 * Copy-constructor.
	 *  
	 * @param size the original size
	 */
	public FvDpSize(FvDpSize size) {
		super(size);
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return "DpSize("+width()+", "+height()+")";
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(Object o)
	 */
	public boolean equals(Object o){
		// The instanceof check limits equality to FvDpSize and its subclasses, so a size of
		// another unit with the same values is never equal. Components compare with ==, so NaN
		// never matches and 0.0 equals -0.0.
		if(!(o instanceof FvDpSize)) return false;
		FvDpSize a = (FvDpSize)o;
		return (width()==a.width() && height()==a.height());
	}	

	public int hashCode(){
		return 31 * Float.floatToIntBits(width() + 0.0f) + Float.floatToIntBits(height() + 0.0f);
	}
}
