/*
 * Guards the one shared EscprLib with a one-permit semaphore so only one holder uses it at a time;
 * callers get it from reserve or blockingReserve and must call release exactly once afterwards.
 */
package com.epson.pocketdocument.printer;

import com.epson.mobilephone.common.escpr.EscprLib;

import java.util.concurrent.Semaphore;

public class EscprReserver {
    /**
     * Singleton EscprLib instance
     */
    private static final EscprLib sEscprLib = EscprLib.getInstance();
    private static Semaphore sSemaphore = new Semaphore(1);

    public static EscprLib reserve() {
        if(sSemaphore.tryAcquire()) {
            return sEscprLib;
        }
        return null;
    }

    public static EscprLib blockingReserve() throws InterruptedException {
        sSemaphore.acquire();
        return sEscprLib;
    }

    public static void release() {
        sSemaphore.release();
    }
}
