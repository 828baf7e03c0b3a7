/*
 * Supplies the license screen with this app's agreement state, document texts, application name
 * and document URLs, building on DefaultLicenseInfo. ManhattanRecord keeps the agreement as a flag
 * plus the version code agreed to. getLicenseAgreement compares that code with the license and
 * privacy statement codes, and setLicenceAgreement stores the larger of the two.
 * isAgreedCurrentVersion accepts only result 3. Document texts are read line by line from app
 * assets.
 */
package com.epson.pocketdocument.license;

import android.content.Context;

import com.epson.mobilephone.common.license.DefaultLicenseInfo;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.constants.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ライセンス情報
 */
public class ManhattanLicenseInfo extends DefaultLicenseInfo {
    /**
     * Both codes come from the same Version.versionInt(2,0,0) call. A stored code below it
     * therefore gives 0, and one at or above it gives 3.
     */
    private static final int LICENSE_VERSION_CODE = Version.versionInt(2,0,0);
    private static final int PRIVACY_STATEMENT_VERSION_CODE = Version.versionInt(2,0,0);

    /**
     * 引数のContextが表す端末のストレージに保存されたライセンス情報を元に同意済み状況を返す。
     *
     * @param context このメソッドを呼ぶContext
     * @return -1 同意なし
     *         0 ライセンス、プライバシーステートメントとも旧バージョンに同意済み
     *         1 ライセンスのみ旧バージョンに同意済み
     *         2 プライバシーステートメントのみ旧バージョンに同意済み
     *         3 今のバージョンに対し同意済み
     */
    @Override
    public int getLicenseAgreement(Context context) {
        ManhattanRecord manhattanRecord = new ManhattanRecord();
        // With no recorded agreement the result is -1, whatever version code is stored.
        if (!manhattanRecord.getLicenseAgreementValue(context)) {
            return -1;
        }

        int agreeVersionCode = manhattanRecord.getLicenseAgreeVersionCode(context);
        if (agreeVersionCode < LICENSE_VERSION_CODE) {
            return (agreeVersionCode < PRIVACY_STATEMENT_VERSION_CODE)?
                    0:
                    1;
        } else {
            return (agreeVersionCode < PRIVACY_STATEMENT_VERSION_CODE)?
                    2:
                    3;
        }
    }

    /**
     * 引数のContextが表す端末のストレージにライセンスに同意したことを記録する。
     */
    @Override
    public void setLicenceAgreement(Context context) {
        ManhattanRecord manhattanRecord = new ManhattanRecord();
        // Storing the larger of the two codes makes a later getLicenseAgreement pass both
        // comparisons and return 3.
        manhattanRecord.setLicenseAgreement(context, Math.max(LICENSE_VERSION_CODE, PRIVACY_STATEMENT_VERSION_CODE), true);
    }

    /**
     * ライセンスドキュメントをテキストの形で生成して返す。
     *
     * @param context このメソッドを呼ぶContext
     * @param licenceType 表示させたいライセンスドキュメントの種類
     * @return 表示させたいライセンスドキュメントのテキスト
     */
    @Override
    public String getDocumentString(Context context, int licenceType) {
        // Type 1 reads the app license asset and type 3 reads the open-source license asset. Every
        // other type is left to DefaultLicenseInfo.
        switch (licenceType) {
            case 1:
                return getLicenseText(context);
            case 3:
                return getAssetsFileContents(context, "oss_license.txt");
            default:
                return super.getDocumentString(context, licenceType);
        }
    }

    private String getLicenseText(Context context) {
        return getAssetsFileContents(context, "Manhattan_License_2023004383.txt");
    }

    @Override
    public String getApplicationName(Context context) {
        return context.getString(R.string.app_name_with_epson);
    }


    /**
     * ライセンスへの同意状態がカレントバージョンであるかを判定する。
     *
     * @param context このメソッドを呼ぶContext
     * @return メソッドを呼ぶContextが表す端末が保存しているライセンス同意状態が、このバージョンのアプリのライセンス以上である場合true,
     * そうでない場合false
     */
    public static boolean isAgreedCurrentVersion(Context context){
        ManhattanLicenseInfo manhattanLicenseInfo = new ManhattanLicenseInfo();
        boolean isAgreeCurrentVersion =
                (manhattanLicenseInfo.getLicenseAgreement(context)==3);
        return isAgreeCurrentVersion;
    }

    public static String getAssetsFileContents(Context context, String filePath){
        StringBuffer filesContents = new StringBuffer();
        BufferedReader in = null;
        InputStream inputStream = null;
        try{
            inputStream = context.getAssets().open(filePath);
            in = new BufferedReader(new InputStreamReader(inputStream));
            String sBuf;
            // readLine strips line terminators, so each line, the last one included, is re-joined
            // with a single line feed. A file with CRLF endings therefore comes back with LF
            // endings.
            while( (sBuf = in.readLine()) != null){
                filesContents.append(sBuf);
                filesContents.append("\n");
            }
        }catch(IOException e){
            // After a read failure, the text read so far is returned. This is empty if the asset
            // could not be opened.
            e.printStackTrace();
        }finally {
            if(in != null){
                try {
                    // Closing the reader also closes the wrapped stream. The second close has its
                    // own catch, so a failure there is ignored.
                    in.close();
                }catch(IOException e){
                }
            }
            if(inputStream != null){
                try {
                    inputStream.close();
                }catch(IOException e){
                }
            }
        }
        return filesContents.toString();
    }

    @Override
    public int getMediaType(int d) {
        // Type 2, the only type that gets a URL from getUrlString, maps to media type 2. Every
        // other type maps to 1.
        switch (d) {
            case 2:
                return 2;
            default:
                return 1;
        }
    }

    @Override
    public String getUrlString(int d) {
        // Only type 2 has a URL. Other types get an empty string.
        switch (d) {
            case 2:
                return "https://docs.example/doc/ja-jp/privacy_statement.html";
            default:
                return "";
        }
    }

}
