/*
 * Describes one printer by name, network and identity strings, and travels between Android
 * components as a Parcelable. Fields start as empty strings and are public, so callers fill or
 * read them directly. createPrinter builds one from a single address string by deciding which
 * field that string belongs in.
 */
package com.epson.pocketdocument.printer;

import android.os.Parcel;
import android.os.Parcelable;

import com.epson.pocketdocument.utilities.Tools;

public class EpsonPrinter implements Parcelable {
    public String name = "";
    public String ipAddress = "";           // 例:"192.168.1.1"
    public String macAddress = "";
    public String printerId = "";
    public String serialNumber = "";
    public String commonDeviceName = "";

    /**
     * Reads the six strings in exactly the order writeToParcel writes them; a mismatch would shift
     * values into the wrong fields.
     */
    protected EpsonPrinter(Parcel in) {
        name = in.readString();
        ipAddress = in.readString();
        macAddress = in.readString();
        printerId = in.readString();
        serialNumber = in.readString();
        commonDeviceName = in.readString();
    }

    public static final Creator<EpsonPrinter> CREATOR = new Creator<EpsonPrinter>() {
        @Override
        public EpsonPrinter createFromParcel(Parcel in) {
            return new EpsonPrinter(in);
        }

        @Override
        public EpsonPrinter[] newArray(int size) {
            return new EpsonPrinter[size];
        }
    };

    /**
     * macAddress is not a parameter here, so it keeps its empty default.
     */
    public EpsonPrinter(String name, String ipAddress, String printerId, String serialNumber, String commonDeviceName) {
        this.name = name;
        this.ipAddress = ipAddress;
        this.printerId = printerId;
        this.serialNumber = serialNumber;
        this.commonDeviceName = commonDeviceName;
    }

    public EpsonPrinter() {

    }

    /**
     * Checks run in the order IP address, serial number, MAC address, and the first match wins, so
     * a string valid in two forms fills only one field; if none matches, null is returned instead
     * of an empty printer.
     */
    public static EpsonPrinter createPrinter(String address){
        EpsonPrinter printer = new EpsonPrinter();
        if (Tools.isValidIpAddress(address)) {
            printer.ipAddress = address;
        }
        else if (Tools.isValidSerialNumber(address)) {
            printer.serialNumber = address;
        }
        else if (Tools.isValidMacAddress(address)) {
            printer.macAddress = address;
        }
        else {
            return null;
        }
        return printer;
    }

    // 以下必要
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(ipAddress);
        parcel.writeString(macAddress);
        parcel.writeString(printerId);
        parcel.writeString(serialNumber);
        parcel.writeString(commonDeviceName);
    }

}
