package com.epson.mobilephone.common.license;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.Serializable;

/**
 * Unified Display Screen of License and Privacy Information
 */
public class InfoDisplayActivity extends AppCompatActivity {
    
    /** documentType is the same as {@link LicenseInfo} #DOCUMENT_TYPE_XXX*/
    private static final String PARAM_KEY_DOCUMENT_TYPE = "document_type";
    /** LICENSE_INFO Object of {@link LicenseInfo}*/
    private static final String PARAM_KEY_LICENSE_INFO = "license_info";
    /**
     * Key for the scroll offset kept across recreation; it is written in onSaveInstanceState.
     */
    private static final String KEY_SCROLL_Y = "scroll_y";
    
    /** External Documents Display Information */
    private static final String PARAM_KEY_TITLE_AND_DOCUMENT = "class_title_and_document";
    
    private RestoreScrollView mScrollView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_info_display);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // null when the Intent carries neither extra; the screen closes before any view is
        // touched.
        TitleAndDocument titleAndDocument = getTitleAndDocumentFromIntent(getIntent());
        if (titleAndDocument == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.contentText)).setText(
                titleAndDocument.getDocumentString(getApplicationContext()));
        mScrollView = (RestoreScrollView) findViewById(R.id.mainScrollView);

        setTitle(titleAndDocument.getTitle(getApplicationContext()));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState != null) {
            // Restores only on recreation. The value comes from getLastY in onSaveInstanceState.
            mScrollView.setScrollY(savedInstanceState.getInt(KEY_SCROLL_Y, 0));
        }
    }
    
    /**
     * Obtain component structured information for Title and Text Display from Intent
     * @param intent Intent
     * @return Return "null" if intent is null or invalid Values are set
     */
    static TitleAndDocument getTitleAndDocumentFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // set internal information.
        TitleAndDocument titleAndDocument = getInternalTitleAndDocumentFromIntent(intent);
        if (titleAndDocument != null) {
            return titleAndDocument;
        }
        // Otherwise, set external information
        return getExternalTitleAndDocumentFromIntent(intent);

    }
    
    /**
     * Obtain and return the internal component structured information for Title
     * and Text Display from Intent
     *
     * @param intent Intent
     * @return Return null if intent is null or invalid Values are set
     */
    private static TitleAndDocument getInternalTitleAndDocumentFromIntent(Intent intent) {
        LicenseInfo licenseInfo = (LicenseInfo) intent.getSerializableExtra(PARAM_KEY_LICENSE_INFO);
        if (licenseInfo == null) {
            return null;
        }
        // A missing document type defaults to the license.
        int documentType = intent.getIntExtra(PARAM_KEY_DOCUMENT_TYPE,
                LicenseInfo.DOCUMENT_TYPE_LICENSE);
        return new TitleAndTextInternal(documentType, licenseInfo);
    }
    
    /**
     * Obtain external component structured information for Title and Text Display
     * from Intent
     * @param intent Intent
     * @return Return null if intent is null or invalid Values are set
     */
    private static TitleAndDocument getExternalTitleAndDocumentFromIntent(Intent intent) {
        return (TitleAndDocument) intent.getSerializableExtra(PARAM_KEY_TITLE_AND_DOCUMENT);
    }

    /**
     * Return the title according to Type
     *
     * @param documentType Types defined in {@link LicenseInfo}
     * @return Message ID
     */
    private static int getTitleStringId(int documentType) {
        // Unknown types fall back to the EULA title.
        switch (documentType) {
            case LicenseInfo.DOCUMENT_TYPE_LICENSE:
                return R.string.EULA_Title;
            case LicenseInfo.DOCUMENT_TYPE_OSS_LICENSE:
                return R.string.OSS_License_Title;
            case LicenseInfo.DOCUMENT_TYPE_PRIVACY_STATEMENT:
                return R.string.Privacy_Statement_Title;
        }
        return R.string.EULA_Title;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SCROLL_Y, mScrollView.getLastY());
    }
    
    /**
     * Returns the launch Intent of this activity
     *
     * @param packageContext packageContext
     * @param licenseInfo    LicenseInfo
     * @param documentType   Document Type in LicenseInfo
     * @return Intent to start
     */
    public static Intent getStartIntent(Context packageContext, LicenseInfo licenseInfo,
            int documentType) {
        // Returns null when the media type is neither FILE nor WEB, so callers must check. WEB
        // opens the URL in another app instead of this screen.
        Intent intent = null;
        if (licenseInfo.getMediaType(documentType) == LicenseInfo.MEDIA_TYPE_FILE) {
            intent = new Intent(packageContext, InfoDisplayActivity.class);
            intent.putExtra(PARAM_KEY_LICENSE_INFO, licenseInfo);
            intent.putExtra(PARAM_KEY_DOCUMENT_TYPE, documentType);
        } else if (licenseInfo.getMediaType(documentType) == LicenseInfo.MEDIA_TYPE_WEB) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(licenseInfo.getUrlString(documentType)));
        }
        return intent;
    }
    
    /**
     * Returns the launch Intent of this activity
     * @param packageContext packageContext
     * @param titleAndDocument TitleAndDocument
     * @return Intent to start
     */
    public static Intent getStartIntent(Context packageContext, TitleAndDocument titleAndDocument){
        // The object travels as a Serializable extra, so all of its fields must serialize.
        Intent intent = new Intent(packageContext, InfoDisplayActivity.class);
        intent.putExtra(PARAM_KEY_TITLE_AND_DOCUMENT, titleAndDocument);
        return intent;
    }
    
    /** Component Interface specification for Title and Text Display */
    public interface TitleAndDocument extends Serializable{
        String getTitle(Context context);
        String getDocumentString(Context context);
    }
    
    /** TitleAndTextInternal for internal document */
    static class TitleAndTextInternal implements TitleAndDocument {
        /**
         * Built per Intent; mLicenseInfo is the deserialized copy from the extra.
         */
        private final int mDocumentType;
        private final LicenseInfo mLicenseInfo;
        
        TitleAndTextInternal(int documentType, LicenseInfo licenseInfo) {
            this.mDocumentType = documentType;
            this.mLicenseInfo = licenseInfo;
        }
    
        @Override
        public String getTitle(Context context) {
            return context.getString(getTitleStringId(mDocumentType));
        }

        @Override
        public String getDocumentString(Context context) {
            return mLicenseInfo.getDocumentString(context, mDocumentType);
        }
    }
}
