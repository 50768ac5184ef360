/*
 * Fixed build constants for this module: a release build with debug off, no flavor, and its
 * application id and version values.
 */
package com.company.pdf;

public final class PdfBuildConfig {
  public static final boolean IS_DEBUG = false;
  public static final String APPLICATION_ID = "com.company.pdf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 16844800;
  public static final String VERSION_NAME = "1.1.8";
}
