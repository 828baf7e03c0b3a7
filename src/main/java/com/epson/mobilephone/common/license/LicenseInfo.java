package com.epson.mobilephone.common.license;

import android.content.Context;

import androidx.annotation.IntDef;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Collection of information on Document to display for License Information
 */
public interface LicenseInfo extends Serializable {
    
    /**
     * The IntDef annotations here are source-only, so any int can arrive at runtime. Shown callers
     * treat unknown document types as the license.
     */
    int DOCUMENT_TYPE_LICENSE = 1;
    int DOCUMENT_TYPE_PRIVACY_STATEMENT = 2;
    int DOCUMENT_TYPE_OSS_LICENSE = 3;

    /**
     * Document Type retrieved in {@link #getDocumentString(Context, int)}, {@link #getMediaType(int)}, and {@link #getUrlString(int)}
     */
    @IntDef({DOCUMENT_TYPE_LICENSE, DOCUMENT_TYPE_PRIVACY_STATEMENT, DOCUMENT_TYPE_OSS_LICENSE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DocumentType {}

    /**
     * Mainly display the string when negotiating with the user
     *
     * @param context Context
     * @return Name of application
     */
    String getApplicationName(Context context);

    /**
     * Return the displayed String of the document according to DOCUMENT_TYPE_XXX
     * @param context Context
     * @param documentType DOCUMENT_TYPE_XXX
     * @return Displayed String of the document
     */
    String getDocumentString(Context context, @DocumentType int documentType);

    /**
     * Create URL link string that can be interpreted by Intent when using web
     *
     * @param documentType DOCUMENT_TYPE_XXX
     * @return URL link string
     */
    String getUrlString(@DocumentType int documentType);

    /**
     * FILE shows the text in InfoDisplayActivity and WEB opens getUrlString in a browser. Any
     * other value makes the shown callers open nothing.
     */
    int MEDIA_TYPE_FILE = 1;
    int MEDIA_TYPE_WEB = 2;
    /**
     * Type of Intent parameter execution
     */
    @IntDef({MEDIA_TYPE_FILE, MEDIA_TYPE_WEB})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {}

    /**
     * Return Intent parameter information used when displaying information
     *
     * @param documentType DOCUMENT_TYPE_XXX
     * @return Intent parameter information used when displaying information
     * Any one of MEDIA_TYPE_XXX
     */
    @MediaType
    int getMediaType(@DocumentType int documentType);

    /**
     * LicenseTopActivity shows the update dialog for 0 to 2 and finishes with RESULT_OK for 3. For
     * NOT_AGREED it shows no dialog and waits for the agree or disagree button.
     */
    int LICENSE_MODE_EULA_AND_PRIVACY_CHANGED = 0;
    int LICENSE_MODE_EULA_CHANGED = 1;
    int LICENSE_MODE_PRIVACY_STATEMENT_CHANGED = 2;
    int LICENSE_MODE_AGREED_CURRENT_VERSION = 3;
    /**
     * Negative so it stays apart from the 0 to 3 states of a user who has agreed before.
     */
    int LICENSE_MODE_NOT_AGREED = -1;
    
    /**
     * Decided again depending on the status of status negotiation
     * Possible values are as follows
     * LICENSE_MODE_EULA_AND_PRIVACY_CHANGED EULA and Privacy Statement version updated
     * LICENSE_MODE_EULA_CHANGED Only EULA version updated
     * LICENSE_MODE_PRIVACY_STATEMENT_CHANGED Only Privacy Statement version updated
     * LICENSE_MODE_AGREED_CURRENT_VERSION Not updated
     * LICENSE_MODE_NOT_AGREED Not agreed even once
     */
    @IntDef({LICENSE_MODE_EULA_AND_PRIVACY_CHANGED, LICENSE_MODE_EULA_CHANGED,
            LICENSE_MODE_PRIVACY_STATEMENT_CHANGED, LICENSE_MODE_AGREED_CURRENT_VERSION, LICENSE_MODE_NOT_AGREED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LicenseMode{}

    /**
     * Return the license agreement status
     *
     * @param context{@link Context}
     * @return {@link #LICENSE_MODE_EULA_AND_PRIVACY_CHANGED},
     * {@link #LICENSE_MODE_EULA_CHANGED},
     * {@link #LICENSE_MODE_PRIVACY_STATEMENT_CHANGED},
     * {@link #LICENSE_MODE_AGREED_CURRENT_VERSION} or {@link #LICENSE_MODE_NOT_AGREED}
     */
    @LicenseMode
    int getLicenseAgreement(Context context);
    
    /**
     * Set the status when agreed to the both of EULA and Privacy Statement.
     *
     * @param context Context
     */
    void setLicenceAgreement(Context context);
}
