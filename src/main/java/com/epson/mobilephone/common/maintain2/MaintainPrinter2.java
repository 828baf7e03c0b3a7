package com.epson.mobilephone.common.maintain2;

import android.content.Context;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.escpr.EscprLib;

import java.util.EnumMap;

/**
 * This class responses for implementing the printer's maintain functions such as
 * initializing driver, searching printer, setting printer and querying printer status.
 *
 */
public class MaintainPrinter2
{
    /**
     * Singleton: the only instance is the one returned by getInstance.
     */
    private MaintainPrinter2() {};
    private static final MaintainPrinter2 maintainPrinter_INSTANCE = new MaintainPrinter2();
    public static MaintainPrinter2 getInstance() {
        return maintainPrinter_INSTANCE;
    }
    // Serializes calls into the native library.
    private static Object lockObj = new Object();

    /**
     * Shared EscprLib instance, so this singleton and any other user of EscprLib drive the same
     * native library.
     */
    protected EscprLib mEscpLib = EscprLib.getInstance();

    protected MaintainPrinterInfo2 mPrinterInfor = new MaintainPrinterInfo2();

    /**
     * Printer status values.
     * */
    public static final int STATUS_IDEL  = 0;
    public static final int STATUS_PRINTING  = 1;
    public static final int STATUS_BUSY  = 2;
    public static final int STATUS_CANCELLING  = 3;
    public static final int STATUS_ERROR  = 4;

    //Print driver index in search results.
    protected int mSearchPos = 0;
    /**
     * Set mSearchPos value.
     *
     * @param search_pos  An integer value indexing where the printer in the printers list is
     * */
    public void setMSearchPos (int search_pos) {
        this.mSearchPos = search_pos;
    }

    /**
     * Getter method of mEscpLib variable
     *
     * @return EscprLib(Print driver) instance.
     * */
    public EscprLib getMEscpLib() {
        return this.mEscpLib;
    }

    /**
     * Getter method of mPrinterInfo variable.
     *
     * @return MaintainPrinterInfo2 instance.
     * */
    public MaintainPrinterInfo2 getMPrinterInfor() {
        return this.mPrinterInfor;
    }

    /**
     * Getter method of mSearchPos variable.
     *
     * @return mSearchPos
     * */
    public int getMSearchPos() {
        return this.mSearchPos;
    }

    /**
     * Calling print driver(EscprLib) API's epsWrapperInitDriver function.
     *
     * @param act  Calling activity.
     * @param driver  Setting value.
     *
     * @return result of epsWrapperInitDriver.
     * */
    public int doInitDriver(final Context act, int driver) {
        EpLog.i("MaintainPrinter2"," @@@@@@@    doInitDriver                 @");
        EpLog.i(mEscpLib.is64bit()?"Native is operating at ☆ 64 bit !!":"Native is operating at 32 bit");
        return mEscpLib.epsWrapperInitDriver(act, driver);
    }

    /**
     * Calling print driver (EscprLib) API's release_driver function.
     *
     * @return result of release_driver.
     * */
    public int doReleaseDriver() {
        EpLog.i("MaintainPrinter2"," xxxxxxx    doReleaseDriver                x");
        return mEscpLib.release_driver();
    }

    /**
     * Calling print driver (EscprLib) API's doFindPrinter function.
     *
     * @param sec  find type
     * @param driver  setting driver
     * @return result of doFindPrinter.
     * */
    public int doFindPrinter(int sec, int driver) {
        // The whole search runs while holding lockObj. Status, ink, probe, paper, firmware,
        // battery and maintenance-box calls wait until it returns.
        synchronized (lockObj){
            EpLog.i("MaintainPrinter2", "**********Call do find printer************");
            // Set before the search starts; doCancelFindPrinter clears it.
            mEscpLib.setSearchStt(true);

            // Cleared before every search and probe, so each run starts its address check fresh.
            mEscpLib.resetIPAdressCheck();
            EpLog.i("MaintainPrinter2", "findType = " + sec);

            int ret = mEscpLib.doFindPrinter(sec, driver);


            EpLog.i("MaintainPrinter2", "**********Finish do find printer************");
            return ret;
        }
    }

    /**
     * Getting printer language.
     *
     * @return Printer language enumration value.
     * */
    public int doGetLang() {
        return mEscpLib.get_lang();
    }

    /**
     * Getting printer's IP address.
     *
     * @return string of IP address.
     * */
    public String doGetIp() {
        return mEscpLib.epsWrapperGetIp();
    }

    /**
     * Getting printer's ID.
     *
     * @return string of printer ID.
     */
    public String doGetId(){
        return  mEscpLib.epsWrapperGetId();
    }

    /**
     * Calling cancel printer searching function.
     *
     * @return result of epsWrapperCancelFindPrinter.
     * */
    public int doCancelFindPrinter() {
        // Deliberately outside lockObj. Taking the lock would block until the running
        // doFindPrinter finished, and then there would be nothing left to cancel. The flag is
        // cleared before the native cancel.
        mEscpLib.setSearchStt(false);
        return mEscpLib.epsWrapperCancelFindPrinter();
    }

    /**
     * Set getting printer index to instance
     *
     * @return result of set_printer.
     * */
    public int doSetPrinter() {
        // Uses mSearchPos as set by setMSearchPos. The default 0 selects the first search result.
        return mEscpLib.set_printer(mSearchPos);
    }

    /**
     * Get printer's status information
     *
     * @return result of epsWrapperGetStatus.
     * */
    public int doGetStatus() {
        synchronized (lockObj){
            // The array held by mPrinterInfor is passed to the driver. The return value is the
            // result code, not a status.
            return mEscpLib.epsWrapperGetStatus(mPrinterInfor.getMStatus());
        }
    }

    /**
     * Calling printer's maintain function.
     *
     * @param type Maintain item type
     * @return result of epsWrapperDoMainteCmd.
     * */
    public int doDoMainteCmd(int type) {
        synchronized (lockObj){
            EpLog.i("MaintainPrinter2", "**********doDoMainteCmd************");
            return mEscpLib.epsWrapperDoMainteCmd(type);
        }
    }
    /**
     * Get the printer's ink information.
     *
     * @return result of epsWrapperGetInkInfo2.
     * */
    public int doGetInkInfo() {
        synchronized (lockObj){
            return mEscpLib.epsWrapperGetInkInfo2(mPrinterInfor);
        }
    }

    /**
     * Search specific IP printer
     *
     * @param sec  searching second
     * @param IPPrinterType  printer type
     * @param IPPrinterIp  the specific IP printer
     * @param nameFieldIndex  name field index
     * @return result of epsWrapperProbePrinter2 (negative on error)
     * */
    public int doProbePrinter(int sec, String IPPrinterType, String IPPrinterIp, int nameFieldIndex) {
        synchronized (lockObj) {
            EpLog.i("MaintainPrinter2", "**********Call doProbePrinter************");
            mEscpLib.resetIPAdressCheck();
            // A negative result is logged and still returned to the caller unchanged.
            int retNum = mEscpLib.epsWrapperProbePrinter2(sec, IPPrinterType, IPPrinterIp, nameFieldIndex);
            if(retNum < 0) {
                EpLog.e("MaintainPrinter2", "ret=" + retNum);
            }
            EpLog.i("MaintainPrinter2", "**********Finish doProbePrinter************");
            return retNum;
        }
    }

    /**
     * Package-private shortcut to the status array held by the singleton's info holder.
     */
    int[] getStatus() {
        return getMPrinterInfor().getMStatus();
    }

    /**
     * 用紙情報を取得する
     */
    public int[] getMediaInfo(int papersource, int papersize)
    {
        return mEscpLib.epsWrapperGetMediaInfo(papersource, papersize);
    }

    public int[] getPaperInfo(){
        int[] papers;
        synchronized (lockObj) {
            // Fetched under the lock and returned after it is released.
            papers = mEscpLib.epsWrapperGetPaperInfo();
        }
        return papers;
    }

    public int getFirmwareInfo(
            final EnumMap<EscprLib.PrinterFirmInfo,String> responseValues ){

        int ret;
        synchronized (lockObj) {
            ret = mEscpLib.getFirmwareInfo(responseValues);
        }

        return ret;
    }

    public int getFirmwareInfoEx(
            final EnumMap<EscprLib.PrinterFirmInfoEx,String> responseValues ){

        int ret;
        synchronized (lockObj) {
            ret = mEscpLib.getFirmwareInfoEx(responseValues);
        }

        return ret;
    }

    public int getBatteryInfo(BatteryInfo batteryInfo){
        int ret;
        synchronized (lockObj) {
            // Overloads are chosen by argument type: BatteryInfo uses getBatteryInfo and
            // BatteryInfoEx uses getBatteryInfoEx.
            ret = mEscpLib.getBatteryInfo(batteryInfo);
        }

        return ret;
    }

    public int getBatteryInfo(BatteryInfoEx batteryInfoEx){
        int ret;
        synchronized (lockObj) {
            ret = mEscpLib.getBatteryInfoEx(batteryInfoEx);
        }

        return ret;
    }

    /**
     * デバイスのメンテナンスボックス情報をまとめて取得する。
     */
    public  int[] getMaintenanceBoxInformation () {
        int[] retArray;
        synchronized (lockObj) {
            retArray = mEscpLib.epsWrapperGetMaintenanceBoxInformation();
        }
        return retArray;
    }

    public int getEmaStatus(int[] emaStatus){
        int ret;
        synchronized (lockObj) {
            ret = mEscpLib.epsWrapperGetEmaStatus(emaStatus);
        }
        return ret;
    }

    /**
     * freshness is passed to the driver unchanged.
     */
    public int setEmaStatus(int freshness){
        synchronized (lockObj) {
            return mEscpLib.epsWrapperSetEmaStatus(freshness);
        }
    }
}
