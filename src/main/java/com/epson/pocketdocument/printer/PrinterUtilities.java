/*
 * Parses a printer description whose fields are separated by "||" into a printer object, choosing
 * the field layout by how many fields the split yields. Separate layouts cover nine or more
 * fields, five to eight, exactly four and exactly three. Fewer than three fields, or a
 * five-to-eight-field record whose language field parses to anything but 1, returns the printer
 * without any fields set here.
 */
package com.epson.pocketdocument.printer;

import com.epson.mobilephone.common.EpLog;
import com.epson.pocketdocument.utilities.Tools;

public class PrinterUtilities {
    // Builds a printer from "||"-separated printer info text
    public static EpsonPrinter foundPrinter(String textEncodePrinterInfo) {
        EpsonPrinter printer = new EpsonPrinter();
        // The separator is escaped because split takes a regex; split also drops trailing empty
        // fields, so "A||B||C||" counts as three fields.
        String[] array = textEncodePrinterInfo.split("\\|\\|");

        // In this layout, name, printer id, serial number and common device name come from
        // positions 1, 3, 6 and 8.
        if (array.length >= 9) {
            printer.name = array[1];
            printer.ipAddress = array[5];
            printer.printerId = array[3];
            printer.serialNumber = array[6];
            printer.ipAddress = array[7];
            printer.commonDeviceName = array[8];
        } else if (array.length >= 5) { // [Name] || [IPAddress] || [PrinterID] || [SerialNumber] || [CommonDeviceName] (|| [Language])
            String serialNumber = array[3];
            if (serialNumber == null) {
                serialNumber = "";
            }
            String commonDeviceName = array[4];
            if (commonDeviceName == null) {
                commonDeviceName = "";
            }

            // The optional sixth field is read as a language code. A value that does not parse as
            // a number is only logged, and parsing then carries on as if the field were absent.
            if (array.length >= 6) {
                String rawLanguage = array[5];
                if (rawLanguage != null) {
                    try {
                        int language = Integer.parseInt(rawLanguage);
                        if (language != 1) {
                            EpLog.d(" Not EPS_LANG_ESCPR!!  " + commonDeviceName);
                            return printer;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            printer.name = array[0];
            printer.ipAddress = array[1];
            printer.printerId = array[2];
            //Parsing MAC addresses from the printerId
            if (printer.printerId.length() > 12) {
                String candidate = printer.printerId.substring(printer.printerId.length() - 12);
                if (Tools.isValidColonLessMacAddress(candidate)) {
                    printer.macAddress = candidate.substring(0, 2) + ":" +
                            candidate.substring(2, 4) + ":" +
                            candidate.substring(4, 6) + ":" +
                            candidate.substring(6, 8) + ":" +
                            candidate.substring(8, 10) + ":" +
                            candidate.substring(10, 12);
                }
            }
            printer.serialNumber = serialNumber;
            printer.commonDeviceName = commonDeviceName;
        } else if (array.length == 4) { // [Name] || [IPAddress] || [PrinterId] || [SerialNumber]
            String serialNumber = array[3];
            if (serialNumber == null) {
                serialNumber = "";
            }
            printer.name = array[0];
            printer.ipAddress = array[1];
            printer.printerId = array[2];
            printer.serialNumber = serialNumber;
            printer.commonDeviceName = "";
        } else if (array.length == 3) { // [Name] || [IPAddress] || [PrinterId]
            printer.name = array[0];
            printer.ipAddress = array[1];
            printer.printerId = array[2];
            printer.serialNumber = "";
            printer.commonDeviceName = "";
        }
        return printer;
    }
}
