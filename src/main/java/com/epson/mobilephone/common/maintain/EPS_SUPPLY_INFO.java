/*
 * Supply information holding only power-source details; the nested object is created up front, so
 * it is never null.
 */
package com.epson.mobilephone.common.maintain;

/**
 * Supply information, filled by EscprLib.epsWrapperGetSupplyInfo
 */
public class EPS_SUPPLY_INFO {
    public EPS_POWER_SOURCE_INFO powerSourceEx = new EPS_POWER_SOURCE_INFO();

    /**
     * Power source and batteries
     */
    public static class EPS_POWER_SOURCE_INFO {
        public int powerSource;
        public int number;
        /**
         * The arrays start empty rather than null, so reading their length is valid before the
         * driver fills them.
         */
        public int[] batteryType = new int[0];
        public int[] batteryState = new int[0];
        public int[] remaining = new int[0];
    }
}
