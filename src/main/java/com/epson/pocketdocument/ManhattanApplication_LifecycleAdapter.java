/*
 * Routes process lifecycle events to ManhattanApplication: ON_START calls started, ON_STOP calls
 * stopped, and every other event is ignored. When a MethodCallsLogger is given, each call runs
 * only if approveCall approves it.
 */
package com.epson.pocketdocument;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ManhattanApplication_LifecycleAdapter implements GeneratedAdapter {

    final ManhattanApplication mReceiver;

    ManhattanApplication_LifecycleAdapter(ManhattanApplication receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The receiver has no any-event handler, so the onAny pass does nothing.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("started", 1)) {
                mReceiver.started();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("stopped", 1)) {
                mReceiver.stopped();
            }
            return;
        }
    }
}
