/*
 * Keeps the app's account, server-sync, settings, pen, foot pedal, campaign and launch-statistics
 * values in several private SharedPreferences files, one file for each group named by a
 * SHARED_PREFS_ constant. Nearly every public method is a small getter or setter that opens its
 * file, reads one key with a fixed default, or stages one or more puts and calls apply. Most
 * methods hold the static sLock across the read, modify and write steps, so read-modify-write on
 * the stored id sets (documents to send, update or delete) cannot interleave between threads or
 * between instances. The access token is encrypted with AES/CBC under a key held in the Android
 * keystore and stored as Base64; if any cryptographic step fails, the token is stored and returned
 * as plain text. Campaign information is stored as a single JSON array string, parsed back by two
 * readers. The current and previous server time stamps of each document are compared to detect
 * documents changed on the server.
 */
package com.epson.pocketdocument;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.epson.flipview.FvDocumentFormat;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.constants.Colors;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;
import com.epson.pocketdocument.scenes.DocumentViewScene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Used to save/restore preferences */
public class MySharedPreferences {
    /**
     * File names passed to getSharedPreferences. Each file groups related keys. A file is found on
     * disk by the string value, so changing a value leaves the data already saved under the old
     * name unread.
     */
    private static final String SHARED_PREFS_ACCOUNT = "account";
    private static final String SHARED_PREFS_SETTINGS = "settings";
    private static final String SHARED_PREFS_PEN_SETTINGS = "pen_settings";
    /**
     * Maps each document server id to the last recorded server time stamp string. The whole key
     * set of this file is also the list that getServerDocuments returns.
     */
    private static final String SHARED_PREFS_DOCUMENT_SERVER_TIME_STAMP =
            "document_server_time_stamp";
    /**
     * Maps a document server id to a long byte size. setDocumentSizeOnServer replaces the whole
     * file on each call.
     */
    private static final String SHARED_PREFS_DOCUMENT_SIZE_ON_SERVER =
            "document_size_on_server";
    /**
     * Maps a document id, written as a decimal string, to the last viewed page index of a pinned
     * document.
     */
    private static final String SHARED_PREFS_PINNED_DOCUMENT_LAST_VIEWED_PAGES =
            "pinned_document_last_viewed_pages";

    public static final String SHARED_PREFS_LICENSE = "license";

    /**
     * Maps a server id to the time stamp recorded before a change, or to
     * VALUE_WAIT_FOR_NEWLY_UPLOADED. checkServerTimeStampUpdated compares this value with the
     * current stamp in the other time stamp file.
     */
    private static final String SHARED_PREFS_DOCUMENT_SERVER_PREVIOUS_TIME_STAMP =
            "document_server_previous_time_stamp";

    /**
     * The value stored on disk differs from the constant's name, and only the value identifies the
     * file. This file holds KEY_BRUSH, KEY_DOCUMENT_WIPEOUT_INFORMED and KEY_SYNC_FAILED_INFORMED.
     */
    private static final String SHARED_PREFS_UBIQUITOUS_STATES = "pervasive_states";

    /**
     * Holds the to-send, to-update and to-delete id sets, the quota and usage, the debug plan
     * flags, the notice flags, the first-received time and the campaign JSON.
     */
    private static final String SHARED_PREFS_SERVER = "server";

    /**
     * Each key is a document server id, and its value is the set of paths waiting to be updated
     * for that id. It must stay in step with the id set stored under KEY_SERVER_TO_BE_UPDATED_IDS
     * in the server file, because readers only look up paths for ids listed there.
     */
    private static final String SHARED_PREFS_SERVER_UPDATE_PATH_LIST =
            "server_update_path_list";
    /**
     * Maps a key to a long quota value. getQuotaMap returns only the entries whose stored type is
     * Long.
     */
    private static final String SHARED_PREFS_QUOTA_LIST = "quota_list";

    /**
     * Holds the two launch counters, the last launched version code and the count of documents
     * received in a day.
     */
    private static final String SHARED_PREFS_LAUNCH_STATISTICS = "launch_statistics";

    // Keys of shared settings
    private static final String KEY_LAUNCH_COUNT_NORMAL = "key_launch_count_normal";
    /**
     * Key strings are part of the stored data. Renaming one makes values saved under the old
     * string unreachable, and the matching getter then falls back to its default.
     */
    private static final String KEY_LAUNCH_COUNT_IMPORT = "key_launch_count_import";
    /**
     * Compared with the installed version code in updateLastLaunchedVersionCode, and rewritten
     * only when the two differ.
     */
    private static final String KEY_LAST_LAUNCHED_VERSION_CODE =
            "key_launch_last_launched_version_code";

    // Pervasive UI states
    private static final String KEY_BRUSH = "key_brush";
    /**
     * Although these are grouped with the UI state keys, this key and the next three are read and
     * written in the settings file, not in the file that holds KEY_BRUSH.
     */
    private static final String KEY_SHOW_REMOVE_HANDWRITE_FAB = "key_show_remove_handwrite_fab";
    private static final String KEY_FORBID_LONG_PRESS_MENU = "key_forbid_long_press_menu";
    private static final String KEY_FIXED_PEN_SELECTION_FAB = "key_fixed_pen_selection_fab";
    private static final String KEY_SHOW_PRINT_FAB = "key_show_print_fab";
    /**
     * This key and the next are kept in the file named by SHARED_PREFS_UBIQUITOUS_STATES.
     */
    private static final String KEY_DOCUMENT_WIPEOUT_INFORMED = "key_document_wipeout_informed";
    private static final String KEY_SYNC_FAILED_INFORMED = "key_sync_failed_informed";
    /**
     * Kept in the account file, unlike the other keys in this group.
     */
    private static final String KEY_VER_2_0_0_NOTICE_REQUIRED = "key_ver_2_0_0_notice_required";

    // Stylus brush
    private static final String KEY_BRUSH_THIN_BLACK_COLOR = "key_brush_thin_black_color";
    /**
     * Each brush has a color key read with getInt and a width key read with getFloat, all in the
     * pen settings file. The defaults used when a key is missing are set in getBrushConfig.
     */
    private static final String KEY_BRUSH_THIN_BLACK_WIDTH = "key_brush_thin_black_width";
    private static final String KEY_BRUSH_THICK_BLACK_COLOR = "key_brush_thick_black_color";
    private static final String KEY_BRUSH_THICK_BLACK_WIDTH = "key_brush_thick_black_width";
    private static final String KEY_BRUSH_THIN_RED_COLOR = "key_brush_thin_red_color";
    private static final String KEY_BRUSH_THIN_RED_WIDTH = "key_brush_thin_red_width";
    private static final String KEY_BRUSH_THICK_RED_COLOR = "key_brush_thick_red_color";
    private static final String KEY_BRUSH_THICK_RED_WIDTH = "key_brush_thick_red_width";
    private static final String KEY_BRUSH_MARKER_YELLOW_COLOR = "key_brush_marker_yellow_color";
    private static final String KEY_BRUSH_MARKER_YELLOW_WIDTH = "key_brush_marker_yellow_width";
    private static final String KEY_BRUSH_MARKER_MAGENTA_COLOR = "key_brush_marker_magenta_color";
    private static final String KEY_BRUSH_MARKER_MAGENTA_WIDTH = "key_brush_marker_magenta_width";

    // Settings
    private static final String KEY_CUD_LASER_POINTER_SELECTED =
            "key_cud_laser_pointer_selected";
    /**
     * Read with a default of false. In contrast, KEY_CUD_LASER_POINTER_SELECTED above reads true
     * when the key is unset.
     */
    private static final String KEY_LASER_POINTER_ENABLED = "key_laser_pointer_enabled";
    private static final String KEY_EPD_MODE = "key_epd_mode";
    private static final String KEY_STYLUS_MODE = "key_stylus_mode";
    private static final String KEY_STYLUS_DETECTION_DONE = "key_stylus_detection_done";
    private static final String KEY_PALM_REJECTION_INITIAL_SETTING_DONE =
            "key_palm_rejection_initial_setting_done";
    private static final String KEY_PALM_REJECTION_ENABLED = "key_palm_rejection_enabled";
    /**
     * Stored as a float and read as 0.0f when unset, so an unset threshold and a stored zero look
     * the same to the getter.
     */
    private static final String KEY_PALM_REJECTION_THRESHOLD = "key_palm_rejection_threshold";
    /**
     * Kept separate from KEY_GA. getGaEnabled reads false both when nothing is stored and when
     * false was stored, so only this flag shows whether a choice was saved.
     */
    private static final String KEY_GA_SETTINGS_DONE = "key_ga_settings_done";
    private static final String KEY_GA = "key_ga";
    private static final String KEY_DUPLEX_PRINT = "key_duplex_print";
    private static final String KEY_COLOR_PRINT = "key_color_print";
    /**
     * An int, read as 100 when missing; the setter's doc treats it as seconds.
     */
    private static final String KEY_AUTO_WIPE = "key_auto_wipe";
    /**
     * Int counter that only the caller changes; the setter overwrites the stored value.
     */
    private static final String KEY_ABOUT_TAPCOUNT = "key_about_tapcount";
    private static final String KEY_PREFER_DUAL_PANEL = "key_prefer_dual_panel";
    /**
     * Comma-separated decimal ids in one string, for example "12,5,40". See
     * getPinnedDocumentIdList for the parse.
     */
    private static final String KEY_PINNED_DOCUMENTS = "key_pinned_documents";
    /**
     * Read without sLock, like its setter, and false when unset.
     */
    private static final String KEY_KEEP_SCREEN_ON_ENABLED = "key_keep_screen_on_enabled";
    /**
     * The foot pedal keys come in four groups, each a display label, a key code and a long-press
     * flag. They map to list positions 0 to 3 in setFootPedalKeyMap.
     */
    private static final String KEY_FOOT_PEDAL_BACKWARD_DISPLAY_LABEL =
            "key_foot_pedal_backward_display_label";
    private static final String KEY_FOOT_PEDAL_BACKWARD_KEY_CODE =
            "key_foot_pedal_backward_key_code";
    private static final String KEY_FOOT_PEDAL_BACKWARD_LONG_PRESS =
            "key_foot_pedal_backward_long_press";
    private static final String KEY_FOOT_PEDAL_BACKWARD_STICKY_NOTE_DISPLAY_LABEL =
            "key_foot_pedal_backward_sticky_note_display_label";
    private static final String KEY_FOOT_PEDAL_BACKWARD_STICKY_NOTE_KEY_CODE =
            "key_foot_pedal_backward_sticky_note_key_code";
    private static final String KEY_FOOT_PEDAL_BACKWARD_STICKY_NOTE_LONG_PRESS =
            "key_foot_pedal_backward_sticky_note_long_press";
    private static final String KEY_FOOT_PEDAL_FORWARD_DISPLAY_LABEL =
            "key_foot_pedal_forward_display_label";
    private static final String KEY_FOOT_PEDAL_FORWARD_KEY_CODE =
            "key_foot_pedal_forward_key_code";
    private static final String KEY_FOOT_PEDAL_FORWARD_LONG_PRESS =
            "key_foot_pedal_forward_long_press";
    private static final String KEY_FOOT_PEDAL_FORWARD_STICKY_NOTE_DISPLAY_LABEL =
            "key_foot_pedal_forward_sticky_note_display_label";
    private static final String KEY_FOOT_PEDAL_FORWARD_STICKY_NOTE_KEY_CODE =
            "key_foot_pedal_forward_sticky_note_key_code";
    private static final String KEY_FOOT_PEDAL_FORWARD_STICKY_NOTE_LONG_PRESS =
            "key_foot_pedal_forward_sticky_note_long_press";

    // Account (Server)
    private static final String KEY_ACCESS_TOKEN = "key_access_token";
    /**
     * Alias of the AES key in the Android keystore, also used as the CN of the generated key's
     * certificate subject. With a different alias, getKey returns null, cipher.init throws
     * InvalidKeyException, and getAccessToken returns the stored Base64 text instead of the token.
     */
    private static final String KEY_ALIAS = "com.epson.pocketDocument:accessToken";
    /**
     * Its bytes, taken in the platform default charset, are the CBC initialization vector for both
     * encryption and decryption. The byte length must equal the AES block size, or cipher.init
     * throws InvalidAlgorithmParameterException and setAccessToken stores the plain token.
     */
    private static final String IV = "agoiuaegwokgarep";
    /**
     * Read with a null default, so getUserId returns null until a login stores an id.
     */
    private static final String KEY_USER_ID = "key_user_id";
    /**
     * One-time completion flags in the account file; each reads false until it is stored as true.
     */
    private static final String KEY_SELECT_ONLINE_OFFLINE_DONE = "key_select_online_offline_done";
    private static final String KEY_ACCOUNT_SETTINGS_DONE = "key_account_settings_done";
    /**
     * The stored key string differs from the constant's name. The value "" stands for no pending
     * token in getUnsentPurchaseToken.
     */
    private static final String KEY_ACCOUNT_UNSENT_PURCHASE_TOKEN = "key_account_purchase_token";
    /**
     * Plan, status and store are saved as enum constant names by setSubscriptionPlanStatusStore,
     * and each getter turns them back into constants with the enum's forKey.
     */
    private static final String KEY_SUBSCRIPTION_PLAN = "key_subscription_plan";
    private static final String KEY_SUBSCRIPTION_STATUS = "key_subscription_status";
    private static final String KEY_SUBSCRIPTION_STORE = "key_subscription_store";
    /**
     * Set to true in setSubscriptionPlanStatusStore when moving from a free or disabled state to a
     * paid one that is not disabled. Only setFreeToPaymentMergeOnGoing can clear it.
     */
    private static final String KEY_ACCOUNT_MERGE_FREE_TO_PAYMENT_ON_GOING =
            "key_server_free_to_payment_merge_on_going";
    /**
     * Long values read as 0 when never stored.
     */
    private static final String KEY_CAMPAIGN_JOINED_TIME = "key_campaign_joined_time";
    private static final String KEY_CAMPAIGN_EXPIRATION_TIME = "key_campaign_expiration_time";
    /**
     * Reads false when unset, while its getter returns true if the file cannot be opened.
     */
    private static final String KEY_CAMPAIGN_EXPIRATION_SOON_DIALOG_SHOWN =
            "key_campaign_expiration_soon_dialog_shown";
    // Ask showing campaign expiration dialog again
    private static final String KEY_CAMPAIGN_EXPIRATION_DIALOG_ASK_AGAIN =
            "key_campaign_expiration_ask_again";

    /**
     * The current device id. Each new value is also added to the set under KEY_DEVICE_ID_HISTORY.
     */
    private static final String KEY_DEVICE_ID = "key_device_id";
    /**
     * String set of every id passed to setDeviceId. No method here removes entries from it.
     */
    private static final String KEY_DEVICE_ID_HISTORY = "key_device_id_history";
    /**
     * Read with a "" default, so the getter returns null only when the file cannot be opened.
     */
    private static final String KEY_DEVICE_TOKEN = "key_device_token";
    /**
     * Boolean that the caller sets when the token changes and clears after handling it; it reads
     * false when unset.
     */
    private static final String KEY_DEVICE_TOKEN_RENEWED = "key_device_token_renewed";
    /**
     * Read with a "" default rather than null.
     */
    private static final String KEY_MAIL_ADDRESS = "key_mail_address";
    /**
     * setLoginType stores any string, so a stored value need not be one of the LOGIN_TYPE_
     * constants.
     */
    private static final String KEY_LOGIN_TYPE = "key_login_type";

    // Server
    private static final String KEY_SERVER_TO_BE_SENT_IDS = "key_server_to_be_sent_ids";
    /**
     * This key and the sent and deleted keys each hold a string set of document server ids. Sets
     * ignore duplicates, so adding the same id twice stores it once.
     */
    private static final String KEY_SERVER_TO_BE_UPDATED_IDS = "key_server_to_be_updated_ids";
    private static final String KEY_SERVER_TO_BE_DELETED_IDS = "key_server_to_be_deleted_ids";
    /**
     * Long byte count. getServerQuota reads it as 1000L when unset and -1 when the server file
     * cannot be opened.
     */
    private static final String KEY_SERVER_QUOTA = "key_server_quota";
    /**
     * Debug overrides kept in the server file. getFakePlanForDebug ranks the four plan flags when
     * more than one is set.
     */
    private static final String KEY_SERVER_FAKE_QUOTA_FOR_DEBUG =
            "key_server_fake_quota_for_debug";
    private static final String KEY_SERVER_FAKE_FREE_PLAN_FOR_DEBUG =
            "key_server_fake_free_plan_for_debug";
    private static final String KEY_SERVER_FAKE_CAMPAIGN_PLAN_FOR_DEBUG =
            "key_server_fake_campaign_plan_for_debug";
    private static final String KEY_SERVER_FAKE_BASIC_PLAN_FOR_DEBUG =
            "key_server_fake_basic_plan_for_debug";
    private static final String KEY_SERVER_FAKE_PREMIUM_PLAN_FOR_DEBUG =
            "key_server_fake_premium_plan_for_debug";
    /**
     * These two flags record whether a notice was shown. They are read and written without sLock.
     */
    private static final String KEY_SERVER_NEAR_FULL_NOTICED = "key_server_near_full_noticed";
    private static final String KEY_SERVER_FULL_NOTICED = "key_server_full_noticed";
    /**
     * Holds an elapsedRealtime value in milliseconds, which starts again from zero at each boot.
     * See updateInADayFirstReceivedTime for how it resets.
     */
    private static final String KEY_SERVER_IN_A_DAY_FIRST_RECEIVED_TIME =
            "key_server_in_a_day_first_received_time";
    /**
     * Despite the SERVER prefix, this count is kept in the launch statistics file, while the
     * matching first-received time is in the server file.
     */
    private static final String KEY_SERVER_IN_A_DAY_RECEIVED_DOCUMENT_COUNT =
            "key_server_in_a_day_received_document_count";
    /**
     * Long byte count in the server file. Its getter uses -1 and 0 to tell an unopened file from
     * an unset value.
     */
    private static final String KEY_SERVER_USAGE_BYTES = "key_server_usage_bytes";
    /**
     * Boolean read and written without sLock; it reads false when unset.
     */
    private static final String KEY_SERVER_MERGE_DOCUMENTS_ON_GOING =
            "key_server_merge_documents_on_going";

    /**
     * A JSON array string in the server file. Each element uses the JSON_KEY_CAMPAIGN_ names
     * below, and both readers parse "[]" when the key is absent.
     */
    private static final String KEY_CAMPAIGN_LIST = "key_campaign_list";
    /**
     * Property names inside the stored campaign JSON. setCampaignInfos, getCampaignInfos and
     * getActiveCampaignInfo must agree on them, and renaming one breaks reading of lists already
     * stored.
     */
    private static final String JSON_KEY_CAMPAIGN_ID = "json_key_campaign_id";
    private static final String JSON_KEY_CAMPAIGN_FROM = "json_key_campaign_from";
    private static final String JSON_KEY_CAMPAIGN_TO = "json_key_campaign_to";
    private static final String JSON_KEY_CAMPAIGN_DEADLINE = "json_key_campaign_deadline";
    private static final String JSON_KEY_CAMPAIGN_TERM_IN_DAY = "json_key_campaign_term_in_day";
    /**
     * Holds an array of objects, each with a model name and a serial prefix string.
     */
    private static final String JSON_KEY_CAMPAIGN_TARGET_LIST = "json_key_campaign_target_list";
    private static final String JSON_KEY_CAMPAIGN_MODEL_NAME = "json_key_campaign_model_name";
    private static final String JSON_KEY_CAMPAIGN_SERIAL_PREFIX = "json_key_campaign_serial_prefix";

    /**
     * Static, so every instance shares it. It serializes read-modify-write sequences such as
     * adding an id to a stored set, where two threads reading the same old set would otherwise
     * lose one of the additions. Methods that do not take it, such as the server quota, debug flag
     * and notice accessors, are not ordered against the locked ones.
     */
    private static final Object sLock = new Object();

    /**
     * Sentinel compared with the stored previous time stamp. When it is stored,
     * checkServerTimeStampUpdated reports a change as soon as any current stamp exists for that
     * id, and reports nothing before that.
     */
    public static final String VALUE_WAIT_FOR_NEWLY_UPLOADED = "WAIT_FOR_NEWLY_UPLOADED";

    /**
     * Public login type strings. getLoginType returns whatever setLoginType stored, so comparing
     * with these two constants is plain string equality.
     */
    public static final String LOGIN_TYPE_GOOGLE = "login_type_google";
    public static final String LOGIN_TYPE_APPLE = "login_type_apple";

    /**
     * Every method reaches its preference files, package info or window service through this
     * context. If it is null, calls throw NullPointerException.
     */
    private Context mContext = null;

    /**
     * Only stores the context; no file is opened until a getter or setter runs. Several instances
     * can exist at once because all state is in the preference files and the static lock.
     */
    public MySharedPreferences(Context context) {
        mContext = context;
    }

    /**
     * Returns 0 both when the launch statistics file cannot be opened and when no count has been
     * stored.
     */
    public int getLaunchCountNormal() {
        synchronized (sLock) {
            SharedPreferences preferences = mContext
                    .getSharedPreferences(SHARED_PREFS_LAUNCH_STATISTICS, Activity.MODE_PRIVATE);
            if (preferences == null) {
                return 0;
            }
            // An int read with default 0. If the key holds a value of another type, getInt throws
            // ClassCastException.
            return preferences.getInt(KEY_LAUNCH_COUNT_NORMAL, 0);
        }
    }

    /**
     * Overwrites the stored count. Incrementing is the caller's job, and reading with the getter
     * and then calling this setter is not atomic, because each call takes sLock separately.
     */
    public void setLaunchCountNormal(int count) {
        synchronized (sLock) {
            SharedPreferences preferences = mContext
                    .getSharedPreferences(SHARED_PREFS_LAUNCH_STATISTICS, Activity.MODE_PRIVATE);
            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor == null) {
                return;
            }

            prefEditor.putInt(KEY_LAUNCH_COUNT_NORMAL, count);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a getter called right afterwards already sees the new count.
            prefEditor.apply();
        }
    }

    /**
     * Counterpart of getLaunchCountNormal, kept under its own key in the same launch statistics
     * file.
     */
    public int getLaunchCountImport() {
        synchronized (sLock) {
            SharedPreferences preferences = mContext
                    .getSharedPreferences(SHARED_PREFS_LAUNCH_STATISTICS, Activity.MODE_PRIVATE);
            if (preferences == null) {
                return 0;
            }
            return preferences.getInt(KEY_LAUNCH_COUNT_IMPORT, 0);
        }
    }

    /**
     * Same overwrite behavior as setLaunchCountNormal; the caller does any counting.
     */
    public void setLaunchCountImport(int count) {
        synchronized (sLock) {
            SharedPreferences preferences = mContext
                    .getSharedPreferences(SHARED_PREFS_LAUNCH_STATISTICS, Activity.MODE_PRIVATE);
            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor == null) {
                return;
            }

            prefEditor.putInt(KEY_LAUNCH_COUNT_IMPORT, count);
            prefEditor.apply();
        }
    }

    /**
     * Get to be deleted document server ids from shared preferences.
     * @return document server id list
     */
    public Set<String> getToBeDeletedFromServerIds() {
        // The lock keeps this read from seeing a set half-updated by the add and remove methods
        // below.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                // Returns an empty set instead of null, so callers can iterate without checking.
                return new HashSet<>();
            }
            // The copy gives the caller a set it may change freely. The instance returned by
            // getStringSet belongs to SharedPreferences and must not be changed in place.
            Set<String> toBeDeletedIds = new HashSet<String>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_DELETED_IDS,
                            new HashSet<>()));

            return toBeDeletedIds;
        }

    }

    /**
     * Add document server id to be delete server list in the shared preferences.
     * @param serverId document server id
     */
    public void addToBeDeletedFromServerId(String serverId) {
        // Holds sLock from the read through apply, so two concurrent adds cannot both start from
        // the same old set and drop one id.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return;
            }

            // Work on a copy. Editing the set from getStringSet in place would change the
            // preferences' own instance, and putting back that same instance may not be detected
            // as a change to write.
            Set<String> toBeDeletedIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_DELETED_IDS,
                            new HashSet<>()));
            // Adding an id that is already present leaves the set unchanged; the set is still
            // written back.
            toBeDeletedIds.add(serverId);

            // Returning here discards the built set; nothing has been written yet.
            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor == null) {
                return;
            }
            preferenceEditor.putStringSet(KEY_SERVER_TO_BE_DELETED_IDS, toBeDeletedIds);
            preferenceEditor.apply();

        }
    }

    /**
     * Add document server ids to be delete server list in the shared preferences.
     * @param serverIds list of document server id
     */
    public void addToBeDeletedFromServerIds(List<String> serverIds) {
        // Bulk form of addToBeDeletedFromServerId, done in one read and one apply.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return;
            }

            Set<String> toBeDeletedIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_DELETED_IDS,
                            new HashSet<>()));
            // A null list throws NullPointerException here, before anything is written. An empty
            // list writes back the unchanged set.
            toBeDeletedIds.addAll(serverIds);

            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor == null) {
                return;
            }
            preferenceEditor.putStringSet(KEY_SERVER_TO_BE_DELETED_IDS, toBeDeletedIds);
            preferenceEditor.apply();

        }
    }

    /**
     * Remove document server id to be delete server list in the shared preferences.
     * @param serverId document server id
     */
    public void removeToBeDeletedFromServerIds(String serverId) {
        // Despite the plural name, this removes a single id, and uses the same copy-then-write
        // steps as the add methods.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return;
            }

            Set<String> oldToBeDeletedIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_DELETED_IDS,
                            new HashSet<>()));
            // Removing an id that is not in the set changes nothing, but the set is still written
            // back.
            oldToBeDeletedIds.remove(serverId);
            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor == null) {
                return;
            }
            preferenceEditor.putStringSet(KEY_SERVER_TO_BE_DELETED_IDS, oldToBeDeletedIds);
            preferenceEditor.apply();
        }
    }

    /**
     * Get to be sent document server ids from shared preferences.
     * @return document server id list
     */
    public Set<String> getToBeSentToServerIds() {
        // Same copy rule and empty-set fallback as getToBeDeletedFromServerIds, using the to-send
        // key.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return new HashSet<>();
            }
            // A fresh HashSet, so later changes made by the caller do not reach the stored set.
            Set<String> oldToBeSentToServerIds = new HashSet<String>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_SENT_IDS,
                            new HashSet<>()));

            return oldToBeSentToServerIds;
        }

    }

    /**
     * Add the document server id to be sent server list in the shared preferences.
     * @param serverId document server id
     */
    public void addToBeSentToServerId(String serverId) {
        // Read, add and apply all happen under sLock, so concurrent adds through this class keep
        // every id.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return;
            }

            Set<String> oldToBeSentToServerIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_SENT_IDS,
                            new HashSet<>()));
            // Duplicate ids collapse because the stored value is a set.
            oldToBeSentToServerIds.add(serverId);

            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor == null) {
                return;
            }
            preferenceEditor.putStringSet(KEY_SERVER_TO_BE_SENT_IDS, oldToBeSentToServerIds);
            preferenceEditor.apply();
        }
    }

    /**
     * Add the document server ids to be sent server list in the shared preferences.
     * @param serverIds document server id list
     */
    public void addToBeSentToServerIds(List<String> serverIds) {
        // Merges the whole list in one apply, so the file is rewritten once rather than once per
        // id.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return;
            }

            Set<String> oldToBeSentToServerIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_SENT_IDS,
                            new HashSet<>()));
            // Ids already in the set stay once. A null list throws before any write.
            oldToBeSentToServerIds.addAll(serverIds);

            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor == null) {
                return;
            }
            preferenceEditor.putStringSet(KEY_SERVER_TO_BE_SENT_IDS, oldToBeSentToServerIds);
            preferenceEditor.apply();

        }
    }

    /**
     * Remove the document server id to be sent server list in the shared preferences.
     * @param serverId document server id
     */
    public void removeToBeSentToServerId(String serverId) {
        // Removes one id, using the same locked read, copy and write-back pattern.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return;
            }

            Set<String> oldToBeSentToServerIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_SENT_IDS,
                            new HashSet<>()));
            // An id that was not present is ignored, and the set is written back unchanged.
            oldToBeSentToServerIds.remove(serverId);

            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor == null) {
                return;
            }
            preferenceEditor.putStringSet(KEY_SERVER_TO_BE_SENT_IDS, oldToBeSentToServerIds);
            preferenceEditor.apply();
        }
    }

    /**
     * Remove the document server ids to be sent server list in the shared preferences.
     * @param serverIds document server id list
     */
    public void removeToBeSentToServerIds(List<String> serverIds) {
        // Bulk removal in one read and one apply.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return;
            }

            Set<String> oldToBeSentToServerIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_SENT_IDS,
                            new HashSet<>()));
            // Removes ids one at a time, with the same effect as removeAll. Ids that are not in
            // the set are ignored.
            for (String id : serverIds) {
                oldToBeSentToServerIds.remove(id);
            }

            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor == null) {
                return;
            }
            preferenceEditor.putStringSet(KEY_SERVER_TO_BE_SENT_IDS, oldToBeSentToServerIds);
            preferenceEditor.apply();
        }
    }

    /**
     * Get to be updated document list. Return list contains document server ids and paths.
     * @return list of server id and path list(to be updated).
     */
    public Set<Pair<String, Set<String>>> getToBeUpdatedIdAndPaths() {
        // Reads two files: the ids come from the server file and each id's paths come from the
        // update path file. Holding sLock keeps this read from seeing an id whose paths are still
        // being merged.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            SharedPreferences serverUpdatePathPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SERVER_UPDATE_PATH_LIST, Activity.MODE_PRIVATE);
            Set<String> oldToBeUpdatedIds = new HashSet<>();
            Set<Pair<String, Set<String>>> returnedSet = new HashSet<>();
            // If either file is unavailable the result is empty, because ids cannot be paired with
            // their paths.
            if (serverPreferences == null || serverUpdatePathPreferences == null) {
                return returnedSet;
            }

            oldToBeUpdatedIds = new HashSet<String>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_UPDATED_IDS,
                            new HashSet<>()));

            // Each id from the server file is paired with a copy of its path set. An id with no
            // stored paths gets an empty set, and path entries whose id is not in the id set are
            // not returned.
            for (String id : oldToBeUpdatedIds) {
                Set<String> paths = new HashSet<>(
                        serverUpdatePathPreferences.getStringSet(id, new HashSet<>())
                );
                // One pair per stored id, because the ids come from a set. The pair is created
                // with the raw Pair constructor.
                returnedSet.add(new Pair(id, paths));
            }

            return returnedSet;
        }

    }

    /**
     * Add a document list to be updated. Add id and list of path to be updated to the shared
     * preferences.
     * @param id document server id
     * @param newPaths set of document path to be updated
     */
    public void addToBeUpdatedIdAndPaths(String id, Set<String> newPaths) {
        // Registers the id and merges its paths in two separate applies to two files. Both run
        // under sLock, so locked readers see both changes or neither.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            SharedPreferences serverUpdatePathPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SERVER_UPDATE_PATH_LIST, Activity.MODE_PRIVATE);
            if (serverPreferences == null || serverUpdatePathPreferences == null) {
                return;
            }

            // Copied before adding, for the same reason as in the other id-set methods.
            Set<String> toBeUpdatedIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_UPDATED_IDS,
                            new HashSet<>()));
            toBeUpdatedIds.add(id);

            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putStringSet(KEY_SERVER_TO_BE_UPDATED_IDS, toBeUpdatedIds);
                preferenceEditor.apply();
            }

            Set<String> oldPaths = new HashSet<>(
                    serverUpdatePathPreferences.getStringSet(id, new HashSet<>())
            );
            // Merges with the paths already pending for this id: stored {a, b} plus new {b, c}
            // gives {a, b, c}. A null newPaths throws here, after the id set has already been
            // applied.
            oldPaths.addAll(newPaths);

            SharedPreferences.Editor pathPreferenceEditor = serverUpdatePathPreferences.edit();
            if (pathPreferenceEditor == null) {
                return;
            }
            // The key in the path file is the server id itself, matching the lookup in
            // getToBeUpdatedIdAndPaths.
            pathPreferenceEditor.putStringSet(id, oldPaths);
            pathPreferenceEditor.apply();
        }

    }

    /**
     * Remove a document from document list to be updated.
     * @param id document server id
     */
    public void removeToBeUpdatedIdAndPath(String id) {
        // Removes the id from the id set and its whole path entry from the path file, both under
        // sLock.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            SharedPreferences serverUpdatePathPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SERVER_UPDATE_PATH_LIST, Activity.MODE_PRIVATE);
            if (serverPreferences == null || serverUpdatePathPreferences == null) {
                return;
            }

            Set<String> toBeUpdatedIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_UPDATED_IDS,
                            new HashSet<>()));
            // Removing an id that is not present leaves the set unchanged, and the set is still
            // written back.
            toBeUpdatedIds.remove(id);

            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putStringSet(KEY_SERVER_TO_BE_UPDATED_IDS, toBeUpdatedIds);
                preferenceEditor.apply();
            }

            SharedPreferences.Editor pathPreferenceEditor = serverUpdatePathPreferences.edit();
            if (pathPreferenceEditor == null) {
                return;
            }
            // Drops the whole path set for this id, not individual paths.
            pathPreferenceEditor.remove(id);
            pathPreferenceEditor.apply();
        }

    }

    /**
     * Remove the document list from document list to be updated.
     * @param serverIds list of document server ids
     */
    public void removeToBeUpdatedIdAndPaths(List<String> serverIds) {
        // Bulk form of removeToBeUpdatedIdAndPath. Each file gets one apply covering every id in
        // the list.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            SharedPreferences serverUpdatePathPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SERVER_UPDATE_PATH_LIST, Activity.MODE_PRIVATE);
            if (serverPreferences == null || serverUpdatePathPreferences == null) {
                return;
            }

            Set<String> toBeUpdatedIds = new HashSet<>(
                    serverPreferences.getStringSet(KEY_SERVER_TO_BE_UPDATED_IDS,
                            new HashSet<>()));
            // Ids that are absent are ignored. An empty list rewrites the id set unchanged and
            // removes no path entries.
            for (String id : serverIds) {
                toBeUpdatedIds.remove(id);
            }

            SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putStringSet(KEY_SERVER_TO_BE_UPDATED_IDS, toBeUpdatedIds);
                preferenceEditor.apply();
            }

            SharedPreferences.Editor pathPreferenceEditor = serverUpdatePathPreferences.edit();
            if (pathPreferenceEditor == null) {
                return;
            }
            // Removing path keys for ids that have no entry does nothing.
            for (String id : serverIds) {
                pathPreferenceEditor.remove(id);
            }

            pathPreferenceEditor.apply();
        }

    }

    /**
     * Return the document count received from server today.
     * This count will be reset if elapsed time since first document received today is more than
     * 24 hours.
     * (Expect that the android device runs for a long time with SYSTEM_CLOCK)
     * @return N
     */
    public int getInADayReceivedDocumentCount() {
        // Nothing here checks the 24-hour window. The stored count is returned as it is until
        // clearInADayReceivedDocumentCount resets it.
        synchronized (sLock) {
            SharedPreferences launchPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_LAUNCH_STATISTICS, Activity.MODE_PRIVATE);
            if (launchPreferences == null) {
                return 0;
            }

            // Read from the launch statistics file, not the server file that holds the
            // first-received time.
            return launchPreferences.getInt(KEY_SERVER_IN_A_DAY_RECEIVED_DOCUMENT_COUNT, 0);
        }
    }

    /**
     * Increment the document received count in a day.
     * This count will be reset if elapsed time since first document received today is more than
     * 24 hours.
     * (Expect that the android device runs for a long time with SYSTEM_CLOCK)
     */
    public void incrementInADayReceivedDocumentCount() {
        // The read and the write happen under sLock, so concurrent calls to this method do not
        // lose increments.
        synchronized (sLock) {
            SharedPreferences launchPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_LAUNCH_STATISTICS, Activity.MODE_PRIVATE);
            if (launchPreferences == null) {
                return;
            }

            // Starts at 0 when nothing is stored, so the first call stores 1.
            int newCount = launchPreferences.getInt(
                    KEY_SERVER_IN_A_DAY_RECEIVED_DOCUMENT_COUNT, 0);
            SharedPreferences.Editor preferenceEditor = launchPreferences.edit();

            if (preferenceEditor == null) {
                return;
            }

            // No upper bound is checked; an int overflow past Integer.MAX_VALUE would wrap to a
            // negative count.
            newCount += 1;

            preferenceEditor.putInt(KEY_SERVER_IN_A_DAY_RECEIVED_DOCUMENT_COUNT, newCount);
            preferenceEditor.apply();

        }
    }

    /**
     * Clear the document received count in a day.
     */
    public void clearInADayReceivedDocumentCount() {
        // Writes 0 rather than removing the key. getInADayReceivedDocumentCount returns 0 either
        // way.
        synchronized (sLock) {
            SharedPreferences launchPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_LAUNCH_STATISTICS, Activity.MODE_PRIVATE);
            if (launchPreferences == null) {
                return;
            }

            SharedPreferences.Editor preferenceEditor = launchPreferences.edit();

            if (preferenceEditor == null) {
                return;
            }

            // Resets only the count; the first-received time in the server file is left as it is.
            preferenceEditor.putInt(KEY_SERVER_IN_A_DAY_RECEIVED_DOCUMENT_COUNT, 0);
            preferenceEditor.apply();
        }
    }

    /**
     * Return first document received time today.
     * This count will be reset if elapsed time since first document received today is more than
     * 24 hours.
     * (Expect that the android device runs for a long time with SYSTEM_CLOCK)
     * @return time
     */
    public long getInADayFirstReceivedTime() {
        // Returns 0 when no time has been stored. The value is in elapsedRealtime milliseconds and
        // can only be compared with readings taken since the same boot.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return 0;
            }

            // Read from the server file, unlike the count, which is kept in the launch statistics
            // file.
            long time = serverPreferences.getLong(KEY_SERVER_IN_A_DAY_FIRST_RECEIVED_TIME, 0);
            return time;
        }
    }

    /**
     * Update last document received time today.
     * This time will be reset if elapsed time since first document received today is more than
     * 24 hours.
     * (Expect that the android device runs for a long time with SYSTEM_CLOCK)
     */
    public void updateInADayFirstReceivedTime() {
        // Either starts a new window at the current time or leaves the stored start unchanged. It
        // never changes the stored count.
        synchronized (sLock) {
            SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                    Activity.MODE_PRIVATE);
            if (serverPreferences == null) {
                return;
            }

            // With nothing stored the start is 0, so during the first day after boot no time is
            // written and the window counts from boot.
            long firstTime = serverPreferences.getLong(
                    KEY_SERVER_IN_A_DAY_FIRST_RECEIVED_TIME, 0);
            // elapsedRealtime counts milliseconds since boot, including deep sleep, and does not
            // change when the wall clock is set.
            long nowTime = SystemClock.elapsedRealtime();
            // Resets when the stored time is ahead of now, as after a reboot, or when more than
            // one day (86,400,000 ms) has passed. Example: stored 10,000,000 and now 96,400,001
            // gives 86,400,001, so now is stored; now 96,400,000 is exactly one day and keeps the
            // old start.
            if (nowTime < firstTime ||
                    (nowTime - firstTime) > TimeUnit.DAYS.toMillis(1)) {
                // reset
                SharedPreferences.Editor preferenceEditor = serverPreferences.edit();

                if (preferenceEditor == null) {
                    return;
                }

                // The new window starts at the current time.
                preferenceEditor.putLong(KEY_SERVER_IN_A_DAY_FIRST_RECEIVED_TIME, nowTime);
                preferenceEditor.apply();
            }
        }
    }

    /**
     * Update version code of the application installed in this device.
     */
    public void updateLastLaunchedVersionCode() {
        // Callers that need the previous version must call getLastLaunchedVersionCode before this
        // method, because afterwards both hold the current version.
        synchronized (sLock) {
            int versionCode;
            // If the package lookup fails, the stack trace is printed and the stored value is left
            // untouched.
            try {
                PackageInfo info = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            SharedPreferences preferences = mContext
                    .getSharedPreferences(SHARED_PREFS_LAUNCH_STATISTICS, Activity.MODE_PRIVATE);
            if (preferences == null) {
                return;
            }

            // Starts at 0 when nothing is stored, so on a first launch any nonzero version code is
            // written.
            int lastLaunchedVersionCode = preferences.getInt(KEY_LAST_LAUNCHED_VERSION_CODE, 0);
            if (lastLaunchedVersionCode == versionCode) {
                // not updated
                return;
            }

            // if previously launched version is different from current version,
            // update the version code
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor == null) {
                return;
            }

            // Only reached when the versions differ, so an unchanged version causes no write.
            prefEditor.putInt(KEY_LAST_LAUNCHED_VERSION_CODE, versionCode);
            prefEditor.apply();

        }
    }

    /**
     * Return previously launched version code.
     * @return version code, 0 if not saved
     */
    public int getLastLaunchedVersionCode() {
        // Returns 0 both when nothing is stored and when the file cannot be opened.
        synchronized (sLock) {
            SharedPreferences preferences = mContext
                    .getSharedPreferences(SHARED_PREFS_LAUNCH_STATISTICS, Activity.MODE_PRIVATE);
            if (preferences == null) {
                return 0;
            }

            return preferences.getInt(KEY_LAST_LAUNCHED_VERSION_CODE, 0);
        }

    }

    /**
     * Async setup finished.
     * @return true if async setup finished.
     */
    public boolean getAccountSettingsDone() {
        // Kept in the account file and false until setAccountSettingsDone(true).
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            // Reads false both when the file is missing and when the flag is unset.
            return preferences.getBoolean(KEY_ACCOUNT_SETTINGS_DONE, false);
        }
    }

    /**
     * Set async setup state.
     * @param accountSettingsDone async setup state.
     */
    public void setAccountSettingsDone(boolean accountSettingsDone) {
        // Overwrites the flag; passing false clears a value stored earlier.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_ACCOUNT_SETTINGS_DONE, accountSettingsDone);
            prefEditor.apply();
        }

    }

    /**
     * Return online offline state is selected.
     * @return true if online offline state selected.
     */
    public boolean getSelectOnlineOfflineDone() {
        // Kept in the account file; false until it is stored as true.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_SELECT_ONLINE_OFFLINE_DONE, false);
        }
    }

    /**
     * Set select online offline dialog done.
     * @param selectOnlineOfflineDone done or not.
     */
    public void setSelectOnlineOfflineDone(boolean selectOnlineOfflineDone) {
        // The flag is written exactly as passed, so false resets the selection state.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_SELECT_ONLINE_OFFLINE_DONE, selectOnlineOfflineDone);
            prefEditor.apply();
        }
    }

    /**
     * Returns server usage byte.
     * @return server usage byte
     */
    public long getServerUsageByte() {
        // Returns -1 when the server file cannot be opened, but 0 when no usage has been stored,
        // so callers can tell the two cases apart.
        synchronized (sLock) {
            SharedPreferences preferences = mContext
                    .getSharedPreferences(SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);
            if (preferences == null) {
                // The -1 is returned only for an unopened file; a stored value is never checked
                // against it.
                return -1;
            }

            return preferences.getLong(KEY_SERVER_USAGE_BYTES, 0);
        }
    }

    /**
     * Set server usage byte.
     * @param size byte
     */
    public void setServerUsageByte(long size) {
        // Overwrites the stored long. No check is made against the quota.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putLong(KEY_SERVER_USAGE_BYTES, size);
            prefEditor.apply();

        }
    }

    /**
     * Returns server time stamp of server id.
     * @param serverId document server id
     * @return time stamp
     */
    public String getServerTimeStamp(String serverId) {
        // Returns "" for an unknown server id. checkServerTimeStampUpdated treats "" as no current
        // stamp.
        synchronized (sLock) {
            SharedPreferences timeStampPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_DOCUMENT_SERVER_TIME_STAMP, Activity.MODE_PRIVATE);

            if (timeStampPreferences == null) {
                return "";
            }

            // Each server id is its own key in the time stamp file.
            return timeStampPreferences.getString(serverId, "");
        }
    }

    /**
     * Set server time stamps uploaded to server.
     * SharedPreferences is cleared before new time stamps are set.
     * @param newServerTimeStamps map of server id and time stamp
     */
    public void setServerTimeStampMap(Map<String, String> newServerTimeStamps) {
        // Replaces the entire time stamp file with the given map.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_DOCUMENT_SERVER_TIME_STAMP, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            // An editor applies clear before its puts, whatever the call order, so the file ends
            // up with exactly the entries of newServerTimeStamps. Ids missing from the map lose
            // their stamps and disappear from getServerDocuments.
            prefEditor.clear();

            // A null map throws here, after clear was staged but before apply, so nothing is
            // written.
            for (Map.Entry<String, String> entry : newServerTimeStamps.entrySet()) {
                prefEditor.putString(entry.getKey(), entry.getValue());
            }

            prefEditor.apply();
        }
    }

    /**
     * Add given server id and time stamp, keeping the other time stamps.
     * @param serverId document server id
     * @param serverTimeStamp time stamp
     */
    public void setServerTimeStamp(String serverId, String serverTimeStamp) {
        // Delegates unchanged. Unlike setServerTimeStampMap, this keeps every other stored stamp.
        addServerTimeStamp(serverId, serverTimeStamp);
    }

    /**
     * Add server id and time stamp to the SharedPreferences.
     * @param serverId document server id
     * @param serverTimeStamp time stamp
     */
    public void addServerTimeStamp(String serverId, String serverTimeStamp) {
        // Rebuilds the file from a snapshot plus the new entry, all under sLock, so no concurrent
        // stamp write is lost.
        synchronized (sLock) {
            SharedPreferences timeStampPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_DOCUMENT_SERVER_TIME_STAMP, Activity.MODE_PRIVATE);
            if (timeStampPreferences == null) {
                return;
            }

            // Snapshot of the current entries, taken before the editor clears them.
            Map<String, ?> newMap = timeStampPreferences.getAll();

            SharedPreferences.Editor prefEditor = timeStampPreferences.edit();
            if (prefEditor == null) {
                return;
            }

            // After the file is cleared it is rebuilt from the snapshot. Any entry whose value is
            // not a String is dropped, and String entries are kept unchanged.
            prefEditor.clear();

            for (Map.Entry<String, ?> entry : newMap.entrySet()) {
                if (entry.getValue() instanceof String) {
                    prefEditor.putString(entry.getKey(), (String) entry.getValue());
                }
            }
            // Put last, so it replaces a snapshot entry with the same id: {d1: T1} with (d1, T2)
            // gives {d1: T2}.
            prefEditor.putString(serverId, serverTimeStamp);

            prefEditor.apply();
        }

    }

    /**
     * Return document server id server uploaded.
     * @return set of server document server ids.
     */
    public Set<String> getServerDocuments() {
        // Every server id that has a current time stamp stored.
        synchronized (sLock) {
            SharedPreferences timeStampPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_DOCUMENT_SERVER_TIME_STAMP, Activity.MODE_PRIVATE);

            if (timeStampPreferences == null) {
                return new HashSet<>();
            }

            // The key set of getAll, cast to Set<String> without a check. The keys are the ids
            // written by the time stamp setters, as stored at the moment of this call.
            return (Set<String>) timeStampPreferences.getAll().keySet();
        }
    }

    /**
     * Returns previous time stamp found on the server.
     * @param serverId document server id
     * @return time stamp
     */
    public String getPreviousServerTimeStamp(String serverId) {
        // Returns "" when no previous stamp is stored. In checkServerTimeStampUpdated this equals
        // an empty current stamp.
        synchronized (sLock) {
            SharedPreferences timeStampPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_DOCUMENT_SERVER_PREVIOUS_TIME_STAMP, Activity.MODE_PRIVATE);

            if (timeStampPreferences == null) {
                return "";
            }

            // Read from the previous-stamp file, not the current-stamp file.
            return timeStampPreferences.getString(serverId, "");
        }
    }

    /**
     * Set previous time stamp found on the server.
     * @param serverId document server id
     * @param serverTimeStamp time stamp
     */
    public void setPreviousServerTimeStamp(String serverId, String serverTimeStamp) {
        // Empty stamps are not stored, so "" never replaces a real previous stamp. A null stamp
        // throws NullPointerException here, outside the lock.
        if (serverTimeStamp.isEmpty()) {
            return;
        }

        synchronized (sLock) {
            SharedPreferences timeStampPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_DOCUMENT_SERVER_PREVIOUS_TIME_STAMP, Activity.MODE_PRIVATE);

            if (timeStampPreferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = timeStampPreferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putString(serverId, serverTimeStamp);
            prefEditor.apply();
        }

    }

    /**
     * Clears previous time stamped found on the server of the document server id.
     * @param serverId document server id
     */
    private void clearPreviousServerTimeStamp(String serverId) {
        // Private. checkServerTimeStampUpdated calls it after reporting a change.
        synchronized (sLock) {
            SharedPreferences timeStampPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_DOCUMENT_SERVER_PREVIOUS_TIME_STAMP, Activity.MODE_PRIVATE);

            if (timeStampPreferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = timeStampPreferences.edit();

            if (prefEditor == null) {
                return;
            }

            // Removes the key instead of writing "", so a later getPreviousServerTimeStamp returns
            // its "" default.
            prefEditor.remove(serverId);
            prefEditor.apply();
        }
    }

    /**
     * Check if time stamp on the server has been changed for a document.
     * @param serverId document server id
     * @return true if time stamp has been changed, i.e. document has changed online.
     */
    public boolean checkServerTimeStampUpdated(String serverId) {

        // Each helper call takes sLock separately, so the steps below are not atomic with respect
        // to other threads changing stamps between them.
        String timeStamp = getServerTimeStamp(serverId);
        // Waiting case: the previous stamp is the sentinel. With no current stamp yet, the method
        // keeps waiting. Once a current stamp appears, it clears the sentinel and reports a
        // change.
        if (getPreviousServerTimeStamp(serverId).equals(VALUE_WAIT_FOR_NEWLY_UPLOADED)) {
            if (timeStamp.isEmpty()) {
                return false; // keep waiting new comer.
            } else {
                clearPreviousServerTimeStamp(serverId);
                return true; // newly uploaded document has arrived
            }
        }

        // Otherwise, any difference between the previous and current stamp counts as a change.
        // Previous T1 with current T1 gives false; previous T1 with current T2 gives true. With no
        // previous stamp, previous is "", so an empty current gives false and any non-empty
        // current gives true.
        if (getPreviousServerTimeStamp(serverId).equals(timeStamp)) {
            return false;
        }

        // After this clear, the next call compares "" with the current stamp, so it keeps
        // returning true while a current stamp exists, until a new previous stamp is set.
        clearPreviousServerTimeStamp(serverId);
        return true;
    }

    /**
     * Return quota of all documents.
     * @return quota
     */
    public Map<String, Long> getQuotaMap() {
        // Builds a new map instead of returning the getAll result.
        synchronized (sLock) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_QUOTA_LIST, Activity.MODE_PRIVATE);

            Map<String, Long> toReturn = new HashMap<>();
            if (sharedPreferences == null) {
                return toReturn;
            }

            // Only Long values are copied; values of any other type are skipped without error.
            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                if (entry.getValue() instanceof Long) {
                    toReturn.put(entry.getKey(), (Long) entry.getValue());
                }
            }

            return toReturn;
        }
    }

    /**
     * Set quota of all documents.
     * Before setting quota, it clears all quota stored at the shared preferences.
     * @param newMap new quota
     */
    public void setQuotaMap(Map<String, Long> newMap) {
        // Replaces the whole quota file with newMap.
        synchronized (sLock) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_QUOTA_LIST, Activity.MODE_PRIVATE);

            if (sharedPreferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = sharedPreferences.edit();

            if (prefEditor == null) {
                return;
            }

            // Same replace-everything behavior as setServerTimeStampMap. A null value in newMap
            // throws when it is unboxed for putLong, and nothing is applied.
            prefEditor.clear();

            for (Map.Entry<String, Long> entry : newMap.entrySet()) {
                prefEditor.putLong(entry.getKey(), entry.getValue());
            }

            prefEditor.apply();
        }
    }

    /**
     *  Return Document size on server in byte.
     * @param serverId document server id
     * @return size in byte
     */
    public long getDocumentSizeOnServer(String serverId) {
        // Returns 0 both for an unknown id and for an unopened file, so a zero-byte document looks
        // the same as a missing one.
        synchronized (sLock) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_DOCUMENT_SIZE_ON_SERVER, Activity.MODE_PRIVATE);
            if (sharedPreferences == null) {
                return 0;
            }

            // The key is the server id; the value was written as a long by
            // setDocumentSizeOnServer.
            long size = sharedPreferences.getLong(serverId, 0);
            return size;
        }
    }

    /**
     * Set document size on server. It clears previous size and set new size map.
     * @param newMap document server id and size map
     */
    public void setDocumentSizeOnServer(Map<String, Long> newMap) {
        // Replaces every stored size with the given map, so ids left out lose their sizes.
        synchronized (sLock) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                    SHARED_PREFS_DOCUMENT_SIZE_ON_SERVER, Activity.MODE_PRIVATE);

            if (sharedPreferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
            if (prefEditor == null) {
                return;
            }

            // clear is applied before the puts, so entries in newMap always survive the clear.
            prefEditor.clear();
            for (Map.Entry<String, Long> entry : newMap.entrySet()) {
                prefEditor.putLong(entry.getKey(), entry.getValue());
            }

            prefEditor.apply();
        }
    }

    /**
     * Return encrypted access token issued by document server.
     * @return decrypted access token
     */
    @Nullable
    public String getAccessToken() {
        // Decrypts the stored Base64 text with the keystore key. On any caught failure it returns
        // the stored string unchanged.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return null;
            }

            try {
                // The Android keystore is loaded with a null parameter. getKey returns null if the
                // alias was never generated; cipher.init then throws InvalidKeyException and
                // control moves to the fallback below.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // The key stays inside the keystore; only a handle to it is returned here.
                SecretKey secretKey  = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
                // Transformation, key and IV must match setAccessToken exactly, or the decrypted
                // bytes or their padding come out wrong.
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE,
                        secretKey,
                        new IvParameterSpec(IV.getBytes()));
                // AndroidKeyStoreのキーIDで暗号化されたデータをInputStreamに流し込む
                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(Base64.decode(preferences.getString(
                                KEY_ACCESS_TOKEN, ""), Base64.NO_WRAP)), cipher);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                // 復号が行われながらストリームから文字列にデータを読み込み
                int nextByte;
                // Reads one decrypted byte at a time until end of stream. The last block's padding
                // is removed when the underlying input runs out.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    outputStream.write(nextByte);
                }
                // Closing a ByteArrayOutputStream does not affect its contents. The toString below
                // decodes with the platform default charset, the same charset getBytes uses in
                // setAccessToken.
                outputStream.close();

                // 文字列に戻す
                String accessToken = outputStream.toString();

                return accessToken;
            } catch (KeyStoreException e) {
                // Each checked crypto or I/O failure is only logged, and control falls through to
                // the fallback return.
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            // Fallback: returns the stored string unchanged. That is the plain token if
            // setAccessToken could not encrypt, or the Base64 ciphertext if decryption failed. On
            // this path it is null only when nothing is stored under the key.
            return preferences.getString(KEY_ACCESS_TOKEN, null);
        }
    }

    /**
     * Set encrypted access token issued by document server.
     * @param token access token issued by document server
     */
    public void setAccessToken(String token) {
        // Encrypts the token with the keystore key, creating that key on first use, and stores the
        // result as Base64. If a checked exception occurs, it stores the plain token instead.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            try {
                // Assigned on the next line; the keystore must be loaded before containsAlias or
                // getKey can be used.
                KeyStore keyStore = null;
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                // The AES key is generated once, on the first save, and reused on later saves and
                // reads.
                if (!keyStore.containsAlias(KEY_ALIAS)) {
                    KeyGenerator keyGenerator = KeyGenerator
                            .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    // One key serves both encryption and decryption. Block mode and padding must
                    // match the Cipher transformation used here and in getAccessToken.
                    // setRandomizedEncryptionRequired(false) is what lets encryption use the IV
                    // supplied by this class; with the default, the keystore rejects an
                    // IvParameterSpec in ENCRYPT_MODE.
                    keyGenerator.init(
                            new KeyGenParameterSpec.Builder(
                                    KEY_ALIAS,
                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setCertificateSubject(
                                            new X500Principal(
                                                    "CN=" + KEY_ALIAS))
                                               .setCertificateSerialNumber(BigInteger.ONE)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                    .setRandomizedEncryptionRequired(false)
                                    .build()
                    );
                    // Stores the new key in the keystore under KEY_ALIAS, so getKey below can find
                    // it.
                    keyGenerator.generateKey();
                }
                // Read back from the keystore whether it was just generated or already there.
                SecretKey secretKey  = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // Same fixed IV as decryption, so the stored text decrypts without storing an IV
                // next to it.
                cipher.init(Cipher.ENCRYPT_MODE,
                        secretKey,
                        new IvParameterSpec(IV.getBytes()));
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Encrypt the token with the AndroidKeyStore key
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                // getBytes uses the platform default charset. A null token throws
                // NullPointerException here, and none of the catches below handles it.
                cipherOutputStream.write(token.getBytes());
                // close flushes the final padded block into outputStream; reading the bytes before
                // close would miss it.
                cipherOutputStream.close();

                // String to base64
                String cipherText = Base64.encodeToString(outputStream.toByteArray(),
                        Base64.NO_WRAP);

                // Stored as NO_WRAP Base64 so getAccessToken can decode it with the same flag.
                prefEditor.putString(KEY_ACCESS_TOKEN, cipherText);
                prefEditor.apply();
                // Returning here skips the plain-text write below, which runs only after a caught
                // exception.
                return;

            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }


            // Fallback after any caught exception: the token is stored unencrypted under the same
            // key, and getAccessToken returns it as it is when its own decryption fails.
            prefEditor.putString(KEY_ACCESS_TOKEN, token);
            prefEditor.apply();

        }
    }

    /**
     * Return user id saved after login.
     * @return user id
     */
    @Nullable
    public String getUserId() {
        // Read from the account file under sLock.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return null;
            }

            // Returns null both when nothing is stored and when the file cannot be opened.
            return preferences.getString(KEY_USER_ID, null);
        }
    }

    /**
     * Set user id after login.
     * @param userId user id
     */
    public void setUserId(String userId) {
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putString(KEY_USER_ID, userId);
            prefEditor.apply();
        }
    }

    /**
     * Return device id registered to PocketDocument server.
     * @return device id
     */
    @Nullable
    public String getDeviceId() {
        // Returns the id most recently passed to setDeviceId, or null if none was stored.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return null;
            }

            return preferences.getString(KEY_DEVICE_ID, null);
        }
    }

    /**
     * Return device ids registered to PocketDocument server.
     * @return device ids.
     */
    @Nullable
    public Set<String> getDeviceIdHistory() {
        // Every id ever stored by setDeviceId, in no particular order.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return new HashSet<>();
            }

            // Unlike the id-set getters above, the set from getStringSet is returned without
            // copying, so callers must not change it.
            return preferences.getStringSet(KEY_DEVICE_ID_HISTORY, new HashSet<>());
        }
    }

    /**
     * Set device id registered to PocketDocument server.
     * @param deviceId device id
     */
    public void setDeviceId(String deviceId) {
        // Updates the current id and its history in one editor with one apply, so both are written
        // together.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putString(KEY_DEVICE_ID, deviceId);

            // Copied before adding, so the preferences' own set is not changed in place.
            Set<String> historySet = new HashSet<>(preferences.getStringSet(
                    KEY_DEVICE_ID_HISTORY, new HashSet<>()));
            // Example: history {A}; setDeviceId(B) stores id B and history {A, B}; calling
            // setDeviceId(A) again stores id A and keeps history {A, B}.
            historySet.add(deviceId);

            prefEditor.putStringSet(KEY_DEVICE_ID_HISTORY, historySet);
            prefEditor.apply();
        }
    }

    /**
     * get device token.
     * @return device token
     */
    @Nullable
    public String getDeviceToken() {
        // Returns "" when no token is stored; null only when the file cannot be opened.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return null;
            }

            // The default is "" rather than null, unlike getDeviceId.
            return preferences.getString(KEY_DEVICE_TOKEN, "");
        }
    }

    /**
     * Set device token.
     * @param deviceToken device token
     */
    public void setDeviceToken(String deviceToken) {
        // Overwrites the stored token. It does not set the renewed flag; that is done separately
        // with setDeviceTokenRenewed.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putString(KEY_DEVICE_TOKEN, deviceToken);
            prefEditor.apply();
        }
    }

    /**
     * Return if device token is renewed.
     * @return true if token is updated and need to be registered
     */
    public boolean getDeviceTokenRenewed() {
        // Reads false until setDeviceTokenRenewed(true); the caller clears it after registering
        // the token.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_DEVICE_TOKEN_RENEWED, false);
        }
    }

    /**
     * Set device token is renewed.
     * @param deviceTokenRenewed true if device token has updated and need to be registered
     */
    public void setDeviceTokenRenewed(boolean deviceTokenRenewed) {
        // Overwrites the flag; passing false clears it.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_DEVICE_TOKEN_RENEWED, deviceTokenRenewed);
            prefEditor.apply();
        }
    }

    /**
     * Return mail address of the account.
     * @return mail address.
     */
    @Nullable
    public String getUserMailAddress() {
        // Returns "" rather than null, both when the file cannot be opened and when no address is
        // stored.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return "";
            }

            // Read under sLock from the account file.
            return preferences.getString(KEY_MAIL_ADDRESS, "");
        }
    }

    /**
     * Set mail address of the account.
     * @param mailAddress mail address.
     */
    public void setUserMailAddress(String mailAddress) {
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putString(KEY_MAIL_ADDRESS, mailAddress);
            prefEditor.apply();
        }
    }

    /**
     * Return login type of the account.
     * @return login type.
     */
    @Nullable
    public String getLoginType() {
        // Returns "" rather than null when the file is unavailable or nothing is stored.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return "";
            }

            return preferences.getString(KEY_LOGIN_TYPE, "");
        }
    }

    /**
     * Set login type of the account.
     * @param loginType login type.
     */
    public void setLoginType(String loginType) {
        // Stores the string as given; nothing checks it against the LOGIN_TYPE_ constants.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putString(KEY_LOGIN_TYPE, loginType);
            prefEditor.apply();
        }
    }

    /**
     * Return if notice for ver 2.0.0 is required.
     * @return true, if notice is required else false.
     */
    public boolean getVer200NoticeRequired() {
        // Kept in the account file; reads false until set.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_VER_2_0_0_NOTICE_REQUIRED, false);
        }
    }

    /**
     * Set if notice for ver 2.0.0 is required.
     * @param required true if notice is required.
     */
    public void setVer200NoticeRequired(boolean required) {
        // The flag is written exactly as passed, so false clears a notice that was required.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_VER_2_0_0_NOTICE_REQUIRED, required);
            prefEditor.apply();
        }
    }

    /**
     * Check if GA settings finished.
     * @return true if done.
     */
    public boolean getGaSettingsDone() {
        // Reads false when unset. See KEY_GA_SETTINGS_DONE for why this flag is kept apart from
        // getGaEnabled.
        synchronized (sLock) {
            SharedPreferences settingsPreferences = mContext.getSharedPreferences(SHARED_PREFS_SETTINGS,
                    Activity.MODE_PRIVATE);

            if (settingsPreferences == null) {
                return false;
            }

            return settingsPreferences.getBoolean(KEY_GA_SETTINGS_DONE, false);
        }
    }

    /**
     * Sets GA settings finished or not.
     * @param settings finished or not.
     */

    public void setGaSettingsDone(boolean settings) {
        // Overwrites the completion flag in the settings file.
        synchronized (sLock) {

            SharedPreferences settingsPreferences = mContext.getSharedPreferences(SHARED_PREFS_SETTINGS,
                    Activity.MODE_PRIVATE);
            if (settingsPreferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = settingsPreferences.edit();
            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_GA_SETTINGS_DONE, settings);
            prefEditor.apply();

        }
    }

    /**
     * Return stylus detection has done. If not, show stylus detection dialog.
     * @return stylus detection done or not.
     */
    public boolean getStylusDetectionDone() {
        // Reads false on a fresh install, so the check it guards runs until this flag is stored as
        // true.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_STYLUS_DETECTION_DONE, false);
        }
    }

    /**
     * Set stylus detection has done or not.
     * @param done true if stylus detection is done.
     */
    public void setStylusDetectionDone(boolean done) {
        // Overwrites the flag; passing false makes the detection run again.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_STYLUS_DETECTION_DONE, done);
            prefEditor.apply();
        }

    }

    /**
     * Return palm rejection enabled or not.
     * @return palm rejection enabled or not.
     */
    public boolean getPalmRejectionEnabled() {
        // Reads false when unset and when the settings file cannot be opened.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_PALM_REJECTION_ENABLED, false);
        }

    }

    /**
     * Set palm rejection enabled or not.
     * @param enabled palm rejection enabled or not.
     */
    public void setPalmRejectionEnabled(boolean enabled) {
        // Written to the settings file in one apply.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_PALM_REJECTION_ENABLED, enabled);
            prefEditor.apply();
        }

    }

    /**
     * Return threshold to enable palm rejection in device.
     * @return palm rejection size threshold.
     */
    public float getPalmRejectionThreshold() {
        // Returns 0.0f both when unset and when the file cannot be opened.
        // getPalmRejectionInitialSettingDone shows whether the initial value has been handled.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return 0.0f;
            }

            // Stored with putFloat, so getFloat reads it back without conversion.
            return preferences.getFloat(KEY_PALM_REJECTION_THRESHOLD, 0.0f);
        }

    }

    /**
     * Set threshold to enable palm rejection in device.
     * @param threshold palm rejection size threshold.
     */
    public void setPalmRejectionThreshold(float threshold) {
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putFloat(KEY_PALM_REJECTION_THRESHOLD, threshold);
            prefEditor.apply();
        }

    }

    /**
     * Return set initial setting value about palm rejection size threshold has done.
     * If not, set initial threshold value to the device.
     * @return threshold done or not.
     */
    public boolean getPalmRejectionInitialSettingDone() {
        // Reads false until setPalmRejectionInitialSettingDone(true) has been called.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_PALM_REJECTION_INITIAL_SETTING_DONE, false);
        }

    }

    /**
     * Set done or not to set initial palm rejection threshold setting before.
     * @param threshold true if initial threshold is fixed.
     */
    public void setPalmRejectionInitialSettingDone(boolean threshold) {
        // The boolean argument is written directly as the done flag.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_PALM_REJECTION_INITIAL_SETTING_DONE, threshold);
            prefEditor.apply();
        }

    }

    /**
     * Return selected brush to save ubiquitous state to restore.
     * @return brush string
     */
    public String getUbiquitousBrush() {
        // Returns "" when no brush has been saved, so callers must handle the empty string.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_UBIQUITOUS_STATES, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return "";
            }

            // Kept in the file named by SHARED_PREFS_UBIQUITOUS_STATES, not in the pen settings
            // file.
            return preferences.getString(KEY_BRUSH, "");
        }
    }

    /**
     * Set selected brush to save ubiquitous state to restore.
     * @param brush brush string
     */
    public void setUbiquitousBrush(String brush) {
        // Overwrites the saved brush string as given.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_UBIQUITOUS_STATES, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor editor = preferences.edit();

            if (editor == null) {
                return;
            }

            editor.putString(KEY_BRUSH, brush);
            editor.apply();
        }

    }

    /**
     * Set brush setting.
     * @param brushConfig brush setting set
     */
    public void setBrushConfig(List<Pair<DocumentViewScene.Brush, Pair<Integer, Float>>> brushConfig) {
        // Writes color and width for each brush in the list, and commits them all with one apply
        // at the end.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_PEN_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            // Only brushes present in brushConfig are written; others keep their stored values or
            // defaults. A later duplicate entry for the same brush replaces the earlier one,
            // because both write the same keys before apply.
            for (Pair<DocumentViewScene.Brush, Pair<Integer, Float>> fragmentEntry :
                    brushConfig) {

                DocumentViewScene.Brush brush = fragmentEntry.first;
                // These unbox the pair's Integer and Float. A null color or width throws
                // NullPointerException, and nothing is applied.
                int color = fragmentEntry.second.first;
                float width = fragmentEntry.second.second;

                // A null brush throws NullPointerException at the switch. Enum constants without a
                // case here are skipped.
                switch (brush) {
                    case BRUSH_THIN_BLACK:
                        prefEditor.putInt(KEY_BRUSH_THIN_BLACK_COLOR,
                                color);
                        prefEditor.putFloat(KEY_BRUSH_THIN_BLACK_WIDTH,
                                width);
                        break;
                    case BRUSH_THICK_BLACK:
                        prefEditor.putInt(KEY_BRUSH_THICK_BLACK_COLOR,
                                color);
                        prefEditor.putFloat(KEY_BRUSH_THICK_BLACK_WIDTH,
                                width);
                        break;
                    case BRUSH_THIN_RED:
                        prefEditor.putInt(KEY_BRUSH_THIN_RED_COLOR,
                                color);
                        prefEditor.putFloat(KEY_BRUSH_THIN_RED_WIDTH,
                                width);
                        break;
                    case BRUSH_THICK_RED:
                        prefEditor.putInt(KEY_BRUSH_THICK_RED_COLOR,
                                color);
                        prefEditor.putFloat(KEY_BRUSH_THICK_RED_WIDTH,
                                width);
                        break;
                    case BRUSH_MARKER_YELLOW:
                        prefEditor.putInt(KEY_BRUSH_MARKER_YELLOW_COLOR,
                                color);
                        prefEditor.putFloat(KEY_BRUSH_MARKER_YELLOW_WIDTH,
                                width);
                        break;
                    case BRUSH_MARKER_MAGENTA:
                        prefEditor.putInt(
                                KEY_BRUSH_MARKER_MAGENTA_COLOR,
                                color);
                        prefEditor.putFloat(
                                KEY_BRUSH_MARKER_MAGENTA_WIDTH,
                                width);
                        break;
                }
            }

            // One apply covers every brush, so readers never see a partial update from this call.
            prefEditor.apply();

        }
    }


    /**
     * Return brush setting
     * @return brush setting set
     */
    public List<Pair<DocumentViewScene.Brush, Pair<Integer, Float>>> getBrushConfig() {
        // Builds the six brush entries from stored values, falling back to fixed defaults for each
        // missing key.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_PEN_SETTINGS, Activity.MODE_PRIVATE);

            List<Pair<DocumentViewScene.Brush, Pair<Integer, Float>>> brushConfig =
                    new LinkedList<>();

            if (preferences == null) {
                // If the file cannot be opened the list is empty, not the six defaults.
                return brushConfig;
            }

            // Defaults for missing keys: the black and red brushes use 2.0f when thin and 6.0f
            // when thick, in Color.BLACK and Color.RED.
            int thinBlackColor = preferences.getInt(KEY_BRUSH_THIN_BLACK_COLOR,
                    Color.BLACK);
            float thinBlackWidth = preferences.getFloat(
                    KEY_BRUSH_THIN_BLACK_WIDTH,
                    2.0f);
            int thickBlackColor = preferences.getInt(KEY_BRUSH_THICK_BLACK_COLOR,
                    Color.BLACK);
            float thickBlackWidth = preferences.getFloat(
                    KEY_BRUSH_THICK_BLACK_WIDTH,
                    6.0f);
            int thinRedColor = preferences.getInt(KEY_BRUSH_THIN_RED_COLOR,
                    Color.RED);
            float thinRedWidth = preferences.getFloat(KEY_BRUSH_THIN_RED_WIDTH,
                    2.0f);
            int thickRedColor = preferences.getInt(KEY_BRUSH_THICK_RED_COLOR, Color.RED);
            float thickRedWidth = preferences.getFloat(KEY_BRUSH_THICK_RED_WIDTH,
                    6.0f);
            // Both marker brushes default to a width of 12.0f, with colors taken from the Colors
            // constants.
            int markerYellowColor = preferences.getInt(KEY_BRUSH_MARKER_YELLOW_COLOR,
                    Colors.MARKER_YELLOW);
            float markerYellowWidth = preferences.getFloat(KEY_BRUSH_MARKER_YELLOW_WIDTH,
                    12.0f);
            int markerMagentaColor = preferences.getInt(KEY_BRUSH_MARKER_MAGENTA_COLOR,
                    Colors.MARKER_MAGENTA);
            float markerMagentaWidth = preferences.getFloat(KEY_BRUSH_MARKER_MAGENTA_WIDTH,
                    12.0f);

            // Entries are added in a fixed order, six in all: thin black, thick black, thin red,
            // thick red, yellow marker, magenta marker. The order does not depend on the order
            // passed to setBrushConfig.
            brushConfig.add(new Pair<DocumentViewScene.Brush, Pair<Integer, Float>>(
                    DocumentViewScene.Brush.BRUSH_THIN_BLACK,
                    new Pair(
                            thinBlackColor,
                            thinBlackWidth)));
            brushConfig.add(new Pair<DocumentViewScene.Brush, Pair<Integer, Float>>(
                    DocumentViewScene.Brush.BRUSH_THICK_BLACK,
                    new Pair(
                            thickBlackColor,
                            thickBlackWidth)));

            brushConfig.add(new Pair<DocumentViewScene.Brush, Pair<Integer, Float>>(
                    DocumentViewScene.Brush.BRUSH_THIN_RED,
                    new Pair(
                            thinRedColor,
                            thinRedWidth)));
            brushConfig.add(new Pair<DocumentViewScene.Brush, Pair<Integer, Float>>(
                    DocumentViewScene.Brush.BRUSH_THICK_RED,
                    new Pair(
                            thickRedColor,
                            thickRedWidth)));

            brushConfig.add(new Pair<DocumentViewScene.Brush, Pair<Integer, Float>>(
                    DocumentViewScene.Brush.BRUSH_MARKER_YELLOW,
                    new Pair(
                            markerYellowColor,
                            markerYellowWidth)));

            brushConfig.add(new Pair<DocumentViewScene.Brush, Pair<Integer, Float>>(
                    DocumentViewScene.Brush.BRUSH_MARKER_MAGENTA,
                    new Pair(
                            markerMagentaColor,
                            markerMagentaWidth)));


            return brushConfig;
        }
    }

    /**
     * Return document wipeout informed or not.
     * @return documents are wiped or not.
     */
    public boolean getDocumentWipeoutInformed() {
        // Kept in the file named by SHARED_PREFS_UBIQUITOUS_STATES; reads false until set.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_UBIQUITOUS_STATES, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_DOCUMENT_WIPEOUT_INFORMED, false);
        }
    }

    /**
     * Set document wipeout informed or not.
     * @param informed fixed or not.
     */
    public void setDocumentWipeoutInformed(boolean informed) {
        // Overwrites the flag; false clears it.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_UBIQUITOUS_STATES, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_DOCUMENT_WIPEOUT_INFORMED, informed);
            prefEditor.apply();
        }

    }

    /**
     * Return sync failed dialog informed or not.
     * @return sync failed dialog is informed or not.
     */
    public boolean getSyncFailedInformed() {
        // Same file as the wipeout flag; reads false when unset or when the file cannot be opened.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_UBIQUITOUS_STATES, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_SYNC_FAILED_INFORMED, false);
        }
    }

    /**
     * Set sync failed dialog informed or not.
     * @param informed informed or not.
     */
    public void setSyncFailedInformed(boolean informed) {
        // The flag is written exactly as passed.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_UBIQUITOUS_STATES, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_SYNC_FAILED_INFORMED, informed);
            prefEditor.apply();
        }

    }

    /**
     * Return Stylus mode enabled or not.
     * @return Stylus mode enabled or not.
     */
    public boolean getStylusModeEnabled() {

        // Kept in the settings file; reads false until enabled.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_STYLUS_MODE, false);
        }
    }

    /**
     * Set stylus mode on screen enabled/disabled.
     * @param enabled stylus mode.
     */
    public void setStylusModeEnabled(boolean enabled) {
        // Overwrites the stored mode.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_STYLUS_MODE, enabled);
            prefEditor.apply();

        }

    }

    /**
     * Return EPD mode enabled or not.
     * @return EPD mode enabled or not.
     */
    public boolean getEpdModeEnabled() {

        // Reads false when unset, so the mode is off until enabled.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_EPD_MODE, false);
        }
    }

    /**
     * Set EPD mode enabled/disabled.
     * @param enabled EPD mode state.
     */
    public void setEpdModeEnabled(boolean enabled) {
        // Written to the settings file in one apply.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_EPD_MODE, enabled);
            prefEditor.apply();

        }

    }


    /**
     * Return laser pointer enabled or not.
     * @return laser pointer enabled or not.
     */
    public boolean getLaserPointerEnabled() {

        // Reads false when unset and when the file cannot be opened.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_LASER_POINTER_ENABLED, false);
        }
    }

    /**
     * Set laser pointer enabled/disabled.
     * @param enabled laser pointer state.
     */
    public void setLaserPointerEnabled(boolean enabled) {
        // Overwrites the stored flag.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_LASER_POINTER_ENABLED, enabled);
            prefEditor.apply();

        }

    }

    /**
     * Return Cud laser mode selected.
     * @return Cud laser mode or not.
     */
    public boolean getCudLaserPointerSelected() {

        // Reads true when the key is unset, but false when the file cannot be opened.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            // The default here is true, unlike most boolean settings in this class.
            return preferences.getBoolean(KEY_CUD_LASER_POINTER_SELECTED, true);
        }
    }

    /**
     * Set Cud laser Mode selected/disabled.
     * @param cudMode select/deselect laser pointer mode.
     */
    public void setCudLaserPointerSelected(boolean cudMode) {
        // Once a value is stored, the true default no longer applies.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_CUD_LASER_POINTER_SELECTED, cudMode);
            prefEditor.apply();

        }

    }

    /**
     * Return remove handwrite fab enabled or not.
     * @return remove handwrite fab enabled or not.
     */
    public boolean getShowRemoveHandwriteFabEnabled() {

        // Kept in the settings file even though its key is listed with the UI state keys.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_SHOW_REMOVE_HANDWRITE_FAB, false);
        }
    }

    /**
     * Set remove handwrite fab enabled/disabled.
     * @param enabled remove handwrite fab state.
     */
    public void setShowRemoveHandwriteFabEnabled(boolean enabled) {
        // Overwrites the flag in the settings file.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_SHOW_REMOVE_HANDWRITE_FAB, enabled);
            prefEditor.apply();

        }

    }

    /**
     * Return forbid long press menu enabled or not.
     * @return forbid long press menu enabled or not.
     */
    public boolean getForbidLongPressMenuEnabled() {

        // Reads false when unset, so the long press menu is allowed by default.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_FORBID_LONG_PRESS_MENU, false);
        }
    }

    /**
     * Set forbid long press menu enabled/disabled.
     * @param enabled forbid long press menu state.
     */
    public void setForbidLongPressMenuEnabled(boolean enabled) {
        // The flag is written exactly as passed.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_FORBID_LONG_PRESS_MENU, enabled);
            prefEditor.apply();

        }

    }

    /**
     * Return pen selection fab enabled or not.
     * @return pen selection fab enabled or not.
     */
    public boolean getFixedPenSelectionFabEnabled() {

        // Read from the settings file; false when unset.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_FIXED_PEN_SELECTION_FAB, false);
        }
    }

    /**
     * Set pen selection fab enabled/disabled.
     * @param enabled pen selection fab state.
     */
    public void setFixedPenSelectionFabEnabled(boolean enabled) {
        // Overwrites the stored flag.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_FIXED_PEN_SELECTION_FAB, enabled);
            prefEditor.apply();

        }

    }

    /**
     * Return print fab enabled or not.
     * @return print fab enabled or not.
     */
    public boolean getShowPrintFabEnabled() {

        // Reads true when unset, but false when the file cannot be opened.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            // Like the color print setting, this flag defaults to true.
            return preferences.getBoolean(KEY_SHOW_PRINT_FAB, true);
        }
    }

    /**
     * Set print fab enabled/disabled.
     * @param enabled print fab state.
     */
    public void setShowPrintFabEnabled(boolean enabled) {
        // Once stored, the true default no longer applies.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_SHOW_PRINT_FAB, enabled);
            prefEditor.apply();

        }

    }

    /**
     * Return foot pedal key map.
     * @return backward, forward, backward sticky note and forward sticky note entries of
     *         (display label, key code) and long press flag.
     */
    public List<Pair<Pair<String, Integer>, Boolean>> getFootPedalKeyMap() {

        // Always returns a four-entry list, so callers can index 0 to 3 without checking the size.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            List<Pair<Pair<String, Integer>, Boolean>> returnedConfig = new LinkedList<>();

            // Without a file, the four entries are placeholders with an empty label, key code 0
            // and no long press, so the list still has four positions.
            if (preferences == null) {
                returnedConfig.add(new Pair<>(
                        new Pair<String, Integer>("", 0),
                        false));
                returnedConfig.add(new Pair<>(
                        new Pair<String, Integer>("", 0),
                        false));
                returnedConfig.add(new Pair<>(
                        new Pair<String, Integer>("", 0),
                        false));
                returnedConfig.add(new Pair<>(
                        new Pair<String, Integer>("", 0),
                        false));
            } else {
                // By default the backward entries use KEYCODE_A labeled "A" and the forward
                // entries use KEYCODE_B labeled "B". The long-press flag defaults to false for the
                // plain entries.
                String backwardDisplay = preferences.getString(
                        KEY_FOOT_PEDAL_BACKWARD_DISPLAY_LABEL, "A");
                int backwardKeyCode = preferences.getInt(
                        KEY_FOOT_PEDAL_BACKWARD_KEY_CODE, KeyEvent.KEYCODE_A);
                boolean backwardLongPress = preferences.getBoolean(
                        KEY_FOOT_PEDAL_BACKWARD_LONG_PRESS, false
                );
                String forwardDisplay = preferences.getString(
                        KEY_FOOT_PEDAL_FORWARD_DISPLAY_LABEL, "B");
                int forwardKeyCode = preferences.getInt(
                        KEY_FOOT_PEDAL_FORWARD_KEY_CODE, KeyEvent.KEYCODE_B);
                boolean forwardLongPress = preferences.getBoolean(
                        KEY_FOOT_PEDAL_FORWARD_LONG_PRESS, false
                );

                String backwardStickyNoteDisplay = preferences.getString(
                        KEY_FOOT_PEDAL_BACKWARD_STICKY_NOTE_DISPLAY_LABEL, "A");
                int backwardStickyNoteKeyCode = preferences.getInt(
                        KEY_FOOT_PEDAL_BACKWARD_STICKY_NOTE_KEY_CODE, KeyEvent.KEYCODE_A);
                // The two sticky note entries default their long-press flag to true, unlike the
                // plain entries.
                boolean backwardStickyNoteLongPress = preferences.getBoolean(
                        KEY_FOOT_PEDAL_BACKWARD_STICKY_NOTE_LONG_PRESS, true
                );
                String forwardStickyNoteDisplay = preferences.getString(
                        KEY_FOOT_PEDAL_FORWARD_STICKY_NOTE_DISPLAY_LABEL, "B");
                int forwardStickyNoteKeyCode = preferences.getInt(
                        KEY_FOOT_PEDAL_FORWARD_STICKY_NOTE_KEY_CODE, KeyEvent.KEYCODE_B);
                boolean forwardStickyNoteLongPress = preferences.getBoolean(
                        KEY_FOOT_PEDAL_FORWARD_STICKY_NOTE_LONG_PRESS, true
                );

                // Order matters: positions 0 to 3 are backward, forward, backward sticky note and
                // forward sticky note, matching the indexes that setFootPedalKeyMap reads.
                returnedConfig.add(new Pair<>(
                        new Pair<>(backwardDisplay, backwardKeyCode),
                        backwardLongPress));
                returnedConfig.add(new Pair<>(
                        new Pair<>(forwardDisplay, forwardKeyCode),
                        forwardLongPress));
                returnedConfig.add(new Pair<>(
                        new Pair<>(backwardStickyNoteDisplay, backwardStickyNoteKeyCode),
                        backwardStickyNoteLongPress));
                returnedConfig.add(new Pair<>(
                        new Pair<>(forwardStickyNoteDisplay, forwardStickyNoteKeyCode),
                        forwardStickyNoteLongPress));

            }

            return returnedConfig;
        }
    }

    /**
     * Set foot pedal key map. Lists with less than four entries are ignored.
     * @param keyMap backward, forward, backward sticky note and forward sticky note entries.
     */
    public void setFootPedalKeyMap(List<Pair<Pair<String, Integer>, Boolean>> keyMap) {
        // Writes all twelve foot pedal keys in one apply, so the four entries are always stored
        // together.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);
            // The size check happens before any write, so a list with fewer than four entries
            // stores nothing. Entries after index 3 are ignored.
            if (keyMap.size() < 4) {
                return;
            }

            // The file is obtained before the size check, but nothing is written until both checks
            // pass.
            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            // In each entry, first.first is the label, first.second is the key code and second is
            // the long-press flag. A null key code or flag throws when unboxed, before apply.
            prefEditor.putString(
                    KEY_FOOT_PEDAL_BACKWARD_DISPLAY_LABEL,
                    keyMap.get(0).first.first);
            prefEditor.putInt(
                    KEY_FOOT_PEDAL_BACKWARD_KEY_CODE,
                    keyMap.get(0).first.second);
            prefEditor.putBoolean(
                    KEY_FOOT_PEDAL_BACKWARD_LONG_PRESS,
                    keyMap.get(0).second);

            prefEditor.putString(
                    KEY_FOOT_PEDAL_FORWARD_DISPLAY_LABEL,
                    keyMap.get(1).first.first);
            prefEditor.putInt(
                    KEY_FOOT_PEDAL_FORWARD_KEY_CODE,
                    keyMap.get(1).first.second);
            prefEditor.putBoolean(
                    KEY_FOOT_PEDAL_FORWARD_LONG_PRESS,
                    keyMap.get(1).second);

            prefEditor.putString(
                    KEY_FOOT_PEDAL_BACKWARD_STICKY_NOTE_DISPLAY_LABEL,
                    keyMap.get(2).first.first);
            prefEditor.putInt(
                    KEY_FOOT_PEDAL_BACKWARD_STICKY_NOTE_KEY_CODE,
                    keyMap.get(2).first.second);
            prefEditor.putBoolean(
                    KEY_FOOT_PEDAL_BACKWARD_STICKY_NOTE_LONG_PRESS,
                    keyMap.get(2).second);

            prefEditor.putString(
                    KEY_FOOT_PEDAL_FORWARD_STICKY_NOTE_DISPLAY_LABEL,
                    keyMap.get(3).first.first);
            prefEditor.putInt(
                    KEY_FOOT_PEDAL_FORWARD_STICKY_NOTE_KEY_CODE,
                    keyMap.get(3).first.second);
            prefEditor.putBoolean(
                    KEY_FOOT_PEDAL_FORWARD_STICKY_NOTE_LONG_PRESS,
                    keyMap.get(3).second);

            // A single apply commits all four entries.
            prefEditor.apply();
        }

    }

    /**
     * Return account unsent purchase token.
     * @return account unsent purchase token.
     */
    @NonNull
    public String getUnsentPurchaseToken() {
        getFakePlanForDebug();

        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);
            if (preferences == null) {
                return "";
            }

            // An empty string means no token is pending, both when none was stored and when the
            // file cannot be opened.
            return preferences.getString(KEY_ACCOUNT_UNSENT_PURCHASE_TOKEN, "");
        }
    }

    /**
     * Set account unsent purchase token.
     * @param token unsent purchase token.
     */
    public void setUnsentPurchaseToken(String token) {
        // Storing "" makes the getter report the same as when no token was ever stored.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return ;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString(KEY_ACCOUNT_UNSENT_PURCHASE_TOKEN, token);
                prefEditor.apply();
            }
        }
    }

    /**
     * Return account subscription plan.
     * @return account subscription plan.
     */
    @NonNull
    public BillingUtil.SubscriptionPlan getSubscriptionPlan() {
        // Returns FREE if the file cannot be opened.
        getFakePlanForDebug();

        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);
            if (preferences == null) {
                // Otherwise the stored name, or "" if none, is passed to forKey.
                return BillingUtil.SubscriptionPlan.FREE;
            }

            String plan = preferences.getString(KEY_SUBSCRIPTION_PLAN, "");

            // The stored string was written as plan.name() by setSubscriptionPlanStatusStore.
            return BillingUtil.SubscriptionPlan.forKey(plan);
        }
    }

    /**
     * Set account subscription plan, status and store.
     */
    public void setSubscriptionPlanStatusStore(@NonNull BillingUtil.SubscriptionPlan plan,
                                               @NonNull BillingUtil.SubscriptionStatus status,
                                               @NonNull BillingUtil.SubscriptionStore store) {
        // Stores plan, status and store, and sets the free-to-payment merge flag when the change
        // requires it, all in one apply.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return ;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {

                // 1. Old plan is free or disabled
                String oldPlanStr = preferences.getString(KEY_SUBSCRIPTION_PLAN, "");
                String oldStatusStr = preferences.getString(KEY_SUBSCRIPTION_STATUS, "");
                // The stored strings are enum names written by this method, so comparing with
                // name() matches them. With nothing stored, both are "" and count as neither free
                // nor disabled.
                boolean freeOrDisabled = false;
                if (oldPlanStr.equals(BillingUtil.SubscriptionPlan.FREE.name()) ||
                        oldStatusStr.equals(BillingUtil.SubscriptionStatus.DISABLED.name())) {
                    freeOrDisabled = true;
                }

                // 2. New plan is free or disabled
                boolean newPlanFreemium = false;
                String newPlanStr = plan.name();
                String newStatusStr = status.name();
                if (newPlanStr.equals(BillingUtil.SubscriptionPlan.FREE.name()) ||
                        newStatusStr.equals(BillingUtil.SubscriptionStatus.DISABLED.name())) {
                    // The new state counts as free when the plan is FREE or the status is
                    // DISABLED, whatever the other value is.
                    newPlanFreemium = true;
                }

                // Moving from free or disabled to a paid active plan needs merging free
                // documents.
                if (freeOrDisabled && !newPlanFreemium) {
                    // Example: stored FREE with any status, then new BASIC with a status other
                    // than DISABLED, sets the flag. A first save with nothing stored does not set
                    // it, and a move to FREE or to DISABLED never does. This method only ever sets
                    // the flag, never clears it.
                    prefEditor.putBoolean(KEY_ACCOUNT_MERGE_FREE_TO_PAYMENT_ON_GOING, true);
                }

                // Plan, status and store are applied together with the flag, so they are stored as
                // one update.
                prefEditor.putString(KEY_SUBSCRIPTION_PLAN, plan.name());
                prefEditor.putString(KEY_SUBSCRIPTION_STATUS, status.name());
                prefEditor.putString(KEY_SUBSCRIPTION_STORE, store.name());
                prefEditor.apply();
            }
        }
    }

    /**
     * get account subscription status.
     * @return account subscription status.
     */
    @NonNull
    public BillingUtil.SubscriptionStatus getSubscriptionStatus() {
        // Returns DISABLED if the file cannot be opened.
        getFakePlanForDebug();

        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);
            if (preferences == null) {
                return BillingUtil.SubscriptionStatus.DISABLED;
            }

            String status = preferences.getString(KEY_SUBSCRIPTION_STATUS, "");

            // The stored name, or "" if none, is turned into a constant by forKey.
            return BillingUtil.SubscriptionStatus.forKey(status);
        }
    }

    /**
     * get account subscription store.
     * @return account subscription store.
     */
    @NonNull
    public BillingUtil.SubscriptionStore getSubscriptionStore() {
        // If the file cannot be opened, a fixed store constant is returned instead of the stored
        // one.
        getFakePlanForDebug();

        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return BillingUtil.SubscriptionStore.GOOGLE_PLAY;
            }

            String store = preferences.getString(KEY_SUBSCRIPTION_STORE, "");

            // The stored string is store.name() from setSubscriptionPlanStatusStore.
            return BillingUtil.SubscriptionStore.forKey(store);
        }
    }

    /**
     * Return merging free documents to payment plan is on going or not.
     * @return true if merging is on going.
     */
    public boolean getFreeToPaymentMergeOnGoing() {
        // Reads without sLock, unlike its setter. A single getBoolean needs no read-modify-write.
        SharedPreferences preferences = mContext.getSharedPreferences(
                SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

        if (preferences == null) {
            return false;
        }

        return preferences.getBoolean(KEY_ACCOUNT_MERGE_FREE_TO_PAYMENT_ON_GOING, false);
    }

    /**
     * Set merging free documents to payment plan is on going or not.
     * @param on true if merging is on going.
     */
    public void setFreeToPaymentMergeOnGoing(boolean on) {
        // Passing false is the only way to clear the flag that setSubscriptionPlanStatusStore
        // sets.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return ;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putBoolean(KEY_ACCOUNT_MERGE_FREE_TO_PAYMENT_ON_GOING, on);
                prefEditor.apply();
            }
        }
    }

    /**
     * Get campaign joined time.
     * @return joined time.
     */
    public long getCampaignJoinedTime() {
        // Returns 0 when no join time has been stored.
        synchronized(sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return 0;
            }

            return preferences.getLong(KEY_CAMPAIGN_JOINED_TIME, 0);
        }
    }

    /**
     * Set campaign joined time.
     * @param time joined time.
     */
    public void setCampaignJoinedTime(long time) {
        // Overwrites the stored join time.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putLong(KEY_CAMPAIGN_JOINED_TIME, time);
                prefEditor.apply();
            }
        }
    }

    /**
     * @return Campaign expiration date, or 0 if does not enter campaign.
     */
    public long getCampaignExpirationTime() {
        // Read under sLock from the account file.
        synchronized(sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return 0;
            }

            return preferences.getLong(KEY_CAMPAIGN_EXPIRATION_TIME, 0);
        }
    }

    /**
     * Set campaign expiration date.
     * @param time Campaign expiration time.
     */
    public void setCampaignExpirationTime(long time) {
        // Skips the write without error if the file or editor is unavailable.
        synchronized(sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putLong(KEY_CAMPAIGN_EXPIRATION_TIME, time);
                    preferencesEditor.apply();
                }
            }
        }
    }

    /**
     * @return Campaign expiration soon notice dialog is shown.
     *         return true in case of read error.
     */
    public boolean getCampaignExpirationSoonDialogShown() {
        // An unset flag reads false; the opposite value is used only for an unopened file.
        synchronized(sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return true;
            }

            return preferences.getBoolean(KEY_CAMPAIGN_EXPIRATION_SOON_DIALOG_SHOWN,
                    false);
        }
    }

    /**
     * Stores the flag as given; passing false makes the getter report the dialog as not yet shown.
     */
    public void setCampaignExpirationSoonDialogShown(boolean flag) {
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean(KEY_CAMPAIGN_EXPIRATION_SOON_DIALOG_SHOWN,
                            flag);
                    preferencesEditor.apply();
                }
            }
        }
    }

    /**
     * @return Flag indicates that try to show the campaign expiration dialog again.
     *         return true in case of read error.
     */
    public boolean getAskShowingCampaignExpirationDialogAgain() {
        // An unset flag reads false, while an unopened file reads true.
        synchronized(sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return true;
            }

            return preferences.getBoolean(KEY_CAMPAIGN_EXPIRATION_DIALOG_ASK_AGAIN,
                    false);
        }
    }

    /**
     * Stores the flag as given, under sLock.
     */
    public void setAskShowingCampaignExpirationDialogAgain(boolean flag) {
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_ACCOUNT, Activity.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean(KEY_CAMPAIGN_EXPIRATION_DIALOG_ASK_AGAIN, flag);
                    preferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Return server quota size in byte.
     * @return server quota size in byte.
     */
    public long getServerQuota() {
        // Reads without sLock. Returns -1 for an unopened file and 1000L when no quota has been
        // stored.
        SharedPreferences serverPreferences = mContext.getSharedPreferences(
                SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

        if (serverPreferences == null) {
            return -1;
        }

        // The 1000L default applies only while no quota has ever been stored.
        long serverQuota = serverPreferences.getLong(KEY_SERVER_QUOTA,
                1000L);
        return serverQuota;
    }

    /**
     * Set server size in byte.
     * @param quota server quota in byte.
     */
    public void setServerQuota(long quota) {
        // Also unlocked; a single put needs no earlier read.
        SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                Activity.MODE_PRIVATE);
        if (serverPreferences == null) {
            return;
        }

        SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
        if (preferenceEditor == null) {
            return;
        }

        preferenceEditor.putLong(KEY_SERVER_QUOTA, quota);
        preferenceEditor.apply();

    }

    /**
     * Return if server fake quota debug mode enabled or not.
     * @return fake quota debug state.
     */
    public boolean getFakeServerQuotaForDebugEnabled() {
        // Reads false when unset, so the debug override is off by default.
        SharedPreferences serverPreferences = mContext.getSharedPreferences(
                SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

        if (serverPreferences == null) {
            return false;
        }

        return serverPreferences.getBoolean(KEY_SERVER_FAKE_QUOTA_FOR_DEBUG, false);
    }

    /**
     * Set if server fake quota debug mode is enabled or disabled.
     * @param enabled fake quota debug state.
     */
    public void setFakeServerQuotaForDebugEnabled(boolean enabled) {
        // Writes the debug flag in the server file without sLock.
        SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                Activity.MODE_PRIVATE);
        if (serverPreferences == null) {
            return;
        }

        SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
        if (preferenceEditor == null) {
            return;
        }

        preferenceEditor.putBoolean(KEY_SERVER_FAKE_QUOTA_FOR_DEBUG, enabled);
        preferenceEditor.apply();
    }

    /**
     * Writes all four plan flags in one apply so that afterwards exactly one of them is true. The
     * three setters that follow do the same for their own plan.
     */
    public void setFakeFreePlanForDebug() {
        SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                Activity.MODE_PRIVATE);
        if (serverPreferences == null) {
            return;
        }

        SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
        if (preferenceEditor == null) {
            return;
        }

        preferenceEditor.putBoolean(KEY_SERVER_FAKE_FREE_PLAN_FOR_DEBUG, true);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_CAMPAIGN_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_BASIC_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_PREMIUM_PLAN_FOR_DEBUG, false);
        preferenceEditor.apply();
    }

    /**
     * Leaves only the campaign flag true.
     */
    public void setFakeCampaignPlanForDebug() {
        SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                Activity.MODE_PRIVATE);
        if (serverPreferences == null) {
            return;
        }

        SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
        if (preferenceEditor == null) {
            return;
        }

        preferenceEditor.putBoolean(KEY_SERVER_FAKE_FREE_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_CAMPAIGN_PLAN_FOR_DEBUG, true);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_BASIC_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_PREMIUM_PLAN_FOR_DEBUG, false);
        preferenceEditor.apply();
    }

    /**
     * Leaves only the basic flag true.
     */
    public void setFakeBasicPlanForDebug() {
        SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                Activity.MODE_PRIVATE);
        if (serverPreferences == null) {
            return;
        }

        SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
        if (preferenceEditor == null) {
            return;
        }

        preferenceEditor.putBoolean(KEY_SERVER_FAKE_FREE_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_CAMPAIGN_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_BASIC_PLAN_FOR_DEBUG, true);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_PREMIUM_PLAN_FOR_DEBUG, false);
        preferenceEditor.apply();
    }

    /**
     * Leaves only the premium flag true.
     */
    public void setFakePremiumPlanForDebug() {
        SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                Activity.MODE_PRIVATE);
        if (serverPreferences == null) {
            return;
        }

        SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
        if (preferenceEditor == null) {
            return;
        }

        preferenceEditor.putBoolean(KEY_SERVER_FAKE_FREE_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_CAMPAIGN_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_BASIC_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_PREMIUM_PLAN_FOR_DEBUG, true);
        preferenceEditor.apply();
    }

    /**
     * Sets all four flags to false, so getFakePlanForDebug returns null afterwards.
     */
    public void clearFakePlanForDebug() {
        SharedPreferences serverPreferences = mContext.getSharedPreferences(SHARED_PREFS_SERVER,
                Activity.MODE_PRIVATE);
        if (serverPreferences == null) {
            return;
        }

        SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
        if (preferenceEditor == null) {
            return;
        }

        preferenceEditor.putBoolean(KEY_SERVER_FAKE_FREE_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_CAMPAIGN_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_BASIC_PLAN_FOR_DEBUG, false);
        preferenceEditor.putBoolean(KEY_SERVER_FAKE_PREMIUM_PLAN_FOR_DEBUG, false);
        preferenceEditor.apply();
    }

    /**
     * Return if server fake plan debug mode enabled or not.
     * @return fake plan, or null if not faked.
     */
    @Nullable
    public BillingUtil.SubscriptionPlan getFakePlanForDebug() {
        // Reads the four debug flags without sLock.
        SharedPreferences serverPreferences = mContext.getSharedPreferences(
                SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

        if (serverPreferences == null) {
            return null; // Not fake
        }

        // Flags are checked in the order FREE, CAMPAIGN, BASIC, PREMIUM; if more than one were
        // true, the first in this order wins.
        if (serverPreferences.getBoolean(KEY_SERVER_FAKE_FREE_PLAN_FOR_DEBUG, false)) {
            return BillingUtil.SubscriptionPlan.FREE;
        }

        if (serverPreferences.getBoolean(KEY_SERVER_FAKE_CAMPAIGN_PLAN_FOR_DEBUG, false)) {
            return BillingUtil.SubscriptionPlan.CAMPAIGN;
        }

        if (serverPreferences.getBoolean(KEY_SERVER_FAKE_BASIC_PLAN_FOR_DEBUG, false)) {
            return BillingUtil.SubscriptionPlan.BASIC;
        }

        if (serverPreferences.getBoolean(KEY_SERVER_FAKE_PREMIUM_PLAN_FOR_DEBUG, false)) {
            return BillingUtil.SubscriptionPlan.PREMIUM;
        }

        // No debug flag is set, so there is no override.
        return null;
    }

    /**
     * Return server usage near full has informed or not.
     * @return server usage near full state.
     */
    public boolean getServerNearFullNoticed() {
        // Reads false when unset or when the file cannot be opened.
        SharedPreferences serverPreferences = mContext.getSharedPreferences(
                SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

        if (serverPreferences == null) {
            return false;
        }

        return serverPreferences.getBoolean(KEY_SERVER_NEAR_FULL_NOTICED, false);
    }

    /**
     * Set server usage near full has informed or not.
     * @param noticed server usage has noticed already.
     */
    public void setServerNearFullNoticed(boolean noticed) {
        // Overwrites the flag without sLock.
        SharedPreferences serverPreferences = mContext.getSharedPreferences(
                SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

        if (serverPreferences == null) {
            return;
        }

        SharedPreferences.Editor preferencesEditor = serverPreferences.edit();
        if (preferencesEditor == null) {
            return;
        }

        preferencesEditor.putBoolean(KEY_SERVER_NEAR_FULL_NOTICED, noticed);
        preferencesEditor.apply();
    }

    /**
     * Return server usage full(usage over server quota) has informed or not.
     * @return server usage full state.
     */
    public boolean getServerFullNoticed() {
        // Reads false until setServerFullNoticed(true).
        SharedPreferences serverPreferences = mContext.getSharedPreferences(
                SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

        if (serverPreferences == null) {
            return false;
        }

        return serverPreferences.getBoolean(KEY_SERVER_FULL_NOTICED, false);
    }

    /**
     * Set server usage full(usage over server quota) has informed or not.
     * @param noticed server usage full noticed.
     */
    public void setServerFullNoticed(boolean noticed) {
        // Written without sLock in one apply.
        SharedPreferences serverPreferences = mContext.getSharedPreferences(
                SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

        if (serverPreferences == null) {
            return;
        }

        SharedPreferences.Editor preferencesEditor = serverPreferences.edit();
        if (preferencesEditor == null) {
            return;
        }

        preferencesEditor.putBoolean(KEY_SERVER_FULL_NOTICED, noticed);
        preferencesEditor.apply();
    }

    /**
     * Return merge documents on going or not.
     * @return server merging flag.
     */
    public boolean getMergeDocumentsOnGoing() {
        // Reads false when unset, so no merge is in progress by default.
        SharedPreferences serverPreferences = mContext.getSharedPreferences(
                SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

        if (serverPreferences == null) {
            return false;
        }

        return serverPreferences.getBoolean(KEY_SERVER_MERGE_DOCUMENTS_ON_GOING, false);
    }

    /**
     * Set merge documents on going or not.
     * @param on true if merging documents on-going.
     */
    public void setMergeDocumentsOnGoing(boolean on) {
        // Overwrites the flag; passing false marks the merge as finished.
        SharedPreferences serverPreferences =
                mContext.getSharedPreferences(SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

        if (serverPreferences == null) {
            return;
        }


        SharedPreferences.Editor preferenceEditor = serverPreferences.edit();
        if (preferenceEditor == null) {
            return;
        }

        preferenceEditor.putBoolean(KEY_SERVER_MERGE_DOCUMENTS_ON_GOING, on);
        preferenceEditor.apply();
    }


    /**
     * return duplex print enabled or not.
     * @return duplex print enabled or not.
     */
    public boolean getDuplexPrintEnabled() {

        // Reads false when unset.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_DUPLEX_PRINT, false);
        }
    }

    /**
     * Set duplex print.
     * @param duplex true if duplex mode selected.
     */
    public void setDuplexPrintEnabled(boolean duplex) {
        // Overwrites the stored duplex choice.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_DUPLEX_PRINT, duplex);
            prefEditor.apply();

        }

    }

    /**
     * return color print enabled or not.
     * @return color print enabled or not.
     */
    public boolean getColorPrintEnabled() {

        // Reads true when unset, but false when the file cannot be opened.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            // Color printing defaults to on, unlike duplex printing.
            return preferences.getBoolean(KEY_COLOR_PRINT, true);
        }
    }

    /**
     * Set color print enabled or not.
     * @param color true if color mode selected.
     */
    public void setColorPrintEnabled(boolean color) {
        // Once stored, the true default no longer applies.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_COLOR_PRINT, color);
            prefEditor.apply();

        }

    }


    /**
     * return GA selected.
     * @return GA selected or not.
     */
    public boolean getGaEnabled() {

        // Reads false both when unset and when false was stored. getGaSettingsDone tells the two
        // apart.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            return preferences.getBoolean(KEY_GA, false);
        }
    }

    /**
     * Set GA selected or not.
     * @param ga True if GA is enabled.
     */
    public void setGaEnabled(boolean ga) {
        // Overwrites the stored choice in the settings file.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_GA, ga);
            prefEditor.apply();

        }
    }


    /**
     * Get auto wipe setting.
     * @return time to auto wipe
     */
    public int getAutoWipe() {

        // Returns 100 both when the file cannot be opened and when nothing is stored.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return 100;
            }

            // No range is checked; any stored int is returned as it is.
            return preferences.getInt(KEY_AUTO_WIPE, 100);
        }
    }

    /**
     * Set auto wipe seconds.
     * This function will replace saved value with new value.
     *
     * @param autoWipe seconds for timeout for auto wipe
     */
    public void setAutoWipe(int autoWipe) {
        // The value is stored without checking; zero or negative values are written as given.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putInt(KEY_AUTO_WIPE, autoWipe);
            prefEditor.apply();

        }

    }

    /**
     * Get about tapcount.
     * @return about tapcount.
     */
    public int getAboutTapcount() {

        // Returns 0 when unset. setAboutTapcount overwrites, so the caller does the counting.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return 0;
            }

            return preferences.getInt(KEY_ABOUT_TAPCOUNT, 0);
        }
    }

    /**
     * Set about tapcount.
     * This function will replace saved value with new value.
     *
     * @param tapcount int value for about tapcount.
     */
    public void setAboutTapcount(int tapcount) {
        // Overwrites the stored count as given.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putInt(KEY_ABOUT_TAPCOUNT, tapcount);
            prefEditor.apply();

        }

    }

    /**
     * Return List of pinned document ids.
     * @return pinned document ids.
     */
    public long[] getPinnedDocumentIdList() {

        // Returns a new array each call; an empty array means no pinned documents.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return new long[0];
            }

            // Get pinned document ids
            String str = preferences.getString(KEY_PINNED_DOCUMENTS, "");
            // An empty string means no pins. Without this check, "".split(",") would give one
            // empty element and parseLong would throw.
            if (str.length() == 0) {
                return new long[0];
            }

            // Convert to long list
            String[] strs = str.split(",");
            // One slot per comma-separated element: "12,5,40" becomes {12, 5, 40}.
            long[] pinnedDocumentIds = new long[strs.length];
            for (int docIndex = 0; docIndex < strs.length; docIndex++) {
                // A malformed element throws NumberFormatException out of this method, under
                // sLock.
                pinnedDocumentIds[docIndex] = Long.parseLong(strs[docIndex]);
            }

            return pinnedDocumentIds;
        }
    }

    /**
     * Clear saved pinned document ids. And set new pinned documents.
     *
     * @param pinnedDocumentIds List of pinned document ids.
     */
    public void setPinnedDocumentIdList(long[] pinnedDocumentIds) {
        // Replaces the whole stored list with the given ids, in their given order.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            // Set pinned document ids
            StringBuilder builder = new StringBuilder();
            // Joins with commas and no trailing separator: {12, 5, 40} becomes "12,5,40". An empty
            // array stores "", which reads back as an empty array.
            for (int docIndex = 0; docIndex < pinnedDocumentIds.length; docIndex++) {
                if (docIndex > 0) {
                    builder.append(",");
                }
                builder.append(pinnedDocumentIds[docIndex]);
            }
            // Ids missing from the array are unpinned in storage, but their last viewed page
            // entries are not removed here.
            prefEditor.putString(KEY_PINNED_DOCUMENTS, builder.toString());
            prefEditor.apply();
        }
    }


    /**
     * Return keep screen on enabled setting.
     * @return keep screen on  enabled or not.
     */
    public boolean getKeepScreenOnEnabled() {

        // Reads without sLock; false when unset.
        SharedPreferences preferences = mContext.getSharedPreferences(
                SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

        if (preferences == null) {
            return false;
        }

        return preferences.getBoolean(KEY_KEEP_SCREEN_ON_ENABLED, false);
    }

    /**
     * Set keep screen on set or not.
     */
    public void setKeepScreenOnEnabled(boolean enabled) {
        // Writes the flag without sLock in one apply.
        SharedPreferences preferences = mContext.getSharedPreferences(
                SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor prefEditor = preferences.edit();

        if (prefEditor == null) {
            return;
        }

        prefEditor.putBoolean(KEY_KEEP_SCREEN_ON_ENABLED, enabled);
        prefEditor.apply();
    }

    /**
     * Get pinned document last viewed page index.
     * @param document document
     * @return page index
     */
    public int getPinnedDocumentLastViewedPageIndex(FvDocumentFormat document) {
        synchronized (sLock) {
            // A null document throws NullPointerException here, before the file is opened.
            long documentId = document.getDocumentId();
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_PINNED_DOCUMENT_LAST_VIEWED_PAGES, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return -1;
            }

            // The key is the id in decimal: id 42 is stored under "42". The value -1 means no page
            // was saved.
            return preferences.getInt("" + documentId, -1);
        }
    }

    /**
     * Save last viewing page for pinned document.
     * @param document document
     * @param pageIndex page index
     */
    public void setPinnedDocumentLastViewedPageIndex(FvDocumentFormat document, int pageIndex) {
        synchronized (sLock) {
            // The same decimal-id key as the getter, so both use the same entry.
            long documentId = document.getDocumentId();
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_PINNED_DOCUMENT_LAST_VIEWED_PAGES, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            // Overwrites any page saved before for this document.
            prefEditor.putInt("" + documentId, pageIndex);
            prefEditor.apply();
        }
    }

    /**
     * Remove last viewing page for pinned document.
     * @param document document
     */
    public void removePinnedDocumentLastViewedPageIndex(FvDocumentFormat document) {
        synchronized (sLock) {
            // Uses the same decimal-id key as the getter and setter.
            long documentId = document.getDocumentId();
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_PINNED_DOCUMENT_LAST_VIEWED_PAGES, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            // Removing an absent key does nothing, so calling this for a document with no saved
            // page is harmless.
            prefEditor.remove("" + documentId);
            prefEditor.apply();
        }
    }

    /**
     * Return display diagonal in inch.
     * @return diagonal length in inch.
     */
    private double getDisplayDiagonalInInch() {
        // Takes sLock even though it reads no preferences. Java monitors are reentrant, so the
        // call from getPreferDualPanel, which already holds sLock, does not block.
        synchronized (sLock) {
            WindowManager windowManager =
                    (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                // 7.0 inches is used when the window service is unavailable.
                return 7.0;
            }

            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Physical size on each axis is pixels divided by that axis's dots per inch. Example:
            // 1200 x 1920 pixels at 240 dpi on both axes gives 5.0 x 8.0 inches.
            double width = metrics.widthPixels / metrics.xdpi;
            double height = metrics.heightPixels / metrics.ydpi;
            // Pythagoras on the two sides: sqrt(25 + 64), about 9.43 inches for the example above.
            double diagonal = Math.sqrt(width * width + height * height);

            return diagonal;
        }
    }
    /**
     * Return dual panel preference.
     * @return true if prefers dual panel.
     */
    public boolean getPreferDualPanel() {
        synchronized (sLock) {
            // The diagonal is measured on every call, even when a stored value exists, because it
            // is evaluated as the default argument. A stored choice takes precedence; with nothing
            // stored, the result is whether the diagonal reaches
            // Dimens.PREFER_DUAL_PANEL_DEFAULT_THRESHOLD.
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            // Set 7 inch is default.
            return preferences.getBoolean(KEY_PREFER_DUAL_PANEL, getDisplayDiagonalInInch() >= Dimens.PREFER_DUAL_PANEL_DEFAULT_THRESHOLD);
        }
    }


    /**
     * Set prefer dual panel.
     * @param preferDualPanel true if prefer dual panel.
     */
    public void setPreferDualPanel(boolean preferDualPanel) {
        // Once a choice is stored, the default based on screen size no longer applies.
        synchronized (sLock) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    SHARED_PREFS_SETTINGS, Activity.MODE_PRIVATE);

            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor == null) {
                return;
            }

            prefEditor.putBoolean(KEY_PREFER_DUAL_PANEL, preferDualPanel);
            prefEditor.apply();
        }
    }

    /**
     * Return campaign information list from SharedPreferences.
     * @return list of campaign information
     */
    public List<DocumentServerConnection.CampaignInfo> getCampaignInfos() {
        // Created outside the lock and returned after it, so callers get a usable list even on the
        // early return.
        List<DocumentServerConnection.CampaignInfo> infos = new ArrayList<>();

        synchronized (sLock) {
            SharedPreferences serverPreferences =
                    mContext.getSharedPreferences(SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

            if (null == serverPreferences) {
                return infos;
            }

            // Reading stops at the first malformed entry; entries read so far are kept.
            try {
                // A missing list reads as "[]", which gives an empty result.
                String campaignJSONArrayStr = serverPreferences.getString(KEY_CAMPAIGN_LIST, "[]");
                JSONArray campaignJSONArray = new JSONArray(campaignJSONArrayStr);

                for (int campaignJSONArrayIndex = 0; campaignJSONArrayIndex < campaignJSONArray.length();
                     campaignJSONArrayIndex ++) {
                    JSONObject campaignJSONObject =
                            campaignJSONArray.getJSONObject(campaignJSONArrayIndex);

                    // A new CampaignInfo for each array element, filled field by field from the
                    // stored JSON.
                    DocumentServerConnection.CampaignInfo campaignInfo =
                            new DocumentServerConnection.CampaignInfo();
                    campaignInfo.id = campaignJSONObject.getString(JSON_KEY_CAMPAIGN_ID);
                    // from, to and deadline are read as longs. getActiveCampaignInfo treats from
                    // and deadline as seconds since the epoch.
                    campaignInfo.from = campaignJSONObject.getLong(JSON_KEY_CAMPAIGN_FROM);
                    campaignInfo.to = campaignJSONObject.getLong(JSON_KEY_CAMPAIGN_TO);
                    campaignInfo.deadline = campaignJSONObject.getLong(JSON_KEY_CAMPAIGN_DEADLINE);
                    campaignInfo.termInDay = campaignJSONObject.getInt(JSON_KEY_CAMPAIGN_TERM_IN_DAY);

                    // Each target object becomes a CampaignTarget built from its model name and
                    // serial prefix, in array order.
                    List<DocumentServerConnection.CampaignTarget> targetList = new ArrayList<>();
                    JSONArray targetListJSONArray =
                            campaignJSONObject.getJSONArray(JSON_KEY_CAMPAIGN_TARGET_LIST);
                    for (int targetIndex = 0; targetIndex < targetListJSONArray.length();
                         targetIndex++) {
                        JSONObject targetJSONObject = targetListJSONArray.getJSONObject(targetIndex);
                        targetList.add(
                                new DocumentServerConnection.CampaignTarget(
                                    targetJSONObject.getString(JSON_KEY_CAMPAIGN_MODEL_NAME),
                                    targetJSONObject.getString(JSON_KEY_CAMPAIGN_SERIAL_PREFIX)
                                        )
                        );
                    }

                    campaignInfo.targetList = targetList;

                    // An entry is added only after all its fields and targets have been parsed, so
                    // a failure partway through leaves out that whole entry.
                    infos.add(campaignInfo);
                }
            } catch (JSONException e) {
                // keep the entries read so far
            }
        }
        return infos;
    }

    /**
     * Set campaign information from DocumentServerConnection to shared preferences.
     * @param infos list of campaign information
     */
    public void setCampaignInfos(List<DocumentServerConnection.CampaignInfo> infos) {
        // The JSON is built before sLock is taken; only the final write is locked.
        JSONArray campaignJSONArray = new JSONArray();
        for (DocumentServerConnection.CampaignInfo tempInfo : infos) {

            JSONObject campaignJSONObject = new JSONObject();
            // Each campaign becomes an object keyed by the JSON_KEY_CAMPAIGN_ names that both
            // readers expect.
            try {
                campaignJSONObject.put(JSON_KEY_CAMPAIGN_ID, tempInfo.id);
                campaignJSONObject.put(JSON_KEY_CAMPAIGN_FROM, tempInfo.from);
                campaignJSONObject.put(JSON_KEY_CAMPAIGN_TO, tempInfo.to);
                campaignJSONObject.put(JSON_KEY_CAMPAIGN_DEADLINE, tempInfo.deadline);
                campaignJSONObject.put(JSON_KEY_CAMPAIGN_TERM_IN_DAY, tempInfo.termInDay);

                JSONArray targetListJSONArray = new JSONArray();
                // Each target becomes an object with the model name and serial prefix keys, kept
                // in list order.
                for (
                        DocumentServerConnection.CampaignTarget tempTarget :
                        tempInfo.targetList) {
                    JSONObject targetJSONObject = new JSONObject();
                    targetJSONObject.put(JSON_KEY_CAMPAIGN_MODEL_NAME, tempTarget.modelName);
                    targetJSONObject.put(JSON_KEY_CAMPAIGN_SERIAL_PREFIX, tempTarget.serialPrefix);
                    targetListJSONArray.put(targetJSONObject);
                }
                campaignJSONObject.put(JSON_KEY_CAMPAIGN_TARGET_LIST, targetListJSONArray);
            } catch (JSONException e) {
                // Any JSONException abandons the whole update, so the list already stored stays as
                // it was instead of being partly replaced.
                return;
            }
            campaignJSONArray.put(campaignJSONObject);
        }

        // Only the final write is done under the lock.
        synchronized (sLock) {
            SharedPreferences serverPreferences =
                    mContext.getSharedPreferences(SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

            if (null == serverPreferences) {
                return;
            }

            SharedPreferences.Editor prefEditor = serverPreferences.edit();

            if (prefEditor == null) {
                return;
            }

            // The array replaces the stored list entirely; an empty infos list stores "[]".
            prefEditor.putString(KEY_CAMPAIGN_LIST, campaignJSONArray.toString());
            prefEditor.apply();
        }
    }

    /**
     * Returns active campaign information.
     * @param thisTime time now
     * @return null if active campaign information does not exist.
     */
    @Nullable
    public DocumentServerConnection.CampaignInfo getActiveCampaignInfo(Date thisTime) {
        // Filled inside the lock, then sorted and searched outside it.
        List<DocumentServerConnection.CampaignInfo> infos = new ArrayList<>();

        synchronized (sLock) {
            SharedPreferences serverPreferences =
                    mContext.getSharedPreferences(SHARED_PREFS_SERVER, Activity.MODE_PRIVATE);

            if (null == serverPreferences) {
                return null;
            }

            // Reading stops at the first malformed entry; entries read so far are kept.
            try {
                // Parses the same layout as getCampaignInfos step by step; both must stay in line
                // with setCampaignInfos.
                String campaignJSONArrayStr = serverPreferences.getString(KEY_CAMPAIGN_LIST, "[]");
                JSONArray campaignJSONArray = new JSONArray(campaignJSONArrayStr);

                for (int campaignJSONArrayIndex = 0; campaignJSONArrayIndex < campaignJSONArray.length();
                     campaignJSONArrayIndex ++) {
                    JSONObject campaignJSONObject =
                            campaignJSONArray.getJSONObject(campaignJSONArrayIndex);

                    DocumentServerConnection.CampaignInfo campaignInfo =
                            new DocumentServerConnection.CampaignInfo();
                    // The same field-by-field read as getCampaignInfos, so a missing key stops
                    // reading at this entry.
                    campaignInfo.id = campaignJSONObject.getString(JSON_KEY_CAMPAIGN_ID);
                    campaignInfo.from = campaignJSONObject.getLong(JSON_KEY_CAMPAIGN_FROM);
                    campaignInfo.to = campaignJSONObject.getLong(JSON_KEY_CAMPAIGN_TO);
                    campaignInfo.deadline = campaignJSONObject.getLong(JSON_KEY_CAMPAIGN_DEADLINE);
                    campaignInfo.termInDay = campaignJSONObject.getInt(JSON_KEY_CAMPAIGN_TERM_IN_DAY);

                    List<DocumentServerConnection.CampaignTarget> targetList = new ArrayList<>();
                    JSONArray targetListJSONArray =
                            campaignJSONObject.getJSONArray(JSON_KEY_CAMPAIGN_TARGET_LIST);
                    for (int targetIndex = 0; targetIndex < targetListJSONArray.length();
                         targetIndex++) {
                        JSONObject targetJSONObject = targetListJSONArray.getJSONObject(targetIndex);
                        targetList.add(
                                new DocumentServerConnection.CampaignTarget(
                                        targetJSONObject.getString(JSON_KEY_CAMPAIGN_MODEL_NAME),
                                        targetJSONObject.getString(JSON_KEY_CAMPAIGN_SERIAL_PREFIX)
                                )
                        );
                    }

                    campaignInfo.targetList = targetList;

                    // Added only after every field and target of this entry has parsed.
                    infos.add(campaignInfo);
                }
            } catch (JSONException e) {
                // keep the entries read so far
            }
        }

        // Sort list by from in ascending order
        infos.sort((DocumentServerConnection.CampaignInfo campaignInfo,
                    DocumentServerConnection.CampaignInfo t1) -> {
            // Ascending by from, the same order as Long.compare. List.sort is stable, so campaigns
            // with equal from keep their stored order.
            if (campaignInfo.from > t1.from) {
                return 1;
            } else if (campaignInfo.from < t1.from) {
                return -1;
            } else {
                return 0;
            }
        });

        // Used only to format the log lines. The output is in local time because the zone is set
        // to the device default.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());

        for (DocumentServerConnection.CampaignInfo campaignInfo : infos) {
            // from and deadline are in seconds, while Date takes milliseconds: from 1,000,000,000
            // becomes 1,000,000,000,000 ms.
            Date startTime = new Date(campaignInfo.from * 1000L);
            Date finishTime = new Date(campaignInfo.deadline * 1000L);

            // Logs the comparison for each campaign checked, until one matches.
            Log.w("EPSON", "now:" + simpleDateFormat.format(thisTime));
            Log.w("EPSON", "from:" + simpleDateFormat.format(startTime));
            Log.w("EPSON", "deadline:" + simpleDateFormat.format(finishTime));

            // Both bounds are inclusive, and the end is deadline, not to. The first campaign in
            // from order whose window contains thisTime is returned, so with overlapping windows
            // the one that starts earliest wins. Example: from 100 s and deadline 200 s include
            // thisTime 200,000 ms but not 200,001 ms.
            if (thisTime.compareTo(startTime) >= 0 &&
                    thisTime.compareTo(finishTime) <= 0) {
                Log.d("EPSON", "期間中");
                return campaignInfo;
            } else {
                Log.d("EPSON", "期間外");
            }
        }

        // null when no stored campaign window contains thisTime, including when the list is empty
        // or cannot be read.
        return null;
    }
}
