/*
 * Static wrappers around Android logging that tag each message with the calling class and method.
 */
package com.epson.flipview;

import android.util.Log;

import java.util.regex.Pattern;

public class FvLog {
	private FvLog() {
	}

	// Builds a "Class#method()" tag from the caller of the logging method.
	private static String getMethodName() {
		// Index 0 is this method and 1 the calling wrapper, so 2 is the wrapper's caller; any
		// other call path shifts it.
		StackTraceElement caller = (new Throwable()).getStackTrace()[2];
		String fullClassName = "";
		String simpleClassName = ""; 
		String methodName = "";
		try {
			fullClassName = caller.getClassName();
			// Removes the package prefix, e.g. com.epson.flipview.FvLinearLayout becomes
			// FvLinearLayout.
			String[] splits = fullClassName.split(Pattern.quote(FvLog.class.getPackage().getName()) + "[^.]*\\.");
			simpleClassName = splits[splits.length - 1];
			methodName = caller.getMethodName();
		} catch (Exception e) {
		}
		return simpleClassName + "#" + methodName + "()";
	}

	public static void v(String msg) {
		Log.v(getMethodName(), msg);
	}

	public static void d(String msg) {
		Log.d(getMethodName(), msg);
	}

	public static void i(String msg) {
		Log.i(getMethodName(), msg);
	}

	public static void w(String msg) {
		Log.w(getMethodName(), msg);
	}

	public static void e(String msg) {
		Log.e(getMethodName(), msg);
	}
}
