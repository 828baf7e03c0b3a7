/*
 * Runs one print queue for the whole process. print() adds jobs and starts a single worker thread.
 * For each job the worker finds the target printer, either by IP address or by a full search
 * matched on IP address, serial number or MAC address, then prints the pages through EscprLib and
 * polls the printer status until it is idle again. The worker waits on a one-permit semaphore
 * while the search runs. Search results arrive on a main-thread Handler, which starts a separate
 * printing thread; that thread, the timeout watchdog or an error path releases the permit so the
 * worker can close the printer and move on. Driver calls made here are serialized on mEscprLock
 * and the queue on mJobQueueLock, and all listeners are invoked on the main thread.
 */
package com.epson.pocketdocument.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.epson.flipview.FvDocumentFormat;
import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.util.epimage.EPImageUtil;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/*
 * 印刷ジョブのキューを管理し、プリンターの検索と印刷を行うシングルトン
 *
 * 印刷は印刷スレッド上でSemaphoreにより完了を待ちながら順に行い、リスナへの通知はUIスレッドで行う
 */
public class PrintQueue {

    // プリンターの状態
    private static final int EPS_PRNST_IDLE = 0x0;          //アイドル
    /**
     * doPrint compares the first status element only with IDLE and ERROR. PRINTING, BUSY,
     * CANCELLING and any other value all count as a printer that is still working, and such a
     * state marks a previously reported error as solved.
     */
    private static final int EPS_PRNST_PRINTING = 0x1;      //印刷中
    private static final int EPS_PRNST_BUSY = 0x2;          //ビジー
    private static final int EPS_PRNST_CANCELLING = 0x3;    //キャンセル処理中
    private static final int EPS_PRNST_ERROR = 0x4;         //エラー発生

    // 用紙サイズID
    private static final int EPS_MSID_A4 = 0; // A4

    // 用紙種類ID
    private static final int EPS_MTID_PLAIN = 0; // 普通紙
    /**
     * The capability checks accept all three plain-paper type IDs when they choose a paper type
     * for A4. The first one found in the printer's type list is used.
     */
    private static final int EPS_MTID_PLAIN_1 = 61; // 普通紙
    private static final int EPS_MTID_PLAIN_2 = 62; // 普通紙

    // プリンター検索のモード
    private static final int EPS_PRB_BYADDR  = 0;

    // プリンターがビジー
    private static final int EPS_PRNERR_BUSY = 100;
    // 通信エラー
    private static final int EPS_ERR_COMM_ERROR = -1100;
    // ジョブが正常に解放されていない
    private static final int EPS_ERR_JOB_NOT_CLOSED = -1053;
    // オープンされていない
    private static final int EPS_ERR_NOT_OPEN_IO = -1101;
    // クローズされていない
    private static final int EPS_ERR_NOT_CLOSE_IO = -1102;
    // 二回open
    private static final int EPS_ERR_2ND_OPEN_IO = -1103;

    // プリンター検索のタイムアウト用のタイマーの時間指定 (30秒)
    private static final long TIMEOUT_MILLS = 30 * 1000;

    // IPアドレス指定でのプリンター検索のタイムアウト (10秒)
    private static final int FIND_PRINTER_TIMEOUT = 10000;

    // start_jobに渡すBKリトライの指定
    private static boolean IS_BK_RETRY;

    /**
     * Invoked on the main thread when the worker thread begins processing the queue, before it
     * takes the first job.
     */
    interface OnPrintStartListener {
        void onPrintStart();
    }

    /**
     * Sent after the worker has drained the queue. It is not sent when startPrint fails, because
     * the worker then reports an uncontinuable error and returns early.
     */
    interface OnPrintEndListener {
        void onPrintEnd();
    }

    /**
     * numOfRemainingJobs is the queue size after the worker has already polled the current job, so
     * the count excludes the job being started.
     */
    interface OnJobStartListener {
        void onJobStart(PrintJob printJob, int numOfRemainingJobs);
    }

    /**
     * Sent only when doPrint reaches the end of its status polling. Its early returns skip it:
     * start_job never succeeding, no usable printable area, a cleared library, or an uncontinuable
     * printer error.
     */
    interface OnJobEndListener {
        void onJobEnd(PrintJob printJob, int numOfRemainingJobs);
    }

    /**
     * Sent by cancel() on every call, whether or not a print was running.
     */
    interface OnCancelListener {
        void onCancel();
    }

    /**
     * currentPage is the zero-based index of the page about to be sent in the current job.
     * currentPageOfAll is the number of pages already started across the queue before this one.
     * For example, the first page of a second job that follows a 3-page job arrives as 0 and 3.
     */
    interface OnProgressListener {
        void onProgress(
            PrintJob currentJob,
            int currentPage,
            int totalPageCountOfCurrentJob,
            int numOfRemainingJobs,
            int currentPageOfAll,
            int TotalPageCountOfAll);
    }

    /**
     * fraction is the driver's percentage divided by 100, so an arg1 of 75 arrives as 0.75.
     */
    interface OnPageProgressListener {
        void onPageProgress(float fraction);
    }

    /**
     * A continuable error leaves printing running. An uncontinuable one is reported after the
     * queue has been cleared. onErrorSolved follows a reported error once the printer reports a
     * non-error busy state or the driver sends error code 0.
     */
    interface OnErrorListener {
        void onContinuableError(String title, String description);
        void onUncontinuableError(String title, String description);
        void onErrorSolved();
    }

    // EscprLib呼び出しの排他用
    private static final Object mEscprLock = new Object();

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach it.
     */
    private static final PrintQueue sPrintQueue = new PrintQueue();

    /**
     * Each invoke method reads its listener field once into a local before posting. Replacing the
     * listener later therefore does not change a notification already queued, and a null field
     * means no notification is sent.
     */
    private OnPrintStartListener mOnPrintStartListener = null;
    private OnPrintEndListener mOnPrintEndListener = null;
    private OnJobStartListener mOnJobStartListener = null;
    private OnJobEndListener mOnJobEndListener = null;
    private OnCancelListener mOnCancelListener = null;
    private OnProgressListener mOnProgressListener = null;
    private OnPageProgressListener mOnPageProgressListener = null;
    private OnErrorListener mOnErrorListener = null;

    // 使用中のEscprLib (確保していない時はnull)
    private EscprLib mEscprLib = null;

    // 検索中に目的のプリンターが見つかったか
    private boolean mPrinterFound = false;
    // 検索結果の中での目的のプリンターのインデックス
    private int mFoundPrinterIndex = 0;

    // コンテキスト
    private Context mContext = null;

    /**
     * 現在の印刷ジョブ
     */
    private PrintJob mCurrentJob = new PrintJob(new EpsonPrinter(), "", new LinkedList<Pair<FvDocumentFormat, Integer>>(), false);

    /**
     * ジョブキューへの排他アクセス
     */
    private final Object mJobQueueLock = new Object();

    /**
     * ジョブのキュー
     */
    private LinkedList<PrintJob> mJobQueue = new LinkedList<>();

    /**
     * 印刷スレッド
     */
    private Thread mPrintThread = new Thread();

    /**
     * 現在印刷キューが処理されているかを表すフラグ ... 真: 処理されてる, 偽: されていない
     */
    private boolean mPrintThreadAlive = false;

    /**
     * キュー全体の総ページ数
     */
    private int mTotalPageCountOfAll = 0;
    /**
     * キュー全体で処理したページ数
     */
    private int mCurrentPageOfAll = 0;

    /**
     * キャンセルが要求されているか
     */
    private boolean mPrintCanceled = false;

    /**
     * プリンター検索の種類
     */
    private enum SearchPrinterType {
        /**
         * 全体検索 (search_printer)
         */
        SEARCH_PRINTER_1,

        /**
         * IPアドレス指定の検索 (search_printer2)
         */
        SEARCH_PRINTER_2
    }

    /**
     * 現在のプリンター検索の種類
     */
    private SearchPrinterType mSearchPrinterType = SearchPrinterType.SEARCH_PRINTER_1;

    /**
     * 最後に通知したエラーのコード ... 初期値: 0
     */
    private int mLastErrorCode = 0;

    /**
     * 印刷処理の完了待ち用のセマフォ
     */
    private Semaphore mPrintEscapement = new Semaphore(1);

    /**
     * プリンター検索のタイムアウト監視スレッド
     */
    private Thread mTimeoutThread = new Thread();

    /**
     * 一定時間内にプリンターが見つからなければ検索をやめてエラーを通知する
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Watchdog started with each search. An interrupt during this 30-second sleep ends
                // the thread silently; that is how a found printer, or a newly started search,
                // stops it.
                Thread.sleep(TIMEOUT_MILLS);
            } catch (InterruptedException e) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Does nothing if the printer has already been closed by another path.
                    // Otherwise it abandons the search and releases the semaphore. The blocked
                    // worker then closes the printer, sees startPrint succeed, finds the cleared
                    // queue empty and sends the print-end notification.
                    if (mEscprLib != null) {
                        mEscprLib.cancel_search_printer();
                        mPrintThreadAlive = false;
                        // The availablePermits check keeps this release from adding a second
                        // permit when another path has already released it.
                        if (mPrintEscapement.availablePermits() == 0) {
                            mPrintEscapement.release();
                        }
                        mLastErrorCode = 0;
                        mPrintCanceled = false;
                        synchronized (mJobQueueLock) {
                            mJobQueue.clear();
                        }
                        invokeOnUncontinuableErrorListener(
                                mContext.getString(R.string.printer_not_found_title),
                                mContext.getString(R.string.printer_not_found_message));
                    }
                }
            });
        }
    };

    /**
     * キューが空になるまでジョブを取り出して印刷する
     */
    private Runnable mPrintRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the worker thread that print() creates, and exits when the queue is empty or
            // a job cannot be started.
            Log.i("PrintQueue", "start");
            invokeOnPrintStartListener();

            while (true) {
                PrintJob currentJob;

                // Taking a job and clearing the alive flag happen under the same lock that print()
                // uses. A job offered at the same moment is either taken by this loop, or it sees
                // the flag false and makes print() start a new worker.
                synchronized (mJobQueueLock) {
                    Log.i("PrintQueue", "poll");
                    // 印刷ジョブを取り出す
                    currentJob = mJobQueue.poll();
                    // これ以上ジョブがないなら
                    if (currentJob == null) {
                        mPrintThreadAlive = false;
                        break;
                    }
                }

                // 取り出してきたジョブを印刷する
                boolean tryPrintResult = startPrint(currentJob);

                // ジョブの印刷ができなかったら
                if (!tryPrintResult) {
                    // startPrint returns false for example when the job's printer has no IP
                    // address, serial number or MAC address, when a library is already held, or
                    // when the driver cannot be reserved. The worker then resets the shared state,
                    // reports that the printer could not be specified, drops the remaining jobs
                    // and exits without the print-end notification.
                    mPrintThreadAlive = false;
                    if (mPrintEscapement.availablePermits() == 0)
                        mPrintEscapement.release();
                    mLastErrorCode = 0;

                    invokeOnUncontinuableErrorListener(
                            mContext.getString(R.string.print_queue_failed_to_specify_printer_title),
                            mContext.getString(R.string.print_queue_failed_to_specify_printer_message));

                    synchronized (mJobQueueLock) {
                        mJobQueue.clear();
                    }

                    mPrintCanceled = false;
                    return;

                }

                // The queue is checked again after each job, so the alive flag is cleared under
                // the lock in the same step that finds the queue empty.
                boolean queueIsEmpty = true;
                synchronized (mJobQueueLock) {
                    if (!mJobQueue.isEmpty()) {
                        queueIsEmpty = false;
                    } else {
                        mPrintThreadAlive = false;
                        Log.i("PrintQueue", "finish");
                    }
                }
                if (queueIsEmpty){
                    break;
                }
            }

            // 終了の通知を出す, キャンセルは解除
            invokeOnPrintEndListener();
            // Reset only once the loop is over, so a cancel raised during a job keeps stopping
            // doPrint's loops until the worker finishes.
            mPrintCanceled = false;
        }
    };

    private PrintQueue() {}

    /**
     * Posts to the main looper, so listeners run on the UI thread even though most notifications
     * are raised on the worker or printing thread.
     */
    private void invokeOnPrintStartListener() {
        final OnPrintStartListener printStartListener = mOnPrintStartListener;
        if (printStartListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    printStartListener.onPrintStart();
                }
            });
        }
    }

    private void invokeOnPrintEndListener() {
        final OnPrintEndListener printEndListener = mOnPrintEndListener;
        if (printEndListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    printEndListener.onPrintEnd();
                }
            });
        }
    }

    /**
     * Gives the listener a new PrintJob built from the given one rather than the object itself,
     * because mCurrentJob is replaced when the next job starts.
     */
    private void invokeOnJobStartListener(PrintJob printJob, int numOfRemainingJobs) {
        final PrintJob myPrintJob = new PrintJob(printJob);
        final OnJobStartListener jobStartListener = mOnJobStartListener;
        if (jobStartListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    jobStartListener.onJobStart(myPrintJob, numOfRemainingJobs);
                }
            });
        }
    }

    private void invokeOnJobEndListener(PrintJob printJob, int numOfRemainingJobs) {
        final PrintJob myPrintJob = new PrintJob(printJob);
        final OnJobEndListener jobEndListener = mOnJobEndListener;
        if (jobEndListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    jobEndListener.onJobEnd(myPrintJob, numOfRemainingJobs);
                }
            });
        }
    }

    private void invokeOnCancelListener() {
        final OnCancelListener cancelListener = mOnCancelListener;
        if (cancelListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cancelListener.onCancel();
                }
            });
        }
    }

        /**
         * The posted runnable captures the arguments, so the listener sees the values as of this
         * call even if the counters advance before the main thread runs it.
         */
        private void invokeOnProgressListener(
            PrintJob printJob,
            int currentPage,
            int totalPageCountOfCurrentJob,
            int numOfRemainingJobs,
            int currentPageOfAll,
            int TotalPageCountOfAll
    ) {
        final PrintJob myPrintJob = new PrintJob(printJob);
        final OnProgressListener progressListener = mOnProgressListener;
        if (progressListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progressListener.onProgress(
                            myPrintJob,
                            currentPage,
                            totalPageCountOfCurrentJob,
                            numOfRemainingJobs,
                            currentPageOfAll,
                            TotalPageCountOfAll);
                }
            });
        }
    }

    private void invokeOnPageProgressListener(float fraction) {
        final OnPageProgressListener pageProgressListener = mOnPageProgressListener;
        if (pageProgressListener != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pageProgressListener.onPageProgress(fraction);
                }
            });
        }
    }

    private void invokeOnContinuableErrorListener(String title, String description) {
        final OnErrorListener errorListener = mOnErrorListener;
        if (errorListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    errorListener.onContinuableError(title, description);
                }
            });
        }
    }

    /**
     * Called for the search timeout, A4 not supported, a printer that cannot be specified, and
     * uncontinuable driver or printer errors.
     */
    private void invokeOnUncontinuableErrorListener(String title, String description) {
        final OnErrorListener errorListener = mOnErrorListener;
        if (errorListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    errorListener.onUncontinuableError(title, description);
                }
            });
        }
    }

    private void invokeOnErrorSolvedListener() {
        final OnErrorListener errorListener = mOnErrorListener;
        if (errorListener != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    errorListener.onErrorSolved();
                }
            });
            }
    }

    /**
     * 印刷開始リスナを設定する
     */
    void setOnPrintStartListener(final OnPrintStartListener listener) {
        // Replaces the field with no locking. The new listener applies to notifications invoked
        // afterwards; notifications already posted keep the previous one.
        mOnPrintStartListener = listener;
    }

    void setOnPrintEndListener(final OnPrintEndListener listener) {
        mOnPrintEndListener = listener;
    }

    void setOnJobStartListener(final OnJobStartListener listener) {
        mOnJobStartListener = listener;
    }

    void setOnJobEndListener(final OnJobEndListener listener) {
        mOnJobEndListener = listener;
    }

    void setOnCancelListener(final OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    void setOnProgressListener(final OnProgressListener listener) {
        mOnProgressListener = listener;
    }

    void setOnPageProgressListener(final OnPageProgressListener listener) {
        mOnPageProgressListener = listener;
    }

    void setOnErrorListener(final OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * インスタンスを返す
     *
     * コンテキストは最初に渡されたものを保持する
     */
    public static PrintQueue getInstance(Context context) {
        // Keeps the first non-null context permanently, and later calls ignore theirs. String
        // lookups, preferences and file paths all use this stored context.
        PrintQueue printQueue = sPrintQueue;
        if (printQueue.mContext == null)
            printQueue.mContext = context;
        return printQueue;
    }

    /**
     * Resolves a driver error code through MediaInfo.ErrorTable, whose array holds the description
     * resource at index 0 and the title at index 1. A code missing from the table gets the generic
     * title with the code appended; for example, code 123 becomes the unknown-error title followed
     * by " (123)".
     */
    private Pair<String, String> errorStringOf(int code) {

        // エラーコードを受け取って, 対応しているリソースIDを取得する
        Integer[] stringIds = MediaInfo.ErrorTable.getStringId(code);

        // エラーテーブルに無いエラーの場合
        if (stringIds == null) {
            return new Pair<>(
                    mContext.getString(R.string.print_unknown_error_title) + " (" + code + ")",
                    mContext.getString(R.string.print_unknown_error_description)
            );
        }

        // それぞれのエラーを返す
        return new Pair<>(
                mContext.getString(stringIds[1]), // そのエラーの表示用のタイトル
                mContext.getString(stringIds[0])  // そのエラーの表示用の説明文
        );
    }

    /**
     * A4用紙のプリントができるかどうかを返す
     */
    private boolean checkIfA4PrintAvailable() {

        // Holds mEscprLock, so the query cannot interleave with start_job or page output on
        // another thread. Returns false once closePrinter has cleared the library.
        synchronized (mEscprLock) {
            if (mEscprLib == null)
                return false;

            // gets the size and paper feeder ids of paper sizes supported by the attached printer
            int[] paperInfo = mEscprLib.get_paper_size();
            // True if any entry of the size list equals the A4 ID; an empty list gives false.
            for (int i = 0; i < paperInfo.length; i++) {
                // A4に対応しているなら true
                if (paperInfo[i] == EPS_MSID_A4) return true;
            }
            return false;
        }
    }

    /**
     * A4の普通紙(無ければ最初の用紙種類)でカラープリントができるかを返す
     **/
    private boolean checkIfColorPrintAvailable() {

        synchronized (mEscprLock) {
            if (mEscprLib == null)
                return false;

            // gets the size and paper feeder IDs of paper sizes supported by the attached printer
            int[] paperSizes = mEscprLib.get_paper_size();
            int[] paperTypes = null;
            int index_A4;

            // index_A4 stops at the position of A4 in the size list, or at the list length when A4
            // is absent. That same position selects the paper-type list and is later passed to
            // get_color.
            for (index_A4 = 0; index_A4 < paperSizes.length; index_A4++) {

                // if found index
                if (paperSizes[index_A4] == EPS_MSID_A4) {
                    paperTypes = mEscprLib.get_paper_type(index_A4);
                    break;
                }
            }

            // A4に対応していないなら
            if (index_A4 >= paperSizes.length) {
                return false;
            }

            // gets the IDs of paper type supported by the attached printer
            int index_paper_type;
            // Prefers any of the three plain-paper IDs. If none is offered it falls back to the
            // first paper type, and if there are no types it reports no color.
            for (index_paper_type = 0; index_paper_type < paperTypes.length; index_paper_type++) {

                // 普通紙を探す
                if (paperTypes[index_paper_type] == EPS_MTID_PLAIN || paperTypes[index_paper_type] == EPS_MTID_PLAIN_1 || paperTypes[index_paper_type] == EPS_MTID_PLAIN_2) {
                    break;
                }
            }
            if (index_paper_type >= paperTypes.length) {
                if (paperTypes.length > 0) {
                    index_paper_type = 0;
                } else {
                    return false;
                }
            }

            // gets the color supported by the attached printer
            int[] colors = mEscprLib.get_color(index_A4, index_paper_type);
            // doPrint uses 0 for color and 1 for monochrome, so color is available when 0 is among
            // the color modes the printer lists for this size and type.
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == 0)
                    return true;
            }

            return false;
        }
    }

    /**
     * A4の普通紙(無ければ最初の用紙種類)で両面印刷ができるかを返す
     */
    private boolean checkIfDuplexPrintAvailable() {

        synchronized (mEscprLock) {
            if (mEscprLib == null)
                return false;

            // gets the size and paper feeder IDs of paper sizes supported by the attached printer
            int[] paperSizes = mEscprLib.get_paper_size();
            int[] paperTypes = null;
            int index;
            // Uses the same A4 and paper-type selection as the color check: index is the position
            // of A4 and index2 the chosen paper type.
            for (index = 0; index < paperSizes.length; index++) {
                if (paperSizes[index] == EPS_MSID_A4) {
                    paperTypes = mEscprLib.get_paper_type(index);
                    break;
                }
            }

            // A4に対応していないなら
            if (index >= paperSizes.length) {
                return false;
            }

            // gets the IDs of paper type supported by the attached printer
            int index2;
            for (index2 = 0; index2 < paperTypes.length; index2++) {
                if (paperTypes[index2] == EPS_MTID_PLAIN || paperTypes[index2] == EPS_MTID_PLAIN_1 || paperTypes[index2] == EPS_MTID_PLAIN_2) {
                    break;
                }
            }
            if (index2 >= paperTypes.length) {
                if (paperTypes.length > 0) {
                    index2 = 0;
                } else {
                    return false;
                }
            }

            // gets a boolean value if duplex printing is supported by the attached printer
            int availability = mEscprLib.get_duplex(index, index2);
            // Any nonzero flag from get_duplex counts as duplex support.
            return availability != 0;
        }
    }

    /**
     * Prints one all-white page at the given printable width and height, so that the next document
     * starts on a front side during duplex. It reuses doPrint's print.jpg and print.bmp paths,
     * which the following page then overwrites. It returns false at the first file or driver
     * failure.
     */
    private boolean printBlankPage(int width, int height) {
        Bitmap blankPage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blankPage.eraseColor(Color.WHITE);

        String jpgPath = new LocalFiles(mContext).getEscprPath() + File.separator + "print.jpg";
        String bmpPath = new LocalFiles(mContext).getEscprPath() + File.separator + "print.bmp";

        // save JPG format
        FileOutputStream jpgOutputStream;
        try {
            jpgOutputStream = new FileOutputStream(new File(jpgPath));
            blankPage.compress(Bitmap.CompressFormat.JPEG, 100, jpgOutputStream);
            jpgOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // JPEGをBMPに変換する
        EPImageUtil.jpg2bmp(jpgPath, bmpPath, 1);

        synchronized (mEscprLock) {
            if (mEscprLib == null) {
                return false;
            }

            if (mEscprLib.init_image(bmpPath) != 0) {
                return false;
            }

            if (mEscprLib.start_page() != 0) {
                return false;
            }

            if (mEscprLib.print_page() != 0) {

                return false;
            }

            // Always passes true, matching doPrint's use of this flag for "more pages follow": a
            // document page is always sent right after the blank one.
            if (mEscprLib.end_page(true) != 0) {
                return false;
            }

            if (mEscprLib.release_image() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 見つかったプリンターで現在のジョブを印刷し, 印刷が終わるまでプリンターの状態を監視する
     */
    private void doPrint() {

        // Runs on a thread that the Handler starts once the target printer is selected and
        // supports A4. It starts a job, sends each page, ends the job, updates print counts and
        // then polls the status. The thread that calls it releases the semaphore afterwards, which
        // unblocks the worker.
        Log.i("print", "doPrint");
        // 印刷の中間データ(jpgファイル)のフルパス
        String jpgPath = new LocalFiles(mContext).getEscprPath() + File.separator + "print.jpg";

        // 印刷の中間データ(bmpファイル)のフルパス
        String bmpPath = new LocalFiles(mContext).getEscprPath() + File.separator + "print.bmp";

        // 印刷用のパラメータ
        EscprPrintParam param = new EscprPrintParam.Builder().build();

        MySharedPreferences mySharedPrefis = new MySharedPreferences(mContext);

        // start_jobが成功するまで繰り返す
        int readyResult = -1;
        // Retries start_job about every 1.5 seconds (1 s before and 0.5 s after each failed
        // attempt) until it returns 0 or the job is cancelled. Color and duplex are re-evaluated
        // on each attempt from the preferences and the printer's capabilities.
        while (!mPrintCanceled) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // カラー印刷の設定 ... 0: カラー, 1: モノクロ
            if (mySharedPrefis.getColorPrintEnabled()) {
                // Color is used only when the preference is on and the printer offers color for A4
                // on the chosen paper type. Otherwise the job is sent as monochrome, and each page
                // is also converted to grayscale further below.
                if (checkIfColorPrintAvailable())
                    param.color = 0;
                else
                    param.color = 1;
            } else {
                param.color = 1;
            }

            // 両面印刷の設定 ... 1: 両面, 0: 片面
            if (mySharedPrefis.getDuplexPrintEnabled()) {
                if (checkIfDuplexPrintAvailable()) param.duplex = 1;
                else param.duplex = 0;
            } else {
                param.duplex = 0;
            }

            synchronized (mEscprLock) {
                if (mEscprLib == null) return;

                // All parameters except color and duplex keep the values of a default
                // EscprPrintParam.Builder.
                readyResult = mEscprLib.start_job(
                        param.colorPlane,
                        param.paperSize,
                        param.paperType,
                        param.layout,
                        param.quality,
                        param.paperSource,
                        param.color,
                        param.brightness,
                        param.contrast,
                        param.saturation,
                        param.feed_direction,
                        param.copies,
                        param.duplex,
                        param.cdIn,
                        param.cdOut,
                        param.topMargin,
                        param.leftMargin,
                        param.bottomMargin,
                        param.rightMargin,
                        IS_BK_RETRY);
            }

            if (readyResult == 0) {
                Log.i("start_job", readyResult + "");
                break;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }

        // キャンセルされてジョブを開始できなかった
        if (readyResult != 0) return;

        // printer_area needs at least two values, the width and the height of the printable area,
        // which size both document and blank pages. A missing or shorter array ends the job before
        // any page is sent.
        int[] printer_area;
        synchronized (mEscprLock) {
            if (mEscprLib == null) return;
            printer_area = mEscprLib.get_printable_area();
            if (printer_area == null) {
                mEscprLib.end_job();
                return;
            }

            if (printer_area.length < 2) {
                mEscprLib.end_job();
                return;
            }
        }

        // Taken before any page is sent, so the 5-second idle check in the status loop measures
        // from the start of page output.
        long print_start_time = SystemClock.elapsedRealtime();

        // The remaining count is the queue size now, which excludes this job because the worker
        // has already polled it.
        invokeOnJobStartListener(mCurrentJob, mJobQueue.size());

        MyFirebaseAnalytics.logPrinterModelName(mCurrentJob.getPrinter().name);

        // 直前に印刷したページ番号
        int pageNum = -1;

        // 両面印刷のために挟んだ白紙の数
        int adjustPageCount = 0;

        // 現在のドキュメントで印刷した面の数
        int sideCount = 0;

        // Before the first page sideCount is 0, which is even, so the first page always counts as
        // a front side whatever document ID this placeholder has.
        FvDocumentFormat lastDocument = new FvDocumentFormat();

        // The loop stops when cancellation is raised or at the first driver failure. A page whose
        // JPEG cannot be written is skipped, but it has already been counted in the queue-wide
        // progress.
        for(int i = 0; i < mCurrentJob.getPageList().size() && !mPrintCanceled; i++){
            invokeOnProgressListener(mCurrentJob, i, mCurrentJob.getPageList().size(), mJobQueue.size(), mCurrentPageOfAll, mTotalPageCountOfAll);
            mCurrentPageOfAll++;

            // This follows the duplex preference rather than param.duplex, so the blank-page logic
            // runs whenever the preference is on.
            if(mySharedPrefis.getDuplexPrintEnabled()){

                Pair<FvDocumentFormat, Integer> info = mCurrentJob.getPageList().get(i);

                // 新しいドキュメントが裏面から始まる場合は白紙を挟んで表面から始める
                if((lastDocument.getDocumentId() == info.first.getDocumentId() && info.second > pageNum) || sideCount % 2 != 1){
                    sideCount++;
                }
                else{
                    if(!printBlankPage(printer_area[0], printer_area[1]))
                        break;

                    adjustPageCount += 1;
                    sideCount = 1;
                }

                pageNum = info.second;
                lastDocument = info.first;
            }

            // The page bitmap is requested at the printable-area width and height.
            Bitmap pageData = mCurrentJob.createPageData(printer_area[0], printer_area[1], i);

            // 両面印刷の裏面は180度回す
            if((i + adjustPageCount) % 2 == 1 && param.duplex == 1){
                // The sheet position includes inserted blank pages, and odd positions are back
                // sides. For example, after one blank, page index 3 is position 4, a front, and is
                // not rotated. Back sides are turned 180 degrees only when param.duplex is 1.
                Matrix matrix = new Matrix();

                matrix.setRotate(180.0f);

                pageData = Bitmap.createBitmap(pageData, 0, 0, pageData.getWidth(), pageData.getHeight(), matrix, false);
            }

            // Monochrome pages are redrawn through a saturation-0 color matrix into a new
            // ARGB_8888 bitmap of the same size.
            if (param.color == 1) {
                // カラーをグレースケールにする処理
                Bitmap grayBitmap = Bitmap.createBitmap(pageData.getWidth(), pageData.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(grayBitmap);
                Paint p = new Paint();
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
                p.setColorFilter(cf);
                c.drawBitmap(pageData, 0, 0, p);
                pageData = grayBitmap;
            }

            // save JPG format ... 保存できなければこのページは飛ばす
            FileOutputStream jpgOutputStream;
            // The page is saved as a JPEG at quality 100 and then converted to the BMP that
            // init_image reads. A write failure skips only this page.
            try {
                jpgOutputStream = new FileOutputStream(new File(jpgPath));
                pageData.compress(Bitmap.CompressFormat.JPEG, 100, jpgOutputStream);
                jpgOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                continue;
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            // JPEGをBMPに変換する
            EPImageUtil.jpg2bmp(jpgPath, bmpPath, 1);

            // Any nonzero driver result ends the page loop; the job is still closed with end_job
            // below.
            synchronized (mEscprLock) {
                if (mEscprLib == null) return;

                if (mEscprLib.init_image(bmpPath) != 0) {
                    break;
                }

                if (mEscprLib.start_page() != 0) {
                    break;
                }

                if (mEscprLib.print_page() != 0) {

                    break;
                }

                // The flag is true for every page except the job's last; with 3 pages it is true,
                // true, false.
                if (mEscprLib.end_page(i < mCurrentJob.getPageList().size() - 1) != 0) {
                    break;
                }

                if (mEscprLib.release_image() != 0) {
                    break;
                }

            }
            MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Print_PageVolume);
        }

        new File(bmpPath).delete();
        new File(jpgPath).delete();

        synchronized (mEscprLock) {
            if (mEscprLib == null) return;
            mEscprLib.end_job();
        }

        // Print counts are updated whenever the job was not cancelled, including when the page
        // loop stopped early on a driver failure.
        if(!mPrintCanceled) {

            // ジョブに含まれるドキュメント
            HashSet<FvDocumentFormat> docSet = new HashSet<>();

            // The set merges repeated entries of a document by FvDocumentFormat's equality, so
            // each document's count goes up once per job however many of its pages were sent.
            for(Pair<FvDocumentFormat, Integer> info : mCurrentJob.mPageList){
                docSet.add(info.first);
            }

            // ドキュメントの印刷回数をカウントアップ
            LocalFiles localFiles = new LocalFiles(mContext);
            for(FvDocumentFormat doc : docSet){
                doc.setPrintCount((int)(doc.getPrintCount() + 1));
                doc.writeDocument(localFiles.getDocumentsPath());
                MyFirebaseAnalytics.logPrintedDocumentProperty(doc);
            }
        }

        // 最後に通知したエラー
        int lastError = 0;

        // 印刷が終わるまでプリンターの状態をポーリングする
        while(!mPrintCanceled) {

            // Polls about once a second. Arrays shorter than 3 are ignored; element 0 is the
            // printer state, 1 the error code and 2 the UI status.
            int[] printerStatus;
            synchronized (mEscprLock) {
                if (mEscprLib == null) return;
                printerStatus = mEscprLib.get_printer_status();
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String log = "";
            for (int i = 0; i < printerStatus.length; i++) log += printerStatus[i] + " ";
            Log.i("handler printer_status", log);

            if (printerStatus.length < 3) {
                continue;
            }

            int status = printerStatus[0];
            int error = printerStatus[1];
            int uiStatus = printerStatus[2];

            if (status != EPS_PRNST_IDLE) {
                // Busy and an error that was already reported are skipped, so a persisting error
                // is reported only once.
                if (status == EPS_PRNST_ERROR) {
                    // ビジーと同じエラーは通知しない
                    if (error == EPS_PRNERR_BUSY || lastError == error) {
                        continue;
                    }

                    Pair<String, String> info = errorStringOf(error);
                    // An error is continuable unless the UI status is 1 or the code is the
                    // communication error or one of the three I/O open/close errors. Continuable
                    // errors are shown, and polling goes on.
                    if (uiStatus != 1 && error != EPS_ERR_COMM_ERROR && error != EPS_ERR_NOT_OPEN_IO && error != EPS_ERR_NOT_CLOSE_IO && error != EPS_ERR_2ND_OPEN_IO) {
                        // 継続できるエラーならメッセージを表示するだけ
                        invokeOnContinuableErrorListener(info.first, info.second);

                        lastError = error;
                        continue;
                    }

                    // 継続できないエラーなら印刷を中止してキューを空にする
                    mPrintThreadAlive = false;
                    // An uncontinuable error ends the job here and releases the semaphore, so the
                    // worker blocked in startPrint can close the printer. The cleared queue then
                    // ends the worker loop.
                    mEscprLib.end_job();
                    if (mPrintEscapement.availablePermits() == 0) {
                        mPrintEscapement.release();
                    }

                    mLastErrorCode = 0;

                    invokeOnUncontinuableErrorListener(info.first, info.second);

                    synchronized (mJobQueueLock) {
                        mJobQueue.clear();
                    }

                    mPrintCanceled = false;
                    return;
                }

                // エラー以外の状態ならエラーは解消した
                if (lastError != 0) {
                    // Any non-error, non-idle state after a reported error means the error has
                    // been resolved.
                    invokeOnErrorSolvedListener();
                    lastError = 0;
                }
                continue;
            }

            // アイドルの状態で5秒以上経っていれば終了
            if (SystemClock.elapsedRealtime() - print_start_time > 5000) {
                // Idle counts as finished only once more than 5 seconds have passed since page
                // output began. For example, an idle reading 3 seconds after the start keeps the
                // loop polling.
                break;
            }
        }
        // The remaining count is read again here, so jobs added during printing are included.
        invokeOnJobEndListener(mCurrentJob, mJobQueue.size());
    }

    /**
     * EscprLibからのメッセージを処理するHandlerを作成する
     */
    Handler createHandler() {
        // createHandler is called inside a runnable posted to the main looper, so the Handler
        // built from this callback belongs to the main thread, and driver messages, search results
        // included, are handled there.
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                Log.i("handler " + msg.what, msg.obj + "");

                // Messages that arrive after closePrinter find a null library and are dropped.
                EscprLib lib = mEscprLib;
                if (lib == null) return true;

                switch (msg.what) {

                    // プリンター検索 ... "FINISH": 検索終了, それ以外: 見つかったプリンターの情報
                    case EscprLib.MSG_FIND_PRINTER_CALLBACK:
                        // In a full search a match only records the index and cancels the search;
                        // selection and printing happen when FINISH arrives. FINISH without a
                        // match does nothing here and leaves the 30-second watchdog to end the
                        // job.
                        if (((String) msg.obj).equals("FINISH")) {

                            // 目的のプリンターが見つかって検索を打ち切った場合
                            if (mPrinterFound == true) {

                                // タイムアウトタイマーのスレッドを止める
                                mTimeoutThread.interrupt();

                                mPrinterFound = false;

                                // Selects the matched printer by its position in the results and
                                // requests its supported media before the A4 check and the size,
                                // type, color and duplex queries in doPrint.
                                lib.set_printer(mFoundPrinterIndex);

                                lib.epsWrapperGetSupportedMedia(new LocalFiles(mContext).getEscprPath());

                                if (checkIfA4PrintAvailable()) {

                                    // Printing runs on its own thread because doPrint sleeps and
                                    // polls for a long time. When it returns, the semaphore is
                                    // released so the blocked worker continues.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            doPrint();
                                            if (mPrintEscapement.availablePermits() == 0)
                                                mPrintEscapement.release();
                                        }
                                    }).start();
                                } else {
                                    // A4 Incompatible error
                                    invokeOnUncontinuableErrorListener(
                                            mContext.getString(R.string.printer_a4_not_supported_title),
                                            mContext.getString(R.string.printer_a4_not_supported_message));

                                    // No page is printed for this job, but the queue is not
                                    // cleared, so once the permit is released the worker moves on
                                    // to the next job.
                                    if (mPrintEscapement.availablePermits() == 0) {
                                        mPrintEscapement.release();
                                    }

                                }
                            }

                        } else {

                            // The found printer counts as the target when any one of its IP
                            // address, serial number or MAC address equals the job's.
                            EpsonPrinter foundPrinter = PrinterUtilities.foundPrinter((String) (msg.obj));

                            // 見つかったのが目的のプリンターでなければ次のインデックスへ
                            if (!mCurrentJob.getPrinter().ipAddress.equals(foundPrinter.ipAddress) &&
                                    !mCurrentJob.getPrinter().serialNumber.equals(foundPrinter.serialNumber) &&
                                    !mCurrentJob.getPrinter().macAddress.equals(foundPrinter.macAddress)) {

                                // Each non-matching result before the match moves the index on, so
                                // the index ends at the target's position in result order; results
                                // X, Y, then the target give index 2. Once a full search has
                                // matched, later results no longer change it.
                                if (!mPrinterFound) {
                                    mFoundPrinterIndex++;
                                }

                            } else {
                                // The name always comes from the found printer, and only the job's
                                // empty identifiers are filled in.
                                mCurrentJob.getPrinter().name = foundPrinter.name;

                                // 空の情報は見つかったプリンターのもので埋める
                                if (mCurrentJob.getPrinter().ipAddress.isEmpty()) {
                                    mCurrentJob.getPrinter().ipAddress = foundPrinter.ipAddress;
                                }

                                if (mCurrentJob.getPrinter().serialNumber.isEmpty()) {
                                    mCurrentJob.getPrinter().serialNumber = foundPrinter.serialNumber;
                                }

                                if (mCurrentJob.getPrinter().macAddress.isEmpty()) {
                                    mCurrentJob.getPrinter().macAddress = foundPrinter.macAddress;
                                }

                                // A full search (type 1) stops on the match and waits for FINISH
                                // before selecting the printer.
                                if (mSearchPrinterType == SearchPrinterType.SEARCH_PRINTER_1) {

                                    // 検索を打ち切り, "FINISH" を受けてから印刷する
                                    mPrinterFound = true;
                                    lib.cancel_search_printer();

                                } else {
                                    // タイムアウトタイマーのスレッドを止める
                                    mTimeoutThread.interrupt();

                                    // An IP search reports the target directly, so the printer is
                                    // selected and printing starts at once, without waiting for
                                    // FINISH.
                                    mPrinterFound = false;

                                    lib.set_printer(mFoundPrinterIndex);

                                    lib.epsWrapperGetSupportedMedia(new LocalFiles(mContext).getEscprPath());

                                    if (checkIfA4PrintAvailable()) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                doPrint();
                                                if (mPrintEscapement.availablePermits() == 0)
                                                    mPrintEscapement.release();
                                            }
                                        }).start();
                                    } else {
                                        // A4 Incompatible error
                                        invokeOnUncontinuableErrorListener(
                                                mContext.getString(R.string.printer_a4_not_supported_title),
                                                mContext.getString(R.string.printer_a4_not_supported_message));

                                        if (mPrintEscapement.availablePermits() == 0) {
                                            mPrintEscapement.release();
                                        }

                                    }
                                }
                            }
                        }

                        break;

                    // エラー
                    case EscprLib.MSG_NOTIFY_ERROR:
                        // arg2 carries the error code and obj a Boolean that says whether the
                        // error is continuable.
                        int errorCode = msg.arg2;
                        boolean continuable = (boolean) msg.obj;

                        Log.i("handler error code", "" + errorCode);

                        // Busy and a repeat of the last reported code are ignored. Code 0 is
                        // recorded like any other code, so a second 0 is ignored as well.
                        if (errorCode == EPS_PRNERR_BUSY || mLastErrorCode == errorCode)
                            break;

                        mLastErrorCode = errorCode;

                        if (errorCode == 0) {
                            invokeOnErrorSolvedListener();

                        } else {

                            Pair<String, String> info = errorStringOf(errorCode);

                            if (continuable) {
                                invokeOnContinuableErrorListener(info.first, info.second);

                            } else {
                                // The cancel flag stops doPrint's loops. The queue is cleared and
                                // the semaphore released so the worker can close the printer and
                                // end.
                                mPrintCanceled = true;

                                // ジョブキューを空にして印刷を中止する
                                synchronized (mJobQueueLock) {
                                    mJobQueue.clear();
                                }
                                mPrintThreadAlive = false;
                                if (mPrintEscapement.availablePermits() == 0)
                                    mPrintEscapement.release();

                                mLastErrorCode = 0;

                                invokeOnUncontinuableErrorListener(info.first, info.second);
                            }
                        }
                        break;

                    // ページの進捗 (arg1: パーセント)
                    case EscprLib.MSG_NOTIFY_PAGE:
                        // arg1 is a percentage; 40 is passed on as 0.4.
                        invokeOnPageProgressListener(msg.arg1 / 100.0f);
                        break;

                    default:
                        break;
                }

                // Any other message clears the remembered code, so the same error is reported
                // again if it recurs after, for example, a page-progress message.
                if (msg.what != EscprLib.MSG_NOTIFY_ERROR) {
                    mLastErrorCode = 0;
                }

                return true;
            }
        };

        return new Handler(callback);
    }

    /**
     * IPアドレスを指定してプリンターを検索し, 見つかったら印刷を始める
     */
    private synchronized boolean openPrinterAndStartPrintByIpAddress(final String ipAddress) {

        // Returns as soon as the search has been posted; the result arrives later on the Handler.
        // The found flag and index are reset first because the Handler's matching counts from
        // them.
        mPrinterFound = false;

        mFoundPrinterIndex = 0;

        // 既に使用中
        if (mEscprLib != null) {

            // A library is still held from another search or print, so the permit the caller took
            // is handed back and the job fails.
            if (mPrintEscapement.availablePermits() == 0) {
                mPrintEscapement.release();
            }

            return false;
        }

        mEscprLib = null;

        try {
            // Blocks until EscprReserver hands out the library. An interrupt leaves mEscprLib
            // null, which fails the job below.
            mEscprLib = EscprReserver.blockingReserve();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mEscprLib == null) {
            if (mPrintEscapement.availablePermits() == 0) {
                mPrintEscapement.release();
            }
            return false;
        }

        mEscprLib.release_driver();

        try {
            // If initialization fails, closePrinter gives the reservation back and the job fails.
            mEscprLib.init_driver(mContext, new LocalFiles(mContext).getEscprPath());
        } catch (Exception e) {
            e.printStackTrace();
            closePrinter();
            return false;
        }

        // Handler setup, the watchdog restart and the search start are posted to the main thread
        // so that createHandler binds to the main looper; the search call itself runs on another
        // new thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                mEscprLib.setHanlder(createHandler());

                mSearchPrinterType = SearchPrinterType.SEARCH_PRINTER_2;

                // The previous watchdog is interrupted before a new one starts, so only the newest
                // 30-second timer can fire.
                mTimeoutThread.interrupt();
                mTimeoutThread = new Thread(mTimeoutRunnable);
                mTimeoutThread.start();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // FIND_PRINTER_TIMEOUT passes 10000 ms to the driver search; this is
                        // separate from the 30-second watchdog.
                        mEscprLib.search_printer2(ipAddress, "", 0, FIND_PRINTER_TIMEOUT);
                    }
                }).start();
            }
        });

        return true;
    }

    /**
     * Uses the one-permit semaphore as a completion signal. The first acquire takes the permit,
     * and the second blocks until the printing thread, the Handler, the watchdog or an error path
     * releases it. The permit is then returned so the next job starts with one.
     */
    private synchronized boolean openPrinterAndStartPrintByIpAddressBlocking(final String ipAddress) {
        try {
            mPrintEscapement.acquire();
            if (!openPrinterAndStartPrintByIpAddress(ipAddress))
                return false;

            // 印刷が終わってセマフォが解放されるまで待つ
            mPrintEscapement.acquire();

        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        mPrintEscapement.release();
        return true;
    }

    /**
     * 全体検索でプリンターを探し, 見つかったら印刷を始める
     */
    private synchronized boolean openPrinterAndStartPrintByBruteForceSearch() {
        // Follows the same protocol as the IP variant, except that it starts a full search and
        // sets type 1, so the Handler waits for FINISH before printing.
        mPrinterFound = false;
        mFoundPrinterIndex = 0;

        // 既に使用中
        if (mEscprLib != null) {
            if (mPrintEscapement.availablePermits() == 0)
                mPrintEscapement.release();

            return false;
        }
        mEscprLib = null;

        try {
            mEscprLib = EscprReserver.blockingReserve();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mEscprLib == null) {
            if (mPrintEscapement.availablePermits() == 0)
                mPrintEscapement.release();

            return false;
        }

        mEscprLib.release_driver();
        try {
            mEscprLib.init_driver(mContext, new LocalFiles(mContext).getEscprPath());
        } catch (Exception e) {
            e.printStackTrace();
            closePrinter();
            return false;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                mEscprLib.setHanlder(createHandler());

                mSearchPrinterType = SearchPrinterType.SEARCH_PRINTER_1;

                mTimeoutThread.interrupt();
                mTimeoutThread = new Thread(mTimeoutRunnable);
                mTimeoutThread.start();

                new Thread(new Runnable() {
                    public void run() {
                        // Starts the full search. The Handler picks the target from its results by
                        // matching the job's identifiers.
                        mEscprLib.search_printer(null);
                    }
                }).start();
            }
        });

        return true;
    }

    /**
     * Uses the same acquire, start, acquire, release sequence as the IP variant.
     */
    private synchronized boolean openPrinterAndStartPrintByBruteForceSearchBlocking() {
        try {
            mPrintEscapement.acquire();

            if (!openPrinterAndStartPrintByBruteForceSearch())
                return false;

            // 印刷が終わってセマフォが解放されるまで待つ
            mPrintEscapement.acquire();

        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        mPrintEscapement.release();
        return true;
    }

    /**
     * Gives the library back to EscprReserver and clears the field under mEscprLock. Driver calls
     * that check the field under that lock afterwards see null and return early. It neither ends a
     * job nor cancels a search.
     */
    private synchronized void closePrinter() {
        EscprReserver.release();
        synchronized (mEscprLock) {
            mEscprLib = null;
        }
    }

    /**
     * ジョブのプリンターを探して印刷し, 終わるまで待つ
     */
    private synchronized boolean startPrint(PrintJob job) {

        // doPrint and the Handler both read mCurrentJob, so it is set before the search starts.
        mCurrentJob = job;

        // IPアドレスが分かっていればIPアドレスで, なければ全体検索で探す
        if (!mCurrentJob.getPrinter().ipAddress.isEmpty()) {

            // An IP address takes priority. With only a serial number or MAC address the full
            // search is used, and the Handler matches on those. A printer with none of the three
            // cannot be searched for, so the job fails.
            if (!openPrinterAndStartPrintByIpAddressBlocking(mCurrentJob.getPrinter().ipAddress))
                return false;

        } else if (!mCurrentJob.getPrinter().serialNumber.isEmpty()) {

            if (!openPrinterAndStartPrintByBruteForceSearchBlocking())
                return false;

        } else if (!mCurrentJob.getPrinter().macAddress.isEmpty()) {

            if (!openPrinterAndStartPrintByBruteForceSearchBlocking())
                return false;

        } else {
            return false;
        }

        // Reached after the printing thread, the watchdog or an error path has released the
        // semaphore. The driver reservation is given back before the next job.
        closePrinter();

        return true;
    }

    /**
     * ジョブをキューに追加し, 印刷スレッドが動いていなければ開始する
     */
    public void print(final PrintJob job) {

        // A job added while the worker runs only raises the queue-wide total. Otherwise the
        // counters restart from this job and a new worker is started. Example: a 3-page job starts
        // a worker with total 3, and a 2-page job added meanwhile makes it 5.
        synchronized (mJobQueueLock) {
            Log.i("PrintQueue", "print");
            // キューにジョブを追加する
            mJobQueue.offer(job);
            Log.i("PrintQueue", "offer done");

            if (mPrintThreadAlive) {
                // 総印刷ページ数にジョブのページ数を加える
                mTotalPageCountOfAll += job.getPageList().size();
            } else {
                mPrintThreadAlive = true;
                mTotalPageCountOfAll = job.getPageList().size();
                mCurrentPageOfAll = 0;

                mPrintThread = new Thread(mPrintRunnable);
                mPrintThread.start();
            }
        }
    }

    /**
     * 現在の印刷をキャンセルし, キューを空にする
     */
    public void cancel() {
        // The cancel flag and confirm_cancel are used only while a worker is running, but the
        // queue is cleared and listeners notified in every case. The flag stops doPrint's retry,
        // page and status loops until the worker or an error path resets it.
        if (mPrintThreadAlive) {
            mPrintCanceled = true;
            EscprLib lib = mEscprLib;
            if (lib != null) {
                lib.confirm_cancel(true);
            }
        }

        synchronized (mJobQueueLock) {
            Log.i("PrintQueue", "cancel");
            mJobQueue.clear();
        }
        invokeOnCancelListener();
    }

    public boolean isOnCanceling() {
        // True from cancel() until the worker or an error path resets the flag.
        return mPrintCanceled;
    }
}
