/*
 * Holds numeric limits and timings: a maximum display length for titles, a threshold for the sync
 * data size warning, and the FAB delay and stagger intervals.
 */
package com.epson.pocketdocument.constants;

public class Values {
    /** ドキュメントのタイトルを表示する最大文字数 */
    public static final int DOCUMENT_TITLE_DISPLAY_MAX_LENGTH = 30;

    /**
     * 同期データサイズの警告を出す閾値
     */
    public static final long SYNC_DATA_SIZE_ALERT_THRESHOLD = 100000000;
    /** FABが出るときのディレイ時間 */
    public static final long DELAY_FAB_DURATION = 500;
    /** FABが一斉に出るのではなく、ずれて出てくるようにするための時間差 */
    public static final long FAB_STAGGER_INTERVAL = 25;
}
