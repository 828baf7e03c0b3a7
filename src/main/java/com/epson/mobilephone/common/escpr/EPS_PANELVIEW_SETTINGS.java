package com.epson.mobilephone.common.escpr;

/**
 * Printer panel view settings, filled by the driver
 */
public class EPS_PANELVIEW_SETTINGS {
}
