package com.epson.mobilephone.common.maintain2;

/**
 * Battery information for several batteries, filled by EscprLib.getBatteryInfoEx
 */
public class BatteryInfoEx {
    public int powerSourceType;
    public int number;
    public int[] batteryType;
    public int[] batteryState;
    public int[] batteryRemain;
}
