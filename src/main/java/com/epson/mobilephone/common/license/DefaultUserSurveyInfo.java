package com.epson.mobilephone.common.license;

import android.content.Context;

/**
 * Keeps the bundled invitation text and the layout's button labels. Subclasses still supply the
 * response status and store the agreement.
 */
public abstract class DefaultUserSurveyInfo implements UserSurveyInfo {

    @Override
    public String getUserSurveyInvitationText(Context context) {
        return null;
    }

    @Override
    public String getButtonString(Context context, int buttonNum) {
        return null;
    }
}
