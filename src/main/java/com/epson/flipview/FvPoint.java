/*
 * Mutable pair of float coordinates, (0, 0) by default; the copy constructor and set(FvPoint) copy
 * both values, so later changes to either point leave the other unchanged.
 */
package com.epson.flipview;

public class FvPoint {
    private float mX = 0;
    private float mY = 0;

    public FvPoint(){}
    public FvPoint(float x, float y){
        mX = x;
        mY = y;
    }
    public FvPoint(FvPoint point){
        mX = point.x();
        mY = point.y();
    }

    public float x() { return mX;}
    public float y() { return mY;}
    public void set(float x, float y){
        mX = x;
        mY = y;
    }
    public void set(FvPoint point){
        mX = point.x();
        mY = point.y();
    }
    public void setX(float x){ mX = x; }
    public void setY(float y){ mY = y; }
}
