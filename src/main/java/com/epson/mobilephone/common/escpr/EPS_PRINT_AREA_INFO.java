package com.epson.mobilephone.common.escpr;

/**
 * Printable area information, filled by the driver
 */
public class EPS_PRINT_AREA_INFO {
}
