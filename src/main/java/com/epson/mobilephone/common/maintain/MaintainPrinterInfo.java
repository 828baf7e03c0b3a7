package com.epson.mobilephone.common.maintain;

/**
 * Holds what the driver reports for {@link MaintainPrinter}
 */
public class MaintainPrinterInfo {
    private final int[] mStatus = new int[4];
    private final EPS_SUPPLY_INFO mSupplyInfo = new EPS_SUPPLY_INFO();

    public int[] getMStatus() {
        return mStatus;
    }

    public EPS_SUPPLY_INFO getMSupplyInfo() {
        return mSupplyInfo;
    }
}
