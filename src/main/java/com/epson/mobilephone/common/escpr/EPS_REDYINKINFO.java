/*
 * Five public int status fields, all 0 until the driver call fills them.
 */
package com.epson.mobilephone.common.escpr;

/**
 * Ready-ink status, filled by {@link EscprLib#epsGetReadyPrintStatus(EPS_REDYINKINFO)}
 */
public class EPS_REDYINKINFO {
    public int emaStatus;
    public int subscriptionStatus;
    public int subscriptionErrorCode;
    public int subscriptionMode;
    public int subscriptionError;
}
