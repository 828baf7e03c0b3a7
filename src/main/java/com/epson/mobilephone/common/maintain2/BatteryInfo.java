package com.epson.mobilephone.common.maintain2;

/**
 * Battery information, filled by EscprLib.getBatteryInfo
 */
public class BatteryInfo {
    public int powerSourceType;
    public int batteryChargeState;
    public int batteryRemain;
}
