/*
 * Wraps android.util.Log so that every logging call is silent until setDebuggable(true) sets a
 * shared static flag; when enabled, each message is prefixed with the calling file, line and
 * method. Each public method finds its caller through getMetaInfo(), which reads a fixed depth of
 * the current thread's stack, so the public methods must call it directly. The Throwable variants
 * also dump the exception and its direct cause frame by frame, and heap() reports native and Java
 * heap figures.
 */
package com.epson.mobilephone.common;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;

public final class EpLog {

    /**
     * 当クラスのデバッグフラグ
     */
	private static boolean isDebug = false;

    /**
     * TAG
     */
    public static final String TAG = "Epson App";

    /**
     * コンストラクタ
     */
    private EpLog(){
        super();
    }

    /**
     * デバッグ用フラグ変更
     * @param mode true はデバッグを有効にする
     */
    public static void setDebuggable(boolean mode){
        // The flag is static, so the setting applies to all later calls from any class.
        if(mode){
          isDebug = true;
        }
        else{
          isDebug = false;
        }
    }

    /* ログ関連メソッド */

    /**
     * 引数なしExec
     */
    public static void v(){
        if(isDebug) Log.v(TAG, getMetaInfo());
    }
    public static void v(String msg){
        // A null msg is logged as "(null)" after the caller prefix, for example
        // "(MainActivity.java:42)[#onCreate](null)".
        if(isDebug) Log.v(TAG, getMetaInfo() + null2str(msg));
    }
    public static void v(String tag, String msg){
        if(isDebug) Log.v(tag, getMetaInfo() + null2str(msg));
    }
    public static void d(){
        if(isDebug) Log.d(TAG, getMetaInfo());
    }
    public static void d(String msg){
        if(isDebug) Log.d(TAG, getMetaInfo() + null2str(msg));
    }
    public static void d(String tag, String msg){
        if(isDebug) Log.d(tag, getMetaInfo() + null2str(msg));
    }
    public static void i(){
        if(isDebug) Log.i(TAG, getMetaInfo());
    }
    public static void i(String msg){
        if(isDebug) Log.i(TAG, getMetaInfo() + null2str(msg));
    }
    public static void i(String tag, String msg){
        if(isDebug) Log.i(tag, getMetaInfo() + null2str(msg));
    }
    public static void w(String msg){
        if(isDebug) Log.w(TAG, getMetaInfo() + null2str(msg));
    }
    public static void w(String tag, String msg){
        if(isDebug) Log.w(tag, getMetaInfo() + null2str(msg));
    }
    public static void w(String msg, Throwable tr){
        if(isDebug){
            // Log.w logs the throwable with its own trace, and printThrowable then writes the
            // class, the message and every frame again at error level; it dumps only one level of
            // cause.
            Log.w(TAG, getMetaInfo() + null2str(msg), tr);
            printThrowable(tr);
            if(tr.getCause() != null){
                printThrowable(tr.getCause());
            }
        }
    }
    public static void w(String tag, String msg, Throwable tr){
        if(isDebug){
            Log.w(tag, getMetaInfo() + null2str(msg), tr);
            // Only the header line goes under the given tag; the frames and the cause dump, which
            // uses the one-argument printThrowable, go under TAG.
            printThrowable(tag, tr);
            if(tr.getCause() != null){
                printThrowable(tr.getCause());
            }
        }
    }
    public static void e(String msg){
        if(isDebug){
            Log.e(TAG, getMetaInfo() + null2str(msg));
        }
    }
    public static void e(String tag, String msg){
        if(isDebug){
            Log.e(tag, getMetaInfo() + null2str(msg));
        }
    }
    public static void e(String msg, Throwable tr){
        if(isDebug){
            Log.e(TAG, getMetaInfo() + null2str(msg), tr);
            printThrowable(tr);
            if(tr.getCause() != null){
                printThrowable(tr.getCause());
            }
        }
    }
    public static void e(String tag, String msg, Throwable tr){
        if(isDebug){
            Log.e(tag, getMetaInfo() + null2str(msg), tr);
            printThrowable(tag, tr);
            if(tr.getCause() != null){
                printThrowable(tr.getCause());
            }
        }
    }
    /**
     * With no message there is no prefixed line; only the exception and its direct cause are
     * dumped, both under TAG.
     */
    public static void e(Throwable tr){
        if(isDebug){
            printThrowable(tr);
            if(tr.getCause() != null){
                printThrowable(tr.getCause());
            }
        }
    }


    /* 補助メソッド */

    /**
     * 例外系の出力
     */
   private static void printThrowable(Throwable tr){
        Log.e(TAG, tr.getClass().getName() +  ": " + tr.getMessage());
        // Each frame is formatted by getMetaInfo(StackTraceElement), for example "  at
        // (Foo.java:12)[#run]".
        StackTraceElement[] stes = tr.getStackTrace();
        int len = stes.length;
        for(int i = 0; i < len; i++){
            Log.e(TAG, "  at " + getMetaInfo(stes[i]));
        }
    }

    /**
     * 例外系の出力
     */
    private static void printThrowable(String tag, Throwable tr){
        Log.e(tag, tr.getClass().getName() +  ": " + tr.getMessage());
        StackTraceElement[] stes = tr.getStackTrace();
        int len = stes.length;
        for(int i = 0; i < len; i++){
            Log.e(TAG, "  at " + getMetaInfo(stes[i]));
        }
    }


    /**
     * 呼び出し元のファイル、行番号とメソッドの情報を取得する。
     */
    private static String getMetaInfo(){
        StackTraceElement[] stes;
        stes = Thread.currentThread().getStackTrace();
        // The fixed index 4 skips the runtime's stack-capture frames, this method and the public
        // EpLog method that called it, so it reaches the code that called EpLog; calling
        // getMetaInfo() from any other depth would report a different frame.
        StackTraceElement ste = stes[4];
        return getMetaInfo(ste);
    }
    public static String getMetaInfo(StackTraceElement ste){
        StringBuffer sb = new StringBuffer();
        String className = ste.getFileName();
        String fullClassName = ste.getClassName();
        fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        String methodName = ste.getMethodName();
        int line = ste.getLineNumber();
        // The output uses the file name rather than the class name; the line number is negative
        // when the runtime has none, as for native frames.
        sb.append("(").append(className).append(":").append(line).append(")[#").append(methodName).append("]");
        return new String(sb);
    }

    /**
     * ヒープ情報を出力する。
     */
public final static void heap(){
        heap(TAG);
    }

    public final static void heap(String tag){
        if(isDebug){
            DecimalFormat df = new DecimalFormat("0.00");
            StringBuffer sb = new StringBuffer();
            // Native free size is shown in whole kilobytes and the other figures in megabytes to
            // two decimals: 3,145,728 bytes gives 3072 in kb or "3.00MB".
            sb.append("Native heap : ").append("Free=").append(Long.toString(Debug.getNativeHeapFreeSize()/1024)).append("kb, ");
            sb.append("Allocated=").append(df.format(Debug.getNativeHeapAllocatedSize()/1024.0/1024.0)).append("MB, ");
            sb.append("Size=").append(df.format(Debug.getNativeHeapSize()/1024.0/1024.0)).append("MB");
            sb.append(System.getProperty("line.separator"));

            sb.append("Dalvik heap : ").append("Free=").append(Long.toString(Runtime.getRuntime().freeMemory()/1024)).append("kb, ");
            sb.append("Total=").append(df.format(Runtime.getRuntime().totalMemory()/1024.0/1024.0)).append("MB, ");
            // Used Java heap is total minus free, and MAX Size is the most the heap may grow to.
            sb.append("Now Size=").append(df.format((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024.0/1024.0)).append("MB, ");
            sb.append("MAX Size=").append(df.format(Runtime.getRuntime().maxMemory() /1024.0/1024.0)).append("MB");
            Log.i(tag, new String(sb));
        }

        return;
    }


	/**
	 * Null→"(null)" 転換
	 * @return str、null の場合は "(null)"
	 */
    private static String null2str(String str){
		// Returns "(null)" so a missing message shows up plainly instead of the bare "null" that
		// concatenation alone would produce.
		if(str == null){
			return new String("(null)");
		}
		else{
			return str;
		}
	}

}
