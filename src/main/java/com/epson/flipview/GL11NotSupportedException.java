package com.epson.flipview;

/**
 * Exception thrown when device does not support gles11.
 */
public class GL11NotSupportedException extends RuntimeException {

}
