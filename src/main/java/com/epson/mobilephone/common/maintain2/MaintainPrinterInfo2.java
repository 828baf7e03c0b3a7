package com.epson.mobilephone.common.maintain2;

/**
 * Holds what the driver reports for {@link MaintainPrinter2}
 */
public class MaintainPrinterInfo2 {
    private final int[] mStatus = new int[4];

    public int[] getMStatus() {
        return mStatus;
    }
}
