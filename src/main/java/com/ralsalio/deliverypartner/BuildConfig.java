package com.ralsalio.deliverypartner;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralsalio.deliverypartner.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "2.1.0-debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
