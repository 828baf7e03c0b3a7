package com.epson.mobilephone.common.escpr;

/**
 * MIB data passed between the driver and mibIOFunc
 */
public class MIBDataBlock {
}
