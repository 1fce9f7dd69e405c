package com.pelvarex.wrc;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.wrcplus.release";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "androidtv";
    public static final int VERSION_CODE = 1000000029;
    public static final String VERSION_NAME = "2.3.13-AndroidTV";
}
