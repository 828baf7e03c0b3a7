package com.epson.mobilephone.common.license;

import android.content.Context;

/**
 * Serves every document from raw resources. Subclasses still supply the application name and the
 * agreement state.
 */
public abstract class DefaultLicenseInfo implements LicenseInfo {
    
    /**
     * Read License from raw of resource
     * @param context Context
     * @return License
     */
    private String getDefaultSoftwareLicense(Context context) {
        return Util.getStringFromRawResource(context, R.raw.eula);
    }
    /**
     * Get Privacy Statement from raw of resource
     * @param context context
     * @return Privacy Statement
     */
    private String getDefaultPrivacyStatement(Context context) {
        return Util.getStringFromRawResource(context, R.raw.privacy);
    }
    
    @Override
    public int getMediaType(int documentType) {
        return MEDIA_TYPE_FILE;
    }
    
    @Override
    public String getUrlString(int documentType) {
        // Never used by the start-intent code while getMediaType always returns MEDIA_TYPE_FILE.
        return "";
    }
    
    /**
     * OSS license text is empty here. Any unknown type falls back to the EULA, matching the title
     * fallback in InfoDisplayActivity.
     */
    @Override
    public String getDocumentString(Context context, int documentType) {
        switch (documentType){
        case DOCUMENT_TYPE_LICENSE:
            return getDefaultSoftwareLicense(context);
        case DOCUMENT_TYPE_OSS_LICENSE:
            return "";
        case DOCUMENT_TYPE_PRIVACY_STATEMENT:
            return getDefaultPrivacyStatement(context);
        }
        return getDefaultSoftwareLicense(context);
    }
}
