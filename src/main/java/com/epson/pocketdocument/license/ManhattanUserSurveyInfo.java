/*
 * Adapts the user survey hooks. The response status is always reported as 0, and the agreement
 * choice is saved as the GA-enabled flag in MySharedPreferences.
 */
package com.epson.pocketdocument.license;

import android.content.Context;

import com.epson.mobilephone.common.license.DefaultUserSurveyInfo;
import com.epson.pocketdocument.MySharedPreferences;

public class ManhattanUserSurveyInfo extends DefaultUserSurveyInfo {
    @Override
    public int getResponseStatus(Context context) {
        return 0;
    }

    @Override
    public void setUserSurveyAgreement(Context context, boolean isAgreed) {
        MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
        mySharedPreferences.setGaEnabled(isAgreed);
    }
}
