/*
 * Wraps a native printing and printer-management library behind one shared instance. Java methods
 * check arguments, set up output arrays or objects, call native methods, and copy results into
 * caller-supplied maps, StringBuffers and data objects. They return the native integer code, and a
 * rejected argument returns -1012 without reaching native code. Native code calls back through
 * findPrinterCallback, epsNotifyDataChange, findPrinterCB and the epsNotify methods, which build
 * Message objects for the Handler set by setHanlder. State shared across calls includes
 * searchLang, which filters results by language; printerIp, printerId and bInvalidId, which let an
 * address probe detect a different device answering; and a static weak reference that routes MIB
 * requests to a caller object through reflection. Static helpers hand hashing, AES, HMAC and key
 * exchange to EncryptionProcessing and Utils.
 */
package com.epson.mobilephone.common.escpr;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.maintain.EPS_SUPPLY_INFO;
import com.epson.mobilephone.common.maintain2.BatteryInfo;
import com.epson.mobilephone.common.maintain2.BatteryInfoEx;
import com.epson.mobilephone.common.maintain2.MaintainPrinterInfo2;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Objects;
import java.util.Random;

/**
 * Only one instance exists, created eagerly and returned by getInstance, and the private
 * constructor blocks any other. Every caller therefore shares the handler, language filter and
 * probe fields below.
 */
public class EscprLib
{
    public static final int EPS_ERR_NONE = 0;
    public static final int EPS_ERR_PRINTER_NOT_FOUND = -1300;

    /**
     * Values placed in Message.what by the callback methods. MSG_FIND_PRINTER_CALLBACK carries
     * either a raw result line in obj or Bundle data from findPrinterCB, so a receiver has to
     * check which one is set.
     */
    public static final int MSG_FIND_PRINTER_CALLBACK = 0;
    public static final int MSG_NOTIFY_CONTINUEABLE = 1;
    public static final int MSG_NOTIFY_ERROR = 2;
    public static final int MSG_NOTIFY_PAGE = 30;


    /**
     * Longest address string accepted by epsWrapperGetEpsNicType. MACADRESS_SIZE and RUNDOM_SIZE
     * fix the six MAC bytes and four random bytes that getEngineId writes.
     */
    private static final int INET6_ADDRSTRLEN = 45;
    private static final int MACADRESS_SIZE = 6;
    private static final int RUNDOM_SIZE = 4;

    /**
     * Each constant carries a distinct single-bit value, from 0x0001 up to 0x0010, returned by
     * getValue.
     */
    public enum InResolution {
        EPS_IR_360X360(0x0001),
        EPS_IR_720X720(0x0002),
        EPS_IR_150X150(0x0004),
        EPS_IR_300X300(0x0008),
        EPS_IR_600X600(0x0010);

        private int val;

        InResolution(int val) {
            this.val = val;
        }

        public int getValue() { return val; }
    }

    public enum snmpParseType {
        STRING,
        MAC_ADDRESS,
        INTEGER,
        SECURITY
    }

    /**
     * Keys of the map filled by getFirmwareInfo; PrinterFirmInfoEx adds updateProtcol for
     * getFirmwareInfoEx.
     */
    public enum PrinterFirmInfo {
        NicFlg,
        NetVer,
        MainVer,
        FY,
        MarketID,
        UrlVer
    }

    public enum PrinterFirmInfoEx {
        NicFlg,
        NetVer,
        MainVer,
        FY,
        MarketID,
        UrlVer,
        updateProtcol
    }

    public enum nicFlg {
        EPS_NICPASSWORD_ENABLE(1),
        EPS_NICPASSWORD_NONE(2);
        private final int id;
        nicFlg(int id) { this.id = id; }
        public int getInt() { return id; }
        /**
         * Linear lookup by numeric id; any id other than 1 or 2 returns null. In getFirmwareInfoEx
         * that null leads to a NullPointerException, which its RuntimeException handler turns into
         * an empty map.
         */
        public static nicFlg getType(int id) {
            for (nicFlg e : values()) {
                if (e.getInt() == id) return e;
            }
            return null;
        }
    }

    public enum UpdateProtcol {
        EPS_FIRMUPDATE_HTTP(8),
        EPS_FIRMUPDATE_HTTPS(128);
        private final int id;
        UpdateProtcol(int id) { this.id = id; }
        public int getInt() { return id; }
        /**
         * Same lookup as nicFlg.getType: 8 maps to HTTP, 128 to HTTPS, and anything else to null.
         */
        public static UpdateProtcol getType(int id) {
            for (UpdateProtcol e : values()) {
                if (e.getInt() == id) return e;
            }
            return null;
        }
    }

    /**
     * Has no reverse lookup. epwWrapperGetDefaultAdminPasswordType maps native 0 and 1 to SERIAL
     * and RANDOM and every other value to EPS_APT_NONE_OR_SERIAL.
     */
    public enum passwordType {
        EPS_APT_NONE_OR_SERIAL(255),
        EPS_APT_SERIAL(0),
        EPS_APT_RANDOM(1);
        private final int id;
        passwordType(int id) { this.id = id; }
        public int getInt() { return id; }
    }

    public static final int SECURITY_TYPE_NONE = 0x00;
    public static final int SECURITY_TYPE_AUTO = 0xFF;

    static {
        // Loads the native library once, when the class initializes, which happens before
        // getInstance can return.
        try {
            System.loadLibrary("escprlib");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final EscprLib instance = new EscprLib();

    private EscprLib() {
    }

    public static EscprLib getInstance() {
        return instance;
    }

    /**
     * Probe-check state: epsWrapperProbePrinter2 sets printerIp and printerId, findPrinterCB reads
     * them and sets bInvalidId, and resetIPAdressCheck clears all three. volatile makes a write on
     * one thread visible to a callback running on another.
     */
    volatile boolean bInvalidId = false;
    volatile String printerId;
    volatile String printerIp;
    /**
     * No Java method sets it to anything but an empty string; findPrinterCB parses its current
     * content and then empties it.
     */
    private String printerList;
    /**
     * Gate for findPrinterCB: results reach the handler only while setSearchStt(true) is in
     * effect.
     */
    private boolean mIsSearch;
    /**
     * The most recent subscription status task. get_epsISubsUpdateStatus replaces it only once it
     * reports isShutdown, and cancel_epsISubsUpdateStatus signals it.
     */
    private epsISubsUpdateStatusSyncTask iSubsStatusSyncTask;

    /**
     * Clears any MIB callback target and logs the native word size. It then picks apptag 8 for
     * iPrintPackageName and 10 for any other package, resets the language filter to
     * EPS_LANG_UNSPECFIED, and passes setAppID's byte in the last native argument, named isProbe
     * on the native side.
     */
    public int init_driver(Context con, String log)
    {
        mibIOFuncObj = null;
        EpLog.i(log);
        EpLog.i(this.is64bit()? "Native is operating at 64 bit !!":"Native is operating at 32 bit");

        String pkgstr = con.getPackageName();
        byte apptag = 10;
        byte appID;
        if (iPrintPackageName.equals(pkgstr)) {
            apptag = 8;
        }
        searchLang = searchLanguageType.EPS_LANG_UNSPECFIED;

        appID = setAppID (pkgstr);
        return init_driver(con, log, apptag, appID);
    }
    private static final String creativePackageName
            = "com.epson.mobilephone.creative";
    private static final String epsonsmartPackageName
            = "com.epson.epsonsmart";
    private static final String iPrintPackageName
            = "epson.print";
    private static final String cardprintPackageName
            = "com.epson.cardprint";



    /**
     * Maps three known package names to the bytes 'C', 'B' and 'A'; any other package,
     * cardprintPackageName included, yields -1.
     */
    private byte setAppID (String pkgName)
    {
        switch (pkgName) {
            case epsonsmartPackageName:
                return (byte)'C';

            case creativePackageName:
                return (byte)'B';

            case iPrintPackageName:
                return (byte)'A';

        }

        return -1;

    }
    public native int init_driver(Context con, String log, byte apptag, byte isProbe);
    public native int release_driver();

    public native int search_printer(String macaddress);
    public native int search_printer2(String macaddress, String iniFile, int model, int flag);
    public native int cancel_search_printer();

    public native int set_printer(int	no);
    public native int release_image();
    public native int confirm_cancel(boolean isContinue);
    /**
     * Form with eighteen job values: inserting the constant shifts jobParam11 to jobParam17 one
     * slot right, so the native side receives nineteen job values plus reverseMode. reverseMode is
     * 2 when reverse is true and 0 when it is false.
     */
    public int start_job(int jobParam0, int jobParam1, int jobParam2, int jobParam3, int jobParam4, int jobParam5,
                         int jobParam6, int jobParam7, int jobParam8, int jobParam9, int jobParam10, int jobParam11,
                         int jobParam12, int jobParam13, int jobParam14, int jobParam15, int jobParam16,
                         int jobParam17, boolean reverse)
    {
        // A fixed value of 1 is passed in the twelfth position
        return start_job(jobParam0, jobParam1, jobParam2, jobParam3, jobParam4, jobParam5, jobParam6, jobParam7,
                jobParam8, jobParam9, jobParam10, 1, jobParam11, jobParam12, jobParam13, jobParam14, jobParam15,
                jobParam16, jobParam17, reverse ? 2 : 0);
    }
    /**
     * Passes all nineteen job values unchanged and converts reverse the same way: true gives
     * reverseMode 2, false gives 0.
     */
    public int start_job(int jobParam0, int jobParam1, int jobParam2, int jobParam3, int jobParam4, int jobParam5,
                         int jobParam6, int jobParam7, int jobParam8, int jobParam9, int jobParam10, int jobParam11,
                         int jobParam12, int jobParam13, int jobParam14, int jobParam15, int jobParam16,
                         int jobParam17, int jobParam18, boolean reverse)
    {
        return start_job(jobParam0, jobParam1, jobParam2, jobParam3, jobParam4, jobParam5, jobParam6, jobParam7,
                jobParam8, jobParam9, jobParam10, jobParam11, jobParam12, jobParam13, jobParam14, jobParam15,
                jobParam16, jobParam17, jobParam18, reverse ? 2 : 0);
    }
    private native int start_job(int jobParam0, int jobParam1, int jobParam2, int jobParam3, int jobParam4,
                                 int jobParam5, int jobParam6, int jobParam7, int jobParam8, int jobParam9,
                                 int jobParam10, int jobParam11, int jobParam12, int jobParam13, int jobParam14,
                                 int jobParam15, int jobParam16, int jobParam17, int jobParam18, int reverseMode);
    /**
     * Same reverse conversion for the shorter job form; the native method receives eleven job
     * values plus reverseMode.
     */
    public int start_job2(int jobParam0, int jobParam1, int jobParam2, int jobParam3, int jobParam4, int jobParam5,
                          int jobParam6, int jobParam7, int jobParam8, int jobParam9, int jobParam10, boolean reverse)
    {
        return start_job2(jobParam0, jobParam1, jobParam2, jobParam3, jobParam4, jobParam5, jobParam6, jobParam7,
                jobParam8, jobParam9, jobParam10, reverse ? 2 : 0);
    }
    private native int start_job2(int jobParam0, int jobParam1, int jobParam2, int jobParam3, int jobParam4,
                                  int jobParam5, int jobParam6, int jobParam7, int jobParam8, int jobParam9,
                                  int jobParam10, int reverseMode);
    public native int send_jpeg(String jpegfilename);
    public native int end_job();
    public native int get_start_job_resolution2();
    private native int start_page(int[] start_page_resolution_result);
    /**
     * With no resolution the native method gets a null array, while the overload below wraps one
     * resolution in a one-element array, so the native side tells the two cases apart by null.
     */
    public int start_page()
    {
        return this.start_page(null);
    }
    public int start_page(int resolution)
    {
        return this.start_page(new int[]{resolution});
    }
    public native int print_page();
    public native int end_page(boolean ismargeshift);
    public native int print_jpeg(String jpegfilename);
    public native int cancel_print();
    public native int confirm_continue(boolean isContinue);
    public native int[] get_printer_status();
    public native boolean is_printer_set();
    public native int init_image(String jpegfilename);
    public native int get_lang();
    public native int get_supported_media(String jpegfilename);
    public native int get_supported_media2();
    public native int[] get_layout(int media, int paper);
    public native int[] get_color(int media, int paper);
    public enum searchLanguageType {
        EPS_LANG_UNSPECFIED,
        EPS_LANG_UPLOADPRIN
    }
    private volatile searchLanguageType searchLang = searchLanguageType.EPS_LANG_UNSPECFIED;
    /**
     * Only EPS_LANG_UPLOADPRIN is accepted; any other value returns -1352 and leaves the current
     * filter unchanged. The filter returns to EPS_LANG_UNSPECFIED only through init_driver or
     * epsWrapperInitDriver.
     */
    public int set_search_language(searchLanguageType lang)
    {
        if (lang == searchLanguageType.EPS_LANG_UPLOADPRIN) {
            searchLang = lang;
            return 0;
        }
        return -1352;
    }
    public native int[] get_paper_size();
    public native int[] get_paper_source(int media,int paper);
    public native int[] get_paper_type(int paper);
    public native int[] get_quality(int media,int paper);
    public native int get_duplex(int media,int paper);
    private native boolean forTest();

    public native int[] get_printable_area();
    public native int get_printable_area_info_all(EPS_PRINT_AREA_INFO epsPrintArea);


    final int EPS_CONTINUE = 4;
    final int EPS_CANCEL   = 1;
    /**
     * A nonzero native code is thrown as IllegalStateException with the code as its message.
     * Otherwise any nonzero output value means true.
     */
    public boolean is_postcardCopies() throws IllegalStateException {
        int[] out = new int[1];
        int ret = postcardCopies(out);
        if (ret != EPS_ERR_NONE) {
            throw new IllegalStateException(String.valueOf(ret));
        }
        return (out[0]==0) ? false : true;
    }
    private native int postcardCopies(int[] postcardCopies);



    public native int search_device(int model);

    public native boolean pageS_needRotate2(int devid);

    public native int start_job_roll(int jobSize, int jobType, int jobLayout, int jobQuality, int jobBorder,
                                     int jobColor, int jobContrast, int jobSaturation, int jobBrightness,
                                     int jobSharpness, int jobCyan, int jobMagenta, int jobYellow,
                                     int jobBright, int jobWeakPring, int jobDestPixResolution);

    public native boolean is64bit();

    private native int epsGetEpsNicType(String ipaddress, int[] ebgpType);
    /**
     * Before any native call, returns -1012 for a null or empty address, an address longer than
     * INET6_ADDRSTRLEN (45 chars), or a null or zero-length output array. The native side
     * therefore always has at least one slot to write.
     */
    public int epsWrapperGetEpsNicType(String ipaddress, int[] ebgpType){

        if ( ipaddress == null || ipaddress.isEmpty() || ipaddress.length() > INET6_ADDRSTRLEN ) {
            return -1012;
        }
        if ( ebgpType == null || ebgpType.length == 0 ) {
            return -1012;
        }
        return epsGetEpsNicType(ipaddress, ebgpType);
    }
    private Handler	mHandler;

    /**
     * The handler receives every Message built by the callback methods; while it is null, those
     * callbacks only log.
     */
    public void setHanlder(Handler handler)
    {
        mHandler = handler;
    }

    /**
     * Splits on the two-character separator || with limit -1, so trailing empty fields still
     * count. Nine or more fields are sent at once; six to eight only if field 5 passes
     * isSendLanguageCheck; a single field only when it equals FINISH; two to five fields are
     * dropped. For example, a|b|c with single bars is one field, not FINISH, and is dropped. The
     * message carries the whole line in obj.
     */
    public void findPrinterCallback(String line)
    {
        EpLog.i("@@ called findPrinterCallback : " + line);
        if (mHandler != null) {
            String[] items = line.split("\\|\\|", -1);
            Message msg = Message.obtain();
            msg.what = MSG_FIND_PRINTER_CALLBACK;
            msg.obj = line.toString();
            EpLog.i("@@ arg.length = " + items.length);
            if (items.length < 9) {
                if (items.length >= 6) {
                    if (isSendLanguageCheck(items[5])) {
                        mHandler.sendMessage(msg);
                    }
                } else if (items.length == 1) {
                    if (line.equals("FINISH")) {
                        EpLog.i("@@ send FINISH");
                        mHandler.sendMessage(msg);
                    }
                }
            } else {
                mHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Parses the field as an int, so a non-numeric value throws NumberFormatException to the
     * caller. Value 8 passes only when searchLang is EPS_LANG_UPLOADPRIN; every other number
     * passes.
     */
    private boolean isSendLanguageCheck(String lang)
    {
        return Integer.parseInt(lang) != 8
                || searchLang == searchLanguageType.EPS_LANG_UPLOADPRIN;
    }

    /**
     * Forwards unchanged to findPrinterCallback, so data-change lines go through the same
     * field-count and language filtering.
     */
    public void epsNotifyDataChange(String line)
    {
        EpLog.i("  @@ called epsNotifyDataChange : " + line);
        findPrinterCallback(line);
    }

    /**
     * Sends MSG_NOTIFY_CONTINUEABLE with jobleft in arg1; nothing is sent while no handler is set.
     */
    public void epsNotifyContinueable(int jobleft)
    {
        EpLog.i("called epsNotifyContinueable :" + jobleft);
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_CONTINUEABLE;
            msg.arg1 = jobleft;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * arg1 and arg2 carry the two codes, and obj carries isHalt as a boxed Boolean.
     */
    public void epsNotifyError(int err, int ext, boolean isHalt)
    {
        EpLog.i("called epsNotifyError " + err + ":" + ext + ":" + isHalt);
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_ERROR;
            msg.arg1 = err;
            msg.arg2 = ext;
            msg.obj = isHalt;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * remain goes in arg1 of MSG_NOTIFY_PAGE; nothing is sent without a handler.
     */
    public void epsNotifyPage(int remain)
    {
        EpLog.i("called epsNotifyPage :" + remain);
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_NOTIFY_PAGE;
            msg.arg1 = remain;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Copies slots 0 to 4 into the ema and subscription fields in that order. The fields are
     * written even when the native result is an error, with 0 in any slot the native side left
     * untouched.
     */
    public int epsGetReadyPrintStatus(EPS_REDYINKINFO redyInkInfo)
    {
        int[] status = new int[5];
        Arrays.fill(status, 0);
        int ret = epsWrapperGetReadyPrintStatus(status);
        redyInkInfo.emaStatus = status[0];
        redyInkInfo.subscriptionStatus = status[1];
        redyInkInfo.subscriptionErrorCode = status[2];
        redyInkInfo.subscriptionMode = status[3];
        redyInkInfo.subscriptionError = status[4];
        return ret;
    }

    /**
     * A new task starts only when none exists or the previous one is shut down. A call made while
     * a task is running is ignored, and its callback is never used.
     */
    public void get_epsISubsUpdateStatus(epsISubsUpdateStatusCallback callback)
    {
        epsISubsUpdateStatusSyncTask task = iSubsStatusSyncTask;
        if (task == null || task.isShutdown()) {
            (iSubsStatusSyncTask = new epsISubsUpdateStatusSyncTask(callback)).execute();
        }
    }

    /**
     * Only signals the current task through setCancel; the field keeps the task, so a new request
     * starts only after it reports isShutdown.
     */
    public void cancel_epsISubsUpdateStatus()
    {
        epsISubsUpdateStatusSyncTask task = iSubsStatusSyncTask;
        if (task != null) {
            task.setCancel();
        }
    }

    public native int epsWrapperGetEmaStatus(int[] status);
    public native int epsWrapperSetEmaStatus(int mode);
    public native int epsWrapperDoMainteCmd(int mode);
    public native int[] epsWrapperGetBatteryInfo();
    public native int epsWrapperGetStatus(int[] state);
    public native int[] epsWrapperGetPaperInfo();
    public native int epsWrapperGetSupportedMedia(String jpgFile);
    public native int[] epsWrapperGetMediaInfo(int paperId, int qualityId);
    public native int epsWrapperCancelFindPrinter();

    public native int epsWrapperGetAutoPowerOnEnable(String ipAddr, int[] enable);
    public native void epsWrapperSetFlagProcessingAPF(boolean flag);
    public native int epsWrapperGetInkInfo(int[] info);
    public native int epsWrapperGetPanelViewSettings(EPS_PANELVIEW_SETTINGS setting);
    public native int epsWrapperGetInkInfo2(MaintainPrinterInfo2 maintain);
    public native int getAutoPowerOnEnable(int[] enable);
    public native int secSetAutoPowerOnEnable(boolean enable);
    public native int SecLogout();
    public native int getDeviceType(int[] printer_type);
    public native String epsWrapperGetId();
    public native String epsWrapperGetIp();

    public native int secSetSecurityType(int type);

    public native int secEnableWifi();
    public native int secEnableSimpleAP();
    public native int secRebootNWwithSNMP();
    public native int secRebootNWwithBLE();
    public native int secSetSSID( String ssid );
    public native int secSetPassword( String password );
    public native int secLogin(byte[] pMidKey, String password );

    private native int epsWrapperGetFirmwareInfo(byte[] nicFlg, byte[] netVer, byte[] mainVer, byte[] FY, byte[] marketID, byte[] urlVer);
    private native int epsWrapperGetFirmwareInfoEx(byte[] nicFlg, byte[] netVer, byte[] mainVer, byte[] FY,
                                                   byte[] marketID, byte[] urlVer, char[] updateProtcol);

    public native int epsWrapperGetSupplyInfo(EPS_SUPPLY_INFO epsSupplyInfo);

    public native int[] epsWrapperGetMaintenanceBoxInformation();

    private native int epwIsAdminLocked(int[] adminLockStatus);
    private native int epwGetDefaultAdminPasswordType(int[] type);

    private native String getSerial(int[] err);
    native int epsISubsUpdateStatus();

    public native int epsISubsGetStatus(int[] iSubsStatus);
    native int epsISubsGetUpdateResult(int[] status);
    public native int checkMaxOfSimpleAP(int[] maxOfCount);

    private native int epsWrapperProbePrinter2(int handle, int probeType, char[] dstAddr);
    private native int epsWrapperGetReadyPrintStatus(int[] status);

    private native int epsWrapperFindPrinter(int flag, int timeout);

    private native String getSupportLanguage(int swSupportIndex, int[] ret);
    private native String getSupportCountry(int swSupportIndex, int[] ret);
    private native String getFaxSupportCountry(int swSupportIndex, int[] ret);
    private native int getGetFaxSupportCountryTypeJni(int swSupportIndex, byte[] outType);
    private native int getSupportIEEEPhysicalType(byte[] infoArray);
    private native String getMacAddress(int[] err);
    private native int setMibIOInformation(int menuID, int id, byte[] value);
    private native String getESSIDList(byte activeFlag,int[] retVal);
    private native String getSimpleAPSSID(int[] retVal);
    private native String secGetSimpleAPPassword(int[] retVal);

    /**
     * Branches on bproxy. Value 1 probes with searchItem, which must be non-empty. Value 3 needs
     * dstAddr, records it and searchItem for findPrinterCB, and probes dstAddr with probe type 2;
     * if the probe returned 0 but the address answered with another id, -500001 is returned
     * instead. Any other bproxy, or a missing string, returns EPS_ERR_PRINTER_NOT_FOUND without a
     * native call.
     */
    public int epsWrapperProbePrinter2(int searchType, String searchItem, String dstAddr, int bproxy)
    {
        int ret = EPS_ERR_PRINTER_NOT_FOUND;
        EpLog.i("@@@@@ ");
        switch (bproxy) {
            case 1:
                if ( searchItem == null || searchItem.length()<=0 ) {
                    return ret;
                }
                return epsWrapperProbePrinter2(searchType, bproxy, searchItem.toCharArray());
            case 3:
                if ( dstAddr == null || dstAddr.length()<=0 ) {
                    return ret;
                }
                // Stored before the native probe, so a findPrinterCB call made during it has an
                // expected address and id to compare.
                printerIp = dstAddr;
                printerId = searchItem;
                ret = epsWrapperProbePrinter2(searchType, 2, dstAddr.toCharArray());
                if (ret == 0 && bInvalidId) {
                    ret = -500001;
                }
                break;
        }
        return ret;
    }

    /**
     * Clears the expected address and id together with the mismatch flag. Without this, a flag set
     * by an earlier probe would turn a later successful address probe into -500001.
     */
    public void resetIPAdressCheck() {
        printerId = null;
        printerIp = null;
        bInvalidId = false;
    }

    public void setSearchStt(boolean isSearch) {
        mIsSearch = isSearch;
    }

    // Called from native code after printerList has been filled in
    private void findPrinterCB()
    {
        EpLog.i("JAVA findPrinterCB");
        // Fields split on || with trailing empties kept: 0 is a one-based index, 1 the name, 2 the
        // address and 4 the id, with optional 5, 6 and 7 for serial, device name and language. At
        // least five fields are needed for the reads below.
        String list = printerList;
        if (list != null && list.length() > 0) {
            EpLog.i(getClass().getName(), "EXTRACT Printer information: " + printerList);
            String[] items = printerList.split("\\|\\|", -1);
            // During a pending address check, the same address reporting a different id sets
            // bInvalidId and sends nothing. A matching id, or no check in progress, goes on to the
            // normal report.
            if (printerIp != null && printerId != null && printerIp.equals(items[2]) && !printerId.equals(items[4])) {
                bInvalidId = true;
                EpLog.e(getClass().getName(), "Invalid IP Printer: Expected = " + printerId);
            } else {
                EpLog.i("JAVA mIsSearch == " + mIsSearch);
                if (mIsSearch) {
                    EpLog.i("JAVA mHandler == " + mHandler);
                    if (mHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = MSG_FIND_PRINTER_CALLBACK;
                        Bundle bundle = new Bundle();
                        // Converts the index to zero-based, so a field of 3 is sent as 2.
                        bundle.putString("index", String.valueOf(Integer.parseInt(items[0]) - 1));
                        bundle.putString("name", items[1]);
                        bundle.putString("ip", items[2]);
                        bundle.putString("id", items[4]);
                        if (items.length >= 6) {
                            bundle.putString("serial_no", items[5]);
                        }
                        if (items.length >= 7) {
                            bundle.putString("common_devicename", items[6]);
                        }
                        if (items.length >= 8) {
                            bundle.putString("language", items[7]);
                        }
                        msg.setData(bundle);
                        EpLog.i("JAVA send message");
                        // Results with fewer than eight fields skip the language filter; those
                        // with a language field follow the same rule as findPrinterCallback.
                        if (items.length < 8 || isSendLanguageCheck(items[7])) {
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }
        // Emptied on every call, including the mismatch and disabled-search paths, so the same
        // content is not parsed again unless it is refilled.
        printerList = "";
    }

    /**
     * Needs an array of at least two ints; it only logs them and returns 1 whatever they hold.
     */
    public int epsWrapperPrintErrorNotifyCB(int[] error)
    {
        System.out.println("epsWrapperPrintErrorNotifyCB() call");
        EpLog.e("printer error" + error[0] + ";;;choice type: " + error[1]);
        return 1;
    }

    /**
     * Each string buffer must contain a zero byte for cStrToString. The flag byte becomes a digit
     * by adding '0', so 1 gives "1". The map is cleared first and stays empty on a native error;
     * it is cleared again if any string lacks its zero, because cStrToString then throws.
     */
    public int getFirmwareInfo(EnumMap<PrinterFirmInfo, String> firmInfo)
    {
        byte[] nicFlgBuf = new byte[1];
        byte[] netVer = new byte[6];
        byte[] mainVer = new byte[7];
        byte[] fy = new byte[5];
        byte[] marketId = new byte[3];
        byte[] urlVer = new byte[3];
        int ret = epsWrapperGetFirmwareInfo(nicFlgBuf, netVer, mainVer, fy, marketId, urlVer);
        firmInfo.clear();
        if (ret == EPS_ERR_NONE) {
            try {
                firmInfo.put(PrinterFirmInfo.NicFlg, "" + (char) (nicFlgBuf[0] + '0'));
                firmInfo.put(PrinterFirmInfo.NetVer, cStrToString(netVer));
                firmInfo.put(PrinterFirmInfo.MainVer, cStrToString(mainVer));
                firmInfo.put(PrinterFirmInfo.FY, cStrToString(fy));
                firmInfo.put(PrinterFirmInfo.MarketID, cStrToString(marketId));
                firmInfo.put(PrinterFirmInfo.UrlVer, cStrToString(urlVer));
            } catch (RuntimeException e) {
                firmInfo.clear();
            }
        }
        return ret;
    }

    /**
     * Same buffers plus a one-char protocol slot. Unlike getFirmwareInfo, the flag is stored as a
     * constant name: 1 gives EPS_NICPASSWORD_ENABLE, and protocol 128 gives EPS_FIRMUPDATE_HTTPS.
     * An unmatched flag or protocol makes getType return null; toString then throws, and the map
     * is left empty while the native code is still returned.
     */
    public int getFirmwareInfoEx(EnumMap<PrinterFirmInfoEx, String> firmInfo)
    {
        byte[] nicFlgBuf = new byte[1];
        byte[] netVer = new byte[6];
        byte[] mainVer = new byte[7];
        byte[] fy = new byte[5];
        byte[] marketId = new byte[3];
        byte[] urlVer = new byte[3];
        char[] updateProtcol = new char[1];
        int ret = epsWrapperGetFirmwareInfoEx(nicFlgBuf, netVer, mainVer, fy, marketId, urlVer, updateProtcol);
        firmInfo.clear();
        if (ret == EPS_ERR_NONE) {
            try {
                EpLog.i(nicFlg.getType(nicFlgBuf[0]).toString());
                firmInfo.put(PrinterFirmInfoEx.NicFlg, nicFlg.getType(nicFlgBuf[0]).toString());
                firmInfo.put(PrinterFirmInfoEx.NetVer, cStrToString(netVer));
                firmInfo.put(PrinterFirmInfoEx.MainVer, cStrToString(mainVer));
                firmInfo.put(PrinterFirmInfoEx.FY, cStrToString(fy));
                firmInfo.put(PrinterFirmInfoEx.MarketID, cStrToString(marketId));
                firmInfo.put(PrinterFirmInfoEx.UrlVer, cStrToString(urlVer));
                EpLog.i(UpdateProtcol.getType(updateProtcol[0]).toString());
                firmInfo.put(PrinterFirmInfoEx.updateProtcol, UpdateProtcol.getType(updateProtcol[0]).toString());
            } catch (RuntimeException e) {
                firmInfo.clear();
            }
        }
        return ret;
    }

    /**
     * Slot 0 of the native array is the result code. Slots 1 to 3 are copied only when it is
     * EPS_ERR_NONE; otherwise info is left as it was.
     */
    public int getBatteryInfo(BatteryInfo info)
    {
        int[] result = epsWrapperGetBatteryInfo();
        if (result[0] == EPS_ERR_NONE) {
            info.powerSourceType = result[1];
            info.batteryChargeState = result[2];
            info.batteryRemain = result[3];
        }
        return result[0];
    }

    /**
     * Copies power source data whatever the native result, and clones the three arrays so infoEx
     * does not share them with the temporary supply object. The native code is returned for the
     * caller to check.
     */
    public int getBatteryInfoEx(BatteryInfoEx infoEx)
    {
        EPS_SUPPLY_INFO supplyInfo = new EPS_SUPPLY_INFO();
        int ret = epsWrapperGetSupplyInfo(supplyInfo);
        infoEx.powerSourceType = supplyInfo.powerSourceEx.powerSource;
        infoEx.number = supplyInfo.powerSourceEx.number;
        infoEx.batteryType = supplyInfo.powerSourceEx.batteryType.clone();
        infoEx.batteryState = supplyInfo.powerSourceEx.batteryState.clone();
        infoEx.batteryRemain = supplyInfo.powerSourceEx.remaining.clone();
        return ret;
    }

    // Converts a NUL-terminated byte buffer to a String
    private String cStrToString(byte[] cStr)
    {
        // Decodes with the platform default charset and cuts at the first zero char, so
        // {'1','2',0,0} gives "12". Without a zero, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String str = new String(cStr);
        return str.substring(0, str.indexOf(0));
    }

    /**
     * Returns the 16-byte MD5 digest, or a one-byte array holding 0 when the algorithm is
     * unavailable.
     */
    public static byte[] getMd5(byte[] data)
    {
        byte[] digest = {0};
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Passes data, key and vector to EncryptionProcessing as Base64 strings and decodes its Base64
     * result; bEncode picks encryption or decryption. A null result gives the one-byte array {0}
     * rather than null.
     */
    public static byte[] getAES128(boolean bEncode, byte[] midKey, byte[] iVec, byte[] data)
    {
        EpLog.d("bEncode = " + bEncode);
        String dataString = Utils.getBase64String(data);
        String midKeyString = Utils.getBase64String(midKey);
        String iVecString = Utils.getBase64String(iVec);
        String retString;
        if (bEncode) {
            retString = EncryptionProcessing.encode_AES128(dataString, midKeyString, iVecString);
        } else {
            retString = EncryptionProcessing.decode_AES128(dataString, midKeyString, iVecString);
        }
        byte[] retData = {0};
        if (retString != null) {
            byte[] decoded = Utils.getByteFromBase64String(retString);
            EpLog.d("retData length = " + decoded.length);
            retData = new byte[decoded.length];
            System.arraycopy(decoded, 0, retData, 0, decoded.length);
        }
        return retData;
    }

    /**
     * This and the three methods below pass straight through to EncryptionProcessing for HMAC, the
     * initial vector, key pair creation and shared key derivation.
     */
    public static byte[] getHMacSHA256(byte[] key, byte[] data)
    {
        return EncryptionProcessing.getHMacSha256(key, data);
    }

    public static byte[] getIV()
    {
        return EncryptionProcessing.getInitialVector();
    }

    public static ArrayList<byte[]> getECDHKeyPair()
    {
        return EncryptionProcessing.createECDHKeyPair();
    }

    public static byte[] getSharedKey(byte[] privateKey, byte[] publicKey)
    {
        return EncryptionProcessing.createSharedKey(privateKey, publicKey);
    }

    // Engine ID: random bytes followed by the Wi-Fi MAC address
    public byte[] getEngineId(Context context)
    {
        // Writes four bytes from Random, keeping only the low 8 bits of each nextInt, then six MAC
        // bytes, for ten bytes in all when a MAC is available.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(10);
        Random random = new Random();
        for (int count = 0; count < RUNDOM_SIZE; count++) {
            stream.write(random.nextInt());
        }
        // Reads the MAC of the current connection through the wifi system service of the
        // application context.
        String macAddress = ((WifiManager) context.getApplicationContext().getSystemService("wifi"))
                .getConnectionInfo().getMacAddress();
        if (macAddress != null) {
            EpLog.d("setEngineId macAdress = " + macAddress);
            // Each octet is parsed as hex, so 0a becomes 10. A non-null MAC that does not split
            // into exactly six parts adds nothing and leaves a four-byte ID, while a null MAC adds
            // six zero bytes.
            String[] octets = macAddress.split(":", MACADRESS_SIZE);
            if (octets.length == MACADRESS_SIZE) {
                for (int index = 0; index < MACADRESS_SIZE; index++) {
                    stream.write((byte) Integer.parseInt(octets[index], 16));
                }
            }
        } else {
            stream.write(new byte[]{0, 0, 0, 0, 0, 0}, 0, MACADRESS_SIZE);
        }
        return stream.toByteArray();
    }

    /**
     * Returns -1012 for arrays shorter than two bytes, before the native call fills them.
     */
    public int epwGetSupportIEEEPhysicalType(byte[] infoArray)
    {
        if (infoArray.length < 2) {
            return -1012;
        }
        return getSupportIEEEPhysicalType(infoArray);
    }

    /**
     * Registers mibIOFuncContext for mibIOFuncSteppingStone through a weak reference, replacing
     * any earlier one; id 2 needs a non-null context. The context has to stay strongly referenced
     * elsewhere, or callbacks return -1 once it is collected. A null value is sent as "", a single
     * zero byte.
     */
    public int setMibIOInformation(int menuID, int id, String value, Object mibIOFuncContext)
    {
        if (id == 2 && mibIOFuncContext == null) {
            return -1012;
        }
        mibIOFuncObj = new WeakReference<>(mibIOFuncContext);
        return setMibIOInformation(menuID, id, toArray(value == null ? "" : value));
    }

    /**
     * activeFlag must be positive, so 0 and negative bytes return -1012. On success the list is
     * appended to essidList, keeping what it already held; on error essidList is untouched.
     */
    public int getESSIDList(byte activeFlag, StringBuffer essidList)
    {
        if (activeFlag <= 0) {
            return -1012;
        }
        int[] retVal = new int[1];
        String list = getESSIDList(activeFlag, retVal);
        if (retVal[0] == EPS_ERR_NONE) {
            essidList.append(list);
        }
        return retVal[0];
    }

    /**
     * Same out-parameter pattern as getSerial: the native call reports its code in a one-slot
     * array, and the string is appended only when that code is EPS_ERR_NONE.
     */
    public int getMacAddress(StringBuffer macAddress)
    {
        int[] err = new int[1];
        String address = getMacAddress(err);
        if (err[0] == EPS_ERR_NONE) {
            macAddress.append(address);
        }
        return err[0];
    }

    public int getSerial(StringBuffer serial)
    {
        int[] err = new int[1];
        String serialNo = getSerial(err);
        if (err[0] == EPS_ERR_NONE) {
            serial.append(serialNo);
        }
        return err[0];
    }

    /**
     * The index must be 1 to 255; 0 or 256 returns -1012 without a native call. getSupportCountry,
     * getFaxSupportCountry and getFaxSupportCountryType use the same range.
     */
    public int getSupportLanguage(int swSupportIndex, StringBuffer language)
    {
        if (swSupportIndex > 0 && swSupportIndex < 256) {
            int[] ret = new int[1];
            String supportLanguage = getSupportLanguage(swSupportIndex, ret);
            if (ret[0] == EPS_ERR_NONE) {
                language.append(supportLanguage);
            }
            return ret[0];
        }
        return -1012;
    }

    public int getSupportCountry(int swSupportIndex, StringBuffer country)
    {
        if (swSupportIndex > 0 && swSupportIndex < 256) {
            int[] ret = new int[1];
            String supportCountry = getSupportCountry(swSupportIndex, ret);
            if (ret[0] == EPS_ERR_NONE) {
                country.append(supportCountry);
            }
            return ret[0];
        }
        return -1012;
    }

    public int getFaxSupportCountry(int swSupportIndex, StringBuffer country)
    {
        if (swSupportIndex > 0 && swSupportIndex < 256) {
            int[] ret = new int[1];
            String faxSupportCountry = getFaxSupportCountry(swSupportIndex, ret);
            if (ret[0] == EPS_ERR_NONE) {
                country.append(faxSupportCountry);
            }
            return ret[0];
        }
        return -1012;
    }

    public int getFaxSupportCountryType(int swSupportIndex, byte[] outType)
    {
        if (swSupportIndex > 0 && swSupportIndex < 256) {
            return getGetFaxSupportCountryTypeJni(swSupportIndex, outType);
        }
        return -1012;
    }

    /**
     * A null StringBuffer returns -1012; otherwise the SSID is appended only on success.
     * secGetSimpleAPPassword follows the same rule.
     */
    public int getSimpleAPSSID(StringBuffer ssid)
    {
        if (Objects.isNull(ssid)) {
            return -1012;
        }
        int[] retVal = new int[1];
        String simpleAPSSID = getSimpleAPSSID(retVal);
        if (retVal[0] == EPS_ERR_NONE) {
            ssid.append(simpleAPSSID);
        }
        return retVal[0];
    }

    public int secGetSimpleAPPassword(StringBuffer password)
    {
        if (Objects.isNull(password)) {
            return -1012;
        }
        int[] retVal = new int[1];
        String simpleAPPassword = secGetSimpleAPPassword(retVal);
        if (retVal[0] == EPS_ERR_NONE) {
            password.append(simpleAPPassword);
        }
        return retVal[0];
    }

    /**
     * Native 1 maps to EPS_NICPASSWORD_ENABLE and every other value to EPS_NICPASSWORD_NONE. Slot
     * 0 is written even when the native call fails, so its meaning depends on the returned code.
     */
    public int epwWrapperIsAdminLocked(nicFlg[] lockStatus)
    {
        if (lockStatus != null && lockStatus.length != 0) {
            int[] adminLockStatus = new int[1];
            int ret = epwIsAdminLocked(adminLockStatus);
            if (adminLockStatus[0] == 1) {
                lockStatus[0] = nicFlg.EPS_NICPASSWORD_ENABLE;
            } else {
                lockStatus[0] = nicFlg.EPS_NICPASSWORD_NONE;
            }
            return ret;
        }
        return -1012;
    }

    public int epwWrapperGetDefaultAdminPasswordType(passwordType[] types)
    {
        if (types != null && types.length != 0) {
            int[] type = new int[1];
            // Slot 0 is filled from the raw native value even when the returned code is an error.
            int ret = epwGetDefaultAdminPasswordType(type);
            switch (type[0]) {
                case 0:
                    types[0] = passwordType.EPS_APT_SERIAL;
                    break;
                case 1:
                    types[0] = passwordType.EPS_APT_RANDOM;
                    break;
                default:
                    types[0] = passwordType.EPS_APT_NONE_OR_SERIAL;
                    break;
            }
            return ret;
        }
        return -1012;
    }

    // Logs in with the printer serial number as password, then logs out
    public int epwWrapperTryAdminLogin(String ipAddress, byte[] engineId)
    {
        // Sends the target address as a zero-terminated byte string through the private MIB setter
        // before reading the serial; the setter's result is not checked.
        setMibIOInformation(1, 1, toArray(ipAddress));
        StringBuffer serial = new StringBuffer();
        int ret = getSerial(serial);
        // An empty serial skips login and returns the getSerial code, which in that case is
        // EPS_ERR_NONE.
        if (ret == EPS_ERR_NONE && !serial.toString().isEmpty()) {
            int loginRet = secLogin(engineId, serial.toString());
            if (loginRet != EPS_ERR_NONE) {
                return loginRet;
            }
            return SecLogout();
        }
        return ret;
    }

    /**
     * Needs a non-empty address and a non-empty password whose default-charset encoding is at most
     * 128 bytes; anything else returns -1012. An engine ID is generated here rather than passed
     * in, and a successful login is followed by logout, whose code is returned.
     */
    public int epwWrapperTryAdminLoginEx(String ipAddress, String password)
    {
        if (ipAddress != null && !ipAddress.isEmpty() && password != null && !password.isEmpty()
                && password.getBytes().length <= 128) {
            byte[] address = toArray(ipAddress);
            byte[] engineId = EncryptionProcessing.generateInternalEngineId();
            setMibIOInformation(1, 1, address);
            int loginRet = secLogin(engineId, password);
            if (loginRet != EPS_ERR_NONE) {
                return loginRet;
            }
            return SecLogout();
        }
        return -1012;
    }

    /**
     * Argument rules and the generated engine ID match epwWrapperTryAdminLoginEx.
     */
    public int epsWrapperSecSetAutoPowerOnEnable(String ipAddress, String password, boolean enable)
    {
        if (ipAddress != null && !ipAddress.isEmpty() && password != null && !password.isEmpty()
                && password.getBytes().length <= 128) {
            byte[] address = toArray(ipAddress);
            byte[] engineId = EncryptionProcessing.generateInternalEngineId();
            setMibIOInformation(1, 1, address);
            // Steps run in the order login, set, logout. A failed login returns its code at once,
            // and a failed set logs out before returning its code.
            int loginRet = secLogin(engineId, password);
            if (loginRet != EPS_ERR_NONE) {
                return loginRet;
            }
            int setRet = secSetAutoPowerOnEnable(enable);
            if (setRet != EPS_ERR_NONE) {
                SecLogout();
                return setRet;
            }
            return SecLogout();
        }
        return -1012;
    }

    // Converts a String to a NUL-terminated byte array (low byte of each char)
    public static byte[] toArray(String str)
    {
        // Example: "ab" gives {97, 98, 0}. A char above 0xFF keeps only its low byte, and a null
        // str throws NullPointerException.
        int size = str.length() + 1;
        byte[] bytes = new byte[size];
        for (int index = 0; index < size - 1; index++) {
            bytes[index] = (byte) str.charAt(index);
        }
        bytes[str.length()] = 0;
        return bytes;
    }

    /**
     * Logs, then forwards searchType and timeout unchanged to the native search and returns its
     * code.
     */
    public int doFindPrinter(int searchType,  int timeout)
    {
        EpLog.i("escprLib2","**********Call do find printer************" );
        int ret;
        ret = epsWrapperFindPrinter(searchType,  timeout);
        return ret;
    }
    /**
     * Same app-tag choice and language reset as init_driver, with setAppID's byte passed as
     * isProbe; unlike init_driver, it leaves mibIOFuncObj in place.
     */
    public int epsWrapperInitDriver(Context con, int searchType)
    {
        byte apptag = 10;
        String pkgstr = con.getPackageName();
        byte isProbe = setAppID (pkgstr);

        if (iPrintPackageName.equals(pkgstr)) {
            apptag = 8;
        }
        searchLang = searchLanguageType.EPS_LANG_UNSPECFIED;
        return epsWrapperInitDriver(con, searchType, apptag, isProbe);
    }

    public native int epsWrapperInitDriver(Context con, int searchType, byte apptag, byte isProbe);


    /**
     * Returns a fixed message and ignores value; the native forTest without an argument is a
     * separate method.
     */
    public String forTest(int value)
    {
        return "Effective when debugging aar.";
    }
    /**
     * Returns a constant string held in this class, not a value queried from native code.
     */
    public String getLibVersion()
    {
        return "0.9.8.15.2.v(Normal)";
    }

    /**
     * Static, so one target is shared by all calls; only a weak reference is held, so this class
     * does not keep the registered object alive.
     */
    private static WeakReference<Object> mibIOFuncObj;
    // Called from native code; forwards to mibIOFunc of the registered object
    private static int mibIOFuncSteppingStone(
            int cmdID,
            int typeID,
            String typeValue,
            MIBDataBlock mibInput,
            MIBDataBlock mibOutput
    ) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
    {
        EpLog.d("★★ step0 lib-side !!!!");

        // Returns -1 when nothing was registered or the object has been collected. Otherwise it
        // looks up a public mibIOFunc with exactly these five parameter types; getMethod ignores
        // non-public methods, so a missing or private one throws NoSuchMethodException to the
        // caller.
        Object objref;
        if( mibIOFuncObj==null ){
            EpLog.e(" \"mibIOFuncContext\" is not set!!");
            return -1;
        }
        objref = mibIOFuncObj.get();
        if( objref != null ) {
            Method ms;
            Class<?> clazz = objref.getClass();
            ms = clazz.getMethod("mibIOFunc", int.class, int.class, String.class, MIBDataBlock.class, MIBDataBlock.class);
            // The result is cast to Integer, so mibIOFunc must return int or Integer. Exceptions
            // thrown inside it arrive wrapped in InvocationTargetException.
            Integer result = (Integer) ms.invoke(objref, cmdID, typeID, typeValue, mibInput, mibOutput);
            return result.intValue();
        }else{
            EpLog.e(" \"mibIOFuncContext\" is not alive!!");
        }
        return -1;
    }
}
