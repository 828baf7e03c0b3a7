/*
 * Each execute call starts a new thread that runs the subscription-status update, then reads its
 * result and passes both to the callback. Cancelling only suppresses the callback, so the driver
 * calls still run. isShutdown turns true once the thread finishes, cancelled or not.
 */
package com.epson.mobilephone.common.escpr;

/**
 * Updates the subscription status on a worker thread and reports it to the callback unless
 * cancelled first.
 */
class epsISubsUpdateStatusSyncTask {
    private final epsISubsUpdateStatusCallback mCallback;
    private volatile boolean mCancel = false;
    private volatile boolean mShutdown = false;

    epsISubsUpdateStatusSyncTask(epsISubsUpdateStatusCallback callback) {
        mCallback = callback;
    }

    void execute() {
        new Thread(() -> {
            EscprLib lib = EscprLib.getInstance();
            int[] status = new int[1];
            int ret = lib.epsISubsUpdateStatus();
            // If the update fails, its code is reported with status 0, because the result is never
            // read.
            if (ret == 0) {
                ret = lib.epsISubsGetUpdateResult(status);
            }
            if (!mCancel && mCallback != null) {
                mCallback.onUpdateStatus(ret, status[0]);
            }
            mShutdown = true;
        }).start();
    }

    boolean isShutdown() {
        return mShutdown;
    }

    void setCancel() {
        mCancel = true;
    }
}
