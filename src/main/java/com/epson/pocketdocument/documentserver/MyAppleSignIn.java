/*
 * Opens the Apple ID login screen on top of MainActivity.
 */
package com.epson.pocketdocument.documentserver;

import android.content.Intent;

import com.epson.pocketdocument.activities.AppleLoginActivity;
import com.epson.pocketdocument.activities.MainActivity;

/**
 * Apple IDでのサインイン
 */
public class MyAppleSignIn {
    private MyAppleSignIn() {
        // ユーティリティクラスのためインスタンス化できないようにする
    }
    public static void signIn(MainActivity mainActivity, int requestCode) {
        // The outcome comes back to MainActivity's onActivityResult under the given requestCode,
        // which the caller must match there.
        mainActivity.startActivityForResult(new Intent(mainActivity, AppleLoginActivity.class), requestCode);
    }
}
