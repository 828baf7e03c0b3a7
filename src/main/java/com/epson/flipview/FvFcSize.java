/*
 * Size in FC units with value equality on width and height and a hash that agrees with it.
 */
package com.epson.flipview;

/**
 * FvSizeの仮想画面座標独自定義実装。
 */
public class FvFcSize extends FvSize {
    public FvFcSize(){
    }
    public FvFcSize(float width, float height){
        super(width, height);
    }
    public FvFcSize(FvFcSize fcs){
        super(fcs);
    }
    public FvFcSize(FvSize s){
        super(s);
    }

    @Override
    public String toString() {
        return "FcSize("+ width() +", "+ height() +")";
    }
    @Override
    public boolean equals(Object obj) {
        if ( !(obj instanceof FvFcSize) ){
            return false;
        }else{
            FvFcSize castObj = (FvFcSize)obj;
            // Float == makes 0.0 equal to -0.0 and a NaN unequal even to itself.
            return (width() == castObj.width() && height() == castObj.height() );
        }
    }

    @Override
    public int hashCode() {
        // Adding 0.0f turns -0.0 into 0.0, so sizes that == treats as equal also get the same
        // hash.
        return 31 * Float.floatToIntBits(width() + 0.0f) + Float.floatToIntBits(height() + 0.0f);
    }

}
