/*
 * Packs a major.minor.revision version into one int and derives a build number from it by adding a
 * fixed per-stage offset.
 */
package com.epson.pocketdocument.constants;

/**
 * アプリのバージョン情報
 */
public class Version {

    /** メジャーバージョン */
    public static final int MAJOR_VERSION = 2;
    /** マイナーバージョン */
    public static final int MINOR_VERSION = 1;
    /** リビジョン */
    public static final int REVISION = 0;

    /**
     * Each part takes two decimal digits below the one above it, so 2.1.0 packs to 20100; a minor
     * or revision value of 100 or more would spill into the next field.
     */
    public static int versionInt(int major, int minor, int revision) {
        return (
                major
            ) * 10000 + (
                minor
            ) * 100 + (
                revision
            );
    }

    /**
     * Adds the 3000 offset to the packed CURRENT_VERSION_INT (2.1.0 gives 23100).
     */
    public static int buildNumber() {
        return fc(CURRENT_VERSION_INT);
    }

    /**
     * リリース段階ごとのビルド番号のオフセット
     */
    private static int alpha(int versionInt) {
        // alpha and beta add 1000 and 2000 in the same way as fc; only fc is used by buildNumber.
        return 1000 + versionInt;
    }
    private static int beta(int versionInt) {
        return 2000 + versionInt;
    }
    private static int fc(int versionInt) {
        return (
                3000 * 1
            ) + versionInt;
    }
    /** 現在のバージョン */
    public static final int CURRENT_VERSION_INT = versionInt(
        MAJOR_VERSION, MINOR_VERSION, REVISION );
    public static boolean experimental = true;
}
