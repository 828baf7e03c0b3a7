/*
 * Fixed build values for the library: debug flag, version code, version name and build type.
 */
package com.epson.flipview;

/**
 * Flipviewライブラリ用のビルドコンフィグ
 */
public class FvBuildConfig {
    public static final boolean DEBUG = true;
    public static final int VERSION_CODE = 16;
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.1.0";
}
