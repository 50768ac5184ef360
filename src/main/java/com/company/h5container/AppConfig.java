/*
 * Compile-time constants for build identity, storage subdirectories, remote configuration
 * endpoints and third-party app ids used across the container app.
 */
package com.company.h5container;

public final class AppConfig {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "net.schoolhub";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 16844800;
    public static final String VERSION_NAME = "1.1.8";

    /**
     * Directory suffixes appended to an app storage root; MainActivity appends H5_DIR to the
     * external files directory as the H5 download target.
     */
    public static final String APK_DIR = "/apk";
    public static final String H5_DIR = "/h5";
    public static final String PDF_DIR = "/pdf";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * The remote configuration source that MainActivity passes to the native downloader.
     */
    public static final String H5_CONFIG_URL = "https://h5.schoolhub.example/version_config.xml";
    public static final String VERSION_QUERY_URL = "https://api.schoolhub.example:4445/version/query";

    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
}
