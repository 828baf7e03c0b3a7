/*
 * Turns raw app measurements such as counts, ratios, durations, the clock, screen size, document
 * source and stylus setting into fixed label buckets, and sends them as Firebase Analytics events.
 * Callers pick an Event and pass parameters keyed by the key enums. The central three-argument
 * logEvent turns each key's enum name and bucket label into a Bundle entry, and the one-parameter
 * and no-parameter overloads all funnel into it. Every send first needs the ManhattanApplication
 * instance and the GA-enabled preference; if either is missing, nothing is logged. logPrintEvent
 * fans one print job out into several events, and the free-text methods build their Bundle
 * directly.
 */
package com.epson.pocketdocument;

import android.app.Activity;
import android.os.Bundle;

import com.epson.flipview.FvDocumentFormat;
import com.epson.pocketdocument.utilities.Tools;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MyFirebaseAnalytics {
    /**
     * Each constant's name() is sent verbatim as the Firebase event name, so renaming a constant
     * changes the name that reaches the analytics backend.
     */
    public enum Event {
        Import,
        Main,
        ReceiveFromPC,
        InADayReceivedDocumentCount,
        RepeatedlyReceiveFromPC,

        // プリント系 ************
        // - ドキュメント系
        Print_DocumentProperty,
        Print_PrinterModelName,
        Print_PrinterSpecifiedBy,
        // -- ボリューム系
        Print_PrintVolume,
        Print_PageVolume,
        // - プリントオプション系
        Print_Copy,
        Print_PickPagePercentage,
        Print_NumberOfDocument,
        Print_TotalNumberOfPagesPerCopy,
        Print_ActualNumberOfPagesPerCopy,
        Print_Via,
        Print_OverlayHandwrite,
        // - ユーザー管理系
        Print_UserLoggedIn,
        // - 使用時間系
        Print_In5Minutes,
        Print_In36Hours,

        // 共通 ************
        Function,
        LogIn,
        Resign,

        // 原稿系 ************
        OpenDocumentVia,
        StayOnePage,
        SaveHandwrite,
        SelectBrush,

        ChooseStandAloneOnInitialSetup,
        DirectlySignInWithoutDetail,
        ChooseSignInDetailOnUpdateNotice,
        FirstLaunch,
    }

    /**
     * The constant's name() becomes the Bundle key for an integer value; logPrintEvent is the only
     * sender here, and it sends TotalCount.
     */
    public enum IntParameterKey {
        TotalCount,
    }

    /**
     * The constant's name() becomes the Bundle key. Its value is normally a StringParameter label,
     * but the free-text methods put a raw String under Text.
     */
    public enum StringParameterKey {
        Frequency,
        Percentage,
        Count,
        Text,
        Boolean,
        TimeSpan,
        TimeOfDay,
        DayOfWeek,
        ScreenSize,
        DocumentSource,
        HandwriteType,
    }

    /**
     * Each constant carries the label string that is actually reported. Labels repeat across
     * groups: Frequency_0 and Percentage_0 are both "0", and PrintedVia_DocumentList and
     * DocumentOpenVia_DocumentList are both "Document List". The key sent alongside a label is
     * what tells them apart.
     */
    public enum StringParameter {
        // Frequency値
        Frequency_0("0"),
        Frequency_1("1"),
        Frequency_2("2"),
        Frequency_3("3"),
        Frequency_4_10("4-10"),
        Frequency_11_20("11-20"),
        Frequency_21_100("21-100"),
        Frequency_101_200("101-200"),
        Frequency_201_1000("201-1000"),
        Frequency_1001_("1001-"),

        // Percentage値
        Percentage_0("0"),
        Percentage_0_10("0-10"),
        Percentage_10_20("10-20"),
        Percentage_20_30("20-30"),
        Percentage_30_40("30-40"),
        Percentage_40_50("40-50"),
        Percentage_50_60("50-60"),
        Percentage_60_70("60-70"),
        Percentage_70_80("70-80"),
        Percentage_80_90("80-90"),
        Percentage_90_100("90-100"),
        Percentage_100("100"),

        // プリンターの指定方法
        PrinterSpecifiedBy_NFC_ip_address("NFC / IP Address"),
        PrinterSpecifiedBy_NFC_mac_address("NFC / Mac Address"),
        PrinterSpecifiedBy_NFC_serial_number("NFC / Serial Number"),
        PrinterSpecifiedBy_QR_ip_address("QR / IP Address"),
        PrinterSpecifiedBy_QR_serial_number("QR / Serial Number"),
        PrinterSpecifiedBy_search("search"),

        // プリントアイコンを押した場所
        PrintedVia_PrintPreview("Print Preview"),
        PrintedVia_PrintPreview36hours("Print Preview (last 36 hours)"),
        PrintedVia_DocumentView("Document View"),
        PrintedVia_DocumentList("Document List"),
        PrintedVia_Favorite("Favorite"),
        PrintedVia_5mins("Last 5 mins"),

        // 原稿を開いた方法
        DocumentOpenVia_DocumentList("Document List"),
        DocumentOpenVia_RecentlyUsed("Recently Used"),
        DocumentOpenVia_Favorite("Favorite"),

        // booleanの値
        Boolean_True("True"),
        Boolean_False("False"),

        // 画面表示時間
        TimeSpan_0Sec("0 sec"),
        TimeSpan_1Sec("1 sec"),
        TimeSpan_2Sec("2 sec"),
        TimeSpan_3Sec("3 sec"),
        TimeSpan_4Sec("4 sec"),
        TimeSpan_5Sec("5 sec"),
        TimeSpan_6Sec("6 sec"),
        TimeSpan_7Sec("7 sec"),
        TimeSpan_8Sec("8 sec"),
        TimeSpan_9Sec("9 sec"),
        TimeSpan_10Sec("10 sec"),
        TimeSpan_30Sec("30 sec"),
        TimeSpan_1Min("1 min"),
        TimeSpan_2Min("2 min"),
        TimeSpan_3Min("3 min"),
        TimeSpan_5Min("5 min"),
        TimeSpan_10Min("10 min"),
        TimeSpan_30Min("30 min"),
        TimeSpan_1Hour("1 hour"),

        // TimeOfDay
        TimeOfDay_0("0"),
        TimeOfDay_1("1"),
        TimeOfDay_2("2"),
        TimeOfDay_3("3"),
        TimeOfDay_4("4"),
        TimeOfDay_5("5"),
        TimeOfDay_6("6"),
        TimeOfDay_7("7"),
        TimeOfDay_8("8"),
        TimeOfDay_9("9"),
        TimeOfDay_10("10"),
        TimeOfDay_11("11"),
        TimeOfDay_12("12"),
        TimeOfDay_13("13"),
        TimeOfDay_14("14"),
        TimeOfDay_15("15"),
        TimeOfDay_16("16"),
        TimeOfDay_17("17"),
        TimeOfDay_18("18"),
        TimeOfDay_19("19"),
        TimeOfDay_20("20"),
        TimeOfDay_21("21"),
        TimeOfDay_22("22"),
        TimeOfDay_23("23"),

        // DayOfWeek
        DayOfWeek_Sunday("Sunday"),
        DayOfWeek_Monday("Monday"),
        DayOfWeek_Tuesday("Tuesday"),
        DayOfWeek_Wednesday("Wednesday"),
        DayOfWeek_Thursday("Thursday"),
        DayOfWeek_Friday("Friday"),
        DayOfWeek_Saturday("Saturday"),

        // ScreenSize
        ScreenSize_upTo6Inch("< 6 inch"),
        ScreenSize_6to8Inch("6-8 inch"),
        ScreenSize_8to10Inch("8-10 inch"),
        ScreenSize_over10Inch("> 10 inch"),

        // DocumentSource
        DocumentSource_FromImport("Import"),
        DocumentSource_FromPcDriver("PC Driver"),
        DocumentSource_Unknown("Unknown"),

        // HandwriteType
        HandwriteType_Stylus("Stylus"),
        HandwriteType_Finger("Finger");


        /**
         * This is the text that logEvent places in the Bundle through getValue; the enum
         * constant's name itself is never sent.
         */
        private final String value;

        private StringParameter(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        // 数値からFrequencyの値を取得する
        public static StringParameter frequencyParameterOf(int value) {
            StringParameter ret;

            // Each branch tests an inclusive upper bound in ascending order, so the first bound
            // that holds wins. For example, 15 fails <= 10 and passes <= 20, giving "11-20".
            // Negative values land in Frequency_0, and anything above 1000 gives "1001-".
            if(value <= 0){
                ret = StringParameter.Frequency_0;
            }
            else if(value <= 1){
                ret = StringParameter.Frequency_1;
            }
            else if(value <= 2){
                ret = StringParameter.Frequency_2;
            }
            else if(value <= 3){
                ret = StringParameter.Frequency_3;
            }
            else if(value <= 10){
                ret = StringParameter.Frequency_4_10;
            }
            else if(value <= 20){
                ret = StringParameter.Frequency_11_20;
            }
            else if(value <= 100){
                ret = StringParameter.Frequency_21_100;
            }
            else if(value <= 200){
                ret = StringParameter.Frequency_101_200;
            }
            else if(value <= 1000){
                ret = StringParameter.Frequency_201_1000;
            }
            else{
                ret = StringParameter.Frequency_1001_;
            }

            return ret;
        }

        // 割合(0～1)からPercentageの値を取得する
        public static StringParameter percentageParameterOf(float value) {
            StringParameter ret;

            // Each bucket includes its lower bound and excludes its upper bound: 0.1 gives
            // "10-20", 0.25 gives "20-30", and any value above 0 but below 0.1 gives "0-10".
            // Values of 1 or more give "100". A NaN fails every comparison and also falls through
            // to Percentage_100.
            if (value <= 0) ret = StringParameter.Percentage_0;
            else if (value < 0.1f) ret = StringParameter.Percentage_0_10;
            else if (value < 0.2f) ret = StringParameter.Percentage_10_20;
            else if (value < 0.3f) ret = StringParameter.Percentage_20_30;
            else if (value < 0.4f) ret = StringParameter.Percentage_30_40;
            else if (value < 0.5f) ret = StringParameter.Percentage_40_50;
            else if (value < 0.6f) ret = StringParameter.Percentage_50_60;
            else if (value < 0.7f) ret = StringParameter.Percentage_60_70;
            else if (value < 0.8f) ret = StringParameter.Percentage_70_80;
            else if (value < 0.9f) ret = StringParameter.Percentage_80_90;
            else if (value < 1.0f) ret = StringParameter.Percentage_90_100;
            else ret = StringParameter.Percentage_100;

            return ret;
        }

        // ページ選択率からPercentageの値を取得する
        public static StringParameter percentageParameterOf(int selectedPageCount, int copyPageCount) {
            // The float cast comes before the division, so 3 of 4 pages yields 0.75 ("70-80")
            // instead of integer 0. When copyPageCount is 0, a positive numerator gives Infinity
            // and 0/0 gives NaN, and both report "100".
            return percentageParameterOf((float) selectedPageCount / copyPageCount);
        }

        // booleanからの値を取得する
        public static StringParameter booleanParameterOf(boolean value) {
            if(value)
                return StringParameter.Boolean_True;
            else
                return StringParameter.Boolean_False;
        }

        // 画面表示時間からの値を取得する
        public static StringParameter timeSpanParameterOf(long timeSpanMilliSec) {
            StringParameter ret;

            // The input is in milliseconds, and each bucket is named by its lower bound: 999 or
            // any negative value gives "0 sec", 45,000 gives "30 sec", and 3,600,000 or more gives
            // "1 hour". Above 10 seconds the buckets widen, so 25 seconds still reports "10 sec".
            if (timeSpanMilliSec < 1000L) ret = StringParameter.TimeSpan_0Sec;
            else if (timeSpanMilliSec < 2000L) ret = StringParameter.TimeSpan_1Sec;
            else if (timeSpanMilliSec < 3000L) ret = StringParameter.TimeSpan_2Sec;
            else if (timeSpanMilliSec < 4000L) ret = StringParameter.TimeSpan_3Sec;
            else if (timeSpanMilliSec < 5000L) ret = StringParameter.TimeSpan_4Sec;
            else if (timeSpanMilliSec < 6000L) ret = StringParameter.TimeSpan_5Sec;
            else if (timeSpanMilliSec < 7000L) ret = StringParameter.TimeSpan_6Sec;
            else if (timeSpanMilliSec < 8000L) ret = StringParameter.TimeSpan_7Sec;
            else if (timeSpanMilliSec < 9000L) ret = StringParameter.TimeSpan_8Sec;
            else if (timeSpanMilliSec < 10000L) ret = StringParameter.TimeSpan_9Sec;
            else if (timeSpanMilliSec < 30000L) ret = StringParameter.TimeSpan_10Sec;
            else if (timeSpanMilliSec < 60000L) ret = StringParameter.TimeSpan_30Sec;
            else if (timeSpanMilliSec < 120000L) ret = StringParameter.TimeSpan_1Min;
            else if (timeSpanMilliSec < 180000L) ret = StringParameter.TimeSpan_2Min;
            else if (timeSpanMilliSec < 300000L) ret = StringParameter.TimeSpan_3Min;
            else if (timeSpanMilliSec < 600000L) ret = StringParameter.TimeSpan_5Min;
            else if (timeSpanMilliSec < 1800000L) ret = StringParameter.TimeSpan_10Min;
            else if (timeSpanMilliSec < 3600000L) ret = StringParameter.TimeSpan_30Min;
            else ret = StringParameter.TimeSpan_1Hour;

            return ret;
        }
    }

    /**
     * Reads the hour in the default time zone through Calendar's 0-23 HOUR_OF_DAY, and each hour
     * maps to its own constant; for example, 14:30 reports "14".
     */
    public static StringParameter getCurrentTimeOfDay() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        StringParameter ret;
        if(hour < 1) ret = StringParameter.TimeOfDay_0;
        else if(hour < 2) ret = StringParameter.TimeOfDay_1;
        else if(hour < 3) ret = StringParameter.TimeOfDay_2;
        else if(hour < 4) ret = StringParameter.TimeOfDay_3;
        else if(hour < 5) ret = StringParameter.TimeOfDay_4;
        else if(hour < 6) ret = StringParameter.TimeOfDay_5;
        else if(hour < 7) ret = StringParameter.TimeOfDay_6;
        else if(hour < 8) ret = StringParameter.TimeOfDay_7;
        else if(hour < 9) ret = StringParameter.TimeOfDay_8;
        else if(hour < 10) ret = StringParameter.TimeOfDay_9;
        else if(hour < 11) ret = StringParameter.TimeOfDay_10;
        else if(hour < 12) ret = StringParameter.TimeOfDay_11;
        else if(hour < 13) ret = StringParameter.TimeOfDay_12;
        else if(hour < 14) ret = StringParameter.TimeOfDay_13;
        else if(hour < 15) ret = StringParameter.TimeOfDay_14;
        else if(hour < 16) ret = StringParameter.TimeOfDay_15;
        else if(hour < 17) ret = StringParameter.TimeOfDay_16;
        else if(hour < 18) ret = StringParameter.TimeOfDay_17;
        else if(hour < 19) ret = StringParameter.TimeOfDay_18;
        else if(hour < 20) ret = StringParameter.TimeOfDay_19;
        else if(hour < 21) ret = StringParameter.TimeOfDay_20;
        else if(hour < 22) ret = StringParameter.TimeOfDay_21;
        else if(hour < 23) ret = StringParameter.TimeOfDay_22;
        else ret = StringParameter.TimeOfDay_23;

        return ret;
    }

    /**
     * Maps Calendar's DAY_OF_WEEK constants one to one. Any value outside the seven cases falls
     * back to Sunday.
     */
    public static StringParameter getCurrentDayOfWeek() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);

        StringParameter ret;
        switch (day) {
            case Calendar.SUNDAY:
                ret = StringParameter.DayOfWeek_Sunday;
                break;
            case Calendar.MONDAY:
                ret = StringParameter.DayOfWeek_Monday;
                break;
            case Calendar.TUESDAY:
                ret = StringParameter.DayOfWeek_Tuesday;
                break;
            case Calendar.WEDNESDAY:
                ret = StringParameter.DayOfWeek_Wednesday;
                break;
            case Calendar.THURSDAY:
                ret = StringParameter.DayOfWeek_Thursday;
                break;
            case Calendar.FRIDAY:
                ret = StringParameter.DayOfWeek_Friday;
                break;
            case Calendar.SATURDAY:
                ret = StringParameter.DayOfWeek_Saturday;
                break;
            default:
                ret = StringParameter.DayOfWeek_Sunday;
                break;
        }

        return ret;
    }

    /**
     * Buckets the value from Tools.getScreenSize at 6, 8 and 10, with each threshold belonging to
     * the upper bucket: 5.9 gives "< 6 inch", 8.0 gives "8-10 inch" and 10.0 gives "> 10 inch".
     */
    public static StringParameter getScreenSizeParameter(Activity activity) {
        double screenSize = Tools.getScreenSize(activity);

        StringParameter ret;
        if(screenSize < 6) ret = StringParameter.ScreenSize_upTo6Inch;
        else if(screenSize < 8) ret = StringParameter.ScreenSize_6to8Inch;
        else if(screenSize < 10) ret = StringParameter.ScreenSize_8to10Inch;
        else ret = StringParameter.ScreenSize_over10Inch;

        return ret;
    }

    /**
     * Any source other than the two handled cases is reported as "Unknown".
     */
    public static StringParameter getDocumentSourceParameter(FvDocumentFormat document) {
        switch (document.getSource()){
            case FromImport:
                return StringParameter.DocumentSource_FromImport;
            case FromPcDriver:
                return StringParameter.DocumentSource_FromPcDriver;
            default:
                return StringParameter.DocumentSource_Unknown;
        }
    }

    /**
     * Reports "Stylus" when the stylus-mode preference is on and "Finger" otherwise.
     */
    public static StringParameter getHandwriteTypeParameter(MySharedPreferences sharedPreferences) {
        if(sharedPreferences.getStylusModeEnabled())
            return StringParameter.HandwriteType_Stylus;
        else
            return StringParameter.HandwriteType_Finger;
    }

    // GA有効時のみ、パラメータ付きでイベントを送信する
    public static void logEvent(MyFirebaseAnalytics.Event event, Map<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> stringParams, Map<MyFirebaseAnalytics.IntParameterKey, Integer> intParams) {
        ManhattanApplication context = ManhattanApplication.getInstance();

        if(context == null)
            return;

        // A fresh preferences object is built on every call, so turning GA on or off applies to
        // the very next event.
        MySharedPreferences mySharedPreferences = new MySharedPreferences(context);

        if(!mySharedPreferences.getGaEnabled())
            return;

        Bundle bundle = new Bundle();
        // Either map may be null and is then simply skipped, which is how the overloads send
        // events with only string parameters, only int parameters, or none.
        if(stringParams != null) {
            for (MyFirebaseAnalytics.StringParameterKey key : stringParams.keySet()) {
                bundle.putString(key.name(), stringParams.get(key).getValue());
            }
        }
        if(intParams != null) {
            for (MyFirebaseAnalytics.IntParameterKey key : intParams.keySet()) {
                bundle.putInt(key.name(), intParams.get(key));
            }
        }

        // The event's enum name is the Firebase event name, and the Bundle carries the key names
        // and values built above.
        FirebaseAnalytics.getInstance(context).logEvent(event.name(), bundle);
    }

    // イベントのパラメータが1つの場合
    public static void logEvent(MyFirebaseAnalytics.Event event, MyFirebaseAnalytics.StringParameterKey key, MyFirebaseAnalytics.StringParameter parameter) {
        // Wraps the single pair in a map and delegates, so the context and GA checks stay in the
        // central overload.
        Map<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter> params = new TreeMap<>();
        params.put(key, parameter);
        logEvent(event, params, null);
    }

    // イベントのパラメータが1つの場合
    public static void logEvent(MyFirebaseAnalytics.Event event, MyFirebaseAnalytics.IntParameterKey key, int value) {
        Map<MyFirebaseAnalytics.IntParameterKey, Integer> params = new TreeMap<>();
        params.put(key, value);
        logEvent(event, null, params);
    }

    // イベントのパラメータが無い場合
    public static void logEvent(MyFirebaseAnalytics.Event event) {
        // The casts are required, because a bare null, null would match both the map overload and
        // the StringParameterKey/StringParameter overload, and the compiler would reject the call
        // as ambiguous.
        logEvent(event, (Map<MyFirebaseAnalytics.StringParameterKey, MyFirebaseAnalytics.StringParameter>) null, (Map<MyFirebaseAnalytics.IntParameterKey, Integer>) null);
    }

    // プリント時に呼び出す
    public static void logPrintEvent(int printCopyCount, int printDocumentCount, int totalPageCount, int selectedPageCount, StringParameter viaWhere, boolean overlayHandWrite) {
        // TotalCount
        int totalCount = printCopyCount * selectedPageCount;
        // The total is copies times selected pages; for example, 3 copies of 4 selected pages
        // gives 12. It is sent exactly as TotalCount and also bucketed as "11-20" under Count.
        Map<IntParameterKey, Integer> intParams = new TreeMap<>();
        intParams.put(IntParameterKey.TotalCount, totalCount);

        // Count
        StringParameter frequencyParam = StringParameter.frequencyParameterOf(totalCount);

        // 現在時刻
        StringParameter timeOfDay = getCurrentTimeOfDay();
        StringParameter dayOfWeek = getCurrentDayOfWeek();

        // プリント回数
        Map<StringParameterKey, StringParameter> stringParams = new TreeMap<>();
        // These three string entries and the integer total all travel in the single
        // Print_PrintVolume event. The calls that follow each send a separate event, each passing
        // through the GA check on its own.
        stringParams.put(StringParameterKey.Count, frequencyParam);
        stringParams.put(StringParameterKey.TimeOfDay, timeOfDay);
        stringParams.put(StringParameterKey.DayOfWeek, dayOfWeek);
        logEvent(Event.Print_PrintVolume, stringParams, intParams);

        // プリント枚数
        logEvent(Event.Print_Copy, StringParameterKey.Frequency, StringParameter.frequencyParameterOf(printCopyCount));

        // 原稿ページ選択率
        logEvent(Event.Print_PickPagePercentage, StringParameterKey.Percentage, StringParameter.percentageParameterOf(selectedPageCount, totalPageCount));

        // プリント原稿数
        logEvent(Event.Print_NumberOfDocument, StringParameterKey.Frequency, StringParameter.frequencyParameterOf(printDocumentCount));

        // プリント全ページ数
        logEvent(Event.Print_TotalNumberOfPagesPerCopy, StringParameterKey.Frequency, StringParameter.frequencyParameterOf(totalPageCount));

        // プリント選択ページ数
        logEvent(Event.Print_ActualNumberOfPagesPerCopy, StringParameterKey.Frequency, StringParameter.frequencyParameterOf(selectedPageCount));

        // プリントアイコンを押した場所
        logEvent(Event.Print_Via, StringParameterKey.Text, viaWhere);

        // 手書き取り込み
        logEvent(Event.Print_OverlayHandwrite, StringParameterKey.Boolean, StringParameter.booleanParameterOf(overlayHandWrite));

        // The application instance is fetched here only to read the login preference; the earlier
        // calls have already done their own null and GA checks.
        ManhattanApplication context = ManhattanApplication.getInstance();

        if(context == null)
            return;

        // ログイン状況
        MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
        // Login status is taken from whether account settings have been completed, and it is
        // reported as "True" or "False".
        logEvent(Event.Print_UserLoggedIn, StringParameterKey.Boolean, StringParameter.booleanParameterOf(mySharedPreferences.getAccountSettingsDone()));
    }

    // 手書き取り込み指定が無い場合
    public static void logPrintEvent(int printCopyCount, int printDocumentCount, int totalPageCount, int selectedPageCount, StringParameter viaWhere) {
        // Callers that don't track handwriting get the overlay reported as "False".
        logPrintEvent(printCopyCount, printDocumentCount, totalPageCount, selectedPageCount, viaWhere, false);
    }

    // プリント実行時にプリンタモデル名を送信
    public static void logPrinterModelName(String modelName) {
        // Builds the Bundle by hand because the model name is arbitrary text rather than a
        // StringParameter label, so it repeats the context and GA checks that logEvent would
        // otherwise do.
        ManhattanApplication context = ManhattanApplication.getInstance();
        if(context == null)
            return;

        MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
        if(!mySharedPreferences.getGaEnabled())
            return;
        Bundle bundle = new Bundle();
        bundle.putString(StringParameterKey.Text.name(), modelName);
        FirebaseAnalytics.getInstance(context).logEvent(Event.Print_PrinterModelName.name(), bundle);
    }

    // 機能別のボタン押下
    public static void logFunctionEvent(String tagName) {
        // Like logPrinterModelName, this puts the caller's tag text under the Text key of a
        // Function event after the same context and GA checks.
        ManhattanApplication context = ManhattanApplication.getInstance();
        if(context == null)
            return;

        MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
        if(!mySharedPreferences.getGaEnabled())
            return;
        Bundle bundle = new Bundle();
        bundle.putString(StringParameterKey.Text.name(), tagName);
        FirebaseAnalytics.getInstance(context).logEvent(Event.Function.name(), bundle);
    }

    // ブラシ選択
    public static void logSelectBrushEvent(String brushShortName) {
        // Sends the brush's short name as free text under Text in a SelectBrush event, after the
        // same context and GA checks.
        ManhattanApplication context = ManhattanApplication.getInstance();
        if(context == null)
            return;

        MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
        if(!mySharedPreferences.getGaEnabled())
            return;

        Bundle bundle = new Bundle();
        bundle.putString(StringParameterKey.Text.name(), brushShortName);
        FirebaseAnalytics.getInstance(context).logEvent(Event.SelectBrush.name(), bundle);
    }

    // プリントした原稿のプロパティを報告する。
    public static void logPrintedDocumentProperty(FvDocumentFormat document) {
        // Sends one Print_DocumentProperty event that pairs the document's bucketed print count
        // with its source label.
        ManhattanApplication context = ManhattanApplication.getInstance();
        if(context == null)
            return;

        MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
        if(!mySharedPreferences.getGaEnabled())
            return;

        Map<StringParameterKey, StringParameter> stringParams = new TreeMap<>();
        stringParams.put(StringParameterKey.Frequency, StringParameter.frequencyParameterOf((int) document.getPrintCount()));
        stringParams.put(StringParameterKey.DocumentSource, getDocumentSourceParameter(document));
        logEvent(Event.Print_DocumentProperty, stringParams, null);
    }

    /**
     * Sends one event per document in list order, with each one re-checking GA; an empty list
     * sends nothing.
     */
    public static void logPrintedDocumentProperty(List<FvDocumentFormat> documents) {
        for (FvDocumentFormat document : documents) {
            logPrintedDocumentProperty(document);
        }
    }
}
