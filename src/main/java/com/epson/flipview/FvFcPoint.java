/*
 * Point in FC coordinates with value equality on x and y and a hash that agrees with it.
 */
package com.epson.flipview;

/**
 * FvPointの仮想画面座標独自定義実装。
 */
public class FvFcPoint extends FvPoint {
    public FvFcPoint(){
    }
    public FvFcPoint(float x, float y){
        super(x, y);
    }
    public FvFcPoint(FvFcPoint fcp){
        super(fcp);
    }
    public FvFcPoint(FvPoint p){
        super(p);
    }

    @Override
    public String toString() {
        return "FcPoint("+ x() +", "+ y() +")";
    }
    @Override
    public boolean equals(Object obj) {
        // Any object that is not an FvFcPoint, including a plain FvPoint, is never equal.
        if ( !(obj instanceof FvFcPoint) ){
            return false;
        }else{
            FvFcPoint castObj = (FvFcPoint)obj;
            return (x() == castObj.x() && y() == castObj.y() );
        }
    }

    @Override
    public int hashCode() {
        // Adding 0.0f turns -0.0 into 0.0, so points that == treats as equal also hash alike.
        return 31 * Float.floatToIntBits(x() + 0.0f) + Float.floatToIntBits(y() + 0.0f);
    }

}
