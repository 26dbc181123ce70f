/*
 * Holds compile-time constants for this library build: a release, non-debug build of the kr
 * flavor, version 1.6.0, code 16.
 */
package com.draviza.sdk;

@SuppressWarnings("unused")
public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "kr";
    public static final String LIBRARY_PACKAGE = "com.draviza.sdk";
    public static final String VERSION_NAME = "1.6.0";
    public static final int VERSION_CODE = 16;
}
