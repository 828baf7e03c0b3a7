/*
 * Searches the network for printers through the shared EscprLib and reports each named result to a
 * listener. start reserves the library, resets and initializes the driver, points its callbacks at
 * mHandler and runs the search on a background thread. Results arrive as handler messages, and a
 * FINISH message drops the library and returns the reservation. stop only asks the library to
 * cancel, so the reservation is given back later by that FINISH message, not by stop.
 */
package com.epson.pocketdocument.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.pocketdocument.LocalFiles;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class NetworkPrinterSearcher {
    private EscprLib mEscprLib = null;
    private Context mContext = null;
    private String mWorkingDir = "";

    /**
     * Notified with EpsonPrinter information when a printer is found.
     */
    OnPrinterFoundListener mOnPrinterFoundListener = null;

    /**
     * Handler for monitoring search state.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case EscprLib.MSG_FIND_PRINTER_CALLBACK:
                    // Each callback string is turned into a printer, and results with an empty
                    // name are not passed to the listener.
                    EpsonPrinter printer = PrinterUtilities.foundPrinter((String)message.obj);
                    if(mOnPrinterFoundListener!=null && !printer.name.isEmpty()){
                        mOnPrinterFoundListener.onPrinterFound(printer);
                    }
                    // The mEscprLib check means a repeated FINISH releases the reservation at most
                    // once per start.
                    if(((String)message.obj).equals("FINISH") && mEscprLib!=null){
                        mEscprLib = null;
                        EscprReserver.release();
                    }
                    break;
            }
            return true;
        }
    });

    public NetworkPrinterSearcher(Context context) {
        mContext = context;
        mWorkingDir = new LocalFiles(context).getEscprPath();
    }

    public void setOnPrinterFoundListener(OnPrinterFoundListener onPrinterFoundListener) {
        mOnPrinterFoundListener = onPrinterFoundListener;
    }

    /**
     * Returns false without searching when the library is already reserved or the driver cannot be
     * reset or initialized; true means the search thread has started and the reservation stays
     * held until FINISH.
     */
    public boolean start() {
        final EscprLib escprLib = EscprReserver.reserve();
        if(escprLib == null){
            return false;
        }

        mEscprLib = escprLib;

        // Taken at once, so the timed wait below succeeds only when the release_driver thread
        // hands this permit back.
        final Semaphore semaphore = new Semaphore(1);
        try {
            semaphore.acquire();    // reached zero.
        } catch (InterruptedException e) {
            e.printStackTrace();
            mEscprLib = null;
            EscprReserver.release();
            return false;
        }

        // release_driver runs on its own thread so a hang costs at most the 1000 ms wait; on
        // timeout start gives up and that thread returns the reservation once it finishes.
        final boolean[] gaveUp = {false};
        new Thread(new Runnable() {
            @Override
            public void run() {
                escprLib.release_driver();
                synchronized (gaveUp) {
                    if (gaveUp[0]) {
                        EscprReserver.release();
                    } else {
                        semaphore.release();
                    }
                }
            }
        }).start();

        try {
            if(!semaphore.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                synchronized (gaveUp) {
                    // Rechecks under the lock in case release_driver finished just after the
                    // timeout; if so, start carries on normally instead of giving up.
                    if (!semaphore.tryAcquire()) {
                        gaveUp[0] = true;
                        mEscprLib = null;
                        return false;
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            synchronized (gaveUp) {
                if (!semaphore.tryAcquire()) {
                    gaveUp[0] = true;
                    mEscprLib = null;
                    return false;
                }
            }
            // Reached only when the driver thread had already handed back its permit, so that
            // thread will not return the reservation and start must do it here.
            mEscprLib = null;
            EscprReserver.release();
            return false;
        }

        try {
            mEscprLib.init_driver(mContext, new LocalFiles(mContext).getEscprPath());
        } catch (Exception e){
            e.printStackTrace();
            mEscprLib = null;
            EscprReserver.release();
            return false;
        }

        mEscprLib.setHanlder(mHandler);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mEscprLib.search_printer(null);
            }
        }).start();

        return true;
    }

    /**
     * ネットワークプリンタ検索の停止を依頼します。
     */
    public void stop() {
        // Nothing to cancel when no search holds the library, such as after FINISH or a failed
        // start.
        if(mEscprLib == null){
            return;
        }

        mEscprLib.cancel_search_printer();
    }

    public interface OnPrinterFoundListener {
        void onPrinterFound(EpsonPrinter printer);
    }
}
