/*
 * Reads and writes license agreement state in a private SharedPreferences file named "license". It
 * holds an agreed flag, the version code agreed to, and the agreement time in milliseconds. Unset
 * values read as false, 0 and -1. setLicenseAgreement writes all three in one apply, so they
 * change together in memory while the disk write happens in the background.
 */
package com.epson.pocketdocument.license;

import android.content.Context;
import android.content.SharedPreferences;

public class ManhattanRecord {
    private static final String KEY_LICENSE_SCREEN_SHOWN_PREF = "licenseScreenShown";
    private static final String KEY_LICENSE_AGREE_VERSION_CODE = "license_agree_version_code";
    private static final String KEY_LICENSE_AGREE_TIME = "license_agree_time";

    public boolean getLicenseAgreementValue(Context context) {
        return getLicensePreferences(context).getBoolean(KEY_LICENSE_SCREEN_SHOWN_PREF, false);
    }

    public int getLicenseAgreeVersionCode(Context context) {
        return getLicensePreferences(context).getInt(KEY_LICENSE_AGREE_VERSION_CODE, 0);
    }

    public void setLicenseAgreement(Context context, int currentVersion, boolean agreement) {
        getLicensePreferences(context).edit()
                .putInt(KEY_LICENSE_AGREE_VERSION_CODE, currentVersion)
                .putBoolean(KEY_LICENSE_SCREEN_SHOWN_PREF, agreement)
                .putLong(KEY_LICENSE_AGREE_TIME, System.currentTimeMillis())
                .apply();
    }

    public long getLicenseAgreeTime(Context context) {
        return getLicensePreferences(context).getLong(KEY_LICENSE_AGREE_TIME, -1);
    }

    /**
     * Looked up on each call. Context returns the same SharedPreferences instance for the same
     * file name.
     */
    private SharedPreferences getLicensePreferences(Context context){
        String LICENSE_PREFERENCES_FILE_NAME = "license";
        return context.getSharedPreferences( LICENSE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );
    }
}
