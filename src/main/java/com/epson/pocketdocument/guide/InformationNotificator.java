/*
 * Decides at startup whether to show the version 2.0.0 update notice and, when it is needed, posts
 * the dialog to the main thread. manage compares the version code saved in MySharedPreferences
 * with the installed one, while forceShowInformation skips that check. Both post a Runnable to the
 * main Looper, so the dialog is built only after the calling method returns. By then the stored
 * version code has already been updated. Every dialog button clears the notice-required flag, and
 * which buttons appear depends on whether account settings are done.
 */
package com.epson.pocketdocument.guide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.epson.flipview.FvDocumentFormat;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.PrinterDriverSettingsActivity;

/**
 * アプリ更新時のお知らせ表示を管理する。
 */
public class InformationNotificator {
    /**
     * A stored code below this value always brings up the notice, for example an upgrade from code
     * 9.
     */
    public static final int VERSION_CODE_2_0_0 = 15;
    /**
     * Only when account settings are done do stored codes from 1 up to this value cause manage to
     * queue every local document for sending to the server.
     */
    public static final int VERSION_CODE_LAST_NON_CLOUD_VER = 9;

    /**
     * バージョンを取得する
     *
     * @param context Context
     * @return version バージョン
     */
    private static int getVersionCode(Context context) {
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package gives 0. That never equals a nonzero stored code, so manage treats
            // it as a version change and posts the dialog.
            versionCode = 0;
        }
        return versionCode;
    }

    /**
     * メッセージ表示判定し、必要な場合にはそれを行うランナブルを作成する
     *
     * @param mainActivity MainActivity
     * @return 必要な場合に呼び出す作業を詰め込んだRunnable
     */
    private static Runnable createRunnable(final MainActivity mainActivity) {
        final MySharedPreferences sharedPreferences = new MySharedPreferences(mainActivity);
        // The code is read when the Runnable is built, not in run(). manage posts the Runnable and
        // then updates the stored code before run() executes, so a later read would see the new
        // code.
        final int lastLaunchedVersionCode = sharedPreferences.getLastLaunchedVersionCode();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // For example, a stored code of 9 shows the dialog. A stored code of 15 shows it
                // only while the notice-required flag is still set.
                if (lastLaunchedVersionCode < VERSION_CODE_2_0_0  || sharedPreferences.getVer200NoticeRequired()) {
                    showMessage_2_0_0(mainActivity);
                }
            }
        };

        return runnable;
    }

    /**
     * お知らせダイアログの表示制御を行う
     *
     * @param mainActivity MainActivity
     * @return お知らせを表示しない場合はtrue、表示する場合はfalse
     */
    public static boolean manage(final MainActivity mainActivity) {
        final MySharedPreferences sharedPreferences = new MySharedPreferences(mainActivity);
        int lastLaunchedVersionCode = sharedPreferences.getLastLaunchedVersionCode();
        int versionCode = getVersionCode(mainActivity);

        // A stored code of 0 only records the current code and shows nothing. An unchanged code
        // with the notice flag cleared also returns early. Any other case falls through, for
        // example stored 9 with installed 15.
        if (lastLaunchedVersionCode == 0) {
            sharedPreferences.updateLastLaunchedVersionCode();
            return true;
        } else if (lastLaunchedVersionCode == versionCode && !sharedPreferences.getVer200NoticeRequired()) {
            return true;
        }

        // The dialog is posted rather than shown directly, so it is built on the main thread after
        // this method returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(createRunnable(mainActivity));
        
        // This test must run before updateLastLaunchedVersionCode below, which replaces the old
        // code it reads. Example: with account settings done, a stored code of 9 marks a merge in
        // progress and queues the ID of every local document. A stored code of 10 queues nothing.
        if (sharedPreferences.getAccountSettingsDone() && (sharedPreferences.getLastLaunchedVersionCode() != 0) &&
                (sharedPreferences.getLastLaunchedVersionCode() <= VERSION_CODE_LAST_NON_CLOUD_VER)) {
            sharedPreferences.setMergeDocumentsOnGoing(true);
            LocalFiles localFiles = new LocalFiles(mainActivity);
            for (FvDocumentFormat document : localFiles.getDocumentList()) {
                mainActivity.getSharedPreferences().addToBeSentToServerId("" + document.getDocumentId());
            }
        }
        
        // The current code is saved on every path that posts the dialog. The next launch of the
        // same version therefore returns early unless the notice flag is still set.
        sharedPreferences.updateLastLaunchedVersionCode();

        return false;
    }

    /**
     * お知らせダイアログを強制的に表示する
     *
     * @param mainActivity MainActivity
     */
    public static void forceShowInformation(final MainActivity mainActivity) {
        // The dialog is shown whatever the stored code and the notice flag hold.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showMessage_2_0_0(mainActivity);
            }
        });

        // The code is updated here too, so a later manage call for the same version returns early
        // unless the notice flag is set.
        MySharedPreferences sharedPreferences = new MySharedPreferences(mainActivity);
        sharedPreferences.updateLastLaunchedVersionCode();
    }

    /**
     * バージョン2.0.0のお知らせダイアログを表示する
     *
     * @param mainActivity mainActivity
     */
    private static void showMessage_2_0_0(final MainActivity mainActivity) {     
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.DialogTheme);
        final MySharedPreferences sharedPreferences = new MySharedPreferences(mainActivity);

        // The dialog is not cancelable, so it closes only through a button. Every button clears
        // the notice-required flag.
        builder.setCancelable(false);
        builder.setTitle(R.string.information_2_0_0_title);
        builder.setView(R.layout.dialog_information_2_0_0);

        // Without account settings, a positive button opens PrinterDriverSettingsActivity and logs
        // true to analytics. FLAG_ACTIVITY_NO_HISTORY keeps that activity off the back stack once
        // the user leaves it.
        if (!sharedPreferences.getAccountSettingsDone()) {
            builder.setPositiveButton(R.string.information_cloud, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sharedPreferences.setVer200NoticeRequired(false);
                    Intent intent = new Intent(mainActivity, PrinterDriverSettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mainActivity.startActivity(intent);
                    MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.ChooseSignInDetailOnUpdateNotice,
                            MyFirebaseAnalytics.StringParameterKey.Boolean,
                            MyFirebaseAnalytics.StringParameter.booleanParameterOf(true));
                }
            });
        }

        // With account settings done, the only button is Next, which goes on to
        // checkServerDocument. Otherwise a Close button logs false, and the merge flag that manage
        // may have set is cleared while the dialog is being built, not on click.
        if (sharedPreferences.getAccountSettingsDone()) {
            builder.setNegativeButton(R.string.next, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sharedPreferences.setVer200NoticeRequired(false);
                    mainActivity.checkServerDocument();
                }
            });
        } else {
            sharedPreferences.setMergeDocumentsOnGoing(false);
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sharedPreferences.setVer200NoticeRequired(false);
                    MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.ChooseSignInDetailOnUpdateNotice,
                            MyFirebaseAnalytics.StringParameterKey.Boolean,
                            MyFirebaseAnalytics.StringParameter.booleanParameterOf(false));
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
