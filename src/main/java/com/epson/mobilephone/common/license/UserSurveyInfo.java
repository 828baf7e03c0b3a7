package com.epson.mobilephone.common.license;

import android.content.Context;

import java.io.Serializable;

/**
 * Collection of information for the user survey (analytics) invitation
 */
public interface UserSurveyInfo extends Serializable {

    /**
     * @param context Context
     * @return Response status; below 2 the invitation is shown, 1 means the survey was updated
     */
    int getResponseStatus(Context context);

    /**
     * Store the user's answer
     * @param context Context
     * @param isAgreed true when agreed
     */
    void setUserSurveyAgreement(Context context, boolean isAgreed);

    /**
     * @param context Context
     * @return Invitation text, or null to use the bundled text
     */
    String getUserSurveyInvitationText(Context context);

    /**
     * @param context Context
     * @param buttonNum 1: agree, 0: disagree
     * @return Button label, or null to keep the layout's label
     */
    String getButtonString(Context context, int buttonNum);
}
