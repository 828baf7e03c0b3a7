/*
 * Builds and runs the app's settings screen as a scrollable shelf of rows, one row per
 * SettingsType item. initAdapter decides which rows appear, and in what order, from the shared
 * preferences: login state, subscription plan, active campaign and stylus mode. The shelf asks
 * SettingsAdapter.createWidget for a SettingsElement per item, and each row reads its own label
 * and check state from the preferences when it is built. A tap on a row flips the row's local
 * check state and reports the type and new state to SettingsAdapter.onTap, which writes
 * preferences, opens a dialog, activity or scene, or edits the list. onResumeFirst must run before
 * any row is built, because it binds the hosting MainActivity and its preferences, which the row
 * constructors and tap handlers read.
 */
package com.epson.pocketdocument.scenes;

import static com.epson.pocketdocument.constants.Dimens.MARGIN_DEFAULT;
import static com.epson.pocketdocument.constants.Dimens.MARGIN_HUGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.view.KeyEvent;
import android.widget.TextView;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvLinearLayout;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvListAdapter;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvShelf;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.pocketdocument.Favorite;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.PrinterDriverSettingsActivity;
import com.epson.pocketdocument.activities.SubscriptionActivity;
import com.epson.pocketdocument.activities.campaign.CampaignJoinedActivity;
import com.epson.pocketdocument.activities.campaign.CampaignTopActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.billing.BillingUtil.SubscriptionPlan;
import com.epson.pocketdocument.billing.BillingUtil.SubscriptionStatus;
import com.epson.pocketdocument.billing.BillingUtil.SubscriptionStore;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.constants.Version;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;
import com.epson.pocketdocument.documentserver.DocumentSync;
import com.epson.pocketdocument.license.ManhattanRecord;
import com.epson.pocketdocument.utilities.PointConverter;

import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Lifecycle of the scene: the constructor creates the shelf and an empty adapter, and
 * onResumeFirst binds the activity and calls setupUi to fill and attach the list. onResume sets
 * tab fab visibility, checks the account with the server and rebuilds the list when resumed by the
 * activity. onGeometryChanged resizes the shelf to the scene.
 */
public class SettingsScene extends FvScene {
    /**
     * Bundle key read in onResume: false hides the tab fabs immediately, while true or a missing
     * key (or no bundle at all) shows them.
     */
    public static final String BUNDLE_KEY_SHOW_FABS = "showFabs";

    /**
     * Every kind of row the list can hold. The on-screen order comes from initAdapter, not from
     * the order of these constants. A row's look is chosen by switching on its type in the
     * SettingsElement constructor, and its behaviour by switching on it again in
     * SettingsAdapter.onTap, so a new type needs a case in both.
     */
    private enum SettingsType {
        SETTINGS_ELEMENT_ABOUT, SETTINGS_ELEMENT_CATEGORY_CAMPAIGN, SETTINGS_ELEMENT_SUBMIT_CAMPAIGN, SETTINGS_ELEMENT_CAMPAIGN_JOINED, SETTINGS_ELEMENT_ENVIRONMENT_ALERT, SETTINGS_ELEMENT_CATEGORY_APP_SETTINGS, SETTINGS_ELEMENT_CATEGORY_PERIPHERAL_DEVICE, SETTINGS_ELEMENT_CATEGORY_GUIDE, SETTINGS_ELEMENT_CATEGORY_LICENSE, SETTINGS_ELEMENT_INFORMATION, SETTINGS_ELEMENT_STYLUS, SETTINGS_ELEMENT_PALM_REJECTION, SETTINGS_ELEMENT_AUTO_WIPE, SETTINGS_ELEMENT_PROJECTION, SETTINGS_ELEMENT_PRINT, SETTINGS_ELEMENT_PREFER_DUAL_PANEL_WHEN_LANDSCAPE, SETTINGS_ELEMENT_KEEP_SCREEN_ON, SETTINGS_ELEMENT_FOOT_PEDAL, SETTINGS_ELEMENT_PC_DRIVER, SETTINGS_ELEMENT_SUBSCRIPTION, SETTINGS_ELEMENT_FAKE_QUOTA_FOR_DEBUG, SETTINGS_ELEMENT_FAKE_FREE_PLAN_FOR_DEBUG, SETTINGS_ELEMENT_FAKE_CAMPAIGN_PLAN_FOR_DEBUG, SETTINGS_ELEMENT_FAKE_BASIC_PLAN_FOR_DEBUG, SETTINGS_ELEMENT_FAKE_PREMIUM_PLAN_FOR_DEBUG, SETTINGS_ELEMENT_STORAGE_INDICATOR, SETTINGS_ELEMENT_BROWSE_HINT, SETTINGS_ELEMENT_FAQ, SETTINGS_ELEMENT_EULA, SETTINGS_ELEMENT_OSS, SETTINGS_ELEMENT_PRIVACY_STATEMENT, SETTINGS_ELEMENT_SPECIFIED_COMMERCIAL_TRANSACTION_LAW, SETTINGS_ELEMENT_GA, SETTINGS_ELEMENT_SPACER, SETTINGS_ELEMENT_GUIDE
    }

    /**
     * Callback from a row to its owner. enabled is the row's check state after the tap, and only
     * the toggle and fake-plan cases in SettingsAdapter.onTap use it.
     */
    public interface OnElementTapListener {
        public void onTap(SettingsType settingsType, boolean enabled);
    }

    /**
     * Turns each list item into a row and also receives every row's taps, so building the list and
     * handling its taps live in the same object.
     */
    private class SettingsAdapter extends FvListAdapter implements OnElementTapListener {
        @Override
        public FvWidget createWidget(final Object item) {
            // Items that are not a SettingsType still get an empty widget, so the shelf has a
            // widget for every index.
            if (item instanceof SettingsType) {
                SettingsElement widget = new SettingsElement((SettingsType) item);
                // The row reports its taps back to this adapter instance.
                widget.setOnElementTapListener(this);

                return widget;
            } else {
                return new FvWidget();
            }
        }

        @Override
        public void onTap(SettingsType type, boolean enabled) {
            // Read from mMainActivity on every tap, so it is the activity's preferences once
            // onResumeFirst has run; other cases below use the mSharedPreferences field, which
            // onResumeFirst sets to the same object.
            MySharedPreferences preferences = mMainActivity.getSharedPreferences();

            // Header, about, spacer, storage and environment rows fall through to an empty case,
            // so tapping them only flips their hidden check state in SettingsElement.onTap.
            switch (type) {
                case SETTINGS_ELEMENT_ABOUT:

                    break;
                case SETTINGS_ELEMENT_CATEGORY_CAMPAIGN:
                    break;
                case SETTINGS_ELEMENT_SUBMIT_CAMPAIGN:
                    Intent intent = new Intent(mMainActivity, CampaignTopActivity.class);
                    // Each activity launched from this list uses request code 0, so results cannot
                    // be told apart by code.
                    mMainActivity.startActivityForResult(intent, 0);
                    break;
                case SETTINGS_ELEMENT_CAMPAIGN_JOINED:
                    intent = new Intent(mMainActivity, CampaignJoinedActivity.class);
                    mMainActivity.startActivityForResult(intent, 0);
                    break;
                case SETTINGS_ELEMENT_ENVIRONMENT_ALERT:
                    break;
                case SETTINGS_ELEMENT_INFORMATION:
                    String url = "https://www.docviewer.example/v1/serverstatus";
                    // Opens an external page with a generic VIEW intent; the GUIDE, FAQ and
                    // commercial transaction law rows use the same pattern with other pages.
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    mMainActivity.startActivity(intent);
                    break;
                case SETTINGS_ELEMENT_AUTO_WIPE:
                    autoWipeDialog();
                    break;
                case SETTINGS_ELEMENT_PROJECTION:
                    // Pattern for pushing a sub-scene, repeated for PRINT, PALM_REJECTION,
                    // FOOT_PEDAL and BROWSE_HINT. The tab fabs are hidden first, and the easing,
                    // animation type and destination (centre-top, anchored bottom-left) are set
                    // before startScene so that this scene's exit transition uses them.
                    mMainActivity.getFloatingWidget().hideTabFabs();
                    setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
                    setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                    setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0.0f), FvWidget.Anchor.BOTTOM_LEFT);
                    startScene(SettingsForProjectorScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
                    break;
                case SETTINGS_ELEMENT_PRINT:
                    mMainActivity.getFloatingWidget().hideTabFabs();
                    setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
                    setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                    setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0.0f), FvWidget.Anchor.BOTTOM_LEFT);
                    startScene(SettingsForPrintScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
                    break;
                case SETTINGS_ELEMENT_PREFER_DUAL_PANEL_WHEN_LANDSCAPE:
                    // enabled is the row's already-flipped check state, so the stored preference
                    // matches the mark the user now sees.
                    preferences.setPreferDualPanel(enabled);
                    break;
                case SETTINGS_ELEMENT_KEEP_SCREEN_ON:
                    preferences.setKeepScreenOnEnabled(enabled);
                    break;
                case SETTINGS_ELEMENT_STYLUS:
                    // Edits the list in place rather than rebuilding it. When enabling,
                    // PALM_REJECTION is inserted right after the STYLUS row, the same slot
                    // initAdapter gives it. When disabling, the first PALM_REJECTION row is
                    // removed and the loop stops. getItemCount is read on every pass, so the loop
                    // sees an inserted row.
                    preferences.setStylusModeEnabled(enabled);
                    for (int i = 0; i < mAdapter.getItemCount(); ++i) {
                        Object obj = mAdapter.getItem(i);
                        // Example: the list holds ..., STYLUS at i=12, PALM_REJECTION at 13,
                        // FOOT_PEDAL at 14. Turning stylus off reaches index 13 and removes it,
                        // leaving FOOT_PEDAL at 13.
                        if (!enabled && obj == SettingsType.SETTINGS_ELEMENT_PALM_REJECTION) {
                            mAdapter.remove(i);
                            mAdapter.notifyDataSetChanged();
                            break;
                        } else if (enabled && obj == SettingsType.SETTINGS_ELEMENT_STYLUS) {
                            mAdapter.add(i + 1, SettingsType.SETTINGS_ELEMENT_PALM_REJECTION);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case SETTINGS_ELEMENT_PALM_REJECTION:
                    // Turning palm rejection on does not write the preference here; it opens the
                    // finger calibration scene instead. Turning it off stores false at once.
                    if (enabled) {
                        mMainActivity.getFloatingWidget().hideTabFabs();
                        setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
                        setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                        setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0.0f), FvWidget.Anchor.BOTTOM_LEFT);
                        startScene(PalmRejectionCalibrationFingerScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
                    } else {
                        mSharedPreferences.setPalmRejectionEnabled(false);
                    }
                    break;
                case SETTINGS_ELEMENT_FOOT_PEDAL:
                    mMainActivity.getFloatingWidget().hideTabFabs();
                    setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
                    setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                    setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0.0f), FvWidget.Anchor.BOTTOM_LEFT);
                    startScene(FootPedalScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
                    break;
                case SETTINGS_ELEMENT_PC_DRIVER:
                    intent = new Intent(mMainActivity, PrinterDriverSettingsActivity.class);
                    mMainActivity.startActivityForResult(intent, 0);
                    break;
                case SETTINGS_ELEMENT_SUBSCRIPTION:
                    // A document sync is started before the subscription screen opens.
                    DocumentSync.getInstance(mMainActivity).sync();
                    intent = new Intent(mMainActivity, SubscriptionActivity.class);
                    mMainActivity.startActivityForResult(intent, 0);

                    break;
                case SETTINGS_ELEMENT_FAKE_QUOTA_FOR_DEBUG:
                    // notifyDataSetChanged makes the shelf refresh the rows after the switch is
                    // stored.
                    preferences.setFakeServerQuotaForDebugEnabled(enabled);
                    mAdapter.notifyDataSetChanged();
                    break;
                case SETTINGS_ELEMENT_FAKE_FREE_PLAN_FOR_DEBUG:
                    // The four fake-plan rows share one stored value, so they act as a single
                    // choice. Tapping the row of the plan already faked clears it, and tapping
                    // another row replaces it. Example: BASIC is faked; tapping PREMIUM stores
                    // PREMIUM, and tapping PREMIUM again clears it. The refresh lets the other
                    // plan rows, whose checks are read from this value, redraw.
                    if (preferences.getFakePlanForDebug() == BillingUtil.SubscriptionPlan.FREE) {
                        preferences.clearFakePlanForDebug();
                    } else {
                        preferences.setFakeFreePlanForDebug();
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case SETTINGS_ELEMENT_FAKE_CAMPAIGN_PLAN_FOR_DEBUG:
                    if (preferences.getFakePlanForDebug() == BillingUtil.SubscriptionPlan.CAMPAIGN) {
                        preferences.clearFakePlanForDebug();
                    } else {
                        preferences.setFakeCampaignPlanForDebug();
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case SETTINGS_ELEMENT_FAKE_BASIC_PLAN_FOR_DEBUG:
                    if (preferences.getFakePlanForDebug() == BillingUtil.SubscriptionPlan.BASIC) {
                        preferences.clearFakePlanForDebug();
                    } else {
                        preferences.setFakeBasicPlanForDebug();
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case SETTINGS_ELEMENT_FAKE_PREMIUM_PLAN_FOR_DEBUG:
                    if (preferences.getFakePlanForDebug() == BillingUtil.SubscriptionPlan.PREMIUM) {
                        preferences.clearFakePlanForDebug();
                    } else {
                        preferences.setFakePremiumPlanForDebug();
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case SETTINGS_ELEMENT_STORAGE_INDICATOR:
                    break;
                case SETTINGS_ELEMENT_BROWSE_HINT:
                    mMainActivity.getFloatingWidget().hideTabFabs();
                    setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
                    setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
                    setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0.0f), FvWidget.Anchor.BOTTOM_LEFT);
                    startScene(BrowseAllHintScene.class, null, FvScene.StartMode.START_MODE_STANDARD);
                    break;
                case SETTINGS_ELEMENT_GUIDE:
                    url = "https://www.docviewer.example/doc/ja-jp/user_guide.html";
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    mMainActivity.startActivity(intent);
                    break;
                case SETTINGS_ELEMENT_FAQ:
                    url = "https://www.docviewer.example/doc/ja-jp/faq.html";
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    mMainActivity.startActivity(intent);
                    break;
                case SETTINGS_ELEMENT_EULA:
                    // Each license row passes its own code to startLicenseDisplayActivity; the
                    // codes differ per row and must stay paired with their rows.
                    mMainActivity.startLicenseDisplayActivity(1);
                    break;
                case SETTINGS_ELEMENT_OSS:
                    mMainActivity.startLicenseDisplayActivity(3);
                    break;
                case SETTINGS_ELEMENT_PRIVACY_STATEMENT:
                    mMainActivity.startLicenseDisplayActivity(2);
                    break;
                case SETTINGS_ELEMENT_SPECIFIED_COMMERCIAL_TRANSACTION_LAW:
                    url = "https://www.docviewer.example/doc/ja-jp/specified_commercial_transaction_law.html";
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    mMainActivity.startActivity(intent);
                    break;
                case SETTINGS_ELEMENT_GA:
                    // Decides from the stored value, not from the row's check. Enabling goes
                    // through a separate selection activity. SettingsElement.onTap never checks an
                    // unchecked GA row, so its mark stays off here. Disabling stores false
                    // directly.
                    if (!mSharedPreferences.getGaEnabled()) {
                        mMainActivity.startGaSelectionDisplayActivityFromSettings();
                    } else {
                        preferences.setGaEnabled(false);
                    }
                    break;
                case SETTINGS_ELEMENT_CATEGORY_APP_SETTINGS:
                    break;
                case SETTINGS_ELEMENT_CATEGORY_PERIPHERAL_DEVICE:
                    break;
                case SETTINGS_ELEMENT_CATEGORY_GUIDE:
                    break;
                case SETTINGS_ELEMENT_CATEGORY_LICENSE:
                    break;
                case SETTINGS_ELEMENT_SPACER:
                    break;
            }
        }

        /**
         * Shows a single-choice dialog of how many items to keep before auto-wipe. Stored values
         * are 30, 50, 100, 300, or 0 for unlimited. Each click stores the choice and relabels the
         * auto-wipe row at once, and the wipe itself runs only when the dialog closes.
         */
        private void autoWipeDialog() {
            final Integer[] HOLDS = {30, 50, 100, 300};
            final String TXT_INFINITY = mMainActivity.getString(R.string.settings_auto_wipe_hold_unlimt);
            // Maps a stored value to its radio index: 30 to 0, 50 to 1, 100 to 2, 300 to 3 and 0
            // (unlimited) to 4. Example: a stored 100 preselects the third choice.
            final Map<Integer, Integer> map = new HashMap<Integer, Integer>() {{
                put(HOLDS[0], 0);
                put(HOLDS[1], 1);
                put(HOLDS[2], 2);
                put(HOLDS[3], 3);
                put(0, 4);
            }};
            // Item indices line up with HOLDS indices, so in onClick a which of 0 to 3 can index
            // HOLDS directly, and index 4 is the unlimited text.
            final CharSequence[] items = {
                    HOLDS[0].toString(), HOLDS[1].toString(), HOLDS[2].toString(),
                    HOLDS[3].toString(), TXT_INFINITY
            };
            int check = map.get(mSharedPreferences.getAutoWipe());

            // The custom title's wording depends on whether account settings are done; the same
            // split is used for the row label below.
            TextView title = new TextView(mMainActivity);
            title.setPadding((int) MARGIN_HUGE, (int) MARGIN_HUGE, (int) MARGIN_HUGE, (int) MARGIN_DEFAULT);
            title.setTextColor(Color.BLACK);
            title.setText(mSharedPreferences.getAccountSettingsDone()
                    ? R.string.settings_local_auto_wipe_description : R.string.settings_auto_wipe_description);

            new AlertDialog.Builder(mMainActivity, R.style.DialogTheme)
                    .setCustomTitle(title)
                    .setSingleChoiceItems(items, check, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            /* Set shared preference */
                            int auto_withe_time = 0;
                            // The last item is recognised by comparing its text with TXT_INFINITY
                            // and keeps 0. Any other index is looked up in HOLDS. Example: which=1
                            // stores 50, and which=4 stores 0.
                            if (!items[which].toString().equals(TXT_INFINITY)) {
                                auto_withe_time = HOLDS[which];
                            }
                            // Stored on every click, with no separate confirm step; the OK button
                            // has no listener and only closes the dialog.
                            mSharedPreferences.setAutoWipe(auto_withe_time);

                            /* Update Cell */
                            for (FvWidget widget : mShelf.getChildren()) {
                                if (widget instanceof SettingsElement) {
                                    SettingsElement settingsElement = (SettingsElement) widget;
                                    if (settingsElement.mSettingsType.equals(SettingsType.SETTINGS_ELEMENT_AUTO_WIPE)) {
                                        String string;
                                        int hours = mSharedPreferences.getAutoWipe();
                                        if (hours == 0) {
                                            string = mSharedPreferences.getAccountSettingsDone()
                                                    ? mMainActivity.getString(R.string.settings_local_auto_wipe_unlimit) : mMainActivity.getString(R.string.settings_auto_wipe_unlimit);
                                        } else {
                                            string = mSharedPreferences.getAccountSettingsDone()
                                                    ? mMainActivity.getString(R.string.settings_local_auto_wipe, hours) : mMainActivity.getString(R.string.settings_auto_wipe, hours);
                                        }
                                        settingsElement.setTitle(string);
                                        settingsElement.requestRender();
                                        break;
                                    }
                                }
                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Runs on dismiss, however the dialog closes, so the stored value is applied
                    // once per dialog with the preferences and favorites, rather than on each
                    // radio click.
                    new LocalFiles(mMainActivity).wipeOutOrMakeThumbnailOverflowedDocuments(mSharedPreferences, Favorite.getInstance(mMainActivity));
                }
            }).setPositiveButton(mMainActivity.getString(R.string.ok), null).show();
        }
    }

    /**
     * One row of the list. Children are attached left to right as left margin, title button, 40 dp
     * check image and right margin, and taps on the title or the check image both go to onTap.
     */
    private class SettingsElement extends FvLinearLayout implements FvWidget.OnTapListener {
        float ABOUT_HEIGHT_IN_DP = 112f;
        /**
         * Standard row height in dp, converted to FC units in the constructor by dividing by the
         * scene width.
         */
        float ITEM_HEIGHT_IN_DP = 56f;
        private FvButton mTitle;
        private FvImageButton mSelection;
        private FvFrameLayout mLeftMargin;
        private FvFrameLayout mRightMargin;
        /**
         * Stays null until setOnElementTapListener is called. Without it, taps still flip the
         * check but report nothing.
         */
        private OnElementTapListener mOnElementTapListener = null;
        /**
         * Overwritten by the constructor before any use.
         */
        private SettingsType mSettingsType = SettingsType.SETTINGS_ELEMENT_BROWSE_HINT;
        /**
         * Defaults to true, so rows without a toggle keep true and get the enabled image, which
         * stays hidden.
         */
        private boolean mEnabled = true;

        public SettingsElement(SettingsType type) {
            //Initialization stuff
            mTitle = new FvButton();
            mSelection = new FvImageButton();
            mLeftMargin = new FvFrameLayout();
            mRightMargin = new FvFrameLayout();

            float viewWidth = SettingsScene.this.widthIn(FvWidget.Unit.UNIT_DP);
            float viewItemHeight;
            // FC sizes here are fractions of the scene width. Example: a 400 dp wide scene gives
            // 56 / 400 = 0.14. Because the value is fixed when the row is built, onGeometryChanged
            // calls notifyDataSetChanged so the rows are made again for a new width.
            viewItemHeight = ITEM_HEIGHT_IN_DP / viewWidth;

            setGeometry(new FvFcPoint(0.0f, 0.0f), new FvFcSize(1.0f, viewItemHeight), FvWidget.Anchor.CENTER);

            // Both side margins are fixed-width dp frames as tall as one item.
            mLeftMargin.setGeometry(new FvDpPoint(0f, 0f), new FvDpSize(MARGIN_DEFAULT, ITEM_HEIGHT_IN_DP), FvWidget.Anchor.CENTER);
            mLeftMargin.setParent(this);

            Resources resources = SettingsScene.this.getResources();

            // The title takes the width the margins and check image leave, and is itself tappable,
            // so a tap anywhere on the label reaches onTap.
            mTitle.enableSharingRest(true);
            mTitle.setStretchType(FvLinearLayout.StretchType.STRETCH_MATCH_PARENT);
            mTitle.setTextAlignment(Layout.Alignment.ALIGN_NORMAL);
            mTitle.setTextSize(Dimens.TEXT_SIZE_BODY1);
            mTitle.setEdgeColor(Color.TRANSPARENT);
            mTitle.setOnTapListener(this);
            mTitle.setParent(this);

            // Hidden at first; only the toggle and fake-plan cases below call showImmediately.
            mSelection.setGeometry(new FvDpPoint(0f, 0f), new FvDpSize(40f, 40f), FvWidget.Anchor.CENTER);
            mSelection.setGravity(FvGravity.CENTER);
            mSelection.setOnTapListener(this);
            mSelection.hideImmediately();
            //TODO Figure out a hiding and showing animation
            mSelection.setParent(this);

            mRightMargin.setGeometry(new FvDpPoint(0f, 0f), new FvDpSize(MARGIN_DEFAULT, ITEM_HEIGHT_IN_DP), FvWidget.Anchor.CENTER);
            mRightMargin.setParent(this);

            // Read from mMainActivity, so rows must not be built before onResumeFirst has bound
            // the activity.
            MySharedPreferences preference = mMainActivity.getSharedPreferences();
            mSettingsType = type;

            //TODO Separate this section into sections for better understanding and write comments that make sense
            switch (mSettingsType) {
                case SETTINGS_ELEMENT_ABOUT:
                    // The About row is taller than the rest, sized from its text. Its height is
                    // one title line at 1.5 times line height, plus two body lines at 1.5 times,
                    // plus three default margins, each divided by the width. Example: if the title
                    // is 20 dp, the body 14 dp and the margin 16 dp, that is 30 + 42 + 48 = 120
                    // dp, or 0.3 at 400 dp wide.
                    setBackGroundColor(0xff333333);
                    float aboutTitleHeight = PointConverter.spToDp(mMainActivity, Dimens.TEXT_SIZE_TITLE) * 1.5f;
                    float aboutTextHeight = PointConverter.spToDp(mMainActivity, Dimens.TEXT_SIZE_BODY2) * 2 * 1.5f;
                    float totalHeightFc = (aboutTitleHeight / viewWidth) + (aboutTextHeight / viewWidth) + (3 * (MARGIN_DEFAULT / viewWidth));
                    setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(1.0f, totalHeightFc), FvWidget.Anchor.CENTER);

                    FvTextLabel aboutTitleLabel = new FvTextLabel();
                    aboutTitleLabel.setTextColor(Color.WHITE);
                    aboutTitleLabel.setTextSize(Dimens.TEXT_SIZE_TITLE);
                    aboutTitleLabel.setMargin(MARGIN_DEFAULT, 0f);
                    aboutTitleLabel.setText(SettingsScene.this.getResources(), R.string.app_name_with_epson);
                    // The title label is anchored to the top and the version text to the bottom,
                    // each offset by one margin; both are children of mTitle rather than its own
                    // text.
                    aboutTitleLabel.setGeometry(new FvFcPoint(0f, (MARGIN_DEFAULT / viewWidth)), new FvFcSize(1.0f, (aboutTitleHeight / viewWidth)), FvWidget.Anchor.TOP);
                    aboutTitleLabel.setParent(mTitle);

                    // If the package lookup fails, the text still shows with an empty version name
                    // and build number 0.
                    String appVersion = "";
                    int appVersionNo = 0;
                    PackageManager packageManager = mMainActivity.getPackageManager();
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(mMainActivity.getPackageName(), 0);
                        appVersionNo = Version.buildNumber();
                        appVersion = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    FvTextLabel aboutTextLabel = new FvTextLabel();
                    aboutTextLabel.setTextColor(Color.WHITE);
                    aboutTextLabel.setTextSize(Dimens.TEXT_SIZE_BODY2);
                    aboutTextLabel.setMargin(MARGIN_DEFAULT, 0f);
                    aboutTextLabel.setText("Ver. " + appVersion + " (" + appVersionNo + ")\n"
                            + mMainActivity.getString(R.string.epson_copyright));
                    aboutTextLabel.setGeometry(new FvFcPoint(0f, (MARGIN_DEFAULT / viewWidth)), new FvFcSize(1.0f, (aboutTextHeight / viewWidth)), FvWidget.Anchor.BOTTOM);
                    aboutTextLabel.setParent(mTitle);
                    break;
                case SETTINGS_ELEMENT_CATEGORY_CAMPAIGN:
                    // Category header rows share a layout: a dark background and a white label
                    // added as a child of mTitle, one item high. They keep mEnabled true with no
                    // visible check.
                    setBackGroundColor(0xff333333);

                    FvTextLabel catCampLbl = new FvTextLabel();
                    catCampLbl.setTextColor(Color.WHITE);
                    catCampLbl.setTextSize(Dimens.TEXT_SIZE_BODY1);
                    catCampLbl.setText(SettingsScene.this.getResources(), R.string.settings_campaign);
                    catCampLbl.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(1.0f, viewItemHeight), FvWidget.Anchor.CENTER);
                    catCampLbl.setMargin(MARGIN_DEFAULT, 0f);
                    catCampLbl.setParent(mTitle);
                    break;
                case SETTINGS_ELEMENT_SUBMIT_CAMPAIGN:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_campaign_submit);
                    // The campaign action rows use a coloured title to stand out from plain rows.
                    mTitle.setTextColor(0xff0077ff);
                    break;
                case SETTINGS_ELEMENT_CAMPAIGN_JOINED:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_campaign_joined);
                    mTitle.setTextColor(0xff0077ff);
                    break;
                case SETTINGS_ELEMENT_ENVIRONMENT_ALERT:
                    // A red warning row whose label and own height are 3.5 item heights. Example:
                    // 0.14 FC per item gives 0.49.
                    setBackGroundColor(0xffff0000);

                    FvTextLabel catEnvironmentLbl = new FvTextLabel();
                    catEnvironmentLbl.setTextColor(Color.BLACK);
                    catEnvironmentLbl.setTextSize(Dimens.TEXT_SIZE_BODY1);
                    catEnvironmentLbl.setText("注意！！\nサーバー環境、Apple Login環境がリリース向けではありません。\n\nYOUR_APPLE_LOGIN_SERVICE_ID\nhttps://www.docviewer.example/AppleID_Device_CallbackURL\nhttps://api.docviewer.example/v1");
                    catEnvironmentLbl.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(new FvFcSize(widthIn(FvWidget.Unit.UNIT_FC), (viewItemHeight) * 3.5f)), FvWidget.Anchor.CENTER);
                    catEnvironmentLbl.setMargin(MARGIN_DEFAULT, 0f);
                    catEnvironmentLbl.setParent(mTitle);

                    setSize(new FvFcSize(widthIn(FvWidget.Unit.UNIT_FC), viewItemHeight * 3.5f));
                    break;
                case SETTINGS_ELEMENT_CATEGORY_APP_SETTINGS:
                    setBackGroundColor(0xff333333);

                    FvTextLabel catAppSetlbl = new FvTextLabel();
                    catAppSetlbl.setTextColor(Color.WHITE);
                    catAppSetlbl.setTextSize(Dimens.TEXT_SIZE_BODY1);
                    catAppSetlbl.setText(SettingsScene.this.getResources(), R.string.settings_category_app_settings);
                    catAppSetlbl.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(1.0f, viewItemHeight), FvWidget.Anchor.CENTER);
                    catAppSetlbl.setMargin(MARGIN_DEFAULT, 0f);
                    catAppSetlbl.setParent(mTitle);
                    break;
                case SETTINGS_ELEMENT_CATEGORY_PERIPHERAL_DEVICE:
                    setBackGroundColor(0xff333333);

                    FvTextLabel catPerDevLbl = new FvTextLabel();
                    catPerDevLbl.setTextColor(Color.WHITE);
                    catPerDevLbl.setTextSize(Dimens.TEXT_SIZE_BODY1);
                    catPerDevLbl.setText(SettingsScene.this.getResources(), R.string.settings_category_peripheral_device);
                    catPerDevLbl.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(1.0f, viewItemHeight), FvWidget.Anchor.CENTER);
                    catPerDevLbl.setMargin(MARGIN_DEFAULT, 0f);
                    catPerDevLbl.setParent(mTitle);
                    break;
                case SETTINGS_ELEMENT_CATEGORY_GUIDE:
                    setBackGroundColor(0xff333333);

                    FvTextLabel catGuiLbl = new FvTextLabel();
                    catGuiLbl.setTextColor(Color.WHITE);
                    catGuiLbl.setTextSize(Dimens.TEXT_SIZE_BODY1);
                    catGuiLbl.setText(SettingsScene.this.getResources(), R.string.settings_category_guide);
                    catGuiLbl.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(1.0f, viewItemHeight), FvWidget.Anchor.CENTER);
                    catGuiLbl.setMargin(MARGIN_DEFAULT, 0f);
                    catGuiLbl.setParent(mTitle);
                    break;
                case SETTINGS_ELEMENT_CATEGORY_LICENSE:
                    setBackGroundColor(0xff333333);

                    FvTextLabel catLicLbl = new FvTextLabel();
                    catLicLbl.setTextColor(Color.WHITE);
                    catLicLbl.setTextSize(Dimens.TEXT_SIZE_BODY1);
                    catLicLbl.setText(SettingsScene.this.getResources(), R.string.settings_category_license);
                    catLicLbl.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(1.0f, viewItemHeight), FvWidget.Anchor.CENTER);
                    catLicLbl.setMargin(MARGIN_DEFAULT, 0f);
                    catLicLbl.setParent(mTitle);
                    break;
                case SETTINGS_ELEMENT_BROWSE_HINT:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_browse_hint);
                    break;
                case SETTINGS_ELEMENT_STYLUS:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_stylus);
                    // Toggle rows take their check state from the preference and show the check
                    // image; the image itself is picked after the switch.
                    mEnabled = preference.getStylusModeEnabled();
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_PALM_REJECTION:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_palm_rejection);
                    mEnabled = preference.getPalmRejectionEnabled();
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_INFORMATION:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_server_information);
                    break;
                case SETTINGS_ELEMENT_AUTO_WIPE:
                    // The label reads unlimited when the stored value is 0, and otherwise formats
                    // the stored value into the string; logged-in and logged-out states use
                    // different strings. autoWipeDialog repeats this logic, so the two must be
                    // kept in step.
                    boolean isLogged = preference.getAccountSettingsDone();
                    int hours = preference.getAutoWipe();
                    String string;
                    if (hours == 0) {
                        string = isLogged ? SettingsScene.this.getResources().getString(R.string.settings_local_auto_wipe_unlimit)
                                : SettingsScene.this.getResources().getString(R.string.settings_auto_wipe_unlimit);
                    } else {
                        string = isLogged ? SettingsScene.this.getResources().getString(R.string.settings_local_auto_wipe, hours)
                                : SettingsScene.this.getResources().getString(R.string.settings_auto_wipe, hours);
                    }
                    mTitle.setText(string);
                    break;
                case SETTINGS_ELEMENT_PROJECTION:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_option_projector);
                    break;
                case SETTINGS_ELEMENT_PRINT:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_option_print);
                    break;
                case SETTINGS_ELEMENT_PREFER_DUAL_PANEL_WHEN_LANDSCAPE:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_prefer_dual_panel_when_landscape);
                    mEnabled = preference.getPreferDualPanel();
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_KEEP_SCREEN_ON:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_keep_screen_on);
                    mEnabled = preference.getKeepScreenOnEnabled();
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_FOOT_PEDAL:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_foot_pedal);
                    break;
                case SETTINGS_ELEMENT_PC_DRIVER:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_use_pc_driver);
                    break;
                case SETTINGS_ELEMENT_SUBSCRIPTION:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_subscription);
                    break;
                case SETTINGS_ELEMENT_FAKE_QUOTA_FOR_DEBUG:
                    mTitle.setText("課金デバッグON/OFF（サイズ：100MB/100MB/200MB/300MB、プラン偽装有効)");
                    mEnabled = preference.getFakeServerQuotaForDebugEnabled();
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_FAKE_FREE_PLAN_FOR_DEBUG:
                    mTitle.setText("デバッグ用にサーバーがFreeプランを返してきたことにする(サブスク申し込み画面は対象外)");
                    // A fake-plan row is checked only when the stored fake plan equals this row's
                    // plan, so at most one of the four shows checked.
                    mEnabled = preference.getFakePlanForDebug() == BillingUtil.SubscriptionPlan.FREE;
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_FAKE_CAMPAIGN_PLAN_FOR_DEBUG:
                    mTitle.setText("デバッグ用にサーバーがCampaignプランを返してきたことにする(サブスク申し込み画面は対象外)");
                    mEnabled = preference.getFakePlanForDebug() == BillingUtil.SubscriptionPlan.CAMPAIGN;
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_FAKE_BASIC_PLAN_FOR_DEBUG:
                    mTitle.setText("デバッグ用にサーバーがBasicプランを返してきたことにする(サブスク申し込み画面は対象外)");
                    mEnabled = preference.getFakePlanForDebug() == BillingUtil.SubscriptionPlan.BASIC;
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_FAKE_PREMIUM_PLAN_FOR_DEBUG:
                    mTitle.setText("デバッグ用にサーバーがPremiumプランを返してきたことにする(サブスク申し込み画面は対象外)");
                    mEnabled = preference.getFakePlanForDebug() == BillingUtil.SubscriptionPlan.PREMIUM;
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_STORAGE_INDICATOR:
                    FvLinearLayout usageLayout = new FvLinearLayout();
                    FvLinearLayout headerLayout = new FvLinearLayout();
                    FvTextLabel usageDescriptionLabel = new FvTextLabel();
                    FvTextLabel usageLabel = new FvTextLabel();
                    FvLinearLayout usageBarLayout = new FvLinearLayout();
                    FvFrameLayout usageBar = new FvFrameLayout();
                    FvFrameLayout restBar = new FvFrameLayout();

                    // Vertical layout split the view by half
                    usageLayout.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(this.getFcSize().width(), this.getFcSize().height()), FvWidget.Anchor.CENTER);
                    usageLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_VERTICAL);
                    usageLayout.setParent(this);

                    // Horizontal layout for description and usage
                    headerLayout.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(this.getFcSize().width(), this.getFcSize().height() / 2), FvWidget.Anchor.CENTER);
                    headerLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);
                    headerLayout.setParent(usageLayout);

                    usageDescriptionLabel.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(this.getFcSize().width() / 2, this.getFcSize().height()), FvWidget.Anchor.CENTER);
                    usageDescriptionLabel.setParent(headerLayout);
                    usageDescriptionLabel.setMargin(Dimens.MARGIN_DEFAULT, 0.0f);
                    usageDescriptionLabel.setText(mMainActivity.getResources(), R.string.settings_storage);
                    usageDescriptionLabel.setTextSize(Dimens.TEXT_SIZE_BODY2);

                    usageLabel.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(this.getFcSize().width() / 2, this.getFcSize().height()), FvWidget.Anchor.CENTER);
                    usageLabel.setParent(headerLayout);
                    usageLabel.setMargin(Dimens.MARGIN_DEFAULT, 0.0f);

                    // The quota is clamped to at least 1, so the divisor below is never zero. It
                    // is multiplied by 1000^3, so it is counted in decimal gigabytes.
                    long quota = Math.max(preference.getServerQuota(), 1L);
                    float serverByte = mSharedPreferences.getServerUsageByte();

                    String unit = mMainActivity.getString(R.string.unit_mb);
                    // Example: a quota of 2 and a usage of 500,000,000 bytes give 500,000,000 /
                    // 2,000,000,000 = 0.25.
                    float percent = ((float) serverByte) / ((float) (quota * 1000l * 1000l * 1000l));
                    float display_serverByte = 0;
                    // Usage below 1,000,000,000 bytes is shown in MB (divided by 1,000,000), and
                    // larger usage in GB (divided by 1,000,000,000). Zero or less keeps 0 with the
                    // MB unit. Example: 250,000,000 bytes shows as 250 MB, and 1,500,000,000 as
                    // 1.5 GB.
                    if (serverByte > 0) {
                        if (serverByte < 1000 * 1000 * 1000) {
                            display_serverByte = serverByte / (1000.0f * 1000.0f);
                            unit = mMainActivity.getString(R.string.unit_mb);
                        } else {
                            display_serverByte = serverByte / (1000.0f * 1000.0f * 1000.0f);
                            unit = mMainActivity.getString(R.string.unit_gb);
                        }
                    }
                    // The format string receives the displayed amount, its unit and the quota, in
                    // that order.
                    usageLabel.setText(String.format(mMainActivity.getString(R.string.settings_storage_usage), display_serverByte, unit, quota));
                    usageLabel.setTextGravity(FvGravity.RIGHT);
                    usageLabel.setTextSize(Dimens.TEXT_SIZE_BODY2);

                    // Horizontal layout that will hold the color bar
                    usageBarLayout.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(this.getFcSize().width(), this.getFcSize().height() / 2), FvWidget.Anchor.CENTER);
                    usageBarLayout.setOrientation(FvLinearLayout.Orientation.ORIENTATION_HORIZONTAL);
                    usageBarLayout.setParent(usageLayout);

                    // The used bar is the row width times percent, and the grey rest bar follows
                    // it at full width; both are a quarter of the row height. Example: a percent
                    // of 0.25 gives a used bar a quarter of the row wide.
                    usageBar.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(this.getFcSize().width() * percent, this.getFcSize().height() / 4), FvWidget.Anchor.CENTER);
                    usageBar.setBackGroundColor(0xff10218b);
                    usageBar.setParent(usageBarLayout);

                    restBar.setGeometry(new FvFcPoint(0f, 0f), new FvFcSize(this.getFcSize().width(), this.getFcSize().height() / 4), FvWidget.Anchor.CENTER);
                    restBar.setBackGroundColor(0xff777777);
                    restBar.setParent(usageBarLayout);
                    break;
                case SETTINGS_ELEMENT_FAQ:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_faq);
                    break;
                case SETTINGS_ELEMENT_EULA:
                    ManhattanRecord mr = new ManhattanRecord();
                    // The agreement time from ManhattanRecord is read as epoch milliseconds into a
                    // Date and formatted with the default-locale date format. The title is built
                    // as the EULA text, the prefix, that date and the suffix.
                    Date agreeDate = new Date(mr.getLicenseAgreeTime(mMainActivity));
                    DateFormat df = DateFormat.getDateInstance();

                    String str = mMainActivity.getString(R.string.settings_eula) + mMainActivity.getString(R.string.settings_eula_agree_prefix);
                    str += df.format(agreeDate);
                    mTitle.setText(str + mMainActivity.getString(R.string.settings_eula_agree_suffix));

                    break;
                case SETTINGS_ELEMENT_OSS:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_oss);
                    break;
                case SETTINGS_ELEMENT_PRIVACY_STATEMENT:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_privacy_statement);
                    break;
                case SETTINGS_ELEMENT_SPECIFIED_COMMERCIAL_TRANSACTION_LAW:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_specified_commercial_transaction_law);
                    break;
                case SETTINGS_ELEMENT_GA:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_ga);
                    mEnabled = preference.getGaEnabled();
                    mSelection.showImmediately();
                    break;
                case SETTINGS_ELEMENT_SPACER:
                    break;
                case SETTINGS_ELEMENT_GUIDE:
                    mTitle.setText(SettingsScene.this.getResources(), R.string.settings_guide);
                    break;
                // A type with no case shows its enum name as the title.
                default:
                    mTitle.setText(mSettingsType.name());
                    break;
            }

            // The image is picked once from the final mEnabled, including for rows whose check
            // stays hidden.
            if (mEnabled) {
                mSelection.setImageFromResource(resources, R.drawable.check_enabled);
            } else {
                mSelection.setImageFromResource(resources, R.drawable.check_disabled);
            }
        }

        public void setOnElementTapListener(OnElementTapListener onElementTapListener) {
            // Set by SettingsAdapter.createWidget right after the row is built.
            mOnElementTapListener = onElementTapListener;
        }

        @Override
        public boolean onTap(FvWidget widget, FvMotionEvent fvMotionEvent) {
            // Flips the check for every row except an unchecked GA row, which stays unchecked so
            // the adapter can route enabling through a separate activity. Tap order matters: the
            // state is flipped first, and the listener then receives the new value.
            if (mSettingsType != SettingsType.SETTINGS_ELEMENT_GA || mEnabled) {
                mEnabled = !mEnabled;
                if (mEnabled) {
                    mSelection.setImageFromResource(SettingsScene.this.getResources(), R.drawable.check_enabled);
                } else {
                    mSelection.setImageFromResource(SettingsScene.this.getResources(), R.drawable.check_disabled);
                }
            }

            if (mOnElementTapListener != null) {
                mOnElementTapListener.onTap(mSettingsType, mEnabled);
            }

            // Always consumes the tap, even with no listener set.
            return true;
        }

        /**
         * Used by the auto-wipe dialog to relabel the row in place; it does not touch the check
         * state.
         */
        public void setTitle(String title) {
            mTitle.setText(title);
        }
    }

    /**
     * Created once in the constructor and attached to the scene once in setupUi; later list
     * changes only swap its adapter.
     */
    private final FvShelf mShelf;

    /**
     * Replaced in onResumeFirst by the hosting activity and the activity's own global variables
     * and preferences, which the rest of the scene then uses.
     */
    private MainActivity mMainActivity = new MainActivity();
    private GlobalVariables mGlobalVariables = new GlobalVariables();
    private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
    /**
     * Reassigned by every initAdapter call; onTap edits whichever adapter is current.
     */
    private SettingsAdapter mAdapter;

    public SettingsScene() {
        super();
        mShelf = new FvShelf();
        // Left empty here; it is filled only by initAdapter.
        mAdapter = new SettingsAdapter();
        setBackGroundColor(0xff000000);
    }

    @Override
    public void onResumeFirst() {
        // If the scene is not hosted by a MainActivity, it returns before setupUi, so the list is
        // never built.
        Activity activity = getActivity();
        if (activity == null) return;
        if (!(activity instanceof MainActivity)) return;
        mMainActivity = (MainActivity) activity;
        mGlobalVariables = mMainActivity.getGlobalVariables();
        mSharedPreferences = mMainActivity.getSharedPreferences();
        setupUi();
    }

    @Override
    public void onResume(boolean byActivity) {
        super.onResume(byActivity);
        // Decides fab visibility from the bundle before the account check starts.
        Bundle bundle = getBundle();

        if (bundle != null) {
            boolean showFabs = bundle.getBoolean(BUNDLE_KEY_SHOW_FABS, true);
            if (!showFabs) {
                mMainActivity.getFloatingWidget().hideTabFabsImmediately();
            } else {
                mMainActivity.getFloatingWidget().showTabFabs(this);
            }
        } else {
            mMainActivity.getFloatingWidget().showTabFabs(this);
        }

        // Only a logged-in user is checked. The check runs asynchronously, and only
        // onUserIdNotFound changes anything; onUserIdFound and onError leave all state as it is.
        if (mSharedPreferences.getAccountSettingsDone()) {
            DocumentServerConnection serverConnection = new DocumentServerConnection();
            serverConnection.setOnCheckUserIdReceiveListener(new DocumentServerConnection.OnCheckUserIdReceiveListener() {
                @Override
                public void onUserIdFound(String userId) {
                }

                @Override
                public void onUserIdNotFound(String userId) {
                    /**
                     * userIdが無い場合は強制的にLogoutする
                     */
                    mSharedPreferences.setAccessToken("");
                    // Clears credentials and campaign state and resets the plan to FREE, ENABLED,
                    // so the app behaves as logged out after the message is shown.
                    mSharedPreferences.setUserId("");
                    mSharedPreferences.setDeviceId("");
                    mSharedPreferences.setUserMailAddress("");
                    mSharedPreferences.setAccountSettingsDone(false);
                    mSharedPreferences.setCampaignExpirationTime(0L);
                    mSharedPreferences.setAskShowingCampaignExpirationDialogAgain(false);
                    mSharedPreferences.setSubscriptionPlanStatusStore(SubscriptionPlan.FREE, SubscriptionStatus.ENABLED, SubscriptionStore.EPSON);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);
                    dialog.setMessage(R.string.account_resign_fail_no_user)
                            .setPositiveButton(R.string.ok, null)
                            .show();

                    /**
                     * Settings画面を再構築
                     */
                    initAdapter();
                    mShelf.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(DocumentServerConnection.Error error) {

                }
            });
            // The timeout is set before checkUserId starts the request.
            serverConnection.setTimeout(10000);
            serverConnection.checkUserId(mSharedPreferences.getAccessToken(), mSharedPreferences.getUserId());
        }

        // When byActivity is true, the list is rebuilt and attached again, so rows reflect the
        // preferences as they are now.
        if (byActivity == true) {
            // The new adapter is attached so its rows are built again from the current
            // preferences.
            initAdapter();
            mShelf.setAdapter(mAdapter);
        }
    }

    @Override
    public void onPause(boolean byActivity) {
        super.onPause(byActivity);
    }

    private void setupUi() {
        Resources resources = getResources();
        // Without resources, the shelf is neither filled nor attached.
        if (resources == null) return;

        /* Shelf */
        initAdapter();
        mShelf.setAdapter(mAdapter);
        // Scaling is turned off on the shelf before it is attached to the scene.
        mShelf.setScaleEnabled(false);
        mShelf.setParent(this);
    }

    private void initAdapter() {
        // A new adapter is made on each call; callers must pass it to mShelf.setAdapter for it to
        // show.
        mAdapter = new SettingsAdapter();

        //TODO Make this more efficient looking
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_ABOUT);

        // Works out the plan used to choose the campaign rows, defaulting to FREE. Any plan other
        // than BASIC, PREMIUM or CAMPAIGN leaves FREE. When fake quota debugging is on, the fake
        // plan is used whatever the subscription status; otherwise the real plan counts only when
        // the status is not DISABLED.
        SubscriptionPlan currentPlan = SubscriptionPlan.FREE;
        if (mSharedPreferences.getFakeServerQuotaForDebugEnabled()) {
            switch (mSharedPreferences.getFakePlanForDebug()) {
                case BASIC:
                    currentPlan = SubscriptionPlan.BASIC;
                    break;
                case PREMIUM:
                    currentPlan = SubscriptionPlan.PREMIUM;
                    break;
                case CAMPAIGN:
                    currentPlan = SubscriptionPlan.CAMPAIGN;
                    break;
            }
        } else {
            if (mSharedPreferences.getSubscriptionStatus() != SubscriptionStatus.DISABLED) {
                switch (mSharedPreferences.getSubscriptionPlan()) {
                    case BASIC:
                        currentPlan = SubscriptionPlan.BASIC;
                        break;
                    case PREMIUM:
                        currentPlan = SubscriptionPlan.PREMIUM;
                        break;
                    case CAMPAIGN:
                        currentPlan = SubscriptionPlan.CAMPAIGN;
                        break;
                }
            }
        }

        // The current time in the system zone as a Date; getActiveCampaignInfo is treated as
        // giving null when no campaign is active.
        Date nowDate = Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
        DocumentServerConnection.CampaignInfo lastActiveCampaignInfo = mSharedPreferences.getActiveCampaignInfo(nowDate);
        boolean isCampaignActive = lastActiveCampaignInfo != null; // 有効なキャンペーンがある
        SubscriptionStatus status = mSharedPreferences.getSubscriptionStatus();
        // Joined is shown only to a logged-in user whose status is not DISABLED and whose plan is
        // CAMPAIGN.
        boolean showCampaignJoined = mSharedPreferences.getAccountSettingsDone() && (status != SubscriptionStatus.DISABLED) && ((currentPlan == SubscriptionPlan.CAMPAIGN));
        boolean showSubmitCampaign = !(mSharedPreferences.getAccountSettingsDone() && (status != SubscriptionStatus.DISABLED) && ((currentPlan == SubscriptionPlan.CAMPAIGN) || (currentPlan == SubscriptionPlan.BASIC) || (currentPlan == SubscriptionPlan.PREMIUM)));
        // 有効なキャンペーンがあり、ログイン済みでCampaign・Basic・Premiumプランを契約中でないことが表示の条件
        showSubmitCampaign &= isCampaignActive;
        // The joined row wins over the submit row, so at most one campaign action appears under a
        // single header. Example: a logged-out user with an active campaign gets the submit row; a
        // logged-in BASIC user gets neither; a logged-in CAMPAIGN user gets the joined row.
        if (showCampaignJoined) {
            mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_CATEGORY_CAMPAIGN);
            mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_CAMPAIGN_JOINED);
        }  else if(showSubmitCampaign) {
            mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_CATEGORY_CAMPAIGN);
            mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_SUBMIT_CAMPAIGN);
        }

        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_CATEGORY_APP_SETTINGS);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PC_DRIVER);

        // The storage, information and subscription rows exist only while logged in.
        if (mSharedPreferences.getAccountSettingsDone()) {
            mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_STORAGE_INDICATOR);
            mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_INFORMATION);
            mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_SUBSCRIPTION);
        }

        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PRINT);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PROJECTION);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PREFER_DUAL_PANEL_WHEN_LANDSCAPE);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_KEEP_SCREEN_ON);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_AUTO_WIPE);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_CATEGORY_PERIPHERAL_DEVICE);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_STYLUS);
        // Palm rejection directly follows stylus only in stylus mode, the same slot that onTap
        // uses when inserting it later.
        if (mSharedPreferences.getStylusModeEnabled()) {
            mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PALM_REJECTION);
        }
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_FOOT_PEDAL);

        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_CATEGORY_GUIDE);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_BROWSE_HINT);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_GUIDE);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_FAQ);

        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_CATEGORY_LICENSE);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_GA);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_EULA);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_OSS);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_PRIVACY_STATEMENT);
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_SPECIFIED_COMMERCIAL_TRANSACTION_LAW);
        // The spacer ends the list.
        mAdapter.add(mAdapter.getItemCount(), SettingsType.SETTINGS_ELEMENT_SPACER);

        // DON'T REMOVE THIS AND PUT EVERYTHING BEFORE THIS
    }

    @Override
    protected void onGeometryChanged() {
        super.onGeometryChanged();
        float viewWidth = widthIn(FvWidget.Unit.UNIT_DP);
        float viewHeight = heightIn(FvWidget.Unit.UNIT_DP);

        // The shelf fills the scene in dp.
        mShelf.setGeometry(new FvDpPoint(0f, 0f), new FvDpSize(viewWidth, viewHeight), FvWidget.Anchor.CENTER);
        // Rows fix their FC heights from the width when built, so the data is refreshed to rebuild
        // them at the new size.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // On release of the back key, the tab fab focus moves to the previous scene's class. This
        // is skipped when there is no previous scene or when it is a DocumentViewScene, and the
        // event is then passed on unchanged.
        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
            FvScene lastScene = mMainActivity.getFvSurfaceView().getLastScene();
            if (lastScene != null && !(lastScene instanceof DocumentViewScene)) {
                mMainActivity.getFloatingWidget().updateTabFabFocus(lastScene.getClass());
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void finish() {
        // Both settings are made before super.finish so the closing transition is a fade-out with
        // easing on both ends.
        setTransitionAnimationEasingType(FvAnimation.EasingType.EASING_BOTH);
        setTransitionAnimationType(FvWidget.TransitionAnimationType.FADE_OUT);
        super.finish();
    }
}
