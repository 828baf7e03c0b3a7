package com.epson.mobilephone.common.maintain;

import android.content.Context;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.escpr.EscprLib;

/**
 * This class responses for implementing the printer's maintain functions such as initializing
 * driver, searching printer, setting printer and querying printer status.
 *
 */
public class MaintainPrinter {
    protected EscprLib mEscprLib;

    protected MaintainPrinterInfo mPrinterInfor;

    //Print driver index in search results.
    protected int mSearchPos = 0;

    /**
     * Constructor of the class. Obtains the print driver instance and creates the printer information holder.
     */
    public MaintainPrinter() {
        // EscprLib is a shared instance, so every MaintainPrinter drives the same driver. Only
        // mPrinterInfor and mSearchPos belong to each object.
        mEscprLib = EscprLib.getInstance();
        mPrinterInfor = new MaintainPrinterInfo();
    }

    /**
     * Set mSearchPos value.
     *
     * @param searchPos An integer value indexing where the printer in the printers list is
     */
    public void setMSearchPos(int searchPos) {
        mSearchPos = searchPos;
    }

    /**
     * Getter method of mEscprLib variable
     *
     * @return EscprLib(Print driver) instance.
     */
    public EscprLib getMEscpLib() {
        return mEscprLib;
    }

    /**
     * Getter method of mPrinterInfo variable.
     *
     * @return MaintainPrinterInfo instance.
     */
    public MaintainPrinterInfo getMPrinterInfor() {
        return mPrinterInfor;
    }

    /**
     * Getter method of mSearchPos variable.
     *
     * @return mSearchPos
     */
    public int getMSearchPos() {
        return mSearchPos;
    }

    /**
     * Calling print driver(EscprLib) API's init_driver function.
     *
     * @param act    Calling activity.
     * @param driver Setting value. Unused.
     * @return result of init_driver.
     */
    public int doInitDriver(final Context act, int driver) {
        // The app's external files directory is passed to the driver as its working path. The
        // driver argument is ignored.
        String tempPath = act.getExternalFilesDir(null).getPath();
        EpLog.i("MaintainPrinter", "**********doInitDriver************:" + tempPath);

        return mEscprLib.init_driver(act, tempPath);
    }

    /**
     * Calling print driver (EscprLib) API's release_driver function.
     *
     * @return result of release_driver.
     */
    public int doReleaseDriver() {
        return mEscprLib.release_driver();
    }

    /**
     * Calling print driver (EscprLib) API's search_printer function.
     *
     * @param sec    setting second (not used)
     * @param driver setting driver (not used)
     * @return result of search_printer.
     */
    public int doFindPrinter(int sec, int driver) {
        EpLog.i("MaintainPrinter", "**********Call do find printer************");
        // Passes null instead of an address; doProbePrinter passes the given IP to the same call.
        return mEscprLib.search_printer(null);
    }

    /**
     * Getting printer language.
     *
     * @return Printer language enumration value.
     */
    public int doGetLang() {
        return mEscprLib.get_lang();
    }

    /**
     * Getting printer's IP address.
     *
     * @return string of IP address.
     */
    public String doGetIp() {
        return mEscprLib.epsWrapperGetIp();
    }

    /**
     * Calling cancel printer searching function.
     *
     * @return result of cancel_search_printer.
     */
    public int doCancelFindPrinter() {
        return mEscprLib.cancel_search_printer();
    }

    /**
     * Set getting printer index to instance
     *
     * @return result of set_printer.
     */
    public int doSetPrinter() {
        // Uses whatever mSearchPos holds, so call setMSearchPos first. The default 0 picks the
        // first search result.
        return mEscprLib.set_printer(mSearchPos);
    }

    /**
     * Get printer's status information
     *
     * @return result of epsWrapperGetStatus.
     */
    public int doGetStatus() {
        // The status array owned by mPrinterInfor is handed to the driver. The int returned is
        // only the call's result code.
        return mEscprLib.epsWrapperGetStatus(mPrinterInfor.getMStatus());
    }

    /**
     * Calling printer's maintain function.
     *
     * @param type Maintain item type
     * @return result of epsWrapperDoMainteCmd.
     */
    public int doDoMainteCmd(int type) {
        EpLog.i("MaintainPrinter", "**********doDoMainteCmd************");
        // type is forwarded unchecked.
        return mEscprLib.epsWrapperDoMainteCmd(type);
    }

    /**
     * Get the printer's ink information.
     *
     * @return result of epsWrapperGetSupplyInfo.
     */
    public int doGetSupplyInfo() {
        return mEscprLib.epsWrapperGetSupplyInfo(mPrinterInfor.getMSupplyInfo());
    }

    /**
     * Same as doGetSupplyInfo.
     *
     * @return result of epsWrapperGetSupplyInfo.
     */
    public int doGetSupplyInfoEx() {
        return mEscprLib.epsWrapperGetSupplyInfo(mPrinterInfor.getMSupplyInfo());
    }

    /**
     * Search specific IP printer
     *
     * @param sec         searching second (not used)
     * @param driver      setting driver (not used)
     * @param IPPrinterIp the specific IP printer
     * @return result of search_printer.
     */
    public int doProbePrinter(int sec, int driver, String IPPrinterIp) {
        EpLog.i("MaintainPrinter", "doProbePrinter");
        // sec and driver are ignored. Only the address reaches the driver.
        return mEscprLib.search_printer(IPPrinterIp);
    }

}
