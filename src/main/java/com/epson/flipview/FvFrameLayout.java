/*
 * Widget subclass that adds only a no-argument constructor calling the base constructor.
 */
package com.epson.flipview;

public class FvFrameLayout extends FvWidget{
    public FvFrameLayout(){
        super();
    }
}
