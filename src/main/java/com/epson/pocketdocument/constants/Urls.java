package com.epson.pocketdocument.constants;

/**
 * URLの定数
 */
public class Urls {
    /** ユーザーガイドページのURL */
    public static final String USER_GUIDE = "https://www.docservice.example/doc/ja-jp/user_guide.html";
    /** よくある質問のページのURL */
    public static final String FAQ = "https://www.docservice.example/doc/ja-jp/faq.html";
    /** 印刷のヘルプページのURL */
    public static final String HELP_PRINT = "https://www.docservice.example/doc/ja-jp/help_print.html";
    /** Web コンソールURL */
    public static final String WEB_CONSOLE = "https://www.docservice.example/";
    /** サーバーのカレントのステータスのURL */
    public static final String SERVER_INFORMATION = "https://www.docservice.example/v1/serverstatus";
    /** プライバシーステートメントページのURL */
    public static final String PRIVACY_STATEMENT = "https://www.docservice.example/doc/ja-jp/privacy_statement.html";
    /** 特定商取引法のページのURL */
    public static final String SPECIFIED_COMMERCIAL_TRANSACTION_LAW = "https://www.docservice.example/doc/ja-jp/specified_commercial_transaction_law.html";
    /** SEC サイトのURL */
    public static final String SEC_SITE = "https://www.vendor.example/products/bizprinter/software/pocket-document/";
    /**
     * Google Play の購読管理ページのURL
     * %s は上から順に
     *
     *   - product id
     *   - アプリのパッケージ名
     */
    public static final String PLAY_STORE_SUBS_PAGE_BASE = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";
    /** Smart Panel のPlay Storeページへの URL */
    public static final String PLAY_STORE_SMART_PANEL = "https://play.google.com/store/apps/details?id=com.epson.epsonsmart";

    /** キャンペーンサイトのURL */
    public static final String CAMPAIGN_SITE = "https://www.vendor.example/products/homeprinter/campaign_t/2024/pocketdocument/";
}
